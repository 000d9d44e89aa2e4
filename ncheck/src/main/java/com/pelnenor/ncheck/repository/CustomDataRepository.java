/*
 * Deletes custom data entries identified by their type together with their id.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.CustomDataType;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CustomDataRepository extends JpaRepository<CustomData, Long>
{

    void deleteByCustomDataTypeAndCustomDataId(CustomDataType type, Long id);
}
