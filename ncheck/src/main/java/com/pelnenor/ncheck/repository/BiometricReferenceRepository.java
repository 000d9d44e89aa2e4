/*
 * Reads the BiometricReference with the lowest referenceId, or null when there are none.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.BiometricReference;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BiometricReferenceRepository extends JpaRepository<BiometricReference, Long>
{

    BiometricReference findFirstByOrderByReferenceIdAsc();
}
