/*
 * Finds consumer instances by label or by the group they belong to.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.matchingserver.ConsumerGroup;
import com.pelnenor.ncheck.bo.matchingserver.ConsumerInstance;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ConsumerInstanceRepository extends JpaRepository<ConsumerInstance, Long>, JpaSpecificationExecutor<ConsumerInstance> {

	/**
	 * The query matches on consumerLabel, whatever the parameter is called, and expects at most
	 * one instance with that label.
	 */
	ConsumerInstance findByConsumerLabel(Integer groupId);

	List<ConsumerInstance> findByConsumerGroup(ConsumerGroup group);

}
