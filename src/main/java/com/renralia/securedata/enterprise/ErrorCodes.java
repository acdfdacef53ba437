package com.renralia.securedata.enterprise;

/**
 * A central class for all return codes used by the library.
 *
 */
public interface ErrorCodes {
    /*
     * Application Error Codes
     * These error codes are used for application errors.
     *
     * They denote a command-line usage error.
     * A failure to read or parse a parameter file.
     * A failure to mutate a transform request.
     */
    int ERROR_GENERAL = 1;
    /**
     * These are compile-time constants copied into compiled callers, so a changed value reaches
     * them only after recompiling. Each group below starts at its own base, with gaps between
     * groups.
     */
    int ERROR_UNIMPLEMENTED = 2;
    
    /*
     * Crypto Error Codes
     * These error codes are common to all crypto operations and are returned
     * with the VE_LIB_OP_FAILED error code.
     *
     * One or more arguments are null where this is not allowed.
     * One or more arguments are not null where this is not allowed.
     * One or more input arguments are not valid.
     * An input argument specified a length that is not valid.
     * A pointer to a buffer argument is set to NULL and the size is not 0.
     * A buffer is to small to receive output result data.
     * Protocol Parameter structure has invalid values.
     */
    int ERROR_NULL_ARG = 8;
    /**
     * Per the block above, crypto codes are reported together with VE_LIB_OP_FAILED.
     */
    int ERROR_NON_NULL_ARG = 9;
    int ERROR_INVALID_INPUT = 17;
    int ERROR_INVALID_INPUT_LENGTH = 18;
    int ERROR_BUFFER_TOO_SMALL = 22;
    int ERROR_INVALID_PARAMS = 31;
    /**
     * FPE input-length and key-number codes share the crypto range.
     */
    int ERROR_FPE_INPUT_LENGTH_ZERO = 76;
    int ERROR_FPE_INPUT_LENGTH_TOO_SHORT = 77;
    int ERROR_TOO_SHORT_FOR_EFPE_KEYNUM = 79;

    /**
     * Algorithm, certificate-verification and network-connect codes also fall under the crypto
     * heading.
     */
    int ERROR_INVALID_ALGORITHM = 557;
    int ERROR_CANNOT_VERIFY_CERT = 571;
    int ERROR_NETWORK_CONNECT = 572;

    /*
     * These error codes are used when the KMS detects a problem.
     */
    int ERROR_INPUT_DOES_NOT_MATCH_FORMAT = 679;
    /**
     * KMS-detected codes: input that does not match its format, or input out of range.
     */
    int ERROR_INPUT_OUT_OF_RANGE = 680;

    /*
     * Library Error Codes
     * These error codes are used for errors that occur within the library code.
     * They may be returned on most functions in this library.
     *
     * The input arguments for a library function are not valid.
     * Argument value is not valid.
     * An argument has no policy information assigned to it.
     * The argument must be Base64 encoded and it is not.
     * The argument must be a boolean value and it has an invalid value.
     * The keyNumber argument is not valid.
     * The buffer size argument is not valid.
     * The buffer is not large enough to allow the operation to proceed.
     * A null library context was passed on a create function call.
     * Invalid username and/or password or SDK lacks permissions to perform requested operation.
     */
    int ERROR_LOGIC = 1500;
    /**
     * Library codes from 1600 follow the ERROR_LOGIC base of 1500, in the same order as the
     * description list above.
     */
    int ERROR_INVALID_ARG = 1600;
    int ERROR_NO_POLICY = 1601;
    int ERROR_INVALID_ENCODING = 1602;
    int ERROR_INVALID_BOOLEAN_ARG = 1603;
    int ERROR_INVALID_KEYNUM = 1604;
    int ERROR_INVALID_BUFFER_SIZE = 1605;
    int ERROR_INSUFFICIENT_BUFFER_SIZE = 1606;
    int ERROR_NULL_LIB_CTX_ARG_IN_CREATE = 1607;
    /**
     * Also covers the SDK lacking permission for the requested operation, not only bad
     * credentials.
     */
    int ERROR_INVALID_AUTH_ARGS = 1608;

    /*
     * Usage Error Codes
     * These error codes are used for errors that are caused by the caller of this library.
     * They may be returned in any function of this library.
     *
     * An incompatible combination of parameters were provided to the transform request.
     * The library failed to instantiate a parameter object because key identifiers are not available.
     * The policy version in the payload isn't supported.
     * The requested operation is not valid for the object's current phase.
     * The operation is only allowed using the Voltage FPE transformation.
     * The requested operation is only allowed using the AES transformation.
     * The requested operation is not allowed using this instance of VE_ACCESS_INFO.
     * The requested operation is not allowed using this instance of a sharedObjectType.
     * The requested operation is only allowed when created by the VE_IBSE_LIBRARY_CTX object.
     * The parameters do not represent an AES open function.
     * The secured file version in the payload isn't supported.
     * During protect operation, the input must conform to one of the defined formats. For example, if you attempt to protect an SSN, the input must match one of the patterns for SSN to continue. Likewise, if you are attempting a secured file header, the input must have ##SECURV as the first characters for the input.
     * During protect operation, if the encoding media type is 'uuencode' then only one delimiter and one group can be provided when creating the policy.
     * The key number input must be non-zero.
     */
    int ERROR_USAGE = 1700;
    /**
     * Usage codes run consecutively from 1700 to 1713, in the order of the description list above.
     */
    int ERROR_MISSING_DEFAULTS = 1701;
    int ERROR_UNEXPECTED_PARAMS_VERSION = 1702;
    int ERROR_UNEXPECTED_OP_PHASE = 1703;
    int ERROR_INVALID_FPE_MODE = 1704;
    int ERROR_INVALID_AES_MODE = 1705;
    int ERROR_UNSUPPORTED_FOR_ACCESS_OBJ = 1706;
    int ERROR_UNEXPECTED_OBJECT_TYPE = 1707;
    int ERROR_UNSUPPORTED_FOR_LIB_CTX = 1708;
    int ERROR_UNSUPPORTED_FOR_AES = 1709;
    int ERROR_INVALID_SECUREFILE_VERSION = 1710;
    int ERROR_EFPE_FORMAT_REQUIRED = 1711;
    int ERROR_UNSUPPORTED_FOR_EFPE = 1712;
    /**
     * Reported when a key number of zero is supplied.
     */
    int ERROR_INVALID_KEYNUM_ZERO = 1713;

    /*
     * Identity Error Codes
     * These error codes are used when there is no identity set for the AES or FPE code.
     * During protect/access for Voltage FPE or AES operations, the identity must be set.
     */
    int ERROR_NO_IDENTITY_OBJECT = 1900;
}
