/*
 * JPA entity that stores an incoming payment notification with its transaction type and a
 * completed flag. The payload is held in two forms: json is the persisted column, and ipnJson is a
 * transient parsed tree. Because of property access, JPA reads and writes json through getJson and
 * setJson, so loading a row also rebuilds the tree. Each setter refreshes the other form so the
 * two stay in step.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.util.Map;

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
@Table(name = "ipn_message")
public class IPNMessage extends BaseTimestampEntity {

	public static final String TRANSACTION_TYPE_CREATED = "recurring_payment_profile_created";
	public static final String TRANSACTION_TYPE_CANCEL = "recurring_payment_profile_cancel";
	public static final String PAYMENT_TYPE_RECURRING = "recurring_payment";
	public static final String TRANSACTION_TYPE_CART = "cart";

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long messageId;
	/**
	 * No Enumerated annotation is present, so JPA stores this by ordinal by default; reordering
	 * TransactionType constants would change the meaning of existing rows.
	 */
	@Column(nullable = false)
	private TransactionType transactionType;
	@JsonIgnore
	@Column(name = "ipn_json", length = 65535)
	@Access(AccessType.PROPERTY)
	private String json;
	@Transient
	private JsonNode ipnJson;
	@Column(nullable = false)
	private boolean completed = false;

	public static enum TransactionType {
		RECURRING_PAYMENT_PROFILE_CREATED, RECURRING_PAYMENT_PROFILE_CANCEL, RECURRING_PAYMENT, INSTANT_PAYMENT_COMPLETED, RECURRING_PAYMENT_ERRORS, PAYMENT_STATUS_ERRORS,
		ALI_PAY_PAYMENT, OTHER
	}

	public Long getMessageId() {
		return messageId;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public JsonNode getIpnJson() {
		return ipnJson;
	}

	public void setIpnJson(JsonNode ipnJson) {
		this.ipnJson = ipnJson;
		this.json = ipnJson == null ? null : ipnJson.toString();
	}

	public void setIpnJsonMap(Map<String, String> ipnMessage) {
		// A null map leaves both forms unchanged; otherwise valueToTree turns the map into an
		// object node whose fields are the map's string entries.
		if (ipnMessage != null) {
			ObjectMapper mapper = new ObjectMapper();
			this.ipnJson = mapper.valueToTree(ipnMessage);
			this.json = ipnJson == null ? null : ipnJson.toString();
		}
	}

	public String getJson() {
		return json;
	}

	/**
	 * The text is stored before parsing, so on a parse failure the exception is only printed and
	 * ipnJson keeps its previous tree while json already holds the new text.
	 */
	public void setJson(String json) {
		this.json = json;
		ObjectMapper mapper = new ObjectMapper();
		try {
			this.ipnJson = mapper.readTree(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
