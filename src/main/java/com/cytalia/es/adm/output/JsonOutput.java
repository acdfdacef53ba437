/*
 * Root object of the JSON document, written in the fixed order Model Metadata, Attribute Metadata,
 * Payload. Both lists start as null, and with NON_NULL a list that is never set is left out of the
 * output rather than written as null. Unlike the metadata beans, it has no any-setter for unknown
 * keys.
 */
package com.cytalia.es.adm.output;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "Model Metadata",
    "Attribute Metadata",
    "Payload"
})
public class JsonOutput implements Serializable {

    @JsonProperty("Model Metadata")
    private ModelMetadata modelMetadata;
    @JsonProperty("Attribute Metadata")
    private List<AttributeMetadatum> attributeMetadata = null;
    @JsonProperty("Payload")
    private List<KeyEntry> payload = null;

    /**
     *
     * @return
     *     The modelMetadata
     */
    @JsonProperty("Model Metadata")
    public ModelMetadata getModelMetadata() {
        return modelMetadata;
    }

    /**
     *
     * @param modelMetadata
     *     The Model Metadata
     */
    @JsonProperty("Model Metadata")
    public void setModelMetadata(ModelMetadata modelMetadata) {
        this.modelMetadata = modelMetadata;
    }

    /**
     *
     * @return
     *     The attributeMetadata
     */
    @JsonProperty("Attribute Metadata")
    public List<AttributeMetadatum> getAttributeMetadata() {
        return attributeMetadata;
    }

    /**
     *
     * @param attributeMetadata
     *     The Attribute Metadata
     */
    @JsonProperty("Attribute Metadata")
    public void setAttributeMetadata(List<AttributeMetadatum> attributeMetadata) {
        // Stores the given list itself, so later changes by the caller appear in the output.
        this.attributeMetadata = attributeMetadata;
    }

    /**
     *
     * @return
     *     The payload
     */
    @JsonProperty("Payload")
    public List<KeyEntry> getPayload() {
        return payload;
    }

    /**
     *
     * @param payload
     *     The Payload
     */
    @JsonProperty("Payload")
    public void setPayload(List<KeyEntry> payload) {
        // The payload list is also stored by reference rather than copied.
        this.payload = payload;
    }

}
