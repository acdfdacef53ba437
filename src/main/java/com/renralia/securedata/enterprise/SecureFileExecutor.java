package com.renralia.securedata.enterprise;

import com.renralia.toolkit.ToolkitException;

/**
 * Class for SecureFile create, read and access list operations.
 */
public class SecureFileExecutor {
    /**
     * Only inPath is set at construction, and it is checked to be non-empty there; create, read
     * and getAccessList all read from it.
     */
    private /*NotNull*/String inPath;
    private String outPath;
    /**
     * Defaults to VERSION_2, so create() requires a signer only after setVersion(VERSION_1).
     */
    private /*NotNull*/SecureFileVersion version = SecureFileVersion.VERSION_2;
    private LibraryContext library;
    private String signerIdentity;
    private String readerIdentity;
    private String[] readers;
    /**
     * The shared secret and the username/password pair exclude each other. Each setter clears the
     * other method, so pre4AuthMethodType never sees both.
     */
    private String sharedSecret;
    private String username;
    private String password;

    /**
     * Auth method codes passed to the toolkit; pre4AuthMethodType is the only place that chooses
     * among them.
     */
    static final int AuthMethodTypeSharedSecret        = 1;
    static final int AuthMethodTypeUsernamePassword    = 2;
    static final int AuthMethodTypeNone                = 999;

    /**
     * Package-private, so only code in this package constructs it. A null or empty inPath throws
     * VeException before any field is assigned.
     */
    SecureFileExecutor(LibraryContext library, /*NotNull*/String inPath) throws VeException {
        Util.ensureNotNullOrEmpty(inPath, "inPath");
        this.inPath = inPath;
        this.library = library;
    }

    /**
     * Public API allow user to set the version for creating SecureFile.
     * @param version of SecureFileVersion
     * @return of Builder item for method chaining.
     * @throws VeException exception in case of invalid data.
     */
    public SecureFileExecutor setVersion(/*NotNull*/SecureFileVersion version) throws VeException {
        if (version == null) {
            throw new VeException(VeErrorStrings.CannotBeNullOrEmpty + "version");
        }
        this.version = version;
        return this;
    }

    /*NotNull*/public SecureFileExecutor setOutPath(/*NotNull*/String outPath) throws VeException {
        Util.ensureNotNullOrEmpty(outPath, "outPath");
        this.outPath = outPath;
        return this;
    }

    /*NotNull*/public SecureFileExecutor setReaders(/*NotNull*/String[] readers) throws VeException {
        if (readers == null || readers.length == 0) {
            throw new VeException(VeErrorStrings.CannotBeNullOrEmpty + "readers");
        }
        for (int i = 0; i < readers.length; i++) {
            Util.ensureNotNullOrEmpty(readers[i], "readers[" + i + "]");
        }
        this.readers = readers;
        return this;
    }

    /*NotNull*/public SecureFileExecutor setSignerIdentity(/*NotNull*/String sigerIdentity) throws VeException {
        Util.ensureNotNullOrEmpty(sigerIdentity, "signerIdentity");
        this.signerIdentity = sigerIdentity;
        return this;
    }

    /*NotNull*/public SecureFileExecutor setReaderIdentity(/*NotNull*/String readerIdentity) throws VeException {
        Util.ensureNotNullOrEmpty(readerIdentity, "readerIdentity");
        this.readerIdentity = readerIdentity;
        return this;
    }

    /*NotNull*/public SecureFileExecutor setSharedSecret(/*NotNull*/String sharedSecret) throws VeException {
        Util.ensureNotNullOrEmpty(sharedSecret, "sharedSecret");
        this.sharedSecret = sharedSecret;
        // Switching to shared-secret auth drops any username/password pair set earlier.
        this.username = null;
        this.password = null;
        return this;
    }

    /*NotNull*/public SecureFileExecutor setUsernamePassword(/*NotNull*/String username, /*NotNull*/String password) throws VeException {
        Util.ensureNotNullOrEmpty(username, "username");
        Util.ensureNotNullOrEmpty(password, "password");
        // Setting the pair drops any shared secret set earlier, keeping one method at a time.
        this.sharedSecret = null;
        this.username = username;
        this.password = password;
        return this;
    }

