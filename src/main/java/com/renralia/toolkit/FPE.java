/*
 * Wraps a native FPE object that is built from a LibraryContext and that protects or accesses
 * strings, singly or as arrays. It also reports identity and key-number information. Every method
 * forwards swigCPtr and this object to vtksimplejavaJNI and returns the native result unchanged.
 * No Java-side state is kept besides the address and the ownership flag. Release follows the same
 * delete/finalize pattern as the other wrappers.
 */
package com.renralia.toolkit;

public class FPE {
  /**
   * Native address. It becomes zero after delete, and later calls then pass zero.
   */
  private long swigCPtr;
  /**
   * Ownership flag. delete clears it before the native free, so the free runs at most once.
   */
  protected boolean swigCMemOwn;
  
  /**
   * Adopts an existing address. Passing false means delete only zeroes the field and never frees.
   */
  public FPE(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public static long getCPtr(FPE obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * Synchronized so that the finalizer and an explicit call can't both reach the native delete.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        vtksimplejavaJNI.delete_FPE(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public FPE(LibraryContext libCtx, long keybits, String authMethod, String identity, String secret, String mesgFormat, String tweak, int keyNumber) throws ToolkitException {
    // Takes authMethod as a String and a keyNumber. The result is owned, so delete frees it.
    this(vtksimplejavaJNI.new_FPE__SWIG_0(LibraryContext.getCPtr(libCtx), libCtx, keybits, authMethod, identity, secret, mesgFormat, tweak, keyNumber), true);
  }
  
  public FPE(LibraryContext libCtx, long securityProfile, String identity, String formatType, String formatName, int authMethod, String sharedSecret, String username, String password, int mode) throws ToolkitException {
    // This overload takes authMethod and mode as int. The MODE_ constants in LibraryContext are
    // long, so they need a cast to int here.
    this(vtksimplejavaJNI.new_FPE__SWIG_1(LibraryContext.getCPtr(libCtx), libCtx, securityProfile, identity, formatType, formatName, authMethod, sharedSecret, username, password, mode), true);
  }
  
  public String Protect(String data) throws ToolkitException {
    return vtksimplejavaJNI.FPE_Protect(swigCPtr, this, data);
  }
  
  public String Protect__(String routineName, int keyNumber) throws ToolkitException {
    return vtksimplejavaJNI.FPE_Protect__(swigCPtr, this, routineName, keyNumber);
  }
  
  public String Access(String data) throws ToolkitException {
    return vtksimplejavaJNI.FPE_Access(swigCPtr, this, data);
  }
  
  public String[] ProtectDataRanges(String[] data) throws ToolkitException {
    return vtksimplejavaJNI.FPE_ProtectDataRanges(swigCPtr, this, data);
  }
  
  public String[] AccessDataRanges(String[] data) throws ToolkitException {
    return vtksimplejavaJNI.FPE_AccessDataRanges(swigCPtr, this, data);
  }
  
  public String GetFullIdentity() throws ToolkitException {
    return vtksimplejavaJNI.FPE_GetFullIdentity(swigCPtr, this);
  }
  
  /**
   * PrepGetKeyNumbers, GetKeyNumber and GetCurrentKeyNumber only forward to the native side. No
   * Java state links them, so any call order they need is not checked here.
   */
  public int PrepGetKeyNumbers() throws ToolkitException {
    return vtksimplejavaJNI.FPE_PrepGetKeyNumbers(swigCPtr, this);
  }
  
  public int GetKeyNumber(int index) throws ToolkitException {
    return vtksimplejavaJNI.FPE_GetKeyNumber(swigCPtr, this, index);
  }
  
  public int GetCurrentKeyNumber() throws ToolkitException {
    return vtksimplejavaJNI.FPE_GetCurrentKeyNumber(swigCPtr, this);
  }
  
}
