/*
 * Command-line entry point that reads a Parquet file through Spark, optionally narrows it with a
 * SQL statement from a config file, and passes the resulting frame and an Anonymiser to
 * JsonConvertor, which writes JSON output in one or more splits. The constructor parses the
 * arguments and merges the config and user-credentials property files into configProperties.
 * process then runs the pipeline and returns an ErrorCode, whose ordinal main passes to
 * System.exit. The Spark objects live in static fields created on first use, so every Main in one
 * JVM shares one context. Invalid arguments or an unreadable property file end the JVM before
 * process runs.
 */
package com.cytalia.es.adm;

import com.renralia.securedata.enterprise.VeException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.InputMismatchException;
import java.util.Properties;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SQLContext;

public class Main implements Serializable {

    /**
     * Config property key. When it is present, its value is run as SQL against the input frame.
     */
    private static final String SELECT_STATEMENT = "selectStatement";

    /**
     * The input frame is registered under this temporary table name, so the configured SQL must
     * select from it, for example SELECT * FROM data.
     */
    private static final String DATA_TABLE_NAME = "data";

    /**
     * getSQLContext creates these lazily, and all instances share them. Being static, they are not
     * part of Java serialization of Main.
     */
    private static SparkConf sparkConf;
    private static JavaSparkContext sparkContext;
    private static SQLContext sqlContext;

    /**
     * Single-letter option names handed to Commons CLI in getCommandLine.
     */
    private static final String INPUT_PARQUET_LOCATION = "t";

    private static final String VERBOSE_OPTION = "v";

    private static final String JSON_OUTPUT = "o";

    private static final String SPLITS_OPTION = "s";

    private static final String KEYS_PER_FILE_OPTION = "k";

    private static final String CONFIG_FILE_OPTION = "c";

    private static final String USER_CREDS_FILE_OPTION = "u";

    private static final String ENCRYPTION_PASSWORD = "p";

    private static final String ENCRYPTION_ALGORITM = "e";

    /**
     * Keys read from the merged properties in getAnonymiser. The user name and password go to both
     * Anonymiser and DeAnonymiser.
     */
    private static final String LIBRARY_PROPERTY = "libvibesimplejava.location";

    private static final String POLICY_LOCATION_PROPERTY = "policy.url";

    private static final String TRUST_STORE_PATH_PROPERTY = "truststore.path";

    private static final String USERNAME_PROPERTY = "user.name";

    private static final String PASSWORD_PROPERTY = "password";

    private static final String APP_NAME = "Parquet to Json Convertor";

    /**
     * Set once in the constructor. getCommandLine returns only when -t, -o, -c and -u are present,
     * so their values are available afterwards.
     */
    private CommandLine commandLine;

    /**
     * Holds the config-file entries with the user-credentials entries laid over them (see
     * loadConfig).
     */
    private Properties configProperties;

    /**
     * The ordinals are the process exit codes, so OK is 0 and INVALID_COMMANDLINE is 6. Reordering
     * or inserting constants changes the codes that callers see.
     */
    protected enum ErrorCode {
        OK,
        INVALID_PROPERTIES_FILE,
        CANT_CREATE_ANONYMISER,
        ANONYMISER_CONFIG_FILE_NOT_FOUND,
        INCOMPLETE_MODEL_METADATA,
        CANT_WRITE_OUTPUT,
        INVALID_COMMANDLINE
    }

    /**
     * Parsing must come first because loadConfig reads the -c and -u paths from commandLine. An
     * unreadable file reaches main as an IOException.
     */
    public Main(String[] args) throws IOException {
        commandLine = getCommandLine(args);
        loadConfig();
    }

    /**
     * Loads the -c file, then the -u file, logging and rethrowing either failure. Every
     * credentials key is then copied over the config, so a key present in both, such as password,
     * takes the credentials file's value.
     */
    private void loadConfig() throws IOException {
        configProperties = new Properties();
        Properties userCreds = new Properties();
        try (FileInputStream in = new FileInputStream(commandLine.getOptionValue(CONFIG_FILE_OPTION))) {
            configProperties.load(in);
        } catch (IOException e) {
            JsonConvertor.logger.error("Couldn't load the config file");
            throw e;
        }
        try (FileInputStream in = new FileInputStream(commandLine.getOptionValue(USER_CREDS_FILE_OPTION))) {
            userCreds.load(in);
        } catch (IOException e) {
            JsonConvertor.logger.error("Couldn't load the user credentials file");
            throw e;
        }
        for (String key : userCreds.stringPropertyNames()) {
            configProperties.setProperty(key, userCreds.getProperty(key));
        }
    }

    public static void main(String[] args) {
        // This silences all log4j output, including Spark's. process later raises only the com.cytalia
        // logger.
        Configurator.setRootLevel(Level.OFF);
        // If construction fails, System.exit ends the JVM, so main is never null when process is
        // called.
        Main main = null;
        try {
            main = new Main(args);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(ErrorCode.INVALID_PROPERTIES_FILE.ordinal());
        }
        ErrorCode error = main.process();
        // The returned code's ordinal becomes the exit status, which is 0 on success.
        System.exit(error.ordinal());
    }

    /**
     * Builds a new Anonymiser from five merged properties and a DeAnonymiser given the same user
     * name and password. An absent key is passed as null because getProperty returns null for it.
     * VeException and FileNotFoundException propagate to process, which maps them to exit codes.
     */
    private Anonymiser getAnonymiser() throws VeException, FileNotFoundException {
        return new Anonymiser(configProperties.getProperty(LIBRARY_PROPERTY),
                configProperties.getProperty(POLICY_LOCATION_PROPERTY),
                configProperties.getProperty(TRUST_STORE_PATH_PROPERTY),
                configProperties.getProperty(USERNAME_PROPERTY),
                configProperties.getProperty(PASSWORD_PROPERTY),
                new DeAnonymiser(configProperties.getProperty(USERNAME_PROPERTY), configProperties.getProperty(PASSWORD_PROPERTY)));
    }