    /**
     * Public API execute build to create secure file
     * @throws VeException due to secure exception
     */
    public void create() throws VeException {
        try {
            // outPath and readers have no defaults, so they are checked only when creating. These
            // failures throw VeException directly, not through the ToolkitException catch.
            Util.ensureNotNullOrEmpty(outPath, "outPath");
            if(readers == null || readers.length == 0) {
                throw new VeException(VeErrorStrings.CannotBeNullOrEmpty + "readers");
            }
            // A version 1 file must name a signer; version 2 may leave it out.
            if(getPre4SecureFileVersion() == com.renralia.toolkit.LibraryContext.SECURE_FILE_VERSION_1 &&
               (Util.isNull(signerIdentity) || Util.isEmpty(signerIdentity))) {
                throw new VeException(VeErrorStrings.FailedToSetSignerIdentityForSFVersion1);
            }

            // If signingIdentity is provided, requires appropriate auth params.
            if(!Util.isNullOrEmpty(signerIdentity)) {
                validateAuth();
            }

            // Absent optional values reach the toolkit as empty strings, never null.
            library.getPre4Context().CreateSecureFile(getPre4SecureFileVersion(),
                                                      inPath,
                                                      outPath,
                                                      readers,
                                                      (readers   == null ? 0 : readers.length),
                                                      (signerIdentity == null ? "" : signerIdentity),
                                                      pre4AuthMethodType(),     //see function below
                                                      (sharedSecret == null ? "" : sharedSecret),
                                                      (username  == null ? "" : username),
                                                      (password  == null ? "" : password));
        } catch (ToolkitException e) {
            // Toolkit failures carry the toolkit's error code and the library's error details.
            throw new VeException(VeErrorStrings.FailedToCreateSecureFile, e, library);
        }
    }

    /**
     * Public API to read a SecureFile into the output path
     * @throws VeException due to secure exception
     */
    public void read() throws VeException {
        try {
            Util.ensureNotNullOrEmpty(outPath, "outPath");
            // Reading always needs a reader identity and credentials. The file version passed
            // below is fixed at 2, whatever setVersion chose.
            Util.ensureNotNullOrEmpty(readerIdentity, "readerIdentity");

            // readerIdentity requires appropriate auth params.
            validateAuth();

            library.getPre4Context().ReadSecureFile(com.renralia.toolkit.LibraryContext.SECURE_FILE_VERSION_2,   //ALWAYS version 2
                    inPath,
                    outPath,
                    readerIdentity,
                    (readerIdentity == null ? 0 : readerIdentity.length()),
                    pre4AuthMethodType(),
                    (sharedSecret == null ? "" : sharedSecret),
                    (username  == null ? "" : username),
                    (password  == null ? "" : password));
        } catch (ToolkitException e) {
            throw new VeException(VeErrorStrings.FailedToReadSecureFile, e, library);
        }
    }

    /**
     * Public API to get the list of users who can read this secure file
     *
     * @throws VeException Exception was thrown.
     *
     * @return an array of reader identities
     */
    public String[] getAccessList() throws VeException {
        try {
            // Ignores the version field and all credentials; only inPath is used.
            return library.getPre4Context().GetSecureFileAccessList(com.renralia.toolkit.LibraryContext.SECURE_FILE_VERSION_2, inPath);  //ALWAYS version 2
        } catch (ToolkitException e) {
            throw new VeException(VeErrorStrings.FailedToGetSecureFileAccessList, e, library);
        }
    }

    //=====================Utility=================

    /**
     * Only need to use one Authentication at a time
     */
    int pre4AuthMethodType() throws VeLogicError {
        // A shared secret takes priority. A username without a password, or the reverse, throws
        // VeLogicError rather than falling through to AuthMethodTypeNone.
        if (!Util.isNullOrEmpty(sharedSecret)) {
            return AuthMethodTypeSharedSecret;
        } else if (haveUsernamePassword()) {
            return AuthMethodTypeUsernamePassword;
        } else {
            return AuthMethodTypeNone;
        }
    }

