package com.renralia.securedata.enterprise;

import java.util.Stack;

/**
 * Protects and accesses data with AES.
 * <p>
 * To create an instance of AES use the {@link Builder}. An AES operation
 * requires several arguments:
 * <ul>
 * <li>The value of <code>identity</code> is usually the AES protection interface, which can be found
 * in the Identity-Based Mode section of the Key Management Services configuration settings.</li>
 * <li>The <code>sharedSecret</code> is used to perform KMS server authentication. The
 * <code>username</code>/<code>password</code> pair can be used instead.</li>
 * </ul>
 *
 */
public class AES extends CryptoOp {

    /**
     * Provides a fluent API for setting the various
     * arguments required to instantiate a AES instance.
     *
     * <p>
     * <strong>Important</strong> - AES operations
     * can only be performed after calling the
     * {@link #build()} terminating operation.
     */
    public static class Builder extends CryptoOp.Builder {

        /**
         * Defaults to EMES, so a builder on which neither setEMES nor setCBC is called builds an
         * EMES instance.
         */
        private long algorithm = com.renralia.toolkit.LibraryContext.VE_IBSE_AES_EMES;

        Builder(LibraryContext library) throws VeException {
            super(library);
        }

        /**
         * @return A deep copy of this instance.
         *
         * @see java.lang.Object#clone()
         */
        @Override
        protected Object clone() {
            // Returns an AES.Builder rather than a base CryptoOp.Builder, so the copy that
            // CryptoOp stores keeps the algorithm and the cast in getBuilder succeeds.
            return new AES.Builder(this);
        }

        /**
         * Copy constructor to create a deep copy of this instance.
         *
         * @param src The source {@link AES.Builder} instance. Must not be <code>null</code>.
         */
        public Builder(AES.Builder src) {
            super(src);
            // The algorithm is a primitive long; the credential and library fields are copied by
            // the base copy constructor.
            algorithm = src.algorithm;
        }

        /**
         * Sets the <code>sharedSecret</code> as a {@link java.lang.String} to use for authentication and encryption. Must not be
         * <code>null</code>, or an empty {@link java.lang.String}.
         * <p>
         * Either a <code>sharedSecret</code> or a username/password pair is required for
         * AES protect/access operations. Setting the <code>sharedSecret</code> clears any
         * previously set username/password pair.
         *
         * @param sharedSecret The shared secret to use.
         *
         * @return <strong>This builder</strong> configured with the supplied
         * <code>sharedSecret</code>.
         *
         * @throws VeException Thrown in the <code>sharedSecret</code> is <code>null</code>, or an empty {@link
         * java.lang.String}.
         *
         * @see #setUsernamePassword(String username, String password)
         */
        @Override
        public AES.Builder setSharedSecret(String sharedSecret) throws VeException {
            return (AES.Builder) super.setSharedSecret(sharedSecret);
        }

        /**
         * Sets the <code>username</code>/<code>password</code>
         * {@link java.lang.String} pair to use for authentication and
         * encryption. These arguments must not be <code>null</code>, empty
         * {@link java.lang.String} instances.
         * <p>
         * Either a <code>sharedSecret</code> or a username/password pair is required for
         * AES protect/access operations. Setting the pair clears any previously set
         * <code>sharedSecret</code>.
         *
         * @param username The AES username.
         * @param password The AES password.
         *
         * @return <strong>This builder</strong> configured with the supplied
         * <code>username</code>/<code>password</code> parameters.
         *
         * @throws VeException Thrown if either the <code>username</code> or <code>password</code> parameters are <code>null</code> or an empty {@link java.lang.String}.
         */
        @Override
        public AES.Builder setUsernamePassword(String username, String password) throws VeException {
            return (AES.Builder) super.setUsernamePassword(username, password);
        }

        /**
         * Sets the <code>identity</code> parameter to use for encryption.
         *
         * @param identity The AES identity.
         *
         * @return <strong>This builder</strong> configured with the supplied
         * <code>identity</code> parameter.
         *
         * @throws VeException If an error occurs while setting the identity.
         */
        @Override
        public AES.Builder setIdentity(String identity) throws VeException {
            return (AES.Builder) super.setIdentity(identity);
        }

