/*
 * Wraps a native AES object held as an address in swigCPtr. The constructors ask vtksimplejavaJNI
 * to build it from a LibraryContext. Protect and Access send byte arrays through it. delete, or
 * finalize, releases it. Each call hands the native side both the address and this Java object.
 */
package com.renralia.toolkit;

public class AES {
  /**
   * Native address of the wrapped object. It is zero after delete, so calls made after that pass
   * zero.
   */
  private long swigCPtr;
  /**
   * True when this wrapper must free the native object.
   */
  protected boolean swigCMemOwn;
  
  public AES(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public static long getCPtr(AES obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * Synchronized so an explicit call and the finalizer can't both free the object. The flag is
   * cleared before the free.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        vtksimplejavaJNI.delete_AES(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public AES(LibraryContext libCtx, String authMethod, String identity, String secret, long securityProfile, byte[] key, long km) throws ToolkitException {
    // The new object is marked owned (true), so delete frees it. authMethod is a String here but
    // an int in the other constructor.
    this(vtksimplejavaJNI.new_AES__SWIG_0(LibraryContext.getCPtr(libCtx), libCtx, authMethod, identity, secret, securityProfile, key, km), true);
  }
  
  public AES(LibraryContext libCtx, String identity, int authMethod, String sharedSecret, String username, String password, long algorithm, long mode) throws ToolkitException {
    this(vtksimplejavaJNI.new_AES__SWIG_1(LibraryContext.getCPtr(libCtx), libCtx, identity, authMethod, sharedSecret, username, password, algorithm, mode), true);
  }
  
  public byte[] Protect(byte[] data) throws ToolkitException {
    return vtksimplejavaJNI.AES_Protect(swigCPtr, this, data);
  }
  
  public byte[] Access(byte[] data) throws ToolkitException {
    return vtksimplejavaJNI.AES_Access(swigCPtr, this, data);
  }
  
}
