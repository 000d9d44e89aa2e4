/*
 * Provides CRUD and specification queries for cluster servers, with no derived finders of its own.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.matchingserver.ClusterServer;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ClusterServerRepository extends JpaRepository<ClusterServer, Long>, JpaSpecificationExecutor<ClusterServer> {
}
