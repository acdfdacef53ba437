/*
 * Jackson bean for one Payload entry, pairing a key string with a list of score strings; a null
 * scores list is omitted from the JSON.
 */
package com.cytalia.es.adm.output;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "Key",
    "scores"
})
public class KeyEntry implements Serializable {

    @JsonProperty("Key")
    private String key;
    @JsonProperty("scores")
    private List<String> scores = null;

    /**
     *
     * @return
     *     The scores
     */
    @JsonProperty("scores")
    public List<String> getScores() {
        return scores;
    }

    /**
     *
     * @param scores
     *     The scores
     */
    @JsonProperty("scores")
    public void setScores(List<String> scores) {
        this.scores = scores;
    }

    // Both key accessors carry @JsonIgnore, so Jackson does not use these methods. The key's JSON
    // handling rests on the field annotation alone.
    @JsonIgnore
    public String getKey() {
        return key;
    }

    @JsonIgnore
    public void setKey(String key) {
        this.key = key;
    }

}
