package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * This entity class contains one file kept in the database by the database file storage: the
 * bytes of the file, addressed by customer, directory and dataId (the file name within the
 * directory, for example an authentication data id or an attachment id).
 */
@Entity
@Table(name = "filedata")
public class FileData {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "customer_id")
	private Customer customer;

	@Enumerated(EnumType.STRING)
	private FileDataDirectory fileDataDirectory;

	private String dataId;

	@Lob
	private byte[] data;

	public FileData() {
	}

	/**
	 * Used by the JPQL constructor expression of FileDataRepository; customer and directory stay
	 * unset.
	 */
	public FileData(Long id, String dataId, byte[] data) {
		this.id = id;
		this.dataId = dataId;
		this.data = data;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public FileDataDirectory getFileDataDirectory() {
		return fileDataDirectory;
	}

	public void setFileDataDirectory(FileDataDirectory fileDataDirectory) {
		this.fileDataDirectory = fileDataDirectory;
	}

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
