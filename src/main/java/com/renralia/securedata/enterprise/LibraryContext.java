package com.renralia.securedata.enterprise;

import com.renralia.toolkit.ToolkitException;
import com.renralia.toolkit.VeVersion;

/**
 * A library context stores settings and configuration that govern the
 * behavior of all the {@link FPE}, {@link AES}, and {@link SecureFileExecutor} objects
 * that are created with this context.  For example, whether to store cache
 * files in-memory or in a file system.
 * <p>
 * FPE objects are created through builders returned by this class's
 * {@link #getFPEBuilder} method, and AES objects through builders returned
 * by its {@link #getAESBuilder} method.
 * <p>
 * This class also provides the ability to generate message digests and
 * base64 encoding/decoding. These functions do not require an FPE or an AES
 * object. You can perform these operations directly from the
 * LibraryContext object.
 **/
public class LibraryContext
{
    /**
     * <p>
     * Creates a builder used to generate a LibraryContext object.
     */
    public static class Builder
    {
        /**
         * The maximum length of a field in the Client Identifier.
         */
        static int MAX_FIELD_STRING_LENGTH = 128;

        /**
         * Exactly one of policyURL and policyFilePath must be non-null by build time, or
         * generatePre4 throws.
         */
        private String policyURL = null;
        private String policyFilePath = null;
        /**
         * The memory cache is on by default, but it only takes effect when fileCachePath stays
         * null.
         */
        private boolean memoryCacheIsEnabled = true;
        private String fileCachePath = null;
        private String trustStorePath = null;

        /**
         * The Client Identifier pairs stay null until their setter is called. Null pairs are
         * skipped when the context is built.
         */
        private String clientIdProductName = null;
        private String clientIdProductVersion = null;
        private String clientIdOSName = null;
        private String clientIdOSVersion = null;
        private String clientIdDeviceName = null;
        private String clientIdDeviceVersion = null;

        /**
         * All three options are off by default.
         */
        private boolean shortFPEIsAllowed = false;
        private boolean nonHardwareRNGIsAllowed = false;
        private boolean diagSSLTrace = false;


        // Initialize the builder using the default values for the builder fields.
        // Call the build method to create a LibraryContext object.
        public Builder()
        {
        }


        // Initialize the builder by copying the settings of the specified
        // builder object.
        public Builder(Builder other)
        {
            // Copies only the user settings. flags, policyLocator, storageDirectory,
            // trustStoreDirectory, charSet and storagePassword keep their field defaults in the
            // new builder.
            policyURL = other.policyURL;
            policyFilePath = other.policyFilePath;
            memoryCacheIsEnabled = other.memoryCacheIsEnabled;
            fileCachePath = other.fileCachePath;
            trustStorePath = other.trustStorePath;
            clientIdProductName = other.clientIdProductName;
            clientIdProductVersion = other.clientIdProductVersion;
            clientIdOSName = other.clientIdOSName;
            clientIdOSVersion = other.clientIdOSVersion;
            clientIdDeviceName = other.clientIdDeviceName;
            clientIdDeviceVersion = other.clientIdDeviceVersion;
            shortFPEIsAllowed = other.shortFPEIsAllowed;
            nonHardwareRNGIsAllowed = other.nonHardwareRNGIsAllowed;
            diagSSLTrace = other.diagSSLTrace;
        }

        /**
         * Set the URL of the web service used to get the policy.  Any
         * previously set policy file path is cleared.
         * @param policyURL A String containing the policy URL.
         * @return This LibraryContext.Builder which can be used for method chaining.
         * @throws VeException Thrown if an error occurs when setting the policy URL.
         */
        public Builder setPolicyURL(String policyURL) throws VeException
        {
            // A URL and a file path are mutually exclusive. Whichever setter is called last wins,
            // and the other field becomes null.
            this.policyURL = policyURL;
            this.policyFilePath = null;
            return this;
        }


        /**
         * Set the file path of the policy file.  Any previously set policy
         * URL is cleared.
         * @param policyFilePath Path of the policy file.
         * @return This LibraryContext.Builder which can be used for method chaining.
         * @throws VeException Thrown if an error occurs when setting the policy file path.
         */
        public Builder setPolicyFilePath(String policyFilePath) throws VeException
        {
            // Clears any URL set earlier, so the last call between the two policy setters decides
            // the source.
            this.policyFilePath = policyFilePath;
            this.policyURL = null;
            return this;
        }

