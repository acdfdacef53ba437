/*
 * Reverses format-preserving encryption on identifier strings. FPE objects are cached per
 * instance, keyed by method and identity, so each pair is built once with the stored username and
 * password. unAnonymise picks how much of the value to decrypt from the suffix of the identity
 * name: msisdn keeps all but the last 8 characters in clear, imsi the first 5, imei the first 8,
 * and any other identity decrypts the whole value. The clear prefix is joined back in front of the
 * decrypted part.
 */
package com.cytalia.es.adm;

import com.renralia.securedata.enterprise.FPE;
import com.renralia.securedata.enterprise.LibraryContext;
import com.renralia.securedata.enterprise.VeException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class DeAnonymiser implements Serializable {
    public static final String MSISDN = "msisdn";
    public static final String IMEI = "imei";
    public static final String IMSI = "imsi";
    public static final Logger logger = Logger.getLogger(DeAnonymiser.class.getName());
    private String SEPERATOR = "__*__";
    private String username;
    private String password;
    /**
     * Cache of built FPE objects, filled lazily by getFPE and kept for the life of the instance.
     */
    private Map<String, FPE> fpeMap = new HashMap<String, FPE>();


    public DeAnonymiser(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public FPE getFPE(LibraryContext libraryContext, String method, String identity) throws VeException {
        // Example: method "alpha" and identity "x_msisdn" give the key "alpha__*__x_msisdn". A
        // failed build is logged and rethrown with nothing cached, so the next call tries the
        // build again.
        String key = method + SEPERATOR + identity;
        if(!fpeMap.containsKey(key)) {
            try {
                fpeMap.put(key, libraryContext.getFPEBuilder(method)
                                .setIdentity(identity)
                                .setUsernamePassword(this.username, this.password)
                                .build()
                );
            } catch (VeException e) {
                logger.error("Can't work out how to deanonymise using method: \""+method+"\" and identity: \"" + identity + "\"");
                throw(e);
            }
        }
        return fpeMap.get(key);
    }

    public String unAnonymisedMsisdn(FPE fpe, String value) throws VeException {
        // Example: "447700900123" (12 characters) keeps "4477" and decrypts "00900123". Math.max
        // stops the index going negative, so a value under 8 characters such as "12345" is
        // decrypted whole.
        return value.substring(0, Math.max(0, value.length() - 8)) + fpe.access(value.substring( Math.max(0, value.length()- 8)));
    }

    public String unAnonymisedImsi(FPE fpe, String value) throws VeException {
        // Needs at least 5 characters; a shorter value throws StringIndexOutOfBoundsException.
        return value.substring(0, 5) + fpe.access(value.substring( 5));
    }

    public String unAnonymisedImei(FPE fpe, String value) throws VeException {
        // Same scheme with an 8-character clear prefix; values under 8 characters throw.
        return value.substring(0,8) + fpe.access(value.substring(8));
    }

    public String unAnonymisedOthers(FPE fpe, String value) throws VeException {
        return fpe.access(value);
    }

    public String unAnonymise(LibraryContext libraryContext, String value, String method, String identity) throws VeException {
        FPE fpe = getFPE(libraryContext, method, identity);
        String result = "";

        // A null identity or a null value gives the empty string.
        if (identity == null) {
            return result;
        } else if (value != null) {
            // endsWith is case-sensitive, so an identity ending in "MSISDN" falls through to the
            // whole-value case.
            if (identity.endsWith(DeAnonymiser.MSISDN)) {
                result = unAnonymisedMsisdn(fpe, value);
            } else if (identity.endsWith(DeAnonymiser.IMSI)) {
                result = unAnonymisedImsi(fpe, value);
            } else if (identity.endsWith(DeAnonymiser.IMEI)) {
                result = unAnonymisedImei(fpe, value);
            } else {
                result = unAnonymisedOthers(fpe, value);
            }
        }
        return result;
    }
}
