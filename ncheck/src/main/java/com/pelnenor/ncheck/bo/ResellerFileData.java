/*
 * Maps the reseller_file_data table: each row stores one binary file for a reseller, picked by a
 * ResellerFileDataName constant. It extends no base entity.
 */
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
 * This entity class contains one file of a reseller kept in the database (its thumbnails), at most
 * one per reseller and file name.
 */
@Entity
@Table(name = "reseller_file_data")
public class ResellerFileData {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	/**
	 * Loaded only when first read, and left out of JSON, so server code must set it.
	 */
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "reseller_id")
	private Reseller reseller;

	/**
	 * Stored as the constant's name, so renaming a constant leaves existing rows unreadable.
	 */
	@Enumerated(EnumType.STRING)
	private ResellerFileDataName fileName;

	/**
	 * Mapped as a large object. The getter and setter hand over this same array without copying
	 * it, so changing the array changes the entity.
	 */
	@Lob
	private byte[] data;

	public ResellerFileData() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Reseller getReseller() {
		return reseller;
	}

	public void setReseller(Reseller reseller) {
		this.reseller = reseller;
	}

	public ResellerFileDataName getFileName() {
		return fileName;
	}

	public void setFileName(ResellerFileDataName fileName) {
		this.fileName = fileName;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