        /**
         * Enable or disable the caching of policy in memory.  The memory
         * cache is only used when no file cache path is set.
         * @param memoryCacheIsEnabled Pass TRUE to enable the storing of the
         *        policy in memory. Pass FALSE to disable this storage.
         * @return This LibraryContext.Builder which can be used for method chaining.
         * @throws VeException Thrown if this feature cannot be enabled or disabled.
         */
        public Builder enableMemoryCache(boolean memoryCacheIsEnabled) throws VeException
        {
            this.memoryCacheIsEnabled = memoryCacheIsEnabled;
            return this;
        }


        /**
         * Enable and set the file cache path for storing the policy.  If set,
         * the policy is cached in this directory.
         * @param filePath Path of the directory for storing the cache file.
         * @return This LibraryContext.Builder which can be used for method chaining.
         * @throws VeException Thrown if an error occurs when setting the path.
         */
        public Builder setFileCachePath(String filePath) throws VeException
        {
            this.fileCachePath = filePath;
            return this;
        }

        /**
         * Set the path of the trust store file containing the CA certificates
         * to use.
         * @param filePath The file containing the CA certificates to use.
         * @return This LibraryContext.Builder which can be used for method chaining.
         * @throws VeException Thrown if an error occurs when setting the path.
         */
        public Builder setTrustStorePath(String filePath) throws VeException
        {
            this.trustStorePath = filePath;
            return this;
        }

        /**
         * Optional. Provide further details of the device where the
         * software is installed.
         * <p>
         * @param name  The name of the device (for example, "Galaxy 3GS"). The name
         *  must not be null or empty and may contain only printable ASCII
         *  characters, including the space character. The maximum length
         *  of this field is 128 characters.
         * @param version The firmware version of the device (for example, "4.0.4").
         *  It may contain only printable ASCII characters, including the space
         *  character. The maximum length of this field is 128 characters.
         * @return This LibraryContext.Builder which can be used for method chaining.
         * @throws VeException Thrown if name is null or empty, or if either name or version is invalid.
         */
        public Builder setClientIdDevice(String name, String version) throws VeException
        {
            // The null or empty check on name comes first. version may be null, and the validators
            // skip null. Length is checked before characters, so a 200-character name containing a
            // tab reports the length error.
            Util.ensureNotNullOrEmpty(name, "name");

            validateFieldLength(name, "device");
            validateFieldLength(version, "device");
            // The pattern's range runs from space to '~', so only printable ASCII passes. An empty
            // version matches and is accepted.
            validateFieldString(name, "device");
            validateFieldString(version, "device");

            this.clientIdDeviceName = name;
            this.clientIdDeviceVersion = version;

            return this;
        }

        /**
         * Optional. Provide information about the operating system on the
         * device where the software is installed (for example, "iphone os" and
         * "7.0.4").
         * @param name  The name of the operating system (for example, "Android"). The name
         *  must not be null or empty and may contain only printable ASCII
         *  characters, including the space character. The maximum length
         *  of this field is 128 characters.
         * @param version The version of the operating system (for example, "4.0.4").
         *  It may contain only printable ASCII characters, including the space
         *  character. The maximum length of this field is 128 characters.
         * @return This LibraryContext.Builder which can be used for method chaining.
         * @throws VeException Thrown if name is null or empty, or if either name or version is invalid.
         */
        public Builder setClientIdOS(String name, String version) throws VeException
        {
            Util.ensureNotNullOrEmpty(name, "name");

            validateFieldLength(name, "OS");
            validateFieldLength(version, "OS");
            validateFieldString(name, "OS");
            validateFieldString(version, "OS");

            this.clientIdOSName = name;
            this.clientIdOSVersion = version;

            return this;
        }

        /**
         * Provide information about the software in which this library
         * is embedded (for example, "MyMobile" and "1.0.9").
         * @param name  The name of the product (for example, "MyMobile"). The name
         *  must not be null or empty and must consist of only the ASCII
         *  characters a through z, A through Z, 0 through 9, ( ) { } [ ] - _ .
         *  and cannot contain spaces. The maximum length of this field is
         *  128 characters.
         * @param version The version of the product (for example, "1.0.9"). The
         *  version must consist of only the ASCII characters a through z,
         *  A through Z, 0 through 9, ( ) { } [ ] - _ . and cannot contain spaces.
         *  The maximum length of this field is 128 characters.
         * @return This LibraryContext.Builder which can be used for method chaining.
         * @throws VeException Thrown if name is null or empty, or if either name or version is invalid.
         */
        public Builder setClientIdProduct(String name, String version) throws VeException
        {
            Util.ensureNotNullOrEmpty(name, "name");

            validateFieldLength(name, "product");
            validateFieldLength(version, "product");
            validateProductFieldString(name);
            validateProductFieldString(version);

            this.clientIdProductName = name;
            this.clientIdProductVersion = version;

            return this;
        }

