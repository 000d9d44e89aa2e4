/*
 * Holds one signup request as a JPA entity in the signupcustomer table, checked with Bean
 * Validation and serialized by Jackson. The email is the required, unique key for a signup. update
 * copies the editable fields of another instance onto this one, and getSignupVerification reports
 * LOCAL when no verification source is stored. existingUser is a transient flag that is never
 * persisted.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.Email;
import javax.validation.constraints.NotNull;

import org.springframework.validation.annotation.Validated;

@Entity
@Table(name = "signupcustomer")
@Validated
public class SignupCustomer extends BaseTimestampEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	private Long customerId;

	/**
	 * Backticks make Hibernate quote the column name in generated SQL; the comment column below is
	 * handled the same way.
	 */
	@NotNull(message = "Name is required")
	@Column(name = "`name`")
	private String name;
	
	private String company;
	
	@Column(name = "`comment`")
	private String comment;
	
	@JsonIgnore
	private String verificationCode;
	@JsonIgnore
	private String initialPassword;

	/**
	 * Checked twice: Bean Validation rejects a null or malformed address before saving, and the
	 * column is non-null and unique, so a second signup with the same email fails at insert.
	 */
	@NotNull(message = "Email is required")
	@Column(unique = true, nullable = false)
	@Email(message = "Email should be in well formed.")
	private String email;
	
	@Column(nullable = false)
	private boolean emailSent = false;
	
	/**
	 * Stored by constant name, so renaming a SignupVerification constant detaches existing rows;
	 * the column itself may hold null.
	 */
	@Enumerated(EnumType.STRING)
	private SignupVerification signupVerification;

	private String planCode;
	private String visitPlanCode;
	
	private String promotionCode;
	
	@Transient
	private boolean existingUser = false;
	
	/* getter/setter */
	public Long getCustomerId() {
		return customerId;
	}
	public void setCustomerId(Long customerId) {
		this.customerId = customerId;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getVerificationcode() {
		return verificationCode;
	}
	public void setVerificationcode(String verificationCode) {
		this.verificationCode = verificationCode;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public boolean isEmailSent() {
		return emailSent;
	}
	public void setEmailSent(boolean emailSent) {
		this.emailSent = emailSent;
	}

	public boolean isExistingUser() {
		return existingUser;
	}
	public void setExistingUser(boolean existingUser) {
		this.existingUser = existingUser;
	}
	
	public String getPlanCode() {
		return planCode;
	}
	public void setPlanCode(String planCode) {
		this.planCode = planCode;
	}
	public String getVisitPlanCode() {
		return visitPlanCode;
	}
	public void setVisitPlanCode(String visitPlanCode) {
		this.visitPlanCode = visitPlanCode;
	}
	public String getPromotionCode() {
		return promotionCode;
	}
	public void setPromotionCode(String promotionCode) {
		this.promotionCode = promotionCode;
	}
	public String getInitialPassword() {
		return initialPassword;
	}
	public void setInitialPassword(String initialPassword) {
		this.initialPassword = initialPassword;
	}
	
	public SignupVerification getSignupVerification() {
		// A null column reads as LOCAL, so callers never get null here, though the raw null is
		// still what update copies.
		return this.signupVerification == null ? SignupVerification.LOCAL : this.signupVerification;
	}
	
	public void setSignupVerification(SignupVerification signupVerification) {
		this.signupVerification = signupVerification;
	}

	/**
	 * Copies email, name, company, comment, planCode and the raw signupVerification field; the id,
	 * visitPlanCode, promotionCode, verification code, initial password and emailSent keep their
	 * values. Fields are read directly, so a null verification on the source replaces this one
	 * with null.
	 */
	public void update(SignupCustomer customer) {
		this.email = customer.email;
		this.name = customer.name;
		this.company = customer.company;
		this.comment = customer.comment;
		this.planCode = customer.planCode;
		this.signupVerification = customer.signupVerification;
	}
	
	public static enum SignupVerification {
		LOCAL,
		QUICKBOOK,
		GOOGLE
	}
}
