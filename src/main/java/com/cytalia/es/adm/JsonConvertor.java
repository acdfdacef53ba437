/*
 * Turns a Spark Dataset of model scores into gzip-compressed JSON files, one per partition. The
 * constructor checks that a key column exists and that its column metadata carries every
 * model-level field. mapToOutput then builds model and attribute metadata and records which
 * columns carry protect_method and identity metadata. It repartitions the rows, and in each
 * partition de-anonymises the key through the Anonymiser and pairs it with the row's scores inside
 * one JsonOutput. The compressed bytes are collected on the driver and written to files named from
 * the key column's metadata.
 */
package com.cytalia.es.adm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cytalia.es.adm.output.AttributeMetadatum;
import com.cytalia.es.adm.output.JsonOutput;
import com.cytalia.es.adm.output.KeyEntry;
import com.cytalia.es.adm.output.ModelMetadata;
import com.renralia.securedata.enterprise.LibraryContext;
import com.renralia.securedata.enterprise.VeException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import scala.Tuple2;

public class JsonConvertor implements Serializable {
    public static final Logger logger = Logger.getLogger(JsonConvertor.class.getName());

    public static final String KEY_COLUMN_NAME = "key";
    public static final String REGISTRATION_ID_COLUMN_NAME = "registrationId";
    public static final String HOUSEHOLD_ID_COLUMN_NAME = "householdId";
    public static final String ACCOUNT_ID_COLUMN_NAME = "accountId";
    public static final String PARTY_ID_COLUMN_NAME = "partyId";
    public static final String IMEI_COLUMN_NAME = "imei";
    public static final String IMSI_COLUMN_NAME = "imsi";
    public static final String MSISDN_COLUMN_NAME = "msisdn";

    public static final String DESCRIPTION_METADATA_KEY = "description";
    public static final String LOCAL_MARKET_METADATA = "local_market";
    public static final String MODEL_CATEGORY_METADATA = "model_category";

       public static final String MODEL_NAME_METADATA = "model_name";
    public static final String MODEL_DESCRIPTION_METADATA = "model_description";
    public static final String MODEL_OWNER_METADATA = "model_owner";
    public static final String MODEL_ALGORITHM_METADATA = "model_algorithm";
    public static final String KEY_NAME_METADATA = "key_name";
    public static final String KEY_DESCRIPTION_METADATA = "key_description";
    public static final String MODEL_RUN_DATETIME_METADATA = "model_run_datetime";
    public static final String RUN_ID_METADATA = "run_id";
    public static final String VALIDITY_DATETIME_METADATA = "validity_datetime";
    public static final String MODEL_FREQUENCY_METADATA = "model_frequency";


    public static final String PROTECT_METHOD = "protect_method";
    public static final String IDENTITY = "identity";

    private Anonymiser anonymiser;
    /**
     * Maps column name to schema index. Only the key column is registered, and every index held
     * here is excluded from the score columns.
     */
    private Map<String, Integer> columnIndexes = new HashMap<String, Integer>();

    /**
     * Built once on first use and then cached, so it must not be read before columnIndexes is
     * complete.
     */
    private List<Integer> scoreColumnIndexses;
    /**
     * Filled by storeAnonymisationDetails before the Spark job starts. The Spark functions reach
     * these maps through this object, so they travel with it to the executors.
     */
    private Map<Integer, String> anonymisationMethods = new HashMap<Integer, String>();
    private Map<Integer, String> anonymisationIdentities = new HashMap<Integer, String>();

    private Dataset input;
    private StructType schema;
    /**
     * Captured once at construction, so every file written by one instance carries the same
     * timestamp in its name.
     */
    private DateTime runDate = DateTime.now();

    public JsonConvertor(Dataset input, Anonymiser anonymiser) throws InputMismatchException, FileNotFoundException, VeException {
        this.input = input;
        this.anonymiser = anonymiser;
        // Validation runs here, so no instance exists without a key column and complete key-column
        // metadata.
        if(!validateInputFrame()) {
            logger.error("The input frame is invalid.");
            throw new InputMismatchException("Input frame invalid");
        }
    }

    private Metadata getTableMetadata() {
        // Model-level metadata is stored on the key column's StructField, not on the Dataset
        // itself. The key index must already be registered or the map lookup fails.
        return getSchema().fields()[columnIndexes.get(KEY_COLUMN_NAME)].metadata();
    }