        /**
         * Allow or disallow FPE on all bit sizes, including short ones.
         * @param shortFPEIsAllowed Set true if short FPE is allowed; otherwise, set to false.
         * @return This LibraryContext.Builder which can be used for method chaining.
         * @throws VeException Thrown if the setting cannot be made.
         */
        public Builder allowShortFPE(boolean shortFPEIsAllowed) throws VeException
        {
            this.shortFPEIsAllowed = shortFPEIsAllowed;
            return this;
        }

        /**
         * Allow or disallow the use of a non-hardware RNG.
         * @param nonHardwareRNGIsAllowed Set true if a non-hardware RNG is allowed; otherwise, set to false.
         * @return This LibraryContext.Builder which can be used for method chaining.
         * @throws VeException Thrown if the setting cannot be made.
         */
        public Builder allowNonHardwareRNG(boolean nonHardwareRNGIsAllowed) throws VeException
        {
            this.nonHardwareRNGIsAllowed = nonHardwareRNGIsAllowed;
            return this;
        }

        /**
         * If set to true, SSL trace is generated for diagnostic purposes.
         * @param diagSSLTrace Set true to generate a trace for diagnostic purposes; otherwise,
         *                    set to false.
         * @return This LibraryContext.Builder which can be used for method chaining.
         * @throws VeException Thrown if the setting cannot be made.
         */
        public Builder setDiagSSLTrace(boolean diagSSLTrace) throws VeException
        {
            this.diagSSLTrace = diagSSLTrace;
            return this;
        }


        /**
         * Prints every setting, including the paths and the policy URL, one per line. Unset
         * strings appear as "null".
         */
        @Override
        public String toString()
        {
            StringBuilder result = new StringBuilder();
            String NEW_LINE = "\n";
            result.append("policyURL               = ");
            result.append(this.policyURL);
            result.append(NEW_LINE);
            result.append("policyFilePath          = ");
            result.append(this.policyFilePath);
            result.append(NEW_LINE);
            result.append("memoryCacheIsEnabled    = ");
            result.append(this.memoryCacheIsEnabled);
            result.append(NEW_LINE);
            result.append("fileCachePath           = ");
            result.append(this.fileCachePath);
            result.append(NEW_LINE);
            result.append("trustStorePath          = ");
            result.append(this.trustStorePath);
            result.append(NEW_LINE);
            result.append("clientIdDeviceName      = ");
            result.append(this.clientIdDeviceName);
            result.append(NEW_LINE);
            result.append("clientIdDeviceVersion   = ");
            result.append(this.clientIdDeviceVersion);
            result.append(NEW_LINE);
            result.append("clientIdOSName          = ");
            result.append(this.clientIdOSName);
            result.append(NEW_LINE);
            result.append("clientIdOSVersion       = ");
            result.append(this.clientIdOSVersion);
            result.append(NEW_LINE);
            result.append("clientIdProductName     = ");
            result.append(this.clientIdProductName);
            result.append(NEW_LINE);
            result.append("clientIdProductVersion  = ");
            result.append(this.clientIdProductVersion);
            result.append(NEW_LINE);
            result.append("shortFPEIsAllowed       = ");
            result.append(this.shortFPEIsAllowed);
            result.append(NEW_LINE);
            result.append("nonHardwareRNGIsAllowed = ");
            result.append(this.nonHardwareRNGIsAllowed);
            result.append(NEW_LINE);
            result.append("diagSSLTrace            = ");
            result.append(this.diagSSLTrace);
            result.append(NEW_LINE);

            return result.toString();
        }

        /**
         * Builds a LibraryContext object with the builder's settings and values.
         *
         * @return The built LibraryContext object.
         * @throws VeException Thrown if an error occurs in building the
         *                               LibraryContext object.
         */
        public LibraryContext build() throws VeException
        {
            // Each call builds a new, independent context from a copy of this builder. The builder
            // can be changed and reused afterwards without affecting contexts already built.
            return new LibraryContext(this);
        }


