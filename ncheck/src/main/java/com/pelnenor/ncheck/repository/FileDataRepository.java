/*
 * Spring Data JPA repository for FileData, where a customer, a directory and a dataId key one
 * stored item. Single lookups and deletes use all three, and batch reads take a set of dataIds.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.FileData;
import com.pelnenor.ncheck.bo.FileDataDirectory;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface FileDataRepository extends JpaRepository<FileData, Long> {

    @Transactional
    FileData findFirstByCustomerAndFileDataDirectoryAndDataId(Customer customer, FileDataDirectory fileDataDirectory, String imageName);

    /**
     * A derived delete removes every row matching the three keys, and runs in its own transaction.
     */
    @Transactional
    void deleteByCustomerAndFileDataDirectoryAndDataId(Customer customer, FileDataDirectory fileDataDirectory, String imageName);

    /**
     * The constructor expression loads only id, dataId and data.
     */
    @Transactional(readOnly = true)
    @Query("SELECT new FileData(fd.id,fd.dataId,fd.data) from FileData fd WHERE fd.customer=?1 And fd.fileDataDirectory = ?2 AND fd.dataId IN ?3 ")
    List<FileData> findByCustomerAndFileDataDirectoryAndDataIdIn(Customer customer, FileDataDirectory fileDataDirectory, Set<String> imageNames);
}