    private String escape(String string) {
        // Each run of characters other than letters, digits and underscore becomes one underscore,
        // e.g. "UK Mobile-Churn" becomes "UK_Mobile_Churn".
        return string.replaceAll("[^a-zA-Z0-9_]+", "_");
    }

    /**
     * Example: path "/out", market "DE", category "churn", name "m1", 4 files, file 2 gives
     * "/out/DE_churn_m1_4_2_" followed by the run time as ddMMYYYYHHmmss digits and ".dat.gz".
     */
    private String getFileName(String path, Long fileNumber, int totalFiles) {
        Metadata metadata = getTableMetadata();

        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append("/");

        sb.append(escape(metadata.getString(LOCAL_MARKET_METADATA)));
        sb.append("_");
        sb.append(escape(metadata.getString(MODEL_CATEGORY_METADATA)));
        sb.append("_");
        sb.append(escape(metadata.getString(MODEL_NAME_METADATA)));
        sb.append("_");
        sb.append(totalFiles);
        sb.append("_");
        sb.append(fileNumber);
        sb.append("_");
        sb.append(runDate.toString(DateTimeFormat.forPattern("ddMMYYYYHHmmss")));
        sb.append(".dat.gz");

        return sb.toString();
    }




    private boolean validateInputFrame() {
        // The key column is looked up first because checkTableMetadata reads metadata through its
        // index. The || short-circuits, so a missing key skips the metadata checks.
        boolean failed = !(findFieldAndAddToMap(KEY_COLUMN_NAME));

        failed = failed || !(checkTableMetadata());


        return !failed;
    }

    /**
     * Stops at the first missing field, so only that one is logged. These twelve fields are the
     * ones getFileName and getModelMetadata later read with getString.
     */
    private boolean checkTableMetadata() {
        if(!containsTableMetadata(LOCAL_MARKET_METADATA)) {
            return false;
        }
        if(!containsTableMetadata(MODEL_CATEGORY_METADATA)) {
            return false;
        }

        if(!containsTableMetadata(MODEL_NAME_METADATA)) {
            return false;
        }
        if (!containsTableMetadata(MODEL_DESCRIPTION_METADATA)){
            return false;
        }
        if (!containsTableMetadata(MODEL_OWNER_METADATA)){
            return false;
        }
        if (!containsTableMetadata(MODEL_ALGORITHM_METADATA)){
            return false;
        }
        if (!containsTableMetadata(KEY_NAME_METADATA)){
            return false;
        }
        if (!containsTableMetadata(KEY_DESCRIPTION_METADATA)){
            return false;
        }
        if (!containsTableMetadata(MODEL_RUN_DATETIME_METADATA)){
            return false;
        }
        if (!containsTableMetadata(RUN_ID_METADATA)){
            return false;
        }
        if (!containsTableMetadata(VALIDITY_DATETIME_METADATA)){
            return false;
        }
        if (!containsTableMetadata(MODEL_FREQUENCY_METADATA)){
            return false;
        }

        return true;

    }

    private boolean containsTableMetadata(String name) {
        Metadata metadata = getTableMetadata();

        if(metadata.contains(name)) {
            return true;
        }

        logger.error("Looking for metadata field called [" + name + "] on the column [" + KEY_COLUMN_NAME + "] but unable to find it. Unable to continue");
        return false;
    }

    private boolean findFieldAndAddToMap(String fieldName) {
        try{
            // fieldIndex throws IllegalArgumentException for an unknown name, which is turned into
            // a logged false.
            int fieldIndex = getSchema().fieldIndex(fieldName);
            columnIndexes.put(fieldName, fieldIndex);
            return true;
        }catch (IllegalArgumentException e){
            logger.error("Looking for a column called [" + fieldName + "] but could not find it. Unable to continue.");
        }
        return false;
    }

    private StructType getSchema() {
        // The schema is taken from the Dataset on first use and reused afterwards.
        if(schema == null) {
            schema = input.schema();
        }
        return schema;
    }

