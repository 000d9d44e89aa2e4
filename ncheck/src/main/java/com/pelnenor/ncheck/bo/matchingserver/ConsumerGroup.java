/*
 * Maps consumer_group rows, each with a generated id and an integer label.
 */
package com.pelnenor.ncheck.bo.matchingserver;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Jackson skips the hibernateLazyInitializer and handler properties that Hibernate proxies add, so
 * a lazily loaded group can still be serialized.
 */
@Entity
@Table(name = "consumer_group")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class ConsumerGroup {

	@Id @GeneratedValue (strategy = GenerationType.AUTO)
	private Long consumerGroupId;

	private Integer consumerGroupLabel;

	public Long getConsumerGroupId() {
		return consumerGroupId;
	}

	public void setConsumerGroupId(Long consumerGroupId) {
		this.consumerGroupId = consumerGroupId;
	}

	public Integer getConsumerGroupLabel() {
		return consumerGroupLabel;
	}

	public void setConsumerGroupLabel(Integer consumerGroupLabel) {
		this.consumerGroupLabel = consumerGroupLabel;
	}
}
