/*
 * Holds one matching result as JSON: a result id, an optional face index and a score. Values are
 * set only by the constructors, or by Jackson through the no-arg constructor and the annotated
 * fields.
 */
package com.pelnenor.ncheck.service.biometric.util.kafka.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MatchingResultDetails {

    @JsonProperty("matchingResultId")
    private String matchingResultId;

    @JsonProperty("facesMatchedIndex")
    private Integer facesMatchedIndex;

    @JsonProperty("score")
    private Integer score;

    public MatchingResultDetails() {
    }

    public MatchingResultDetails(String matchingResultId, Integer facesMatchedIndex, Integer score) {
        this.matchingResultId = matchingResultId;
        this.facesMatchedIndex = facesMatchedIndex;
        this.score = score;
    }

    /**
     * Leaves facesMatchedIndex null, for results that carry no face index.
     */
    public MatchingResultDetails(String matchingResultId, Integer score) {
        this.matchingResultId = matchingResultId;
        this.score = score;
    }

    public String getMatchingResultId() {
        return matchingResultId;
    }

    public Integer getFacesMatchedIndex() {
        return facesMatchedIndex;
    }

    public Integer getScore() {
        return score;
    }
}