        /**
         * Turns the user settings into the flags and arguments for the toolkit constructor. It
         * must run once on a fresh builder, because it only adds flag bits and never clears them.
         * The policy source is checked here at build time, not in the setters.
         */
        void generatePre4() throws VeException
        {
            // Both a file cache path and the memory cache are allowed. In this
            // case, the file cache path is used.

            if (this.policyURL == null)
            {
                // Neither a URL nor a file path was set. This also happens after
                // setPolicyURL(null) or setPolicyFilePath(null), because each of those setters
                // clears the other field.
                if (this.policyFilePath == null)
                    throw new VeException("Expected either a policy URL or a policy file path.");
                else
                {
                    // Use policy file.
                    this.policyLocator = this.policyFilePath;
                    // Only a file policy sets a flag. A URL policy is signalled by the absence of
                    // LIB_CTX_FILE_POLICY.
                    this.flags |= com.renralia.toolkit.LibraryContext.LIB_CTX_FILE_POLICY;
                }
            }
            else if (this.policyFilePath != null) {
                // They cannot both be non null at the same time.
                throw new VeLogicError();
            }
            else {
                // Use policy URL.
                this.policyLocator = this.policyURL;
            }

            // A file cache path takes priority over the memory cache. Neither storage flag is set
            // here; the toolkit gets the path through storageDirectory instead. Without a path,
            // storageDirectory stays "" and exactly one of the two storage flags is set.
            if (this.fileCachePath != null)
            {
                if (this.memoryCacheIsEnabled)
                {
                }
                this.storageDirectory = this.fileCachePath;
            }
            else
            {
                // Without a file cache path, use memory cache or no cache.
                if (this.memoryCacheIsEnabled)
                    this.flags |= com.renralia.toolkit.LibraryContext.LIB_CTX_MEMORY_STORAGE;
                else
                    this.flags |= com.renralia.toolkit.LibraryContext.LIB_CTX_NO_STORAGE;
            }

            // Only a non-null path replaces the "" default.
            if (this.trustStorePath != null)
                this.trustStoreDirectory = this.trustStorePath;

            // The three optional flags are independent. Each adds one bit only when its setting is
            // true.
            if (this.shortFPEIsAllowed)
                this.flags |= com.renralia.toolkit.LibraryContext.LIB_CTX_FPE_ALL_BITSIZES;

            if (this.nonHardwareRNGIsAllowed)
                this.flags |= com.renralia.toolkit.LibraryContext.LIB_CTX_ALLOW_NON_HARDWARE_RNG;

            if (this.diagSSLTrace)
                this.flags |= com.renralia.toolkit.LibraryContext.LIB_CTX_SSLTRACE;
        }

        void validateProductFieldString(String productField) throws VeException
        {
            // This is stricter than the OS and Device rule: no space and only the listed
            // punctuation. An empty string matches, so an empty version is accepted.
            if (productField != null
                    && !productField.matches("^[A-Za-z0-9.(){}\\[\\]\\-_]*$"))
            {
                throw new VeException("The Client Identifier product field can contain only letters, digits, and specific special chars: . ( ) { } [ ] - _\n" +
                        "Note that it cannot contain spaces. These constraints apply to both the name and version."
                );
            }
        }

        void validateFieldString(String field, String whichField) throws VeException
        {
            // Printable ASCII characters including the space character.

            if (field != null
                    && !field.matches ("^[ -~]*$"))
            {
                throw new VeException(String.format(
                        "The Client Identifier %s field can only contain printable ASCII characters, including the space character.\n" +
                                "Note that control codes such as carriage return, line feed, and tab, are not allowed. These constraints apply to both the name and version.",
                        whichField
                ));
            }
        }

        void validateFieldLength(String field, String whichField) throws VeException
        {
            // length() counts UTF-16 units. 128 is accepted and 129 is rejected.
            if (field != null
                    && field.length() > MAX_FIELD_STRING_LENGTH)
            {
                throw new VeException(String.format(
                        "The Client Identifier %s field length exceeded allowed limit of %d.",
                        whichField,
                        MAX_FIELD_STRING_LENGTH));
            }
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == null)
                return false;

            boolean isEqual;

