/*
 * Jackson bean for the Model Metadata block, holding twelve named properties written in a fixed
 * order: eleven strings and a Long key count. NON_NULL drops any property that is still null, so a
 * partly filled block serializes without gaps. isValid reports whether all eleven string
 * properties are set, and the key count is not part of that check.
 */
package com.cytalia.es.adm.output;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "Model Name",
    "Model Description",
    "Model Type",
    "Model Owner",
    "Model Algorithm Type",
    "Key Name",
    "Key Description",
    "Run Datetime",
    "Run ID",
    "Total Number of Keys",
    "Validity Datetime",
    "Model Frequency"
})
public class ModelMetadata implements Serializable {

    // Each field and its getter and setter share one JSON name, so Jackson treats them as a single
    // property whichever member it reaches.
    @JsonProperty("Model Name")
    private String modelName;
    @JsonProperty("Model Description")
    private String modelDescription;
    @JsonProperty("Model Type")
    private String modelType;
    @JsonProperty("Model Owner")
    private String modelOwner;
    @JsonProperty("Model Algorithm Type")
    private String modelAlgorithmType;
    @JsonProperty("Key Name")
    private String keyName;
    @JsonProperty("Key Description")
    private String keyDescription;
    // The datetimes are held as plain strings, and this class neither parses nor checks their
    // format.
    @JsonProperty("Run Datetime")
    private String runDatetime;
    @JsonProperty("Run ID")
    private String runID;
    // A boxed Long rather than long, so an unset count stays null and NON_NULL omits it instead of
    // writing 0.
    @JsonProperty("Total Number of Keys")
    private Long totalNumberOfKeys;
    @JsonProperty("Validity Datetime")
    private String validityDatetime;
    @JsonProperty("Model Frequency")
    private String modelFrequency;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     *
     * @return
     *     The modelName
     */
    @JsonProperty("Model Name")
    public String getModelName() {
        return modelName;
    }

    /**
     *
     * @param modelName
     *     The Model Name
     */
    @JsonProperty("Model Name")
    public void setModelName(String modelName) {
        // The setters store values unchecked, including null; whether the block is complete is
        // decided only when isValid is called.
        this.modelName = modelName;
    }

    /**
     *
     * @return
     *     The modelDescription
     */
    @JsonProperty("Model Description")
    public String getModelDescription() {
        return modelDescription;
    }

    /**
     *
     * @param modelDescription
     *     The Model Description
     */
    @JsonProperty("Model Description")
    public void setModelDescription(String modelDescription) {
        this.modelDescription = modelDescription;
    }

    /**
     *
     * @return
     *     The modelType
     */
    @JsonProperty("Model Type")
    public String getModelType() {
        return modelType;
    }

    /**
     *
     * @param modelType
     *     The Model Type
     */
    @JsonProperty("Model Type")
    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    /**
     *
     * @return
     *     The modelOwner
     */
    @JsonProperty("Model Owner")
    public String getModelOwner() {
        return modelOwner;
    }

    /**
     *
     * @param modelOwner
     *     The Model Owner
     */
    @JsonProperty("Model Owner")
    public void setModelOwner(String modelOwner) {
        this.modelOwner = modelOwner;
    }

    /**
     *
     * @return
     *     The modelAlgorithmType
     */
    @JsonProperty("Model Algorithm Type")
    public String getModelAlgorithmType() {
        return modelAlgorithmType;
    }

    /**
     *
     * @param modelAlgorithmType
     *     The Model Algorithm Type
     */
    @JsonProperty("Model Algorithm Type")
    public void setModelAlgorithmType(String modelAlgorithmType) {
        this.modelAlgorithmType = modelAlgorithmType;
    }

    /**
     *
     * @return
     *     The keyName
     */
    @JsonProperty("Key Name")
    public String getKeyName() {
        return keyName;
    }

    /**
     *
     * @param keyName
     *     The Key Name
     */
    @JsonProperty("Key Name")
    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    /**
     *
     * @return
     *     The keyDescription
     */
    @JsonProperty("Key Description")
    public String getKeyDescription() {
        return keyDescription;
    }

    /**
     *
     * @param keyDescription
     *     The Key Description
     */
    @JsonProperty("Key Description")
    public void setKeyDescription(String keyDescription) {
        this.keyDescription = keyDescription;
    }

    /**
     *
     * @return
     *     The runDatetime
     */
    @JsonProperty("Run Datetime")
    public String getRunDatetime() {
        return runDatetime;
    }

    /**
     *
     * @param runDatetime
     *     The Run Datetime
     */
    @JsonProperty("Run Datetime")
    public void setRunDatetime(String runDatetime) {
        this.runDatetime = runDatetime;
    }

    /**
     *
     * @return
     *     The runID
     */
    @JsonProperty("Run ID")
    public String getRunID() {
        return runID;
    }

    /**
     *
     * @param runID
     *     The Run ID
     */
    @JsonProperty("Run ID")
    public void setRunID(String runID) {
        this.runID = runID;
    }

    /**
     *
     * @return
     *     The totalNumberOfKeys
     */
    @JsonProperty("Total Number of Keys")
    public Long getTotalNumberOfKeys() {
        // Returns the boxed value as stored, so unboxing it into a long while it is unset throws
        // NullPointerException.
        return totalNumberOfKeys;
    }

    /**
     *
     * @param totalNumberOfKeys
     *     The Total Number of Keys
     */
    @JsonProperty("Total Number of Keys")
    public void setTotalNumberOfKeys(Long totalNumberOfKeys) {
        this.totalNumberOfKeys = totalNumberOfKeys;
    }

    /**
     *
     * @return
     *     The validityDatetime
     */
    @JsonProperty("Validity Datetime")
    public String getValidityDatetime() {
        return validityDatetime;
    }

    /**
     *
     * @param validityDatetime
     *     The Validity Datetime
     */
    @JsonProperty("Validity Datetime")
    public void setValidityDatetime(String validityDatetime) {
        this.validityDatetime = validityDatetime;
    }

    /**
     *
     * @return
     *     The modelFrequency
     */
    @JsonProperty("Model Frequency")
    public String getModelFrequency() {
        return modelFrequency;
    }

    /**
     *
     * @param modelFrequency
     *     The Model Frequency
     */
    @JsonProperty("Model Frequency")
    public void setModelFrequency(String modelFrequency) {
        this.modelFrequency = modelFrequency;
    }

    // @JsonIgnore stops Jackson from writing this result as a "valid" property, which it would
    // otherwise infer from the is-prefixed boolean getter.
    @JsonIgnore
    public boolean isValid() {
        // Only null fails, so an empty string counts as set. The && chain stops at the first null:
        // with every field set except modelFrequency, the result is false after all eleven checks,
        // while a null modelName returns false at once. totalNumberOfKeys is not checked, so a
        // block without a key count still passes.
        return (getModelName() != null && !getModelName().equals(null))
                && (getModelDescription() != null && !getModelDescription().equals(null))
                && (getModelType() != null && !getModelType().equals(null))
                && (getModelOwner() != null && !getModelOwner().equals(null))
                && (getModelAlgorithmType() != null && !getModelAlgorithmType().equals(null))
                && (getKeyName() != null && !getKeyName().equals(null))
                && (getKeyDescription() != null && !getKeyDescription().equals(null))
                && (getRunDatetime() != null && !getRunDatetime().equals(null))
                && (getRunID() != null && !getRunID().equals(null))
                && (getValidityDatetime() != null && !getValidityDatetime().equals(null))
                && (getModelFrequency() != null && !getModelFrequency().equals(null));
    }
}