    private String getValue(LibraryContext libraryContext, Row row, String columnName) throws VeException {
        // The cell is read as text via toString. If the column has a protection method, the text
        // is decrypted with that method and identity; otherwise it is returned unchanged. For
        // protected columns this needs storeAnonymisationDetails to have run and a non-null
        // LibraryContext.
        int index = columnIndexes.get(columnName);
        String value = row.get(index).toString();

        if(getAnonymisationMethod(index) != null) {
            String result = this.anonymiser.deAnonymise(libraryContext, value, getAnonymisationMethod(index), getAnonymisationIdentity(index));
            logger.trace("Calling Deanonymise Function passing value '"+value+"' and getting '"+result+"' returned");
            return result;
        }
        else {
            return value;
        }
    }

    private boolean storeAnonymisationDetails() throws InputMismatchException {
        boolean usesAnonymisation = false;
        // Every column gets an entry in anonymisationMethods, null when unprotected, and only
        // protected columns get an identity. A protect_method without an identity aborts with
        // InputMismatchException. The boolean returned decides whether partitions load the native
        // library at all.
        for(int col=0;col<getSchema().size();col++) {
            Metadata meta = getSchema().fields()[col].metadata();
            if(!(meta.contains(PROTECT_METHOD))) {  // might be different for different columns
                anonymisationMethods.put(col, null);
            } else {
                if(!(meta.contains(IDENTITY))) {
                    throw new InputMismatchException("The Identity for the column is missing but it has a protection method");
                }
                usesAnonymisation = true;
                anonymisationIdentities.put(col, meta.getString(IDENTITY));
                anonymisationMethods.put(col, meta.getString(PROTECT_METHOD)); // might be different for different columns
            }
        }
        return usesAnonymisation;
    }

    private String getAnonymisationMethod(int columnIndex) {
        return anonymisationMethods.get(columnIndex);
    }

    private String getAnonymisationIdentity(int columnIndex) {
        return anonymisationIdentities.get(columnIndex);
    }



    /**
     * Returns INCOMPLETE_MODEL_METADATA before the main Spark job when ModelMetadata.isValid
     * fails, and OK after every file is written. getModelMetadata already runs input.count(), a
     * full pass over the data.
     */
    public Main.ErrorCode  mapToOutput(final String path, final int splits) throws IOException {

                final ModelMetadata modelMetaData = getModelMetadata();
                if(!(modelMetaData.isValid()))
                {
                    logger.error("The model metadata is incomplete");
                    return Main.ErrorCode.INCOMPLETE_MODEL_METADATA;
                }
                final List<AttributeMetadatum> attributeMetadata = getAttributeMetadata();

                // Anonymisation stuff
          final boolean needsDeAnonymisation = storeAnonymisationDetails();

            // repartition(splits) fixes the number of output files. Each partition yields exactly
            // one JsonOutput, with an empty payload if the partition has no rows.
            List<Tuple2<String, byte[]>> results = input.javaRDD().repartition(splits).mapPartitions(new FlatMapFunction<Iterator<Row>, JsonOutput>() {
                        @Override
                        public Iterator<JsonOutput> call(Iterator<Row> rowIterator) throws Exception {
                            // Loading happens on the executor so the native library is loaded into
                            // the JVM that uses it. The context stays null when no column is
                            // protected.
                            LibraryContext libraryContext = null;
                            if (needsDeAnonymisation) {
                                libraryContext = anonymiser.load();
                            }

                            JsonOutput jsonOutput = new JsonOutput();
                            jsonOutput.setModelMetadata(modelMetaData);
                            jsonOutput.setAttributeMetadata(attributeMetadata);


                            List<KeyEntry> payload = new ArrayList<KeyEntry>();
                            while (rowIterator.hasNext()) {
                                Row row = rowIterator.next();
                                KeyEntry key = new KeyEntry();
                                // Only the key column is de-anonymised; score columns are copied
                                // as text.
                                key.setKey(getValue(libraryContext, row, KEY_COLUMN_NAME));
                                key.setScores(getScores(row));
                                payload.add(key);
                            }

                            jsonOutput.setPayload(payload);
                            return Arrays.asList(jsonOutput).iterator();
                        }
                    }
            ).zipWithIndex().map(new Function<Tuple2<JsonOutput, Long>, Tuple2<String, byte[]>>() {
                @Override
                public Tuple2<String, byte[]> call(Tuple2<JsonOutput, Long> tuple) throws Exception {
                    ObjectMapper om = new ObjectMapper();
                    String fileName = getFileName(path, tuple._2 + 1L, splits);
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    OutputStream outputStream = new GZIPOutputStream(buffer);
                    om.writeValue(outputStream, tuple._1);
                    // Closing the GZIP stream writes its trailer into the buffer; reading the
                    // bytes before close would give an incomplete gzip file.
                    outputStream.close();

                    return new Tuple2<String, byte[]>(fileName, buffer.toByteArray());
                }
            }).collect();

            for(Tuple2<String, byte[]> result : results) {
                // try-with-resources closes each file even if the write fails; an existing file
                // with the same name is overwritten.
                try (OutputStream outputStream = new FileOutputStream(result._1())) {
                    outputStream.write(result._2);
                }
            }

        return Main.ErrorCode.OK;

    }