            try
            {
                Builder other = (Builder) obj;

                isEqual = this.memoryCacheIsEnabled == other.memoryCacheIsEnabled
                    && this.shortFPEIsAllowed == other.shortFPEIsAllowed
                    && this.diagSSLTrace == other.diagSSLTrace
                    && this.nonHardwareRNGIsAllowed == other.nonHardwareRNGIsAllowed
                    && Util.isEqual(this.clientIdDeviceName, other.clientIdDeviceName)
                    && Util.isEqual(this.clientIdDeviceVersion, other.clientIdDeviceVersion)
                    && Util.isEqual(this.clientIdOSName, other.clientIdOSName)
                    && Util.isEqual(this.clientIdOSVersion, other.clientIdOSVersion)
                    && Util.isEqual(this.clientIdProductName, other.clientIdProductName)
                    && Util.isEqual(this.clientIdProductVersion, other.clientIdProductVersion)
                    && Util.isEqual(this.fileCachePath, other.fileCachePath)
                    && Util.isEqual(this.policyFilePath, other.policyFilePath)
                    && Util.isEqual(this.trustStorePath, other.trustStorePath)
                    && Util.isEqual(this.policyURL, other.policyURL);
            }
            catch (ClassCastException exception)
            {
                isEqual = false;
            }

            return isEqual;
        }

        @Override
        public int hashCode()
        {
            // This covers the same 14 fields as equals, so equal builders hash equal. Nulls and
            // false add 0; for example, all strings null and all booleans false give a hash of 0.
            // Multiplying by 33 may overflow, and the value simply wraps in int.
            int hash = 0;
            hash = (hash * 33) + (this.policyURL == null ? 0 : this.policyURL.hashCode());
            hash = (hash * 33) + (this.policyFilePath == null ? 0 : this.policyFilePath.hashCode());
            hash = (hash * 33) + (this.memoryCacheIsEnabled ? 1 : 0);
            hash = (hash * 33) + (this.diagSSLTrace ? 1 : 0);
            hash = (hash * 33) + (this.fileCachePath == null ? 0 : this.fileCachePath.hashCode());
            hash = (hash * 33) + (this.clientIdDeviceName == null ? 0 : this.clientIdDeviceName.hashCode());
            hash = (hash * 33) + (this.clientIdDeviceVersion == null ? 0 : this.clientIdDeviceVersion.hashCode());
            hash = (hash * 33) + (this.clientIdOSName == null ? 0 : this.clientIdOSName.hashCode());
            hash = (hash * 33) + (this.clientIdOSVersion == null ? 0 : this.clientIdOSVersion.hashCode());
            hash = (hash * 33) + (this.clientIdProductName == null ? 0 : this.clientIdProductName.hashCode());
            hash = (hash * 33) + (this.clientIdProductVersion == null ? 0 : this.clientIdProductVersion.hashCode());
            hash = (hash * 33) + (this.trustStorePath == null ? 0 : this.trustStorePath.hashCode());
            hash = (hash * 33) + (this.shortFPEIsAllowed ? 1 : 0);
            hash = (hash * 33) + (this.nonHardwareRNGIsAllowed ? 1 : 0);

            return hash;
        }



        // The PRE4 flags and parameters to the PRE4 LibraryContext constructor.
        // These are set by generatePre4.
        long flags = 0;
        /**
         * This stays null until generatePre4 sets it to either the URL or the file path.
         */
        String policyLocator = null;

