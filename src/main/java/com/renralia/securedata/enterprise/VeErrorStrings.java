/*
 * Constant message texts for the library's exceptions, grouped by the feature that raises them.
 * Many end in a colon and space so the raiser appends a parameter name or value, as
 * Util.ensureNotNullOrEmpty does with CannotBeNullOrEmpty. VeException implements this interface,
 * so subclasses such as VeLogicError use LogicError without qualification. Two client-identifier
 * texts are format patterns taking %s and %d arguments.
 */
package com.renralia.securedata.enterprise;

/**
 * Error message strings.
 */
interface VeErrorStrings {
    public static final String NoDetailsAvailable = "No additional details are available.";
    public static final String LibraryContextUsedAfterDelete = "This LibraryContext object cannot be used because its delete method has already been called.";
    public static final String LibraryContextInstantationFailed = "Failed to instantiate LibraryContext object.";
    public static final String CouldNotGetErrorDetails = "Unable to get error details.";
    public static final String PolicyIsRequired = "Expected either a policy URL or a policy file path.";
    /**
     * Message of every VeLogicError, whose constructor passes it together with
     * ErrorCodes.ERROR_LOGIC.
     */
    public static final String LogicError = "Internal error. Please report all details to Voltage Support.";
    public static final String CouldNotSetClientIdField = "Failed to set Client Identifier field: ";
    /**
     * Thrown by SecureFileExecutor.validateAuth when neither a non-empty shared secret nor a
     * complete username/password pair is set.
     */
    public static final String MissingAuth = "Missing authentication information: expected a shared secret or a username/password pair.";
    /**
     * Used as a prefix: setOutPath("") produces a message ending in "empty string: outPath".
     */
    public static final String CannotBeNullOrEmpty   = "Parameter value cannot be null or an empty string: ";

    //SecureHash
    public static final String FailedToCreateDigest = "Failed to create the specified digest";
    /**
     * Ends in a colon and space, so the byte length goes directly after it.
     */
    public static final String InvalidLengthForInitialState = "The initial SHA1GEN state must be 20 bytes long. Specified byte length was: ";
    public static final String InitialStateCannotBeNull = "The initial SHA1GEN state cannot be null.";
    public static final String FailedToGetBase64Encode = "Failed to Base64 encode the input data";
    public static final String FailedToGetBase64Decode = "Failed to Base64 decode the input data";

    //Secure File
    public static final String FailedToCreateSecureFile = "Failed to create SecureFile";
    /**
     * Passed as the prefix to VeException's wrapping constructor, so a failed read() reports
     * "Failed to read SecureFile: " followed by the toolkit's own message.
     */
    public static final String FailedToReadSecureFile = "Failed to read SecureFile";
    public static final String FailedToGetSecureFileAccessList = "Failed to get SecureFile access list";

    //FPE
    public static final String FailedToCreateFPEObjForProtect = "Failed to create new shared object for FPE protection operations.";
    public static final String FailedToCreateFPEObjForAccess = "Failed to create new shared object for FPE access operations.";
    /**
     * Ends with "limit of " so a number appended after it completes the sentence.
     */
    public static final String FPEProtectInstancesExceedsLimit = "Shared objects used for FPE protection operations exceeded limit of ";
    public static final String FPEAccessInstancesExceedsLimit = "Shared objects used for FPE access operations exceeded limit of ";

    //AES
    public static final String FailedToCreateAESObjForProtect = "Failed to create new shared object for AES protection operations.";
    public static final String FailedToCreateAESObjForAccess = "Failed to create new shared object for AES access operations.";
    public static final String AESProtectInstancesExceedsLimit = "Shared objects used for AES protection operations exceeded limit of ";
    public static final String AESAccessInstancesExceedsLimit = "Shared objects used for AES access operations exceeded limit of ";

    //Client Identifier
    public static final String ClientIdProductFieldViolatedCharConstraints =
        "The Client Identifier product field can contain only letters, digits, and specific special chars: . ( ) { } [ ] - _\n" +
        "Note that it cannot contain spaces. These constraints apply to both the name and version.";

    /**
     * Format pattern with one %s placeholder for the field; plain concatenation would leave the
     * placeholder in the text.
     */
    public static final String ClientIdFieldViolatedCharConstraints =
        "The Client Identifier %s field can only contain printable ASCII characters, including the space character.\n" +
        "Note that control codes such as carriage return, line feed, and tab, are not allowed. These constraints apply to both the name and version.";

    /**
     * Two placeholders in order, %s for the field and %d for the numeric limit, so format
     * arguments must be a string then an integer.
     */
    public static final String ClientIdFieldViolatedLengthConstraints =
        "The Client Identifier %s field length exceeded allowed limit of %d.";

    //Parameter checks
    public static final String MustBeGreaterThanZero = "Parameter value must be greater than zero: ";
    /**
     * Unlike CannotBeNullOrEmpty, this wording allows an empty value; both are prefixes for a
     * parameter name.
     */
    public static final String CannotBeNull = "Parameter value cannot be null: ";

    //FPE.java
    public static final String FailedToSetFormat = "Failed to set an FPE format before calling the method FPE.Builder.build.";

    //SecureFileExecutor
    public static final String FailedToSetSignerIdentityForSFVersion1 = "Failed to set signer identity when creating a SecureFile Version 1 protected file.";

    //====DRAFT String
    public static final String InsufficientArgsForDataRanges = "DRAFT:Expected 2 or more args in date list.";
}