        /**
         * Use AES EMES.
         *
         * @return <strong>This builder</strong> configured for AES EMES
         * algorithm.
         *
         * @throws VeException If an error occurs while setting the flag.
         */
        public AES.Builder setEMES() throws VeException {
            this.algorithm = com.renralia.toolkit.LibraryContext.VE_IBSE_AES_EMES;

            return this;
        }

        /**
         * Use AES CBC.
         *
         * @return <strong>This builder</strong> configured for AES CBC
         * algorithm.
         *
         * @throws VeException If an error occurs while setting the flag.
         */
        public AES.Builder setCBC() throws VeException {
            this.algorithm = com.renralia.toolkit.LibraryContext.VE_IBSE_AES_CBC;

            return this;
        }

        /**
         * Only setEMES, setCBC and the copy constructor assign the algorithm, so the exception
         * branch is not reached through this class's setters.
         */
        private String getAlgorithmAsString() {
            if(this.algorithm == com.renralia.toolkit.LibraryContext.VE_IBSE_AES_EMES) {
                return "VE_IBSE_AES_EMES";
            } else if (this.algorithm == com.renralia.toolkit.LibraryContext.VE_IBSE_AES_CBC) {
                return "VE_IBSE_AES_CBC";
            } else {
                throw new RuntimeException("Logic Error");
            }
        }
        /**
         * @return A text representation of <strong>this builder</strong>
         * that excludes secrets. (Identity, username and algorithm are
         * included in the returned <code>String</code>; shared secret and
         * password are masked.)
         *
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append(super.toString());
            sb.append("algorithm    = ").append(this.getAlgorithmAsString()).append("\n");

            return sb.toString();
        }

        /**
         * Call this method to complete the creation of a AES instance.
         *
         * @return A instance of AES.
         *
         * @throws VeException If this builder is not configured correctly.
         */
        public AES build() throws VeException {
            // Requires a shared secret or a full username/password pair; without one, pool
            // creation would later fail in pre4AuthMethodType.
            this.validate();

            return new AES(this) ;
        }

        /**
         * Validate if the builder arguments have valid values.
         *
         * @throws VeException If any validation errors were detected.
         */
        @Override
        void validate() throws VeException {
            super.validate();
        }

        /**
         * Compare <strong>this AES.Builder</strong> with the supplied object
         * to see if they are logically equal.
         *
         * <p>
         * If the supplied object is also an AES.Builder instance, the
         * parameters contained in both instances are compared.
         *
         * @return <code>true</code> if this instance is logically equivalent to
         * the supplied <code>Object</code>.
         *
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object o) {
            boolean rc = false;

            if (o == null) {
                return false;
            }

            try {
                // A non-AES.Builder argument makes this cast throw, which is caught so the method
                // returns false instead of propagating.
                AES.Builder obj = (AES.Builder) o;

                // Compares the same fields that hashCode mixes, so equal builders always hash
                // alike. The library is compared through its own builder.
                rc = (this.algorithm == obj.algorithm) &&
                    (Util.isEqual(this.identity, obj.identity)) &&
                    (Util.isEqual(this.sharedSecret, obj.sharedSecret)) &&
                    (Util.isEqual(this.username, obj.username)) &&
                    (Util.isEqual(this.password, obj.password)) &&
                    (this.library.getBuilder().equals(obj.library.getBuilder()));
            } catch (ClassCastException ex) {
                // Not an AES.Builder, so not equal
            }

            return rc;
        }

        /**
         * @see java.lang.Object#hashCode()
         *
         * @return A hash code.
         */
        @Override
        public int hashCode() {
            int hash = this.library.getBuilder().hashCode();

            // Each step is hash = 33 * hash + fieldHash, with null counting as 0 and int overflow
            // wrapping silently. With all four strings null, a library hash h becomes h * 1185921
            // before the algorithm is added.
            hash = 33 * hash + (null == this.sharedSecret ? 0 : this.sharedSecret.hashCode());
            hash = 33 * hash + (null == this.username ? 0 : this.username.hashCode());
            hash = 33 * hash + (null == this.password ? 0 : this.password.hashCode());
            hash = 33 * hash + (null == this.identity ? 0 : this.identity.hashCode());
            // The long algorithm is truncated to int, so only its low 32 bits affect the hash.
            hash = 33 * hash + (int)this.algorithm;

            return hash;
        }
    }

