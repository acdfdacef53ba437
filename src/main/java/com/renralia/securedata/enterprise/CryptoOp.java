package com.renralia.securedata.enterprise;

/**
 * CryptoOp class
 * Base class for crypto ops
 */
class CryptoOp {
    /**
     * Holds the settings shared by operation builders. Through the setters a builder carries
     * either a shared secret or a username/password pair, never both.
     */
    static class Builder {
        LibraryContext library = null;
        String identity = null;
        String sharedSecret = null; // used for authentication
        String username = null;  // used for authentication
        String password = null;  // used for authentication

        static final int AuthMethodTypeSharedSecret = 1;
        static final int AuthMethodTypeUsernamePassword = 2;

        /**
         * Copy constructor to create a deep copy of this instance.
         *
         * @param src The source {@link Builder} instance. Must not be <code>null</code>.
         */
        Builder(Builder src) {
            // Strings are immutable, so copying references suffices; the library context is shared
            // by both copies, not duplicated.
            this.library = src.library;
            this.identity = src.identity;
            this.sharedSecret = src.sharedSecret;
            this.username = src.username;
            this.password = src.password;
        }

        /**
         * @return A deep copy of this instance.
         *
         * @see java.lang.Object#clone()
         */
        @Override
        protected Object clone() {
            return new CryptoOp.Builder( this);
        }

        Builder(LibraryContext library) throws VeException {
            this.library = library;
        }
                
        /**
         * A non-empty shared secret takes precedence; otherwise both username and password must be
         * set. Throws VeLogicError when neither holds, which validate rules out before build.
         */
        int pre4AuthMethodType() throws VeLogicError {
           
            if(!Util.isNullOrEmpty(this.sharedSecret))
            {
                return AuthMethodTypeSharedSecret;
            } 
            
            else if (haveUsernamePassword()) {
                return AuthMethodTypeUsernamePassword;
            }
            else {
                // If this happens its a logic error
                throw new VeLogicError();
            }
        }

        /**
         * Sets the <code>sharedSecret</code> value to use for authentication
         * and encryption.
         *
         * <p> Either a <code>sharedSecret</code> or <code>username</code>,
         * <code>password</code> pair must be supplied. Setting the
         * <code>sharedSecret</code> clears any previously set
         * <code>username</code>, <code>password</code> pair.
         *
         * @param sharedSecret The shared secret to use. Must not be
         * <code>null</code>, or an empty <code>String</code>.
         *
         * @return <strong>This builder</strong> configured with the supplied
         * <code>sharedSecret</code>.
         *
         * @throws VeException If <code>null</code> or empty
         * <code>sharedSecret</code> is supplied.
         *
         * @see #setUsernamePassword(String,String)
         */
        Builder setSharedSecret(String sharedSecret) throws VeException {
            Util.ensureNotNullOrEmpty(
                sharedSecret,
                "sharedSecret");

            // Clearing the pair keeps exactly one kind of credential set.
            this.sharedSecret = sharedSecret;
            this.username = null;
            this.password = null;

            return this;
        }

        /**
         * Sets the <code>username</code>/<code>password</code> pair to use for
         * authentication and encryption.
         *
         * <p> Either a <code>sharedSecret</code> or <code>username</code>,
         * <code>password</code> Pair must be supplied. Setting the pair clears
         * any previously set <code>sharedSecret</code>.
         *
         * @param username The username. Must not be <code>null</code>, or an empty {@link java.lang.String}.
         * @param password The password. Must not be <code>null</code>, or an empty {@link java.lang.String}.
         *
         * @return <strong>This builder</strong> configured with the supplied
         * <code>username</code>, <code>password</code> pair.
         *
         * @throws VeException If either <code>null</code> or empty
         * <code>username</code> or <code>password</code> is supplied.
         */
        Builder setUsernamePassword(String username, String password) throws VeException {
            // Both values are checked before any field changes, so a rejected call leaves the
            // builder as it was.
            Util.ensureNotNullOrEmpty(
                username,
                "username");
            Util.ensureNotNullOrEmpty(
                password,
                "password");

            this.sharedSecret = null;
            this.username = username;
            this.password = password;

            return this;
        }

        /**
         * Sets the <code>identity</code> parameter to use for encryption.
         *
         * @param identity The identity. Can be <code>null</code>.
         *
         * @return <strong>This builder</strong> configured with the supplied
         * identity.
         */
        Builder setIdentity(String identity) throws VeException {
            // Null is accepted; createPre4AES passes it on as an empty string.
            this.identity = identity;

            return this;
        }

        /**
         * Any non-null value, even an empty one, becomes the same fixed mask, so its length is not
         * revealed; null stays null and prints as "null".
         */
        String getScrubbedData(String s) {
            final String SCRUBBED = "**********";
            String rc = s;

            if (s != null) {
                rc = SCRUBBED;
            }

            return rc;
        }

        /**
         * @return A text representation of <strong>this builder</strong>
         * that excludes secrets. (Identity and username are included in the
         * returned <code>String</code>; shared secret and password are
         * masked.)
         *
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("identity     = ").append(this.identity).append("\n");
            sb.append("sharedSecret = ").append(this.getScrubbedData(sharedSecret)).append("\n");
            sb.append("username     = ").append(this.username).append("\n");
            sb.append("password     = ").append(this.getScrubbedData(this.password)).append("\n");

            return sb.toString();
        }

        /**
         * Validate if the builder arguments have valid values.
         *
         * @throws VeException If any validation errors were detected.
         */
        void validate() throws VeException {
            // Passes with a non-empty shared secret or with both username and password set; a
            // half-set pair raises VeLogicError from haveUsernamePassword instead.
            if( Util.isNullOrEmpty(this.sharedSecret) && !haveUsernamePassword()) 
            {
                throw new VeException("Missing authentication information: " +
                    "expected a shared secret or a username/password pair.");
            } 
        }

        /**
         * The setters always set or clear username and password together, so the mixed state
         * arises only from direct field assignment within the package.
         */
        private boolean haveUsernamePassword() throws VeLogicError {
            boolean bothEmpty = Util.isNullOrEmpty(this.username) &&
                Util.isNullOrEmpty(this.password);
            boolean bothSet = !Util.isNullOrEmpty(this.username) &&
                !Util.isNullOrEmpty(this.password);

            if (bothEmpty)
                return false;
            else if (bothSet)
                return true;
            else {
                // If its not either of these then throw a logic error
                throw new VeLogicError();
            }
        }
    } // Builder

    /**
     * @return A text representation of this instance's builder
     * that excludes secrets.
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return this.builder.toString();
    }
    
    protected Builder builder;

    CryptoOp(Builder builder) throws VeException {
        // Works on a copy so later changes to the caller's builder do not alter this operation's
        // stored settings; subclasses override clone to keep their own fields.
        this.builder = (Builder) builder.clone();
    }

    CryptoOp() {
    }
}