        /**
         * "" means no directory. It stays that way unless a file cache path is set.
         */
        String storageDirectory = "";
        /**
         * This stays "" unless a trust store path is set. The toolkit receives an empty string,
         * never null.
         */
        String trustStoreDirectory = "";
        /**
         * Nothing in this class assigns charSet or storagePassword, so they reach the toolkit with
         * these defaults.
         */
        long charSet = 0;
        String storagePassword = "";

    }

    /**
     * Owned by this object. It is non-null from construction until delete, then null.
     */
    private com.renralia.toolkit.LibraryContext pre4ctx;

    /**
     * A private copy taken in the constructor. Changes to the caller's builder after build never
     * reach it.
     */
    private Builder builder;

    /**
     * Throws once delete has run, rather than returning null.
     */
    public com.renralia.toolkit.LibraryContext getPre4Context() throws VeException
    {
        ensureAlive();
        return pre4ctx;
    }



    /**
     * Retrieves the full version string of the library.
     * @return The full version string of the library.
     */
    public static String getVersion()
    {
        // This method never throws. On failure the returned string is an error message, not a
        // version.
        try
        {
            VeVersion veVersion = new VeVersion();
            return veVersion.GetVersion();
        }
        catch (Exception e)
        {
            return "Unable to get version string: " + e;
        }
    }


    /**
     * Retrieves the version number of the library encoded as an integer.
     *
     * @return The encoded version number, or 0 if it cannot be retrieved.
     */
    public static int getVersionNumber()
    {
        try
        {
            VeVersion veVersion = new VeVersion();
            return veVersion.GetVersionNumber();
        }
        catch (Exception e)
        {
            // 0 stands for failure, as the method's own comment says.
            return 0;
        }
    }


    /**
     * Deletes this LibraryContext object and releases the underlying
     * toolkit context.
     * <p>
     * Meant to be used like this:
     * <pre>
     *      LibraryContext ctx = ...;
     *      try
     *      {
     *          // Use ctx
     *      }
     *      finally
     *      {
     *          ctx.delete();
     *      }
     * </pre>
     * Only do this if you are sure you are finished with the LibraryContext
     * object and no longer want to use it.
     */
    public void delete()
    {
        // Calling delete twice is harmless; the second call finds pre4ctx null and does nothing.
        if (pre4ctx != null)
        {
            pre4ctx.delete();
            pre4ctx = null;
        }
    }


    /**
     * This delegates to the copied builder, so it shows the settings as they were at build time.
     * It keeps working after delete.
     */
    @Override
    public String toString()
    {
        return builder.toString();
    }

    /**
     * pre4ctx is null only after delete, because the constructor either assigns it or throws.
     */
    private void ensureAlive() throws VeException
    {
        if (pre4ctx != null)
            return;
        else
        throw new VeException("This LibraryContext object cannot be used because its delete method has already been called.");
    }


    Builder getBuilder()
    {
        return this.builder;
    }


    private void setPre4ClientIdField(String whichField, long fieldId, String tag, String version)
    throws VeException
    {
        try
        {
            // A pair is skipped only when both tag and version are null. If only one is set, the
            // missing one is sent as "". The setters reject a null or empty name, so a stored pair
            // always has a non-empty tag and at most a null version.
            if (tag != null || version != null)
            {
                if (tag == null)
                    tag = "";
                if (version == null)
                    version = "";
                this.pre4ctx.SetClientIdField(
                        fieldId,
                        tag,
                        version);
            }
        }
        catch (ToolkitException exception)
        {
            throw new VeException(
                "Failed to set Client Identifier field: " + whichField,
                exception, this);
        }
    }

    // Constructor used by the builder to construct the LibraryContext object.
    private LibraryContext(Builder builder) throws VeException
    {
        // Copy the builder.
        this.builder = new Builder(builder);
        // generatePre4 runs on the private copy, never on the caller's builder. The copy
        // constructor does not carry over flags or the other derived fields, so they start from
        // their defaults here. Because flags are only ever OR-ed in, running generatePre4 twice on
        // one builder would keep bits from the first run.
        this.builder.generatePre4();
        try
        {
            this.pre4ctx = new com.renralia.toolkit.LibraryContext(
                this.builder.flags,
                this.builder.charSet,
                this.builder.policyLocator,
                this.builder.storageDirectory,
                this.builder.storagePassword,
                this.builder.trustStoreDirectory
            );
        }
        catch (ToolkitException e)
        {
            // The context argument is null here while later failures pass this, because no toolkit
            // context was created.
            throw new VeException(
                "Failed to instantiate LibraryContext object.", e, null);
        }

        // Client Identifier fields can only be set once pre4ctx exists, so these calls must come
        // after the toolkit constructor. They run in the order Product, OS, Device. The first
        // failure throws and stops the rest.
        setPre4ClientIdField("Product", com.renralia.toolkit.LibraryContext.CLIENT_ID_PRODUCT,
            this.builder.clientIdProductName, this.builder.clientIdProductVersion);

        setPre4ClientIdField("OS", com.renralia.toolkit.LibraryContext.CLIENT_ID_OPERATING_SYSTEM,
            this.builder.clientIdOSName, this.builder.clientIdOSVersion);

        setPre4ClientIdField("Device", com.renralia.toolkit.LibraryContext.CLIENT_ID_DEVICE,
            this.builder.clientIdDeviceName, this.builder.clientIdDeviceVersion);
    }


    /**
     * Catches Throwable, so it never throws, even after delete. It falls back to a message built
     * from the caught exception.
     */
    String getErrorDetails()
    {
        try
        {
            return this.getPre4Context().GetLastError();
        }
        catch (Throwable e)
        {
            return "Unable to get error details.: " + e.getMessage();
        }
    }


    /**
     * <p>Creates a builder object used to build an {@link FPE} object
     * associated with this LibraryContext, using the specified format
     * descriptor.
     * </p>
     */
    public FPE.Builder getFPEBuilder(String fpeFormatDescriptor) throws VeException
    {
        // A null or empty descriptor is rejected here. Use the no-argument overload to build
        // without one.
        Util.ensureNotNullOrEmpty(fpeFormatDescriptor, "format");
        return new FPE.Builder(this, fpeFormatDescriptor);
    }

    /**
     * <p>Creates a builder object used to build an {@link FPE} object
     * associated with this LibraryContext, without a format descriptor.
     * </p>
     */
    public FPE.Builder getFPEBuilder() throws VeException
    {
        // Passes null as the descriptor on purpose, unlike the one-argument overload, which
        // rejects null and empty.
        return new FPE.Builder(this, null);
    }

    /**
     * <p>Creates a builder object used to build an {@link AES} object
     * associated with this LibraryContext.
     * </p>
     */
    public AES.Builder getAESBuilder() throws VeException
    {
        return new AES.Builder(this);
    }


    /**
     * <p>Creates a Secure File Executor object associated with this
     * LibraryContext.</p>
     *
     * @param format Format passed to the Secure File Executor object created.
     * @return The Secure File Executor object.
     * @throws VeException Thrown if an error occurs when creating
     *                               the Secure File Executor object.
     */
    public SecureFileExecutor getSecureFileExecutor(String format) throws VeException
    {
        // format is passed through without any check in this class.
        return new SecureFileExecutor(this, format);
    }


    /**
     * Gets the MD5 digest of the specified data.
     *
     * @param plainText The data to be hashed.
     * @return The resulting MD5 digest of the specified data.
     * @throws VeException Thrown if this operation fails or preconditions are not met.
     */
    public byte[] getDigestMD5(byte[] plainText) throws VeException
    {
        try
        {
            if (plainText == null)
            {
               throw new VeException("Parameter value cannot be null: input");
            }
            // The only thing that differs between the six digest methods is the algorithm
            // constant. The null check comes before the toolkit call, so null is rejected here
            // rather than inside the toolkit.
            return this.pre4ctx.Digest(com.renralia.toolkit.LibraryContext.DIGEST_MD5, null, plainText);
        }
        catch (ToolkitException exception)
        {
            throw new VeException("Failed to create the specified digest", exception, this);
        }
    }

    /**
     * Gets the SHA-1 digest of the specified data.
     *
     * @param plainText The data to be hashed.
     * @return The resulting SHA-1 digest of the specified data.
     * @throws VeException Thrown if this operation fails or preconditions are not met.
     */
    public byte[] getDigestSHA1(byte[] plainText) throws VeException
    {
        try
        {
            if (plainText == null)
            {
                throw new VeException("Parameter value cannot be null: input");
            }
            return this.pre4ctx.Digest(com.renralia.toolkit.LibraryContext.DIGEST_SHA1, null, plainText);
        }
        catch (ToolkitException exception)
        {
            throw new VeException("Failed to create the specified digest", exception, this);
        }
    }


    /**
     * Gets the SHA-224 digest of the specified data.
     *
     * @param plainText  The data to be hashed.
     * @return The resulting SHA-224 digest of the specified data.
     * @throws VeException Thrown if this operation fails or preconditions are not met.
     */
    public byte[] getDigestSHA224(byte[] plainText) throws VeException
    {
        try
        {
            if (plainText == null)
            {
                throw new VeException("Parameter value cannot be null: input");
            }
            return this.pre4ctx.Digest(com.renralia.toolkit.LibraryContext.DIGEST_SHA224, null, plainText);
        }
        catch (ToolkitException exception)
        {
            throw new VeException("Failed to create the specified digest", exception, this);
        }
    }


    /**
     * Gets the SHA-256 digest of the specified data.
     *
     * @param plainText  The data to be hashed.
     * @return The resulting SHA-256 digest of the specified data.
     * @throws VeException Thrown if this operation fails or preconditions are not met.
     */
    public byte[] getDigestSHA256(byte[] plainText) throws VeException
    {
        try
        {
            if (plainText == null)
            {
                throw new VeException("Parameter value cannot be null: input");
            }
            return this.pre4ctx.Digest(com.renralia.toolkit.LibraryContext.DIGEST_SHA256, null, plainText);
        }
        catch (ToolkitException exception)
        {
            throw new VeException("Failed to create the specified digest", exception, this);
        }
    }


    /**
     * Gets the SHA-384 digest of the specified data.
     *
     * @param plainText  The data to be hashed.
     * @return The resulting SHA-384 digest of the specified data.
     * @throws VeException Thrown if this operation fails or preconditions are not met.
     */
    public byte[] getDigestSHA384(byte[] plainText) throws VeException
    {
        try
        {
            if (plainText == null)
            {
                throw new VeException("Parameter value cannot be null: input");
            }
            return this.pre4ctx.Digest(com.renralia.toolkit.LibraryContext.DIGEST_SHA384, null, plainText);
        }
        catch (ToolkitException exception)
        {
            throw new VeException("Failed to create the specified digest", exception, this);
        }
    }


    /**
     * Gets the SHA-512 digest of the specified data.
     *
     * @param plainText  The data to be hashed.
     * @return The resulting SHA-512 digest of the specified data.
     * @throws VeException Thrown if this operation fails or preconditions are not met.
     */
    public byte[] getDigestSHA512(byte[] plainText) throws VeException
    {
        try
        {
            if (plainText == null)
            {
                throw new VeException("Parameter value cannot be null: input");
            }
            return this.pre4ctx.Digest(com.renralia.toolkit.LibraryContext.DIGEST_SHA512, null, plainText);
        }
        catch (ToolkitException exception)
        {
            throw new VeException("Failed to create the specified digest", exception, this);
        }
    }


    // Returns the corresponding pre4 flag for the Base64 encode setting.
    long generatePre4Base64EncodeFlag(boolean addNewLines) throws VeException
    {
        // addNewLines true gives default flags (0) on Windows and LF line breaks elsewhere. false
        // always gives BASE64_NO_NEW_LINE. The os.name match is case-sensitive.
        if (addNewLines) {
            // On Windows the default flags are used.
            String OSName = System.getProperty("os.name");
            if (OSName.contains("Windows")) {
                return 0;
            }
            return com.renralia.toolkit.LibraryContext.BASE64_NEW_LINE_LF;
        }
        // else
        return com.renralia.toolkit.LibraryContext.BASE64_NO_NEW_LINE;
    }


    // Returns the corresponding pre4 flag for the Base64 decode setting.
    long generatePre4Base64DecodeFlag(boolean addNewLines) throws VeException
    {
        // In decoding, true disables error checking in the toolkit and false uses its default
        // checks; no line-break setting is involved.
        if (addNewLines)
            return com.renralia.toolkit.LibraryContext.BASE64_NO_ERROR_CHECK;
        else
            return 0;
    }


    /**
     * <p>Encodes the given bytes to a base 64 representation.</p>
     *
     * @param dataToEncode The data to encode.
     * @param addNewLines  Whether line breaks are inserted into the output.
     * @return The base 64 representation of the data.
     * @throws VeException Thrown if this operation fails or preconditions are not met.
     */
    public String base64Encode(byte[] dataToEncode, boolean addNewLines)
    throws VeException
    {
        try
        {
            if (dataToEncode == null)
            {
                throw new VeException("Parameter value cannot be null: dataToEncode");
            }

            // Empty input returns "" without calling the toolkit, whatever addNewLines says.
            if (dataToEncode.length == 0)
                return "";

            // Uses the Base64 methods from PRE4.

            long pre4Flag = generatePre4Base64EncodeFlag(addNewLines);
            return new String (this.pre4ctx.Base64Encode(pre4Flag, dataToEncode));
        }
        catch (ToolkitException exception)
        {
            // Only the toolkit message is kept. Unlike the digest methods, no cause and no context
            // are attached.
            throw new VeException("Failed to Base64 encode the input data: " + exception.getMessage());
        }
    }




    /**
     * <p>Decodes the given Base64 string.</p>
     *
     * @param dataToDecode A Base64 representation of the decoded bytes.
     * @param addNewLines  If true, the data is decoded without error checking.
     * @return The decoded bytes.
     * @throws VeException Thrown if this operation fails or preconditions are not met.
     */
    public byte[] base64Decode(String dataToDecode, boolean addNewLines)
    throws VeException
    {
        try
        {
            if (dataToDecode == null)
            {
                throw new VeException("Parameter value cannot be null: dataToDecode");
            }

            // Empty input returns a zero-length array without calling the toolkit.
            if (dataToDecode.length() == 0)
                return dataToDecode.getBytes();

            long pre4Flag = generatePre4Base64DecodeFlag(addNewLines);
            return this.pre4ctx.Base64Decode(pre4Flag, dataToDecode.getBytes());
        }
        catch (ToolkitException exception)
        {
            // As in encoding, only the toolkit message is carried into the new exception.
            throw new VeException("Failed to Base64 decode the input data: " + exception.getMessage());
        }
    }


}
