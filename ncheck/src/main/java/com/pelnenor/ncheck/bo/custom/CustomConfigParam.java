/*
 * Persists one configuration entry per row of custom_config_settings. Each row holds an enum key
 * stored by its name and a free-form string value, and is owned by a customer joined through
 * customer_id. Callers set the customer, key and value before saving, and bean validation rejects
 * a missing key or value.
 */
package com.pelnenor.ncheck.bo.custom;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "custom_config_settings")
public class CustomConfigParam extends BaseTimestampEntity {

	@Id @GeneratedValue (strategy = GenerationType.AUTO)
	private Long settingsId;

	/**
	 * Left out of JSON output, so serialized settings carry no customer; the join column is
	 * non-null, so a row cannot be stored without one.
	 */
	@JsonIgnore
	@ManyToOne
	@JoinColumn(name = "customer_id", nullable = false)
	private Customer customer;

	/**
	 * Stored as the constant's name, so renaming a CustomConfigParamKey constant leaves existing
	 * rows unmapped.
	 */
	@NotNull(message = "Key  is required.")
	@Enumerated(EnumType.STRING)
	private CustomConfigParamKey settingsKey;

	@NotNull(message = "Value is required")
	private String settingsValue;

	public Long getSettingsId() {
		return settingsId;
	}

	public void setSettingsId(Long settingsId) {
		this.settingsId = settingsId;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public CustomConfigParamKey getSettingsKey() {
		return settingsKey;
	}

	public void setSettingsKey(CustomConfigParamKey settingsKey) {
		this.settingsKey = settingsKey;
	}

	public String getSettingsValue() {
		return settingsValue;
	}

	public void setSettingsValue(String settingsValue) {
		this.settingsValue = settingsValue;
	}
}
