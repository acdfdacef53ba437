/*
 * Wraps the native library context that the rest of the package builds on. The AES and FPE
 * constructors take a LibraryContext and pass its address to the native side. Besides owning that
 * object, the class offers one-shot operations: FPE and AES protect and access, secure files,
 * Base64, digests and version queries. Each of these forwards its arguments, with this object's
 * address, to vtksimplejavaJNI. It also exposes static getters and static final fields whose
 * values come from the native side. No method checks arguments in Java. Each method declares
 * ToolkitException for failures of the native call.
 */
package com.renralia.toolkit;

public class LibraryContext {
  /**
   * Native address. It is zero after delete, and calls made after that pass zero to the native
   * side.
   */
  private long swigCPtr;
  /**
   * True when this wrapper frees the native context. It is cleared before the free, so the free
   * runs at most once.
   */
  protected boolean swigCMemOwn;
  
  /**
   * Adopts an existing address. With false, delete only zeroes the field and leaves the native
   * object alone.
   */
  public LibraryContext(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public static long getCPtr(LibraryContext obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  /**
   * Lets the garbage collector release the context if delete was never called. Because delete
   * zeroes the address, a later explicit delete does nothing.
   */
  protected void finalize() {
    delete();
  }
  
  /**
   * Synchronized so an explicit call and the finalizer can't both free the context. The address is
   * zeroed even when the object is not owned.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        vtksimplejavaJNI.delete_LibraryContext(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public LibraryContext(long flags, long charset, String policyLocator, String storageDirectory, String storagePassword, String trustStoreDirectory) throws ToolkitException {
    // The last native argument, which the seven-argument constructor fills with loggingPath, is
    // built here from two system properties formatted as "%s(%s)". For example, the values 17 and
    // 17 give "17(17)". A missing property is rendered as "null".
    this(vtksimplejavaJNI.new_LibraryContext(flags, charset, policyLocator, storageDirectory, storagePassword, trustStoreDirectory, String.format("%s(%s)", System.getProperty("java.vm.specification.version"), System.getProperty("java.specification.version"))), true);
  }
  
  public LibraryContext(long flags, long charset, String policyLocator, String storageDirectory, String storagePassword, String trustStoreDirectory, String loggingPath) throws ToolkitException {
    // Passes loggingPath unchanged in the slot that the shorter constructor fills with the version
    // string.
    this(vtksimplejavaJNI.new_LibraryContext(flags, charset, policyLocator, storageDirectory, storagePassword, trustStoreDirectory, loggingPath), true);
  }
  
  public void SetDefaultIdentityTime(int year, int month, int day, int hour, int min, int sec) throws ToolkitException {
    // The six ints are passed unchecked. For example, a month of 13 reaches the native side as is.
    vtksimplejavaJNI.LibraryContext_SetDefaultIdentityTime(swigCPtr, this, year, month, day, hour, min, sec);
  }
  
  public String GetLastError() throws ToolkitException {
    // Returns whatever string the native side holds for this context. Nothing is stored in Java.
    return vtksimplejavaJNI.LibraryContext_GetLastError(swigCPtr, this);
  }
  
  public int GetSimpleAPINumericVersion() throws ToolkitException {
    return vtksimplejavaJNI.LibraryContext_GetSimpleAPINumericVersion(swigCPtr, this);
  }
  
  public String GetSimpleAPIStringVersion() throws ToolkitException {
    return vtksimplejavaJNI.LibraryContext_GetSimpleAPIStringVersion(swigCPtr, this);
  }
  
  public int GetToolkitVersionNumber(int package_) throws ToolkitException {
    // package_ carries a trailing underscore because package is a Java keyword. The
    // LIBRARY_VERSION_ constants below are long and need a cast to int here.
    return vtksimplejavaJNI.LibraryContext_GetToolkitVersionNumber(swigCPtr, this, package_);
  }
  
  public int GetSimpleAPIVersionNumber() throws ToolkitException {
    return vtksimplejavaJNI.LibraryContext_GetSimpleAPIVersionNumber(swigCPtr, this);
  }
  
  public String GetToolkitVersionString(int package_) throws ToolkitException {
    return vtksimplejavaJNI.LibraryContext_GetToolkitVersionString(swigCPtr, this, package_);
  }
  
  public String GetSimpleAPIVersionString() throws ToolkitException {
    return vtksimplejavaJNI.LibraryContext_GetSimpleAPIVersionString(swigCPtr, this);
  }
  
  /**
   * fieldIdx, name and version are passed straight through, with no Java-side validation.
   */
  public void SetClientIdField(long fieldIdx, String name, String version) throws ToolkitException {
    vtksimplejavaJNI.LibraryContext_SetClientIdField(swigCPtr, this, fieldIdx, name, version);
  }
  
  public String FPEProtect(String authMethod, String identity, String secret, String mesgFormat, String inputCharset, String data) throws ToolkitException {
    // authMethod here is a String, like the values of the AUTH_METHOD getters. The FPE and AES
    // constructors that take a username and password use an int instead.
    return vtksimplejavaJNI.LibraryContext_FPEProtect(swigCPtr, this, authMethod, identity, secret, mesgFormat, inputCharset, data);
  }
  
  public String FPEAccess(String authMethod, String identity, String secret, String mesgFormat, String inputCharset, String data) throws ToolkitException {
    return vtksimplejavaJNI.LibraryContext_FPEAccess(swigCPtr, this, authMethod, identity, secret, mesgFormat, inputCharset, data);
  }
  
  public String[] FPEProtectList(String authMethod, String identity, String secret, String mesgFormat, String inputCharset, String[] list, long options) throws ToolkitException {
    // The whole list goes to the native side in one call, together with options. Neither the list
    // nor its elements are checked for null here.
    return vtksimplejavaJNI.LibraryContext_FPEProtectList(swigCPtr, this, authMethod, identity, secret, mesgFormat, inputCharset, list, options);
  }
  
  public String[] FPEAccessList(String authMethod, String identity, String secret, String mesgFormat, String inputCharset, String[] list, long options) throws ToolkitException {
    return vtksimplejavaJNI.LibraryContext_FPEAccessList(swigCPtr, this, authMethod, identity, secret, mesgFormat, inputCharset, list, options);
  }
  
  public String[] FPEProtectWithAllKeys(String authMethod, String identity, String secret, String mesgFormat, String inputCharset) throws ToolkitException {
    // Takes no data argument and returns an array from the native side.
    return vtksimplejavaJNI.LibraryContext_FPEProtectWithAllKeys(swigCPtr, this, authMethod, identity, secret, mesgFormat, inputCharset);
  }
  
  /**
   * The first overload returns a String. The one with the int authMethod returns nothing.
   */
  public String CreateSecureFile(long version, String authMethod, String identity, String[] userAccessList, long VESClientID, String tmpFilePath, String userPassword, String overwriteFile) throws ToolkitException {
    return vtksimplejavaJNI.LibraryContext_CreateSecureFile__SWIG_0(swigCPtr, this, version, authMethod, identity, userAccessList, VESClientID, tmpFilePath, userPassword, overwriteFile);
  }
  
  public void CreateSecureFile(long version, String inPath, String outPath, String[] readers, long readerCount, String signerIdentity, int authMethod, String sharedSecret, String username, String password) throws ToolkitException {
    // readers and readerCount are passed separately. A count that differs from readers.length is
    // not caught here.
    vtksimplejavaJNI.LibraryContext_CreateSecureFile__SWIG_1(swigCPtr, this, version, inPath, outPath, readers, readerCount, signerIdentity, authMethod, sharedSecret, username, password);
  }
  
  /**
   * Two overloads exist. The longer one takes the int authMethod and a username and password.
   */
  public String[] ReadSecureFile(long version, String authMethod, String identity, String tmpFilePath, long VESClientID, String userPassword, String overwriteFile) throws ToolkitException {
    return vtksimplejavaJNI.LibraryContext_ReadSecureFile__SWIG_0(swigCPtr, this, version, authMethod, identity, tmpFilePath, VESClientID, userPassword, overwriteFile);
  }
  
  public String[] ReadSecureFile(long version, String inPath, String outPath, String readerIdentity, long readerIdentityLength, int authMethod, String sharedSecret, String username, String password) throws ToolkitException {
    // readerIdentity and readerIdentityLength are forwarded separately. Their agreement is not
    // checked in Java.
    return vtksimplejavaJNI.LibraryContext_ReadSecureFile__SWIG_1(swigCPtr, this, version, inPath, outPath, readerIdentity, readerIdentityLength, authMethod, sharedSecret, username, password);
  }
  
  public String[] GetSecureFileAccessList(long version, String tmpFilePath) throws ToolkitException {
    // version and tmpFilePath are passed through unchanged. The same applies to the version
    // argument of the other secure-file methods.
    return vtksimplejavaJNI.LibraryContext_GetSecureFileAccessList(swigCPtr, this, version, tmpFilePath);
  }
  
  public byte[] Base64Encode(long options, byte[] data) throws ToolkitException {
    // Returns the array produced by the native side. options is passed through as given.
    return vtksimplejavaJNI.LibraryContext_Base64Encode(swigCPtr, this, options, data);
  }
  
  public byte[] Base64Decode(long options, byte[] data) throws ToolkitException {
    return vtksimplejavaJNI.LibraryContext_Base64Decode(swigCPtr, this, options, data);
  }
  
  public byte[] AESProtect(String authMethod, String identity, String secret, long keyBits, byte[] data, byte[] fixedInput) throws ToolkitException {
    // Only the protect side takes fixedInput. AESAccess has no matching parameter.
    return vtksimplejavaJNI.LibraryContext_AESProtect(swigCPtr, this, authMethod, identity, secret, keyBits, data, fixedInput);
  }
  
  public byte[] AESAccess(String authMethod, String identity, String secret, long keyBits, byte[] data) throws ToolkitException {
    return vtksimplejavaJNI.LibraryContext_AESAccess(swigCPtr, this, authMethod, identity, secret, keyBits, data);
  }
  
  public byte[][] AESProtectList(String authMethod, String identity, String secret, long keyBits, byte[] fixedInputs, byte[][] dataList) throws ToolkitException {
    // fixedInputs is a single byte array for the whole of dataList, not one per element.
    return vtksimplejavaJNI.LibraryContext_AESProtectList(swigCPtr, this, authMethod, identity, secret, keyBits, fixedInputs, dataList);
  }
  
  public byte[][] AESAccessList(String authMethod, String identity, String secret, long keyBits, byte[][] dataList) throws ToolkitException {
    return vtksimplejavaJNI.LibraryContext_AESAccessList(swigCPtr, this, authMethod, identity, secret, keyBits, dataList);
  }
  
  public String AESGetCiphertextIdentity(byte[] ciphertext) throws ToolkitException {
    // Takes only the ciphertext, with no credentials, and returns a string from the native side.
    return vtksimplejavaJNI.LibraryContext_AESGetCiphertextIdentity(swigCPtr, this, ciphertext);
  }
  
  public byte[] Digest(long options, byte[] initialState, byte[] data) throws ToolkitException {
    // options and initialState are forwarded unchecked together with data.
    return vtksimplejavaJNI.LibraryContext_Digest(swigCPtr, this, options, initialState, data);
  }
  
  public void PrintData(byte[] data) throws ToolkitException {
    vtksimplejavaJNI.LibraryContext_PrintData(swigCPtr, this, data);
  }
  
  public static String getFPE_FORMAT_LETTERS_NUMBERS() throws ToolkitException {
    // Each static getter calls the native side every time it is used, and nothing is cached. This
    // differs from the static final fields below, which are read once.
    return vtksimplejavaJNI.LibraryContext_FPE_FORMAT_LETTERS_NUMBERS_get();
  }
  
  public static String getFPE_FORMAT_SPECIFIED_FORMAT() throws ToolkitException {
    return vtksimplejavaJNI.LibraryContext_FPE_FORMAT_SPECIFIED_FORMAT_get();
  }
  
  public static String getFPE_FORMAT_NUMBER() throws ToolkitException {
    return vtksimplejavaJNI.LibraryContext_FPE_FORMAT_NUMBER_get();
  }
  
  public static String getFPE_FORMAT_CREDIT_CARD() throws ToolkitException {
    return vtksimplejavaJNI.LibraryContext_FPE_FORMAT_CREDIT_CARD_get();
  }
  
  public static String getFPE_FORMAT_SSN() throws ToolkitException {
    return vtksimplejavaJNI.LibraryContext_FPE_FORMAT_SSN_get();
  }
  
  public static String getFPE_FORMAT_DATE() throws ToolkitException {
    return vtksimplejavaJNI.LibraryContext_FPE_FORMAT_DATE_get();
  }
  
  public static String getFPE_FORMAT_SPECIFIED_CHARS() throws ToolkitException {
    return vtksimplejavaJNI.LibraryContext_FPE_FORMAT_SPECIFIED_CHARS_get();
  }
  
  public static String getFPE_FORMAT_PACKED() throws ToolkitException {
    return vtksimplejavaJNI.LibraryContext_FPE_FORMAT_PACKED_get();
  }
  
  public static String getFPE_FORMAT_INTEGER() throws ToolkitException {
    return vtksimplejavaJNI.LibraryContext_FPE_FORMAT_INTEGER_get();
  }
  
  public static String getFPE_FORMAT_CUSTOM() throws ToolkitException {
    return vtksimplejavaJNI.LibraryContext_FPE_FORMAT_CUSTOM_get();
  }
  
  public static String getFPE_FORMAT_SPECIFIED_IO() throws ToolkitException {
    return vtksimplejavaJNI.LibraryContext_FPE_FORMAT_SPECIFIED_IO_get();
  }
  
  public static String getAUTH_METHOD_SHARED_SECRET() throws ToolkitException {
    // The AUTH_METHOD getters return Strings. Overloads that take an int authMethod do not accept
    // them directly.
    return vtksimplejavaJNI.LibraryContext_AUTH_METHOD_SHARED_SECRET_get();
  }
  
  public static String getAUTH_METHOD_USER_PASSWORD() throws ToolkitException {
    return vtksimplejavaJNI.LibraryContext_AUTH_METHOD_USER_PASSWORD_get();
  }
  
  /**
   * Every static final field is read from the native side once, when the class is initialized.
   * Because the value comes from a method call, it is not a compile-time constant and can't be
   * used as a switch case label.
   */
  public final static long LIB_CTX_NO_STORAGE = vtksimplejavaJNI.LibraryContext_LIB_CTX_NO_STORAGE_get();
  public final static long LIB_CTX_PASSWORD_PROTECTED_STORAGE = vtksimplejavaJNI.LibraryContext_LIB_CTX_PASSWORD_PROTECTED_STORAGE_get();
  public final static long LIB_CTX_FILE_POLICY = vtksimplejavaJNI.LibraryContext_LIB_CTX_FILE_POLICY_get();
  public final static long LIB_CTX_DEBUG_MEMORY = vtksimplejavaJNI.LibraryContext_LIB_CTX_DEBUG_MEMORY_get();
  public final static long LIB_CTX_ALLOW_WEAK_RANDOM_SEED = vtksimplejavaJNI.LibraryContext_LIB_CTX_ALLOW_WEAK_RANDOM_SEED_get();
  public final static long LIB_CTX_ALLOW_NON_HARDWARE_RNG = vtksimplejavaJNI.LibraryContext_LIB_CTX_ALLOW_NON_HARDWARE_RNG_get();
  public final static long LIB_CTX_NO_POLICY = vtksimplejavaJNI.LibraryContext_LIB_CTX_NO_POLICY_get();
  public final static long LIB_CTX_MEMORY_STORAGE = vtksimplejavaJNI.LibraryContext_LIB_CTX_MEMORY_STORAGE_get();
  public final static long LIB_CTX_FPE_ALL_BITSIZES = vtksimplejavaJNI.LibraryContext_LIB_CTX_FPE_ALL_BITSIZES_get();
  public final static long LIB_CTX_SSLTRACE = vtksimplejavaJNI.LibraryContext_LIB_CTX_SSLTRACE_get();
  public final static long LIB_CTX_NO_INTER_PROCESS_SYNC = vtksimplejavaJNI.LibraryContext_LIB_CTX_NO_INTER_PROCESS_SYNC_get();
  /**
   * The CHARACTER_SET_ values are long, the same type as the charset parameter of the
   * constructors.
   */
  public final static long CHARACTER_SET_STORED = vtksimplejavaJNI.LibraryContext_CHARACTER_SET_STORED_get();
  public final static long CHARACTER_SET_ASCII = vtksimplejavaJNI.LibraryContext_CHARACTER_SET_ASCII_get();
  public final static long CHARACTER_SET_EBCDIC_500 = vtksimplejavaJNI.LibraryContext_CHARACTER_SET_EBCDIC_500_get();
  public final static long CHARACTER_SET_EBCDIC_1047 = vtksimplejavaJNI.LibraryContext_CHARACTER_SET_EBCDIC_1047_get();
  public final static long LIBRARY_VERSION_VIBECRYPTO = vtksimplejavaJNI.LibraryContext_LIBRARY_VERSION_VIBECRYPTO_get();
  public final static long LIBRARY_VERSION_VIBE = vtksimplejavaJNI.LibraryContext_LIBRARY_VERSION_VIBE_get();
  public final static long LIBRARY_VERSION_VIBEPROVIDERS = vtksimplejavaJNI.LibraryContext_LIBRARY_VERSION_VIBEPROVIDERS_get();
  /**
   * The SECURE_FILE_VERSION_ values are long, the same type as the version parameter of the
   * secure-file methods.
   */
  public final static long SECURE_FILE_VERSION_1 = vtksimplejavaJNI.LibraryContext_SECURE_FILE_VERSION_1_get();
  public final static long SECURE_FILE_VERSION_2 = vtksimplejavaJNI.LibraryContext_SECURE_FILE_VERSION_2_get();
  /**
   * MODE_ values are long. AES takes a long mode, but FPE takes an int mode, so passing a MODE_
   * value to FPE needs a cast.
   */
  public final static long MODE_PROTECT = vtksimplejavaJNI.LibraryContext_MODE_PROTECT_get();
  public final static long MODE_ACCESS = vtksimplejavaJNI.LibraryContext_MODE_ACCESS_get();
  public final static long BASE64_NO_NEW_LINE = vtksimplejavaJNI.LibraryContext_BASE64_NO_NEW_LINE_get();
  public final static long BASE64_NEW_LINE_LF = vtksimplejavaJNI.LibraryContext_BASE64_NEW_LINE_LF_get();
  public final static long BASE64_NO_ERROR_CHECK = vtksimplejavaJNI.LibraryContext_BASE64_NO_ERROR_CHECK_get();
  public final static long IBSE_AES_EMES = vtksimplejavaJNI.LibraryContext_IBSE_AES_EMES_get();
  public final static long IBSE_AES_CBC = vtksimplejavaJNI.LibraryContext_IBSE_AES_CBC_get();
  public final static long VE_IBSE_AES_EMES = vtksimplejavaJNI.LibraryContext_VE_IBSE_AES_EMES_get();
  public final static long VE_IBSE_AES_CBC = vtksimplejavaJNI.LibraryContext_VE_IBSE_AES_CBC_get();
  public final static long DIGEST_MD5 = vtksimplejavaJNI.LibraryContext_DIGEST_MD5_get();
  public final static long DIGEST_SHA1 = vtksimplejavaJNI.LibraryContext_DIGEST_SHA1_get();
  public final static long DIGEST_SHA224 = vtksimplejavaJNI.LibraryContext_DIGEST_SHA224_get();
  public final static long DIGEST_SHA256 = vtksimplejavaJNI.LibraryContext_DIGEST_SHA256_get();
  public final static long DIGEST_SHA384 = vtksimplejavaJNI.LibraryContext_DIGEST_SHA384_get();
  public final static long DIGEST_SHA512 = vtksimplejavaJNI.LibraryContext_DIGEST_SHA512_get();
  public final static long DIGEST_SHA1GEN = vtksimplejavaJNI.LibraryContext_DIGEST_SHA1GEN_get();
  /**
   * The CLIENT_ID_ values are long, the same type as the fieldIdx parameter of SetClientIdField.
   */
  public final static long CLIENT_ID_PRODUCT = vtksimplejavaJNI.LibraryContext_CLIENT_ID_PRODUCT_get();
  public final static long CLIENT_ID_OPERATING_SYSTEM = vtksimplejavaJNI.LibraryContext_CLIENT_ID_OPERATING_SYSTEM_get();
  public final static long CLIENT_ID_DEVICE = vtksimplejavaJNI.LibraryContext_CLIENT_ID_DEVICE_get();
  /**
   * The ERROR_ values are long and, like the other fields, are fetched from the native side at
   * class initialization.
   */
  public final static long ERROR_GENERAL = vtksimplejavaJNI.LibraryContext_ERROR_GENERAL_get();
  public final static long ERROR_NULL_ARG = vtksimplejavaJNI.LibraryContext_ERROR_NULL_ARG_get();
  public final static long ERROR_INVALID_INPUT = vtksimplejavaJNI.LibraryContext_ERROR_INVALID_INPUT_get();
  public final static long ERROR_INVALID_INPUT_LENGTH = vtksimplejavaJNI.LibraryContext_ERROR_INVALID_INPUT_LENGTH_get();
  public final static long ERROR_BUFFER_TOO_SMALL = vtksimplejavaJNI.LibraryContext_ERROR_BUFFER_TOO_SMALL_get();
  public final static long ERROR_INVALID_PARAMS = vtksimplejavaJNI.LibraryContext_ERROR_INVALID_PARAMS_get();
  public final static long ERROR_FPE_INPUT_LENGTH_ZERO = vtksimplejavaJNI.LibraryContext_ERROR_FPE_INPUT_LENGTH_ZERO_get();
  public final static long ERROR_FPE_INPUT_LENGTH_TOO_SHORT = vtksimplejavaJNI.LibraryContext_ERROR_FPE_INPUT_LENGTH_TOO_SHORT_get();
  public final static long ERROR_CANNOT_VERIFY_CERT = vtksimplejavaJNI.LibraryContext_ERROR_CANNOT_VERIFY_CERT_get();
  public final static long ERROR_NO_IDENTITY_OBJECT = vtksimplejavaJNI.LibraryContext_ERROR_NO_IDENTITY_OBJECT_get();
  
}
