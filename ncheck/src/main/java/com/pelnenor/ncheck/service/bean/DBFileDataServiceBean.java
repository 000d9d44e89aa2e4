/*
 * Stores customer files, reseller files and notification attachments as byte arrays in the
 * database through Spring Data repositories, and reads bundled images and config resources from
 * the classpath. Customer files are keyed by customer, directory and data id, and reseller files
 * by reseller and file name; both saves update the first matching row or insert a new one. Bulk
 * deletes of customer files use native SQL on the filedata table through the injected
 * EntityManager. Attachments are read fully from their input streams into bytes on save and
 * wrapped back into in-memory streams on load. The bean is only registered when
 * OnpromisesOrEnterpriseCondition matches.
 */
package com.pelnenor.ncheck.service.bean;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.FileData;
import com.pelnenor.ncheck.bo.FileDataDirectory;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.ResellerFileData;
import com.pelnenor.ncheck.bo.ResellerFileDataName;
import com.pelnenor.ncheck.bo.notification.Attachment;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.config.OnpromisesOrEnterpriseCondition;
import com.pelnenor.ncheck.repository.AttachmentRepository;
import com.pelnenor.ncheck.repository.FileDataRepository;
import com.pelnenor.ncheck.repository.ResellerFileDataRepository;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.util.ImageUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.transaction.Transactional;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(OnpromisesOrEnterpriseCondition.class)
public class DBFileDataServiceBean implements FileDataService {

    /**
     * Tag passed to LoggerUtil so the resource and attachment errors below name this class.
     */
    private static final String TAG = DBFileDataServiceBean.class.getSimpleName();

    @Autowired
    private FileDataRepository fileDataRepository;
    @Autowired
    private ResellerFileDataRepository resellerFileDataRepository;
    @Autowired
    private AttachmentRepository attachmentRepository;
    @Autowired
    private EntityManager entityManager;

    /**
     * Upserts one customer file: if a row already exists for the key, only its data is replaced;
     * otherwise a new row is built with all four fields. The transaction covers both the lookup
     * and the save. Always returns true; repository failures surface as exceptions instead.
     */
    @Override
    @Transactional
    public boolean saveFile(Customer customer, FileDataDirectory fileDataDirectory, String dataId, byte[] data) {
        FileData existingFileData = fileDataRepository.findFirstByCustomerAndFileDataDirectoryAndDataId(customer, fileDataDirectory, dataId);
        if (existingFileData != null) {
            existingFileData.setData(data);
            fileDataRepository.save(existingFileData);
        } else {
            FileData fileData = new FileData();
            fileData.setCustomer(customer);
            fileData.setData(data);
            fileData.setDataId(dataId);
            fileData.setFileDataDirectory(fileDataDirectory);
            fileDataRepository.save(fileData);
        }
        return true;
    }

    @Override
    public byte[] getFile(Customer customer, FileDataDirectory fileDataDirectory, String dataId) {
        // Returns null when no row matches, so callers cannot tell a missing file from a stored
        // null array.
        FileData data = fileDataRepository.findFirstByCustomerAndFileDataDirectoryAndDataId(customer, fileDataDirectory, dataId);
        return data != null ? data.getData() : null;
    }

    @Override
    public void deleteFile(Customer customer, FileDataDirectory fileDataDirectory, String dataId) {
        fileDataRepository.deleteByCustomerAndFileDataDirectoryAndDataId(customer, fileDataDirectory, dataId);
    }

    @Override
    public void deleteFiles(Customer customer, FileDataDirectory fileDataDirectory, List<String> dataIds) {
        // Returns before building the query, so an empty list never reaches the IN clause and
        // nothing is executed.
        if (dataIds.isEmpty()) {
            return;
        }
        Query deleteFileDataQuery = entityManager.createNativeQuery(
                "DELETE FROM filedata "
                + " WHERE customer_id = :customerId"
                + " AND file_data_directory = :directory"
                + " AND data_id in (:ids)");
        deleteFileDataQuery.setParameter("ids", dataIds);
        deleteFileDataQuery.setParameter("customerId", customer.getCustomerId());
        // The directory column is matched against the enum constant's name(), and the customer by
        // its numeric id rather than by the entity.
        deleteFileDataQuery.setParameter("directory", fileDataDirectory.name());
        deleteFileDataQuery.executeUpdate();
    }

    @Override
    public Map<String, byte[]> getFiles(Customer customer, FileDataDirectory fileDataDirectory, List<String> dataIds) {
        List<FileData> fileDatas = new ArrayList<>();
        // With no ids no repository query is made and the method returns an empty map; the HashSet
        // collapses repeated ids before they go into the IN lookup.
        if (!dataIds.isEmpty()) {
            fileDatas = fileDataRepository.findByCustomerAndFileDataDirectoryAndDataIdIn(customer, fileDataDirectory, new HashSet<String>(dataIds));
        }
        Map<String, byte[]> dataIdToDataMap = new HashMap<>();
        for (FileData fd : fileDatas) {
            // If more than one row carries the same data id, the first row returned wins and later
            // ones are ignored.
            if (!dataIdToDataMap.containsKey(fd.getDataId())) {
                dataIdToDataMap.put(fd.getDataId(), fd.getData());
            }
        }
        return dataIdToDataMap;
    }