    /**
     * Creates a pool of AES instances
     */
    class Pool {
        /**
         * Protect and access instances are kept in separate stacks because each toolkit object is
         * created for a single mode.
         */
        private Stack<com.renralia.toolkit.AES> protectStack = new Stack<com.renralia.toolkit.AES> ();
        private Stack<com.renralia.toolkit.AES> accessStack = new Stack<com.renralia.toolkit.AES> ();
        private Builder builder = null;
        /**
         * Caps the toolkit objects counted per mode, both idle and in use; acquiring past it
         * throws instead of waiting.
         */
        private static final int hardInstanceLimit = 1000;
        /**
         * Counts instances created and not deleted after a failure; guarded by the pool lock
         * together with the stacks.
         */
        private int totalProtectInstances = 0;
        private int totalAccessInstances = 0;

        Pool(Builder builder) {
            this.builder = builder;
        }

        private com.renralia.toolkit.AES createPre4AES(boolean isProtect) throws VeException {
            try {
                int mode = 0;

                if(isProtect) {
                    builder.library.getPre4Context();

                    mode = (int)com.renralia.toolkit.LibraryContext.MODE_PROTECT;
                } else {
                    mode = (int)builder.library.getPre4Context().MODE_ACCESS;
                }

                // The toolkit constructor takes every credential, so unset values are passed as
                // empty strings; pre4AuthMethodType says which one applies.
                return new com.renralia.toolkit.AES(builder.library.getPre4Context(),
                    ((null != builder.identity) ? builder.identity : ""),
                    builder.pre4AuthMethodType(),
                    ((null != builder.sharedSecret) ? builder.sharedSecret : ""),
                    ((null != builder.username) ? builder.username : ""),
                    ((null != builder.password) ? builder.password : ""),
                    builder.algorithm,
                    mode);
            } catch (com.renralia.toolkit.ToolkitException e) {
                // The message names the mode so protect and access creation failures can be told
                // apart; the toolkit exception is kept as the cause.
                String errorMessage = (isProtect) ?
                    "Failed to create new shared object for AES protection operations." :
                    "Failed to create new shared object for AES access operations.";
                 throw new VeException(errorMessage, e, builder.library);
            }
        }

        /**
         * Reuses an idle instance when one exists, otherwise creates one while the count is under
         * the limit. Synchronized so the stack and counter change together.
         */
        synchronized com.renralia.toolkit.AES acquireProtect() throws VeException {
            com.renralia.toolkit.AES instance = null;

            if(protectStack.empty()) {
                if(totalProtectInstances < hardInstanceLimit) {
                    // Create a new one; a failed creation is not counted
                    instance = createPre4AES(true);
                    ++totalProtectInstances;
                } else {
                    // Error
                    throw new VeException("Shared objects used for AES protection operations exceeded limit of " +
                        hardInstanceLimit + ".");
                }
            } else {
                instance = protectStack.pop();
            }

            return instance;
        }

        synchronized com.renralia.toolkit.AES acquireAccess() throws VeException {
            com.renralia.toolkit.AES instance = null;

            if(accessStack.empty()) {
                if(totalAccessInstances < hardInstanceLimit) {
                    instance = createPre4AES(false);
                    ++totalAccessInstances;
                } else {
                    throw new VeException("Shared objects used for AES access operations exceeded limit of " +
                                hardInstanceLimit + ".");
                }
            } else {
                instance = accessStack.pop();
            }

            return instance;
        }

        /**
         * A null instance, from a failed acquire or an early return, is ignored. After a toolkit
         * failure the instance is deleted and uncounted, so it is never handed out again.
         */
        synchronized void releaseProtect(com.renralia.toolkit.AES obj, boolean initFailed) {
            if(obj != null) {
                if (initFailed) {
                    obj.delete();
                    --totalProtectInstances;
                } else {
                    protectStack.push(obj);
                }
            }
        }