    private OutputStream getOutputStream(String path, long splitNUmber, int splits) throws IOException {
        return new GZIPOutputStream(new FileOutputStream(getFileName(path, splitNUmber, splits)));
    }

    private ModelMetadata getModelMetadata() {
        ModelMetadata modelMetadata = new ModelMetadata();

        Metadata metadata = getTableMetadata();

        modelMetadata.setModelName(metadata.getString(MODEL_NAME_METADATA));
        modelMetadata.setModelDescription(metadata.getString(MODEL_DESCRIPTION_METADATA));
        // The model category metadata is stored as the model type.
        modelMetadata.setModelType(metadata.getString(MODEL_CATEGORY_METADATA));
        modelMetadata.setModelOwner(metadata.getString(MODEL_OWNER_METADATA));
        modelMetadata.setModelAlgorithmType(metadata.getString(MODEL_ALGORITHM_METADATA));
        modelMetadata.setKeyName(metadata.getString(KEY_NAME_METADATA));
        modelMetadata.setKeyDescription(metadata.getString(KEY_DESCRIPTION_METADATA));
        modelMetadata.setRunDatetime(metadata.getString(MODEL_RUN_DATETIME_METADATA));
        modelMetadata.setRunID(metadata.getString(RUN_ID_METADATA));
        // input.count() starts a separate Spark job to fill the total number of keys.
        modelMetadata.setTotalNumberOfKeys(input.count());
        modelMetadata.setValidityDatetime(metadata.getString(VALIDITY_DATETIME_METADATA));
        modelMetadata.setModelFrequency(metadata.getString(MODEL_FREQUENCY_METADATA));

       return modelMetadata;

    }

    private List<AttributeMetadatum> getAttributeMetadata() {
        // One entry per score column, in schema order, which is the same order getScores emits
        // values in.
        List<Integer> scoreIndexes = getScoreColumnIndexes();
        StructField[] schema = this.getSchema().fields();
        List<AttributeMetadatum> result = new ArrayList<AttributeMetadatum>();

        for(Integer index : scoreIndexes) {
            AttributeMetadatum attributeMetadatum = new AttributeMetadatum();
            StructField col = schema[index];
            attributeMetadatum.setAttributeName(col.name());
            // Columns without description metadata get this fixed text.
            String desc = "No description available";
            if(col.metadata().contains(DESCRIPTION_METADATA_KEY)){
               desc = col.metadata().getString(DESCRIPTION_METADATA_KEY);
            }
            attributeMetadatum.setAttributeDescription(desc);
            result.add(attributeMetadatum);
        }


        return result;
    }


    private List<Integer> getScoreColumnIndexes() {
        if(scoreColumnIndexses == null) {               // get the column index list for any attributes which are not a key column
            scoreColumnIndexses = new ArrayList<Integer>();
            StructType schema = this.getSchema();
            for(int col=0; col<schema.size(); col++) {
                // A column counts as a score when its index is not in columnIndexes. Since only
                // the key is registered, every other column counts, including protected ones.
                if (!(columnIndexes.values().contains(col))) {
                    scoreColumnIndexses.add(col);
                }
            }
        }
        return scoreColumnIndexses;
    }


    private List<String> getScores(Row row){
        List<String> scores = new ArrayList<String>();
        for(Integer index : getScoreColumnIndexes()) {
            // Null cells become the literal "[NULL]"; other values use toString, so numbers are
            // written as strings.
            if (row ==null || row.get(index) == null){
                scores.add("[NULL]");
            }else {
                scores.add(row.get(index).toString());
            }
        }
        return scores;
    }

    /**
     * The Spark functions read this field when they run, so a replacement set before mapToOutput
     * is the one used.
     */
    public void setAnonymiser(Anonymiser anonymiser) {
        this.anonymiser = anonymiser;
    }

}
