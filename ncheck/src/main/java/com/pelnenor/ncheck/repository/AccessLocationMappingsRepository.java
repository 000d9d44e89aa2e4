/*
 * Spring Data JPA derives every query here from the method names over AccessLocationMapping rows,
 * each of which links a physical location to an access location.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.AccessLocationMapping;
import com.pelnenor.ncheck.bo.PhysicalLocation;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AccessLocationMappingsRepository extends JpaRepository<AccessLocationMapping, Long> {

    /**
     * Returns a single mapping, so a pair matched by more than one row makes the call throw
     * instead of picking one.
     */
    AccessLocationMapping findByPhysicalLocationAndAccessLocation(PhysicalLocation physicalLocation, PhysicalLocation accessLocation);

    List<AccessLocationMapping> findByPhysicalLocation(PhysicalLocation physicalLocation);

    void deleteByPhysicalLocation(PhysicalLocation physicalLocation);

    void deleteByAccessLocation(PhysicalLocation accessLocation);
}