        synchronized void releaseAccess(com.renralia.toolkit.AES obj, boolean initFailed) {
            if(obj != null) {
                if (initFailed) {
                    obj.delete();
                    --totalAccessInstances;
                } else {
                    accessStack.push(obj);
                }
            }
        }

        /**
         * Only idle instances in the stacks are deleted here; one acquired at this moment is
         * pushed back by its release call afterwards.
         */
        synchronized void delete() {
            while (!protectStack.empty()) {
                com.renralia.toolkit.AES instance = protectStack.pop();
                instance.delete();
            }

            while(!accessStack.empty()) {
                com.renralia.toolkit.AES instance = accessStack.pop();
                instance.delete();
            }
        }
    }

    private Pool pool;

    /**
     * The cast holds because CryptoOp stores the result of clone(), which for AES.Builder is an
     * AES.Builder.
     */
    private Builder getBuilder() {
        return (Builder) this.builder;
    }

     /* Destroys the pooled objects related to this object.
      *
      * Clients should destroy this object to minimise storage requirements
      * ensuring the release of all related resources.
      *
     */
    public void delete() {
        if (pool != null) {
            pool.delete();
        }
    }

    /* Creates an instance of AES using the supplied {@link Builder} as its configuration.
    *
    * <p>
    * An instance returned by this method must call {@link #delete()} when it is no longer required.
    *
    * @param builder The configuration to use. Must not be <code>null</code>.
    *
    * @throws VeException If there are errors during creation.
    *
    */
    private AES(Builder builder) throws VeException {
        super(builder);
        this.pool = new Pool(getBuilder());
    }

    /**
     * This method is used to protect plaintext into ciphertext.
     * <p>
     * Synchronous.
     *
     * @param plaintext The decrypted data.
     *
     * @return The encrypted data.
     *
     * @throws VeException If a protect operation fails.
     */
    public byte[] protect(byte[] plaintext) throws VeException {
        com.renralia.toolkit.AES instance = null;
        boolean poolRelease = false;

        try {
            // Null is rejected inside the try so the finally block still runs; with no instance
            // acquired, the release is a no-op.
            if (null == plaintext) {
                throw new VeException("Parameter value cannot be null: plaintext");
            }

            // Empty input comes back as the same array without touching the pool or the toolkit.
            if (plaintext.length == 0) {
                return plaintext;
            }

            instance = pool.acquireProtect();
            return instance.Protect(plaintext);
        } catch (com.renralia.toolkit.ToolkitException e) {
            // Marks the instance for deletion instead of return to the stack. A VeException from
            // acquireProtect is not caught here and leaves instance null.
            poolRelease = true;
            throw new VeException(null, e, builder.library);
        } finally {
            // Runs on every path, success included, so an acquired instance always goes back to
            // the pool or is deleted.
            pool.releaseProtect(instance, poolRelease);
        }
    }

    /**
     * This method is used to access ciphertext into plaintext.
     * <p>
     * Synchronous.
     *
     * @param ciphertext The protected data.
     *
     * @return The plaintext.
     *
     * @throws VeException If an access operation fails.
     */
    public byte[] access(byte[] ciphertext) throws VeException {
        com.renralia.toolkit.AES instance = null;
        boolean poolRelease = false;

        try {
            if (null == ciphertext) {
                throw new VeException("Parameter value cannot be null: ciphertext");
            }

            // As in protect, empty ciphertext is returned unchanged without acquiring an instance.
            if (ciphertext.length == 0) {
                return ciphertext;
            }

            instance = pool.acquireAccess();
            return instance.Access(ciphertext);
        } catch (com.renralia.toolkit.ToolkitException e) {
            // A failed instance is deleted on release rather than reused.
            poolRelease = true;
            throw new VeException(null, e, builder.library);
        } finally {
            pool.releaseAccess(instance, poolRelease);
        }
    }

    /**
     * Return a text representation of this instance that excludes secrets.
     * (Identity, username and algorithm are included in the returned
     * text.)
     *
     * @return A text representation of AES.
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return this.builder.toString();
    }
}