    @Override
    public boolean saveFile(Reseller reseller, ResellerFileDataName fileName, byte[] data) {
        ResellerFileData existingFileData = resellerFileDataRepository.findFirstByResellerAndFileName(reseller, fileName);
        if (existingFileData != null) {
            existingFileData.setData(data);
            resellerFileDataRepository.save(existingFileData);
        } else {
            ResellerFileData fileData = new ResellerFileData();
            fileData.setReseller(reseller);
            fileData.setData(data);
            fileData.setFileName(fileName);
            resellerFileDataRepository.save(fileData);
        }
        return true;
    }

    @Override
    public byte[] getFile(Reseller reseller, ResellerFileDataName fileName) {
        ResellerFileData data = resellerFileDataRepository.findFirstByResellerAndFileName(reseller, fileName);
        return data != null ? data.getData() : null;
    }

    @Override
    public void deleteFile(Reseller reseller, ResellerFileDataName fileName) {
        resellerFileDataRepository.deleteByResellerAndFileName(reseller, fileName);
    }

    @Override
    public void saveDirectory(String bucketName, String s3dDirectory, String localDirectory) {
        // not needed for database storage
    }

    @Override
    public byte[] getImageResource(String reseller, String resourceName) {
        // Stays null if the read fails, so a null result means the resource could not be read.
        byte byteArray[] = null;
        if (reseller == null) {
            reseller = "ncheck";
        }
        // A null reseller falls back to the "ncheck" folder; for example reseller "r1" and
        // resource "logo.png" give "/static/onpremise/r1/images/logo.png".
        String resourcePath = "/static/onpremise/" + reseller + "/images/" + resourceName;
        try {
            // the favicon comes from the default favicon, not from the reseller path
            if (resourceName.equalsIgnoreCase("favicon.ico")) {
                byteArray = ImageUtil.getDefaultFavicon();
            } else {
                byteArray = ImageUtil.getDefaultResource(resourcePath);
            }
        } catch (IOException ex) {
            LoggerUtil.logError(TAG, "error  occurred while reading from file [" + resourcePath + "] ", ex);
        }
        return byteArray;
    }

    @Override
    public byte[] getResource(String reseller, String resourceName) {
        byte byteArray[] = null;
        if (reseller == null) {
            reseller = "ncheck";
        }
        // Same fallback and path scheme as getImageResource, but under the config folder and with
        // no favicon special case.
        String resourcePath = "/static/onpremise/" + reseller + "/config/" + resourceName;
        try {
            byteArray = ImageUtil.getDefaultResource(resourcePath);
        } catch (IOException ex) {
            LoggerUtil.logError(TAG, "error  occurred while reading from file [" + resourcePath + "] ", ex);
        }
        return byteArray;
    }

    @Override
    public boolean saveAttachments(NotificationMessage notificationMessage, List<DataFile> attachments) {
        for (DataFile at : attachments) {
            try {
                Attachment attachment = new Attachment();
                attachment.setNotificationMessage(notificationMessage);
                attachment.setFileName(at.getFileName());
                attachment.setContent(IOUtils.toByteArray(at.getInputStream()));
                attachment.setInline(at.isInline());
                attachmentRepository.save(attachment);
            } catch (IOException e) {
                LoggerUtil.logError(TAG, "failed to convert data source to byte array", e);
                return false;
            }
        }
        return true;
    }

    @Override
    public List<DataFile> getAttachments(NotificationMessage notificationMessage) {
        List<DataFile> ats = new ArrayList<>();
        List<Attachment> attachments = attachmentRepository.findByNotificationMessage(notificationMessage);
        for (Attachment at : attachments) {
            // Each attachment's stored bytes are wrapped in a fresh in-memory stream, so callers
            // can read the content without another database access.
            DataFile attachment = new DataFile(at.getFileName(), new ByteArrayInputStream(at.getContent()), at.getInline());
            ats.add(attachment);
        }
        return ats;
    }

    @Override
    public void deleteAttachments(NotificationMessage notificationMessage) {
        attachmentRepository.deleteByNotificationMessage(notificationMessage);
    }

    /**
     * Deletes the EVENT_ID_DATA and EVENT_ID_DATA_RAW files of one customer whose data id belongs
     * to an event_id_data row of an event by one of that customer's persons. The time window is
     * half-open: from is inclusive and to is exclusive, so an event at exactly to is kept. Both
     * customer_id filters bind the same parameter, one on filedata and one on the person.
     */
    public void deleteOldEventIdFileData(Customer customer, Date from, Date to) {

        Query deleteOldEventIdFileDataQuery = entityManager.createNativeQuery(
                "DELETE FROM"
                + "     filedata"
                + " WHERE"
                + "     (file_data_directory = 'EVENT_ID_DATA'"
                + "         OR file_data_directory = 'EVENT_ID_DATA_RAW')"
                + "     AND "
                + "     customer_id = :customer_param"
                + "     AND"
                + "     data_id IN"
                + "  ("
                + "     SELECT"
                + "         eid.data_id"
                + "     FROM"
                + "         event_id_data eid"
                + "     INNER JOIN eventlog e ON"
                + "         eid.event_id = e.event_id"
                + "     INNER JOIN person p  ON"
                + "         e.person_id = p.person_id"
                + "     WHERE"
                + "         p.customer_id =:customer_param"
                + "         AND e.event_time < :before_param"
                + "         AND e.event_time >= :after_param)");
        deleteOldEventIdFileDataQuery.setParameter("customer_param", customer.getCustomerId());
        deleteOldEventIdFileDataQuery.setParameter("before_param", to);
        deleteOldEventIdFileDataQuery.setParameter("after_param", from);
        deleteOldEventIdFileDataQuery.executeUpdate();
    }

}
