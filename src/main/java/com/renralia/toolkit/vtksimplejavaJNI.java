/*
 * Declares the Java side of a native bridge: every method is a static native entry point, and the
 * wrapper classes LibraryContext, AES, FPE and VeVersion reach native objects only through these
 * calls. A native object is represented in Java as a long handle, which a new_ method returns,
 * instance calls take as their first argument, and the matching delete_ method takes back to
 * release it. So each handle's life is new_ first, any number of instance calls next, and one
 * delete_ last. Every other entry point reads a constant value from the native side.
 */
package com.renralia.toolkit;

/**
 * Holds no state, so each call depends only on its arguments and on the native objects behind the
 * handles passed in.
 */
public class vtksimplejavaJNI {
  /**
   * Returns a plain int from the native side and takes no handle, so it can be called before any
   * LibraryContext exists.
   */
  public final static native int VSK_USE_SWIG_EXCEPTION_SUPPORT_get();
  /**
   * Builds the native context from two long values and five strings, and returns its handle as a
   * long. Failures surface as a ToolkitException rather than as a zero handle the caller has to
   * check.
   */
  public final static native long new_LibraryContext(long jarg1, long jarg2, String jarg3, String jarg4, String jarg5, String jarg6, String jarg7) throws ToolkitException;
  /**
   * Takes only the raw handle and declares no checked exception, so it can be called from cleanup
   * code without a try block. A handle passed here must not be used again by any other method in
   * this class.
   */
  public final static native void delete_LibraryContext(long jarg1);
  /**
   * Instance calls take the context handle plus the LibraryContext wrapper itself, so the wrapper
   * stays referenced while the native code works on its handle. For example, a handle h from
   * new_LibraryContext is passed here as (h, ctx, ...) with six int values after it.
   */
  public final static native void LibraryContext_SetDefaultIdentityTime(long jarg1, LibraryContext jarg1_, int jarg2, int jarg3, int jarg4, int jarg5, int jarg6, int jarg7) throws ToolkitException;
  /**
   * Returns the native side's error text as a Java String. It is declared with the same checked
   * exception as the calls it reports on, so reading it can fail too.
   */
  public final static native String LibraryContext_GetLastError(long jarg1, LibraryContext jarg1_) throws ToolkitException;
  public final static native int LibraryContext_GetSimpleAPINumericVersion(long jarg1, LibraryContext jarg1_) throws ToolkitException;
  public final static native String LibraryContext_GetSimpleAPIStringVersion(long jarg1, LibraryContext jarg1_) throws ToolkitException;
  /**
   * Unlike the SimpleAPI version getters beside it, the toolkit version getters here and on the
   * string variant below take an extra int. That int is passed through, together with the
   * LIBRARY_VERSION_ constant getters further down, to pick which version the native side reports.
   */
  public final static native int LibraryContext_GetToolkitVersionNumber(long jarg1, LibraryContext jarg1_, int jarg2) throws ToolkitException;
  public final static native int LibraryContext_GetSimpleAPIVersionNumber(long jarg1, LibraryContext jarg1_) throws ToolkitException;
  public final static native String LibraryContext_GetToolkitVersionString(long jarg1, LibraryContext jarg1_, int jarg2) throws ToolkitException;
  public final static native String LibraryContext_GetSimpleAPIVersionString(long jarg1, LibraryContext jarg1_) throws ToolkitException;
  /**
   * Passes a long before two strings. That long can carry one of the values read by the CLIENT_ID_
   * getters below.
   */
  public final static native void LibraryContext_SetClientIdField(long jarg1, LibraryContext jarg1_, long jarg2, String jarg3, String jarg4) throws ToolkitException;
  /**
   * The single-value protect and access calls each take six strings and return one string. The
   * list variants that follow replace the last string with a String[] plus a long, and return a
   * String[].
   */
  public final static native String LibraryContext_FPEProtect(long jarg1, LibraryContext jarg1_, String jarg2, String jarg3, String jarg4, String jarg5, String jarg6, String jarg7) throws ToolkitException;
  public final static native String LibraryContext_FPEAccess(long jarg1, LibraryContext jarg1_, String jarg2, String jarg3, String jarg4, String jarg5, String jarg6, String jarg7) throws ToolkitException;
  public final static native String[] LibraryContext_FPEProtectList(long jarg1, LibraryContext jarg1_, String jarg2, String jarg3, String jarg4, String jarg5, String jarg6, String[] jarg7, long jarg8) throws ToolkitException;
  public final static native String[] LibraryContext_FPEAccessList(long jarg1, LibraryContext jarg1_, String jarg2, String jarg3, String jarg4, String jarg5, String jarg6, String[] jarg7, long jarg8) throws ToolkitException;
  /**
   * Takes no input array yet returns a String[], so the size of the result is decided entirely on
   * the native side.
   */
  public final static native String[] LibraryContext_FPEProtectWithAllKeys(long jarg1, LibraryContext jarg1_, String jarg2, String jarg3, String jarg4, String jarg5, String jarg6) throws ToolkitException;
  /**
   * The __SWIG_0 and __SWIG_1 variants differ in their parameters: the second one inserts an int
   * among them, and here it also returns void instead of a String.
   */
  public final static native String LibraryContext_CreateSecureFile__SWIG_0(long jarg1, LibraryContext jarg1_, long jarg2, String jarg3, String jarg4, String[] jarg5, long jarg6, String jarg7, String jarg8, String jarg9) throws ToolkitException;
  public final static native void LibraryContext_CreateSecureFile__SWIG_1(long jarg1, LibraryContext jarg1_, long jarg2, String jarg3, String jarg4, String[] jarg5, long jarg6, String jarg7, int jarg8, String jarg9, String jarg10, String jarg11) throws ToolkitException;
  /**
   * Both read variants return a String[] built natively. __SWIG_1 takes an extra int and one more
   * string than __SWIG_0.
   */
  public final static native String[] LibraryContext_ReadSecureFile__SWIG_0(long jarg1, LibraryContext jarg1_, long jarg2, String jarg3, String jarg4, String jarg5, long jarg6, String jarg7, String jarg8) throws ToolkitException;
  public final static native String[] LibraryContext_ReadSecureFile__SWIG_1(long jarg1, LibraryContext jarg1_, long jarg2, String jarg3, String jarg4, String jarg5, long jarg6, int jarg7, String jarg8, String jarg9, String jarg10) throws ToolkitException;
  /**
   * Takes a long and one string, and returns the resulting list as a String[].
   */
  public final static native String[] LibraryContext_GetSecureFileAccessList(long jarg1, LibraryContext jarg1_, long jarg2, String jarg3) throws ToolkitException;
  /**
   * Encode and decode work on byte arrays, not Strings, so no character-set conversion happens in
   * Java. The leading long can carry the BASE64_ flag values read below.
   */
  public final static native byte[] LibraryContext_Base64Encode(long jarg1, LibraryContext jarg1_, long jarg2, byte[] jarg3) throws ToolkitException;
  public final static native byte[] LibraryContext_Base64Decode(long jarg1, LibraryContext jarg1_, long jarg2, byte[] jarg3) throws ToolkitException;
  /**
   * The protect call takes two byte arrays, while the access call takes only one. The list forms
   * swap the last byte[] for a byte[][] and return a byte[][].
   */
  public final static native byte[] LibraryContext_AESProtect(long jarg1, LibraryContext jarg1_, String jarg2, String jarg3, String jarg4, long jarg5, byte[] jarg6, byte[] jarg7) throws ToolkitException;
  public final static native byte[] LibraryContext_AESAccess(long jarg1, LibraryContext jarg1_, String jarg2, String jarg3, String jarg4, long jarg5, byte[] jarg6) throws ToolkitException;
  public final static native byte[][] LibraryContext_AESProtectList(long jarg1, LibraryContext jarg1_, String jarg2, String jarg3, String jarg4, long jarg5, byte[] jarg6, byte[][] jarg7) throws ToolkitException;
  public final static native byte[][] LibraryContext_AESAccessList(long jarg1, LibraryContext jarg1_, String jarg2, String jarg3, String jarg4, long jarg5, byte[][] jarg6) throws ToolkitException;
  /**
   * Needs only the context and the ciphertext bytes, so the identity is read from the ciphertext
   * itself rather than from a separate parameter.
   */
  public final static native String LibraryContext_AESGetCiphertextIdentity(long jarg1, LibraryContext jarg1_, byte[] jarg2) throws ToolkitException;
  /**
   * The long can carry one of the DIGEST_ values below. Two byte arrays go in and the digest comes
   * back as a new byte[].
   */
  public final static native byte[] LibraryContext_Digest(long jarg1, LibraryContext jarg1_, long jarg2, byte[] jarg3, byte[] jarg4) throws ToolkitException;
  /**
   * Returns nothing. Its only effect happens on the native side.
   */
  public final static native void LibraryContext_PrintData(long jarg1, LibraryContext jarg1_, byte[] jarg2) throws ToolkitException;
  /**
   * The _get methods from here to the end of the error codes take no handle and declare no checked
   * exception. Each returns a value defined natively, so Java code reads these values instead of
   * copying them as literals.
   */
  public final static native long LibraryContext_LIB_CTX_NO_STORAGE_get();
  public final static native long LibraryContext_LIB_CTX_PASSWORD_PROTECTED_STORAGE_get();
  public final static native long LibraryContext_LIB_CTX_FILE_POLICY_get();
  public final static native long LibraryContext_LIB_CTX_DEBUG_MEMORY_get();
  public final static native long LibraryContext_LIB_CTX_ALLOW_WEAK_RANDOM_SEED_get();
  public final static native long LibraryContext_LIB_CTX_ALLOW_NON_HARDWARE_RNG_get();
  public final static native long LibraryContext_LIB_CTX_NO_POLICY_get();
  public final static native long LibraryContext_LIB_CTX_MEMORY_STORAGE_get();
  public final static native long LibraryContext_LIB_CTX_FPE_ALL_BITSIZES_get();
  public final static native long LibraryContext_LIB_CTX_SSLTRACE_get();
  public final static native long LibraryContext_LIB_CTX_NO_INTER_PROCESS_SYNC_get();
  /**
   * The CHARACTER_SET_ values are longs, while the FPE_FORMAT_ and AUTH_METHOD_ values further
   * down come back as Strings.
   */
  public final static native long LibraryContext_CHARACTER_SET_STORED_get();
  public final static native long LibraryContext_CHARACTER_SET_ASCII_get();
  public final static native long LibraryContext_CHARACTER_SET_EBCDIC_500_get();
  public final static native long LibraryContext_CHARACTER_SET_EBCDIC_1047_get();
  public final static native long LibraryContext_LIBRARY_VERSION_VIBECRYPTO_get();
  public final static native long LibraryContext_LIBRARY_VERSION_VIBE_get();
  public final static native long LibraryContext_LIBRARY_VERSION_VIBEPROVIDERS_get();
  /**
   * The SECURE_FILE_VERSION_ values sit next to the create and read calls, whose __SWIG_1 variants
   * take an extra int.
   */
  public final static native long LibraryContext_SECURE_FILE_VERSION_1_get();
  public final static native long LibraryContext_SECURE_FILE_VERSION_2_get();
  public final static native long LibraryContext_MODE_PROTECT_get();
  public final static native long LibraryContext_MODE_ACCESS_get();
  /**
   * The BASE64_ values are separate longs that can be passed as the leading long of the Base64
   * calls.
   */
  public final static native long LibraryContext_BASE64_NO_NEW_LINE_get();
  public final static native long LibraryContext_BASE64_NEW_LINE_LF_get();
  public final static native long LibraryContext_BASE64_NO_ERROR_CHECK_get();
  public final static native long LibraryContext_IBSE_AES_EMES_get();
  public final static native long LibraryContext_IBSE_AES_CBC_get();
  public final static native long LibraryContext_VE_IBSE_AES_EMES_get();
  public final static native long LibraryContext_VE_IBSE_AES_CBC_get();
  /**
   * The DIGEST_ getters supply the long that selects an algorithm in LibraryContext_Digest.
   */
  public final static native long LibraryContext_DIGEST_MD5_get();
  public final static native long LibraryContext_DIGEST_SHA1_get();
  public final static native long LibraryContext_DIGEST_SHA224_get();
  public final static native long LibraryContext_DIGEST_SHA256_get();
  public final static native long LibraryContext_DIGEST_SHA384_get();
  public final static native long LibraryContext_DIGEST_SHA512_get();
  public final static native long LibraryContext_DIGEST_SHA1GEN_get();
  /**
   * The format identifiers are Strings, so they fit the String parameters of the FPE protect and
   * access calls and the new_FPE calls.
   */
  public final static native String LibraryContext_FPE_FORMAT_LETTERS_NUMBERS_get();
  public final static native String LibraryContext_FPE_FORMAT_SPECIFIED_FORMAT_get();
  public final static native String LibraryContext_FPE_FORMAT_NUMBER_get();
  public final static native String LibraryContext_FPE_FORMAT_CREDIT_CARD_get();
  public final static native String LibraryContext_FPE_FORMAT_SSN_get();
  public final static native String LibraryContext_FPE_FORMAT_DATE_get();
  public final static native String LibraryContext_FPE_FORMAT_SPECIFIED_CHARS_get();
  public final static native String LibraryContext_FPE_FORMAT_PACKED_get();
  public final static native String LibraryContext_FPE_FORMAT_INTEGER_get();
  public final static native String LibraryContext_FPE_FORMAT_CUSTOM_get();
  public final static native String LibraryContext_FPE_FORMAT_SPECIFIED_IO_get();
  public final static native String LibraryContext_AUTH_METHOD_SHARED_SECRET_get();
  public final static native String LibraryContext_AUTH_METHOD_USER_PASSWORD_get();
  public final static native long LibraryContext_CLIENT_ID_PRODUCT_get();
  public final static native long LibraryContext_CLIENT_ID_OPERATING_SYSTEM_get();
  public final static native long LibraryContext_CLIENT_ID_DEVICE_get();
  /**
   * The ERROR_ codes are longs read from the native side, so Java comparisons against them follow
   * whatever values the native library defines.
   */
  public final static native long LibraryContext_ERROR_GENERAL_get();
  public final static native long LibraryContext_ERROR_NULL_ARG_get();
  public final static native long LibraryContext_ERROR_INVALID_INPUT_get();
  public final static native long LibraryContext_ERROR_INVALID_INPUT_LENGTH_get();
  public final static native long LibraryContext_ERROR_BUFFER_TOO_SMALL_get();
  public final static native long LibraryContext_ERROR_INVALID_PARAMS_get();
  public final static native long LibraryContext_ERROR_FPE_INPUT_LENGTH_ZERO_get();
  public final static native long LibraryContext_ERROR_FPE_INPUT_LENGTH_TOO_SHORT_get();
  public final static native long LibraryContext_ERROR_CANNOT_VERIFY_CERT_get();
  public final static native long LibraryContext_ERROR_NO_IDENTITY_OBJECT_get();
  /**
   * Both AES constructors need the context handle and its wrapper, so a LibraryContext must exist
   * before an AES does. Each returns a new handle that delete_AES later releases.
   */
  public final static native long new_AES__SWIG_0(long jarg1, LibraryContext jarg1_, String jarg2, String jarg3, String jarg4, long jarg5, byte[] jarg6, long jarg7) throws ToolkitException;
  public final static native long new_AES__SWIG_1(long jarg1, LibraryContext jarg1_, String jarg2, int jarg3, String jarg4, String jarg5, String jarg6, long jarg7, long jarg8) throws ToolkitException;
  /**
   * Releases an AES handle independently of its LibraryContext. The shown code does not tie the
   * order of the two deletes together.
   */
  public final static native void delete_AES(long jarg1);
  /**
   * Unlike the context-level AES calls, these take only the handle and the data, because the other
   * parameters were fixed when new_AES created the object.
   */
  public final static native byte[] AES_Protect(long jarg1, AES jarg1_, byte[] jarg2) throws ToolkitException;
  public final static native byte[] AES_Access(long jarg1, AES jarg1_, byte[] jarg2) throws ToolkitException;
  /**
   * As with AES, the FPE constructors take the context handle and wrapper and return a separate
   * handle. __SWIG_1 adds an int and three more strings.
   */
  public final static native long new_FPE__SWIG_0(long jarg1, LibraryContext jarg1_, long jarg2, String jarg3, String jarg4, String jarg5, String jarg6, String jarg7, int jarg8) throws ToolkitException;
  public final static native long new_FPE__SWIG_1(long jarg1, LibraryContext jarg1_, long jarg2, String jarg3, String jarg4, String jarg5, int jarg6, String jarg7, String jarg8, String jarg9, int jarg10) throws ToolkitException;
  public final static native void delete_FPE(long jarg1);
  public final static native String FPE_Protect(long jarg1, FPE jarg1_, String jarg2) throws ToolkitException;
  /**
   * Takes the same input as FPE_Protect plus an int. Keeping a distinct native name lets both
   * forms exist as separate entry points.
   */
  public final static native String FPE_Protect__(long jarg1, FPE jarg1_, String jarg2, int jarg3) throws ToolkitException;
  public final static native String FPE_Access(long jarg1, FPE jarg1_, String jarg2) throws ToolkitException;
  /**
   * Works on a String[] and returns a String[] for the whole batch in a single native call.
   */
  public final static native String[] FPE_ProtectDataRanges(long jarg1, FPE jarg1_, String[] jarg2) throws ToolkitException;
  public final static native String[] FPE_AccessDataRanges(long jarg1, FPE jarg1_, String[] jarg2) throws ToolkitException;
  public final static native String FPE_GetFullIdentity(long jarg1, FPE jarg1_) throws ToolkitException;
  /**
   * All three calls take the FPE handle. Only GetKeyNumber takes an int argument, and all three
   * return int.
   */
  public final static native int FPE_PrepGetKeyNumbers(long jarg1, FPE jarg1_) throws ToolkitException;
  public final static native int FPE_GetKeyNumber(long jarg1, FPE jarg1_, int jarg2) throws ToolkitException;
  public final static native int FPE_GetCurrentKeyNumber(long jarg1, FPE jarg1_) throws ToolkitException;
  /**
   * Unlike the other constructors, it takes no context handle, so it works without a
   * LibraryContext.
   */
  public final static native long new_VeVersion() throws ToolkitException;
  public final static native void delete_VeVersion(long jarg1);
  /**
   * Reads the version both as a String and as an int from the same VeVersion handle.
   */
  public final static native String VeVersion_GetVersion(long jarg1, VeVersion jarg1_) throws ToolkitException;
  public final static native int VeVersion_GetVersionNumber(long jarg1, VeVersion jarg1_) throws ToolkitException;
}
