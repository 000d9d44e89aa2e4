/*
 * Declares the data import and export calls. Import reads CSV data from an InputStream of one
 * ImportDataType into a customer's UserGroup, with a ZipFile and invite and token flags passed
 * alongside. Export takes a list of types plus a password and returns byte arrays keyed by
 * ImportDataType.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.ImportDataType;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.core.ZipFile;

import org.springframework.security.core.Authentication;

public interface ImportExportService {

	NCheckResponseStatus importData(Customer customer, UserGroup importToGroup, InputStream csvData, ImportDataType importDataType, ZipFile zipFile, boolean invite, boolean sendToken);

	Map<ImportDataType, byte[]> exportData(Authentication authentication, List<ImportDataType> dataTypeList, HttpServletResponse response, String password, Person requestedBy, final String eventlogsFrom, UserGroup adminGroup);

}
