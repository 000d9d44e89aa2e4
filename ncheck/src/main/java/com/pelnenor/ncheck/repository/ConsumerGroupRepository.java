/*
 * Provides CRUD, specification queries and lookup by label for consumer groups.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.matchingserver.ConsumerGroup;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ConsumerGroupRepository extends JpaRepository<ConsumerGroup, Long>, JpaSpecificationExecutor<ConsumerGroup> {

	/**
	 * A label shared by more than one group makes this single-result finder throw.
	 */
	ConsumerGroup findByConsumerGroupLabel(Integer consumerGroupLabel);
}
