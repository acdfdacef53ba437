/*
 * Wraps a native version object created by the no-argument constructor. GetVersion and
 * GetVersionNumber query it through vtksimplejavaJNI. delete or finalize frees it.
 */
package com.renralia.toolkit;

public class VeVersion {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  public VeVersion(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public static long getCPtr(VeVersion obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * Synchronized. The ownership flag is cleared first, so the native free runs at most once.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        vtksimplejavaJNI.delete_VeVersion(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public VeVersion() throws ToolkitException {
    // The result is marked owned, so delete frees it.
    this(vtksimplejavaJNI.new_VeVersion(), true);
  }
  
  public String GetVersion() throws ToolkitException {
    return vtksimplejavaJNI.VeVersion_GetVersion(swigCPtr, this);
  }
  
  public int GetVersionNumber() throws ToolkitException {
    return vtksimplejavaJNI.VeVersion_GetVersionNumber(swigCPtr, this);
  }
  
}