    /**
     * Checks whether a username/password pair is set.
     * @return true if username/password pair is provided, false if neither is provided
     * @throws VeLogicError if only one of the two is provided
     */
    private boolean haveUsernamePassword() throws VeLogicError {
        // The setters always set or clear username and password together, so the one-sided case
        // marks an inconsistent state.
        if (Util.isNullOrEmpty(username) && Util.isNullOrEmpty(password)) {
            return false;
        } else if (Util.isNullOrEmpty(username) == false && Util.isNullOrEmpty(password) == false) {
            return true;
        } else {
            throw new VeLogicError();
        }
    }

    /**
     * Converts a SecureFileVersion enum value to a String.
     *
     * @param version A SecureFileVersion enum value.
     *
     * @return The secure file version string.
     */
    private String getSecureFileVersionAsString(/*NotNull*/SecureFileVersion version) {
        // Used only by toString to print the enum under the toolkit's constant names.
        String versionAsString = null;
        // A new SecureFileVersion constant needs a case here and in getPre4SecureFileVersion, or
        // both throw.
        switch (version) {
            case VERSION_1:
                versionAsString = "SECURE_FILE_VERSION_1";
                break;
            case VERSION_2:
                versionAsString = "SECURE_FILE_VERSION_2";
                break;
            default:
                throw new RuntimeException("Logic Error");
        }

        return versionAsString;
    }

    /**
     * Mask sensitive credential information for security purpose.
     */
    String getScrubbedData(String data) {
        // Any non-null value prints as ten asterisks, which also hides its length: "abc" and a
        // 40-character secret look the same. Null stays null, so toString shows "null".
        String MASKED_DATA = "**********";
        if (data != null) {
            data = MASKED_DATA;
        }
        return data;
    }

    /**
     * Maps the enum to the toolkit constant that create() passes on and compares against
     * SECURE_FILE_VERSION_1.
     */
    long getPre4SecureFileVersion() throws VeLogicError {
        long version = 0;
        switch (this.version) {
            case VERSION_1:
                version = com.renralia.toolkit.LibraryContext.SECURE_FILE_VERSION_1;
                break;
            case VERSION_2:
                version = com.renralia.toolkit.LibraryContext.SECURE_FILE_VERSION_2;
                break;
            default:
                throw new VeLogicError();
        }

        return version;
    }

    /**
     * Check the combination of authentication for value
     * @throws VeException in case if no such auth
     */
    void validateAuth() throws VeException {
        // Require one of 2 options
        if (Util.isNullOrEmpty(sharedSecret) &&
            haveUsernamePassword() == false) {
            // Reached when neither method is set. A half-set username/password pair has already
            // thrown VeLogicError inside haveUsernamePassword.
            throw new VeException(VeErrorStrings.MissingAuth);
        }

    }

    @Override
    public String toString() {
        // Only sharedSecret and password are masked; username, identities and paths print as plain
        // text.
        StringBuilder sb = new StringBuilder();

        sb.append("version        = ").append(getSecureFileVersionAsString(this.version)).append("\n");
        sb.append("inPath         = ").append(this.inPath).append("\n");
        sb.append("outPath        = ").append(this.outPath).append("\n");

        sb.append("readers        = ");
        if (this.readers != null) {
            for (int i = 0; i < this.readers.length; i++) {
                if (i != 0) {
                    sb.append(",");
                }
                sb.append(this.readers[i]);
            }
        }
        sb.append("\n");

        sb.append("signerIdentity = ").append(this.signerIdentity).append("\n");
        sb.append("readerIdentity = ").append(this.readerIdentity).append("\n");
        sb.append("sharedSecret   = ").append(getScrubbedData(this.sharedSecret)).append("\n");
        sb.append("username       = ").append(this.username).append("\n");
        sb.append("password       = ").append(getScrubbedData(this.password)).append("\n");

        return sb.toString();
    }
}
