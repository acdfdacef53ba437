/*
 * Jackson data bean for one entry of the Attribute Metadata list, mapping two JSON keys that
 * contain spaces onto Java fields. NON_NULL leaves unset fields out of the written JSON. Any other
 * keys met while reading are kept in additionalProperties and written back out as top-level keys
 * through the any-getter.
 */
package com.cytalia.es.adm.output;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "Attribute name",
    "Attribute Description"
})
public class AttributeMetadatum implements Serializable {

    @JsonProperty("Attribute name")
    private String attributeName;
    @JsonProperty("Attribute Description")
    private String attributeDescription;
    // Receives every JSON key not mapped to a field; a repeated name replaces the earlier value.
    // @JsonIgnore keeps the map itself from appearing as a key, while the any-getter flattens its
    // entries into the object.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     *
     * @return
     *     The attributeName
     */
    @JsonProperty("Attribute name")
    public String getAttributeName() {
        return attributeName;
    }

    /**
     *
     * @param attributeName
     *     The Attribute name
     */
    @JsonProperty("Attribute name")
    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    /**
     *
     * @return
     *     The attributeDescription
     */
    @JsonProperty("Attribute Description")
    public String getAttributeDescription() {
        return attributeDescription;
    }

    /**
     *
     * @param attributeDescription
     *     The Attribute Description
     */
    @JsonProperty("Attribute Description")
    public void setAttributeDescription(String attributeDescription) {
        this.attributeDescription = attributeDescription;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, so a caller's changes show up in the serialized output.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
