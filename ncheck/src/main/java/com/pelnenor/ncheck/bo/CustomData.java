/*
 * JPA entity holding one JSON document in two forms that the setters keep in step: the raw string
 * json, stored in data_json, and the parsed JsonNode dataJson, used in memory. Because json uses
 * property access, the provider loads and saves it through getJson and setJson, so a loaded row
 * has dataJson parsed as well. Setting either form updates the other.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;
import com.pelnenor.ncheck.util.JsonUtil;

import java.io.Serializable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "customdata")
public class CustomData extends BaseTimestampEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long customDataId;

    @Column(nullable = false)
    private CustomDataType customDataType;

    /**
     * The raw string is hidden from JSON output, so serialized data carries only the parsed tree
     * from getDataJson.
     */
    @JsonIgnore
    @Column(name = "data_json", length = 65535)
    @Access(AccessType.PROPERTY)
    private String json;

    @Transient
    private JsonNode dataJson;

    public JsonNode getDataJson() {
        return dataJson;
    }

    /**
     * A null node clears both forms. Otherwise the string is the node's JSON text.
     */
    public void setDataJson(JsonNode dataJson) {
        this.dataJson = dataJson;
        this.json = dataJson == null ? null : dataJson.toString();
    }

    public Long getCustomDataId() {
        return customDataId;
    }

    public void setCustomDataId(Long customDataId) {
        this.customDataId = customDataId;
    }

    public CustomDataType getCustomDataType() {
        return customDataType;
    }

    public void setCustomDataType(CustomDataType customDataType) {
        this.customDataType = customDataType;
    }

    public String getJson() {
        return json;
    }

    /**
     * Parsing is left to JsonUtil.toJsonNode, so the resulting node is whatever that call returns
     * for this string.
     */
    public void setJson(String json) {
        this.json = json;
        this.dataJson = JsonUtil.toJsonNode(json);
    }

}
