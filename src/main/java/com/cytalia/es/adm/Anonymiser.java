/*
 * Checks that a native library file and a trust store file exist, loads the native library into
 * the running JVM, and builds a LibraryContext from the trust store and a policy given either as
 * an http(s) URL or a local file path. The context returned by load is what deAnonymise needs, so
 * load must run first. deAnonymise itself only forwards to the DeAnonymiser given at construction.
 * JsonConvertor calls load inside each Spark partition when any column is protected.
 */
package com.cytalia.es.adm;

import com.renralia.securedata.enterprise.LibraryContext;
import com.renralia.securedata.enterprise.VeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * The Anonymiser class is responsible for loading the Voltage libraries
 * and provisioning a Voltage context with the correct policy
 */
public class Anonymiser implements Serializable {
    public static final Logger logger = Logger.getLogger(Anonymiser.class.getName());

    private String libraryPath;
    private String policyLocation;
    private String fileCachePath;
    private String trustStorePath;
    private String username;
    private String password;
    private DeAnonymiser deAnonymiser;

    public Anonymiser(String libraryPath, String policyLocation, String trustStorePath, String username, String password, DeAnonymiser deAnonymiser) {
        this.libraryPath = libraryPath;
        this.policyLocation = policyLocation;
        // The cache path always comes from the JVM temp directory rather than from the constructor
        // arguments.
        this.fileCachePath = FileUtils.getTempDirectoryPath();
        this.trustStorePath = trustStorePath;
        this.username = username;
        this.password = password;
        this.deAnonymiser = deAnonymiser;

    }

    public LibraryContext load() throws FileNotFoundException, VeException {
        // Both paths are checked before System.load, so a wrong path fails with a
        // FileNotFoundException naming it rather than a link error from the native loader.
        if(!new File(this.libraryPath).exists()) {
            throw new FileNotFoundException(
                    "Library not found at: " + this.libraryPath +
                    "\nExpecting file libvibesimplejava.so");
        }

        if(!new File(this.trustStorePath).exists()) {
            throw new FileNotFoundException("Trust Store not found at: " + this.trustStorePath);
        }

        System.load(this.libraryPath);

        LibraryContext.Builder builder = new LibraryContext.Builder()
                .setTrustStorePath(this.trustStorePath)
                .enableMemoryCache(true)
                .allowShortFPE(true);

        if(policyLocation.toLowerCase().startsWith("http")) {
            builder.setPolicyURL(policyLocation);
        } else if(!new File(policyLocation).exists()) {
            throw new FileNotFoundException("Policy looks like it is a file (it doesn't start http) but that file not found at: " + this.policyLocation);
        } else {
            builder.setPolicyFilePath(policyLocation);
        }

        return builder.build();

    }

    public String deAnonymise(LibraryContext libraryContext, String value, String method, String identity) throws VeException {
        return this.deAnonymiser.unAnonymise(libraryContext, value, method, identity);
    }


}
