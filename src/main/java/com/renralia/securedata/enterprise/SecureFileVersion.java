package com.renralia.securedata.enterprise;

/**
 * Version tag used when creating a SecureFile.
 * VERSION_1 requires a signer's identity,
 * while for VERSION_2 the signer's identity is optional.
 */
public enum SecureFileVersion {
    /**
     * The version affects only create(); read and getAccessList always use version 2.
     */
    VERSION_1,
    VERSION_2
}
