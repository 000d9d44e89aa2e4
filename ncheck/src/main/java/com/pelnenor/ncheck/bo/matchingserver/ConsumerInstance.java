/*
 * Maps consumer_instance rows, each tying a generated id, an integer label and a port to one
 * ClusterServer through machine_id and to one ConsumerGroup through consumer_group_id.
 */
package com.pelnenor.ncheck.bo.matchingserver;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "consumer_instance")
public class ConsumerInstance {

	@Id @GeneratedValue (strategy = GenerationType.AUTO)
	private Long consumerId;

	/**
	 * Neither join column is marked non-null, so an instance can be stored without a server or a
	 * group.
	 */
	@ManyToOne
	@JoinColumn(name = "machine_id")
	private ClusterServer clusterServer;

	@ManyToOne
	@JoinColumn(name = "consumer_group_id")
	private ConsumerGroup consumerGroup;

	private Integer consumerLabel;

	private Integer port;

	public Long getConsumerId() {
		return consumerId;
	}

	public void setConsumerId(Long consumerId) {
		this.consumerId = consumerId;
	}

	public ClusterServer getClusterServer() {
		return clusterServer;
	}

	public void setClusterServer(ClusterServer clusterServer) {
		this.clusterServer = clusterServer;
	}

	public ConsumerGroup getConsumerGroup() {
		return consumerGroup;
	}

	public void setConsumerGroup(ConsumerGroup consumerGroup) {
		this.consumerGroup = consumerGroup;
	}

	public Integer getConsumerLabel() {
		return consumerLabel;
	}

	public void setConsumerLabel(Integer consumerLabel) {
		this.consumerLabel = consumerLabel;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}
}
