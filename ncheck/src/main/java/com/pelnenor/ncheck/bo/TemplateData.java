/*
 * Stores template data tied to another object as a JPA entity: a template string, the object kind
 * and id it belongs to, and a JSON document. The JSON is persisted as raw bytes in data_json and
 * mirrored in a transient JsonNode. setJson parses the bytes into the node and setDataJson
 * serializes the node back to UTF-8 bytes, so either setter keeps both forms in step. Current and
 * deleted attachment lists travel with the object but are not persisted by it.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "tempaltedata")
public class TemplateData extends BaseTimestampEntity {
	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	private Long templateDataId;

	@ManyToOne
	@JoinColumn(name = "customer_id")
	private Customer customer;

	@Column(nullable = false)
	private String template;

	/**
	 * Stored by constant name; both objectType and objectId are required columns.
	 */
	@Column(nullable = false)
	@Enumerated(EnumType.STRING)
	private TemplateDataObjectType objectType;

	@Column(nullable = false)
	private Long objectId;

	private String name;
	
	/**
	 * Property access routes loads through setJson, so dataJson is filled as soon as a row is
	 * read.
	 */
	@JsonIgnore
	@Column(name = "data_json")
	@Access(AccessType.PROPERTY)
	private byte[] json;

	/**
	 * Transient mirror of json, never written to the table itself.
	 */
	@Transient
	private JsonNode dataJson;

	@Transient
	private List<TemplateDataAttachment> templateDataAttachmentList;

	/**
	 * Transient list of attachments marked for deletion, carried alongside the current list.
	 */
	@Transient
	private List<TemplateDataAttachment> deletedTemplateDataAttachmentList;
	/* getter/setter */
	public Long getTemplateDataId() {
		return templateDataId;
	}

	public void setTemplateDataId(Long templateDataId) {
		this.templateDataId = templateDataId;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
	public String getTemplate() {
		return template;
	}
	public void setTemplate(String template) {
		this.template = template;
	}
	public byte[] getJson() {
		return json;
	}
	/**
	 * The bytes are always stored. Null bytes give a null dataJson. If parsing fails, only a stack
	 * trace is printed and dataJson is left null.
	 */
	public void setJson(byte[] json) {
		this.json = json;
		// A new ObjectMapper is created on every call.
		ObjectMapper mapper = new ObjectMapper();
		this.dataJson = null;
		try {
			this.dataJson = json == null ? null : mapper.readTree(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public JsonNode getDataJson() {
		return dataJson;
	}
	public void setDataJson(JsonNode dataJson) {
		this.dataJson = dataJson;
		// JsonNode.toString writes the node as JSON text, encoded here as UTF-8; a null node
		// clears the bytes too.
		this.json = dataJson == null ? null : dataJson.toString().getBytes(StandardCharsets.UTF_8);
	}
	public TemplateDataObjectType getObjectType() {
		return objectType;
	}
	public void setObjectType(TemplateDataObjectType objectType) {
		this.objectType = objectType;
	}
	public Long getObjectId() {
		return objectId;
	}
	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}
	public List<TemplateDataAttachment> getTemplateDataAttachmentList() {
		return templateDataAttachmentList;
	}
	public void setTemplateDataAttachmentList(List<TemplateDataAttachment> templateDataAttachmentList) {
		this.templateDataAttachmentList = templateDataAttachmentList;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<TemplateDataAttachment> getDeletedTemplateDataAttachmentList() {
		return deletedTemplateDataAttachmentList;
	}
	public void setDeletedTemplateDataAttachmentList(List<TemplateDataAttachment> deletedTemplateDataAttachmentList) {
		this.deletedTemplateDataAttachmentList = deletedTemplateDataAttachmentList;
	}
	
}
