package com.renralia.securedata.enterprise;

import com.renralia.toolkit.ToolkitException;

import java.util.Stack;

public class FPE extends CryptoOp {

    private Pool pool;

    //------------------------------------------------------------------------------------------

    /**
     * Builder for {@code FPE} instances
     */
    static public class Builder extends CryptoOp.Builder {

        private String format = null;

        /**
         * Package access level.
         * @throws VeException
         */
        Builder (LibraryContext library, String format) throws VeException {
            // A null format is allowed here and can be set later with setFormat. An empty one is
            // rejected at once.
            super (library);
            if (format != null && Util.isEmpty(format)) {
                throw new VeLogicError ();
            }
            this.format = format;
        }

        /**
         * This is a "copy" constructor.
         */
        public Builder (Builder other) {
            super (other);
            this.format = other.format;
        }

        @Override
        @SuppressWarnings("CloneDoesntCallSuperClone") // We call super's equivalent of clone
        protected Object clone() {
            // Copying through the constructor keeps the format and whatever the base copy
            // constructor carries.
            return new Builder(this);
        }

        /**
         * Sets the format name.
         */
        public Builder setFormat(String format) throws VeException {
            Util.ensureNotNullOrEmpty(format, "format");
            this.format = format;
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Builder setSharedSecret(String simpleAuthenticator)
            throws VeException {
            // The cast keeps the FPE.Builder type so calls can be chained.
            return (Builder) super.setSharedSecret(simpleAuthenticator);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Builder setUsernamePassword(String userName, String password)
            throws VeException {
            return (Builder) super.setUsernamePassword(userName, password);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Builder setIdentity(String identity) throws VeException {
            return (Builder) super.setIdentity(identity);
        }

        /**
         * Validates the settings and creates an instance of {@code FPE}.
         * <p>
         * @see #setIdentity
         * @see #setSharedSecret
         * @see #setUsernamePassword
         * @see #setFormat
         * @return an instance of the {@code FPE}.
         * @throws com.renralia.securedata.enterprise.VeException
         */
        public FPE build() throws VeException {
            validate();
            return new FPE(this);
        }

        /**
         * validate internal state
         * @throws VeException
         */
        @Override
        void validate() throws VeException {
            super.validate();
            // A missing format gives a user-facing message; an empty one would have been refused
            // already by the constructor or setFormat.
            if (Util.isNull(format)) {
                throw new VeException ("Failed to set an FPE format before calling the method " +
                        "FPE.Builder.build.");
            }
            if (Util.isEmpty(format)) {
                throw new VeLogicError ();
            }
        }

        @Override
        public String toString() {
            StringBuilder v = new StringBuilder();
            v.append(super.toString());
            v.append("format       = ").append(format).append("\n");
            return v.toString();
        }

        @Override
        public boolean equals(Object x) {
            if (x == null) {
                return false;
            }

            boolean ret;
            Builder p;
            try {
                p = (Builder)x;
                // A non-Builder argument makes the cast throw, which is caught and treated as not
                // equal.
                ret = (
                        Util.isEqual(this.format, p.format) &&
                                Util.isEqual(this.identity, p.identity) &&
                                Util.isEqual(this.sharedSecret, p.sharedSecret) &&
                                Util.isEqual(this.username, p.username) &&
                                Util.isEqual(this.password, p.password) &&
                                this.library.getBuilder().equals(p.library.getBuilder())
                );
            } catch (ClassCastException e) {
                ret = false;
            }

            return ret;

        }

        @Override
        public int hashCode() {
            int ret = 0;

            // Fields are folded in left to right. With library hash 1, sharedSecret hash 2 and the
            // rest null, the result is (1*33+2)*33^4 = 41513835, with int overflow allowed.
            int oddprime = 33;

            ret = ret * oddprime + library.getBuilder().hashCode();
            ret = ret * oddprime + (sharedSecret == null ? 0 : sharedSecret.hashCode());
            ret = ret * oddprime + (username == null ? 0 : username.hashCode());
            ret = ret * oddprime + (password == null ? 0 : password.hashCode());
            ret = ret * oddprime + (identity == null ? 0 : identity.hashCode());
            ret = ret * oddprime + (format == null ? 0 : format.hashCode());

            return ret;
        }
    }

    /**
     * Cache of toolkit shared objects, one stack for protect operations
     * and one for access operations.
     *
     * <p>The cache grows on demand and never gives memory back; released
     * objects are reused by later callers.
     *
     * <p>The number of objects created per stack is hard-limited; exceeding
     * the limit throws.
     */
    class Pool {
        private Stack<com.renralia.toolkit.FPE> protectStack = new Stack<>();
        private Stack<com.renralia.toolkit.FPE> accessStack  = new Stack<>();
        private Builder builder = null;
        private final static int hardInstanceLimit = 1000;
        private int totalProtectInstances = 0;
        private int totalAccessInstances  = 0;

        Pool(Builder builder) {
            this.builder = builder;
        }

        private com.renralia.toolkit.FPE createPre4FPE(boolean isProtect) throws VeException {
            com.renralia.toolkit.FPE shared;
            int mode;
            try {
                // Toolkit objects are tied to one mode, which is why the pool keeps protect and
                // access objects on separate stacks.
                mode = isProtect
                        ? (int)  (builder.library.getPre4Context().MODE_PROTECT)
                        : (int)  (builder.library.getPre4Context().MODE_ACCESS);
                // Null identity and credentials are passed as "". The format is trimmed before it
                // is embedded, so " cc " becomes "formatName=cc".
                shared = new com.renralia.toolkit.FPE(
                    builder.library.getPre4Context(),
                    0, // flags
                    builder.identity == null ? "" : builder.identity,
                    builder.library.getPre4Context().getFPE_FORMAT_CUSTOM(),
                    "formatName=" + builder.format.trim(),  // format name embedded into parameter with leading & trailing whitespace trimmed off.
                    builder.pre4AuthMethodType(),
                        builder.sharedSecret == null ? "" : builder.sharedSecret,
                        builder.username == null ? "" : builder.username,
                        builder.password == null ? "" : builder.password,
                        mode);
            } catch (ToolkitException e) {
                String allocType = isProtect
                                    ? "protection"
                                    : "access";
                String emsg = "Failed to create new shared object for FPE " + allocType + " operations.";
                throw new VeException(emsg, e, builder.library);
            }
            return shared;
        }

        /**
         * The method is synchronized so the empty check, the counter update and the pop happen as
         * one step; otherwise two threads could both see one object on the stack.
         */
        synchronized com.renralia.toolkit.FPE acquireProtect() throws VeException {
            com.renralia.toolkit.FPE fpe = null;
            if (protectStack.empty()) {
                // Create a new one and return it.
                // For simplicity, logic captured into another function.

                if (totalProtectInstances >= hardInstanceLimit) {
                    String eMsg = "Shared objects used for FPE protection operations "
                                + "exceeded limit of " + hardInstanceLimit + ".";
                    throw new VeException(eMsg);
                }

                fpe = createPre4FPE(true);  // true as in "protect"; a failed creation is not counted
                totalProtectInstances++;
            } else {
                // Pop something and return it. Normal stack pop.
                fpe = protectStack.pop();
            }

            return fpe;
        }

        synchronized com.renralia.toolkit.FPE acquireAccess() throws VeException {
            com.renralia.toolkit.FPE fpe = null;
            if (accessStack.empty()) {
                if (totalAccessInstances >= hardInstanceLimit) {
                    String eMsg = "Shared objects used for FPE access operations "
                            + "exceeded limit of " + hardInstanceLimit + ".";
                    throw new VeException(eMsg);
                }

                // create, count, and return.
                fpe = createPre4FPE(false);
                totalAccessInstances++;
            } else {
                // Pop something and return it. Normal stack pop.
                fpe = accessStack.pop();
            }

            return fpe;
        }

        /**
         * The null check lets callers release in a finally block even when an exception was thrown
         * before anything was acquired.
         */
        synchronized void releaseProtect(com.renralia.toolkit.FPE fpe) {
            if (fpe != null) {
                protectStack.push(fpe);
            }
            // caller promises to treat fpe as moved reference, relinquishing further use.
        }

        synchronized void releaseAccess(com.renralia.toolkit.FPE fpe) {
            if (fpe != null) {
                accessStack.push(fpe);
            }
            // caller promises to treat fpe as moved reference, relinquishing further use.
        }

        /**
         * Only objects sitting on the stacks are deleted here; any object a caller has acquired
         * and not yet released is not on a stack and is left untouched.
         */
        synchronized void delete() {
            // delete every pooled shared object of both stacks
            while (!protectStack.empty()) {
                com.renralia.toolkit.FPE fpe = protectStack.pop();
                fpe.delete();
            }

            while (!accessStack.empty()) {
                com.renralia.toolkit.FPE fpe = accessStack.pop();
                fpe.delete();
            }
        }
    }

    /**
     * Deletes the pooled shared objects.
     */
    public void delete() {
        if(pool != null) {
            pool.delete();
        }
    }

    private Builder getBuilder() {
        return (Builder)builder;
    }

    private FPE(Builder builder) throws VeException {
        super(builder);
        // Each FPE owns one pool tied to its builder; the objects in it are freed only through
        // delete().
        this.pool = new Pool(getBuilder());
    }

    FPE() {
        // for wrapper class
    }

    /**
     * @param plaintext data to protect
     * @return
     * @throws VeException
     */
    public String protect(String plaintext) throws VeException {
        return protect__(plaintext, 0);
    }

    /**
     * @param plaintexts List of Strings that are plaintext of unsecured data,
     *                   on input. The strings output will be the ciphertext form.
     */
    public String[] protectDataRanges(String[] plaintexts) throws VeException {

        com.renralia.toolkit.FPE fpe = null;
        try {
            if (plaintexts == null) {
                throw new VeException("Parameter value cannot be null: plaintexts");
            }
            // Range operations need at least two entries; a 1-element array is rejected before any
            // pooled object is taken.
            if (plaintexts.length < 2) {
                throw new VeException("DRAFT:Expected 2 or more args in date list.");
            }
            fpe = pool.acquireProtect();
            return fpe.ProtectDataRanges(plaintexts);
        } catch (ToolkitException e) {
            throw new VeException(null, e, builder.library);
        } finally {
            // fpe is still null here if argument checking threw, and releaseProtect ignores null.
            pool.releaseProtect(fpe);
        }
    }

    /**
     * If keyNumber is valid, it will be used to protect the data.
     * Otherwise VeException.
     */
    public String protectWithKeyNumber(String plaintext, int keyNumber)
            throws VeException {

        // Zero is kept for protect(), which passes 0 to protect__; only positive numbers may be
        // given here.
        if (keyNumber <= 0) {
            throw new VeException("Parameter value must be greater than zero: keyNumber");
        }
        return protect__(plaintext, keyNumber);
    }

    private String protect__(String plaintext, int keyNumber)
            throws VeException {
        com.renralia.toolkit.FPE fpe = null;
        try {
            if (plaintext == null) {
                throw new VeException("Parameter value cannot be null: plaintext");
            }
            // Empty input comes back unchanged without taking a pooled object.
            if (plaintext.length() == 0) {
                return plaintext;
            }
            fpe = pool.acquireProtect();
            return fpe.Protect__(plaintext, keyNumber);
        } catch (ToolkitException e) {
            throw new VeException(null, e, builder.library);
        } finally {
            pool.releaseProtect(fpe);
        }
    }

    /**
     * Get list of key numbers.
     * @return key numbers reported by the toolkit
     * @throws VeException
     */
    public int[] getKeyNumbers() throws VeException {
        com.renralia.toolkit.FPE fpe = null;
        try {
            fpe = pool.acquireProtect();

            // The count from PrepGetKeyNumbers goes with this same object, which is held until the
            // loop ends. A count of 0 gives an empty array.
            int keyNum = fpe.PrepGetKeyNumbers();
            int keynums[] = new int[keyNum];

            for (int i = 0 ; i < keyNum ; i++) {
                keynums[i] = fpe.GetKeyNumber(i);
            }

            return keynums;
        } catch (ToolkitException e) {
            throw new VeException(null, e, builder.library);
        } finally {
            pool.releaseProtect(fpe);
        }
    }

    /**
     * Get the current key number, which is used for protection operations.
     * @return the current key number
     */
    public int getCurrentKeyNumber() throws VeException {
        com.renralia.toolkit.FPE fpe = null;
        try {
            // The current key number is read from a protect-mode object, because it applies to
            // protection operations.
            fpe = pool.acquireProtect();
            return fpe.GetCurrentKeyNumber();
        } catch (ToolkitException e) {
            throw new VeException(null, e, builder.library);
        } finally {
            pool.releaseProtect(fpe);
        }
    }

    public String access(String ciphertext) throws VeException {
        com.renralia.toolkit.FPE fpe = null;
        try {
            if (ciphertext == null) {
                throw new VeException("Parameter value cannot be null: ciphertext");
            }
            // Empty input comes back unchanged without taking a pooled object.
            if (ciphertext.length() == 0) {
                return ciphertext;
            }
            fpe = pool.acquireAccess();
            return fpe.Access(ciphertext);
        } catch (ToolkitException e) {
            throw new VeException(null, e, builder.library);
        } finally {
            pool.releaseAccess(fpe);
        }
    }

    public String[] accessDataRanges(String[] ciphertexts) throws VeException {
        com.renralia.toolkit.FPE fpe = null;
        try {
            if (ciphertexts == null) {
                throw new VeException("Parameter value cannot be null: ciphertexts");
            }
            // The same two-entry minimum as protectDataRanges applies here.
            if (ciphertexts.length < 2) {
                throw new VeException("DRAFT:Expected 2 or more args in date list.");
            }
            fpe = pool.acquireAccess();
            return fpe.AccessDataRanges(ciphertexts);
        } catch (ToolkitException e) {
            throw new VeException(null, e, builder.library);
        } finally {
            pool.releaseAccess(fpe);
        }
    }

    /**
     * Get the full identity, using a shared object from the protect pool.
     */
    public String getFullIdentity() throws VeException {
        com.renralia.toolkit.FPE fpe = null;
        try {
            // The full identity is read from a protect-mode object.
            fpe = pool.acquireProtect();
            return fpe.GetFullIdentity();
        } catch (ToolkitException e) {
            throw new VeException(null, e, builder.library);
        } finally {
            pool.releaseProtect(fpe);
        }
    }

    @Override
    public String toString() {
        return builder.toString();
    }

    /**
     * This holds one protect object and one access object from the parent's pools for its whole
     * life, so each call skips the pool. Every instance must get mtRelease, or both objects stay
     * out of the pools.
     */
    static class FPE_MT extends FPE {
        FPE parent;
        com.renralia.toolkit.FPE tk_protect;
        com.renralia.toolkit.FPE tk_access;

        /**
         * This uses the no-argument FPE constructor and shares the parent's builder and pool, which
         * the inherited key number, range and identity methods use; delete() on it does nothing.
         */
        FPE_MT(FPE parent) throws VeException {
            this.parent = parent;
            this.builder = parent.builder;
            super.pool = parent.pool;
            tk_protect = parent.pool.acquireProtect();
            tk_access = parent.pool.acquireAccess();
        }

        @Override
        public void delete() {
        }

        @Override
        public String protect(String plaintext) throws VeException {
            try {
                return tk_protect.Protect(plaintext);
            } catch (ToolkitException e) {
                throw new VeException(null, e, null);
            }
        }

        @Override
        public String access(String ciphertext) throws VeException {
            try {
                return tk_access.Access(ciphertext);
            } catch (ToolkitException e) {
                throw new VeException(null, e, null);
            }
        }

        /**
         * References are cleared after release, so a second call passes null and the pools ignore
         * it.
         */
        @Override
        public void mtRelease() throws VeException {
            parent.pool.releaseProtect(tk_protect);
            tk_protect = null;

            parent.pool.releaseAccess(tk_access);
            tk_access = null;
        }
    }

    /**
     * Each call takes one protect object and one access object from this instance's pools until
     * mtRelease on the returned instance.
     */
    FPE mtAcquire() throws VeException {
        return new FPE_MT(this);
    }

    /**
     * Only valid on instances returned by {@link #mtAcquire}.
     */
    void mtRelease() throws VeException {
        throw new RuntimeException("XXX misuse, call this on mtAcquired FPE, not original parent FPE");
    }
}
