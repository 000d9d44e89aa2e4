/*
 * Carries one matcher request or reply as JSON: ids, request type, cluster and consumer labels, a
 * modality, image and template bytes, threshold settings, and reply lists of IdentifiedView and
 * MatchingResultDetails. One mutable bean serves every request kind: the caller fills the fields
 * that kind needs, and the null-exclusion rule keeps the rest out of the JSON. Jackson builds it
 * through the implicit no-arg constructor, so field initializers such as the groupMinIOD default
 * run before any property is read. Setters store what they receive by reference, and nothing
 * checks that the set fields agree with each other.
 */
package com.pelnenor.ncheck.service.biometric.util.kafka.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

/**
 * Null fields are dropped when writing JSON: a message with only id, requestType and dataId set is
 * written with those three plus groupMinIOD, which is never null unless set to null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "id",
        "response",
        "requestType",
        "dataId",
        "modality",
        "image",
        "template"
})
public class Message {

    @JsonProperty("id")
    private String id;

    @JsonProperty("response")
    private String response;

    // A free-form string; nothing ties it to MatcherRequestType or to which other fields are
    // filled.
    @JsonProperty("requestType")
    private String requestType;

    @JsonProperty("clusterLabel")
    private Integer clusterLabel;

    @JsonProperty("consumerLabel")
    private Integer consumerLabel;

    @JsonProperty("dataId")
    private String dataId;

    @JsonProperty("modality")
    private String modality;

    // Jackson writes byte arrays as Base64, which turns every 3 bytes into 4 characters, so a 9
    // MiB image becomes about 12 MiB of JSON and counts toward the 15 MiB size limits in
    // KafkaConfig.
    @JsonProperty("image")
    private byte[] image;

    @JsonProperty("template")
    private byte[] template;

    @JsonProperty("customerId")
    private String customerId;

    @JsonProperty("identifiedViews")
    private List<IdentifiedView> identifiedViews;

    @JsonProperty("matchingResultDetails")
    private List<MatchingResultDetails> matchingResultDetails;

    // The quality, confidence, liveness and yaw settings are carried as strings and never parsed
    // here; unset ones are left out of the JSON.
    @JsonProperty("templateQuality")
    private String templateQuality;

    @JsonProperty("facesQualityThreshold")
    private String facesQualityThreshold;

    @JsonProperty("facesConfidenceThreshold")
    private String facesConfidenceThreshold;

    @JsonProperty("enrollmentQualityThreshold")
    private String enrollmentQualityThreshold;

    @JsonProperty("enrollmentConfidenceThreshold")
    private String enrollmentConfidenceThreshold;

    @JsonProperty("serverLivenessCheck")
    private String serverLivenessCheck;

    @JsonProperty("livenessConfidenceThreshold")
    private String livenessConfidenceThreshold;

    @JsonProperty("maxFaceYaw")
    private String maxFaceYaw;

    // Defaults to "10", so it is written even when no caller sets it, and JSON without this
    // property keeps "10" after reading.
    @JsonProperty("groupMinIOD")
    private String groupMinIOD = "10";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getModality() {
        return modality;
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public byte[] getImage() {
        return image;
    }

    // Stores the given array itself, so later changes the caller makes to it show up in this
    // message.
    public void setImage(byte[] image) {
        this.image = image;
    }

    public byte[] getTemplate() {
        return template;
    }

    public void setTemplate(byte[] template) {
        this.template = template;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public List<IdentifiedView> getIdentifiedViews() {
        return identifiedViews;
    }

    // Keeps the caller's list rather than a copy; the getter returns that same list.
    public void setIdentifiedViews(List<IdentifiedView> identifiedViews) {
        this.identifiedViews = identifiedViews;
    }

    public List<MatchingResultDetails> getMatchingResultDetails() {
        return matchingResultDetails;
    }

    public void setMatchingResultDetails(List<MatchingResultDetails> matchingResultDetails) {
        this.matchingResultDetails = matchingResultDetails;
    }

    public String getTemplateQuality() {
        return templateQuality;
    }

    public void setTemplateQuality(String templateQuality) {
        this.templateQuality = templateQuality;
    }

    public Integer getClusterLabel() {
        return clusterLabel;
    }

    public void setClusterLabel(Integer clusterLabel) {
        this.clusterLabel = clusterLabel;
    }

    public Integer getConsumerLabel() {
        return consumerLabel;
    }

    public void setConsumerLabel(Integer consumerLabel) {
        this.consumerLabel = consumerLabel;
    }

    public String getFacesQualityThreshold() {
        return facesQualityThreshold;
    }

    public void setFacesQualityThreshold(String facesQualityThreshold) {
        this.facesQualityThreshold = facesQualityThreshold;
    }

    public String getFacesConfidenceThreshold() {
        return facesConfidenceThreshold;
    }

    public void setFacesConfidenceThreshold(String facesConfidenceThreshold) {
        this.facesConfidenceThreshold = facesConfidenceThreshold;
    }

    public String getEnrollmentQualityThreshold() {
        return enrollmentQualityThreshold;
    }

    public void setEnrollmentQualityThreshold(String enrollmentQualityThreshold) {
        this.enrollmentQualityThreshold = enrollmentQualityThreshold;
    }

    public String getEnrollmentConfidenceThreshold() {
        return enrollmentConfidenceThreshold;
    }

    public void setEnrollmentConfidenceThreshold(String enrollmentConfidenceThreshold) {
        this.enrollmentConfidenceThreshold = enrollmentConfidenceThreshold;
    }

    public String getServerLivenessCheck() {
        return serverLivenessCheck;
    }

    public void setServerLivenessCheck(String serverLivenessCheck) {
        this.serverLivenessCheck = serverLivenessCheck;
    }

    public String getLivenessConfidenceThreshold() {
        return livenessConfidenceThreshold;
    }

    public void setLivenessConfidenceThreshold(String livenessConfidenceThreshold) {
        this.livenessConfidenceThreshold = livenessConfidenceThreshold;
    }

    public String getMaxFaceYaw() {
        return maxFaceYaw;
    }

    public void setMaxFaceYaw(String maxFaceYaw) {
        this.maxFaceYaw = maxFaceYaw;
    }

    public String getGroupMinIOD() {
        return groupMinIOD;
    }

    public void setGroupMinIOD(String groupMinIOD) {
        this.groupMinIOD = groupMinIOD;
    }
}
