package com.pelnenor.ncheck.service.biometric.util.kafka.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A message on the cache topic that tells the other instances which cache to refresh. The method
 * name selects the refresh; the ids say for which customer, person or group. Ids that a refresh
 * does not need stay null and, with NON_NULL, are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CacheObject {

	/**
	 * The cache refresh a message asks for.
	 */
	public enum MethodName {
		/**
		 * Last event log update time of a person's customer and groups (customer and person id).
		 */
		METHOD1,
		/**
		 * Last event log update time of all groups of a customer (customer id, optional group id).
		 */
		METHOD2,
		/**
		 * Last event log update time of one group (customer and group id).
		 */
		METHOD3,
		/**
		 * The reseller cache (no ids).
		 */
		METHOD4
	}

	@JsonProperty("id")
	private String id;

	@JsonProperty("methodName")
	private MethodName methodName;

	@JsonProperty("customerId")
	private Long customerId;

	@JsonProperty("personId")
	private Long personId;

	@JsonProperty("groupId")
	private Long groupId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public MethodName getMethodName() {
		return methodName;
	}

	public void setMethodName(MethodName methodName) {
		this.methodName = methodName;
	}

	public Long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Long customerId) {
		this.customerId = customerId;
	}

	public Long getPersonId() {
		return personId;
	}

	public void setPersonId(Long personId) {
		this.personId = personId;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

}
