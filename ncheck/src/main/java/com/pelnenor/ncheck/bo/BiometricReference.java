package com.pelnenor.ncheck.bo;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * This entity class contains a biometric reference that customers are linked to; the one with the
 * lowest referenceId is the default.
 */
@Entity
@Table(name = "biometric_reference")
public class BiometricReference {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long referenceId;

	public BiometricReference() {
	}

	public Long getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(Long referenceId) {
		this.referenceId = referenceId;
	}
}