    /**
     * Sets the log level, starts Spark, reads the Parquet file, applies the optional SQL, builds
     * the converter, works out the split count and then writes. Only anonymiser and converter
     * setup errors and write IOExceptions become ErrorCode values; other runtime exceptions
     * propagate.
     */
    public ErrorCode process() {

        // The level is set before Spark starts so that the trace messages below appear in verbose
        // mode. With -v the com.cytalia logger shows every level; otherwise it shows INFO and
        // above.
        if (commandLine.hasOption(VERBOSE_OPTION)) {
            Configurator.setLevel("com.cytalia", Level.ALL);
            JsonConvertor.logger.trace("Verbose Mode is set");
        } else {
            Configurator.setLevel("com.cytalia", Level.INFO);
        }

        JsonConvertor.logger.trace("Initialising Spark");
        SQLContext sqlContext = getSQLContext();

        JsonConvertor.logger.trace("Finding input Parquet File");
        Dataset input = sqlContext.parquetFile(commandLine.getOptionValue(INPUT_PARQUET_LOCATION));

        JsonConvertor.logger.trace("Finding input Parquet File");
        //Check for a select statement
        //Output it to the logger
        //Register the dataframe as a table
        //Execute the statement
        if (configProperties.containsKey(SELECT_STATEMENT)) {
            String sql = configProperties.get(SELECT_STATEMENT).toString();
            JsonConvertor.logger.info("Applying SELECT STATEMENT from Config File: " + sql);
            input.registerTempTable(DATA_TABLE_NAME);
            input = input.sqlContext().sql(sql);
        }

        JsonConvertor jsonConvertor;

        try {
            // Each failure while building the anonymiser or validating the input frame returns its
            // own exit code instead of throwing.
            Anonymiser anonymiser = getAnonymiser();
            jsonConvertor = new JsonConvertor (input, anonymiser);
        } catch (VeException e) {
            e.printStackTrace();
            return ErrorCode.CANT_CREATE_ANONYMISER;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return ErrorCode.ANONYMISER_CONFIG_FILE_NOT_FOUND;
        } catch (InputMismatchException e) {
            e.printStackTrace();
            return ErrorCode.INCOMPLETE_MODEL_METADATA;
        }

        // With neither -s nor -k, all output goes to one split. When both are given, -s wins
        // because -k is only checked in the else branch.
        int splits = 1;

        if (commandLine.hasOption(SPLITS_OPTION)) {
            splits = Integer.valueOf(commandLine.getOptionValue(SPLITS_OPTION));
        } else if (commandLine.hasOption(KEYS_PER_FILE_OPTION)) {
            // This runs a Spark count, and integer division truncates: 1050 rows with -k 100 give
            // 10 splits. Fewer rows than -k still give one split, as Spark needs at least one.
            splits = Math.max(1, (int) (input.count() / Integer.valueOf(commandLine.getOptionValue(KEYS_PER_FILE_OPTION))));
        }

        try {
            // The converter's own ErrorCode is returned as the result; only an IOException from
            // writing is mapped here.
            return jsonConvertor.mapToOutput(commandLine.getOptionValue(JSON_OUTPUT), splits);
        } catch (IOException e) {
            e.printStackTrace();
            return ErrorCode.CANT_WRITE_OUTPUT;
        }
    }

    /**
     * Each of the three objects is checked and created separately on first need, then reused on
     * every later call. Because the fields are static, there is one SparkContext per JVM.
     */
    public SQLContext getSQLContext() {
        if (sparkConf == null) {
            sparkConf = new SparkConf()
                            .setAppName(APP_NAME);
        }
        if (sparkContext == null) {
            sparkContext = new JavaSparkContext(sparkConf);
        }
        if (sqlContext == null) {
            sqlContext = new SQLContext(sparkContext);
        }
        return sqlContext;
    }

    /**
     * Registers seven options and parses args with BasicParser. On a parse error, including an
     * unregistered option, or a missing -t, -o, -c or -u, it prints usage and exits with
     * INVALID_COMMANDLINE, so it returns only a complete command line.
     */
    private CommandLine getCommandLine(String[] args) {
        Options options = new Options();

        // Add all the relevant commands
        options.addOption(INPUT_PARQUET_LOCATION, true, "The path to the Parquet File");
        options.addOption(VERBOSE_OPTION, false, "Print verbose output");
        options.addOption(JSON_OUTPUT, true, "The output JSON File");
        options.addOption(SPLITS_OPTION, true, "The number of splits [default 1]");
        options.addOption(KEYS_PER_FILE_OPTION, true, "The keys per JSON File. If -s is defined that takes priority");
        options.addOption(CONFIG_FILE_OPTION, true, "The location of the config file");
        options.addOption(USER_CREDS_FILE_OPTION, true, "The user credentials config file");

        CommandLineParser parser = new BasicParser();
        CommandLine commandLine = null;
        try {
            commandLine = parser.parse(options, args);
        } catch (ParseException e) {
            commandLine = null;
        }

        if (commandLine == null
                || !commandLine.hasOption(INPUT_PARQUET_LOCATION)
                || !commandLine.hasOption(JSON_OUTPUT)
                || !commandLine.hasOption(CONFIG_FILE_OPTION)
                || !commandLine.hasOption(USER_CREDS_FILE_OPTION)) {
            HelpFormatter help = new HelpFormatter();
            help.printHelp("spark-submit <jar_filename>.jar", options);
            System.exit(ErrorCode.INVALID_COMMANDLINE.ordinal());
        }
        return commandLine;
    }
}
