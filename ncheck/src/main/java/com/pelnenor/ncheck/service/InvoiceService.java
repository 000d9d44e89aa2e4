/*
 * Declares billing for a customer. It covers looking up and paging Payment records and building
 * them from a paid-up-to date and PaymentMethod, bill views and invoice bytes, VAT lookup and
 * validation, customer status and blocking, payment details, PayPal agreements and IPN messages,
 * and AliPay responses. Most calls take the Customer first, so each lookup is scoped to one
 * customer.
 */
package com.pelnenor.ncheck.service;

import ch.digitalfondue.vatchecker.EUVatCheckResponse;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.License;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.payment.CustomerPlan;
import com.pelnenor.ncheck.bo.payment.PayPalAgreement;
import com.pelnenor.ncheck.bo.payment.Payment;
import com.pelnenor.ncheck.bo.payment.PaymentDetail;
import com.pelnenor.ncheck.bo.util.EUVatRates;
import com.pelnenor.ncheck.bo.util.VATNumber;
import com.pelnenor.ncheck.bo.view.BillPaymentView;
import com.pelnenor.ncheck.bo.view.PaypalAgreementView;
import com.paypal.ipn.IPNMessage;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.PageRequest;

/**
 * Interface to handle payment and other invoice related stuff
 */
public interface InvoiceService {

    /**
     * Takes a primitive long id, while getPayment(Customer, Long) below takes a boxed Long.
     */
    Payment getCompletedPayment(Customer customer, long paymentId);

    Payment getPendingPayment(Customer customer);

    PageData<Payment> getPayments(Customer customer, PageRequest pageRequest);

	BillPaymentView generateBillInformation(Customer customer, Date selectedDatePaidUpto);

	/**
	 * Takes the same customer and paid-up-to date as generateBillInformation, plus a
	 * PaymentMethod, and returns a Payment instead of a BillPaymentView.
	 */
	Payment generateTempPayment(Customer customer, Date selectedDatePaidUpto, Payment.PaymentMethod paymentMethod);

	/**
	 * Unlike generateTempPayment, this call also receives a payment reference and an explicit
	 * amount as a double.
	 */
	Payment markAsPendingPayment(Customer customer, Date selectedDatePaidUpto, String paymentReference, double amount, Payment.PaymentMethod paymentMethod);

	Date getPaymentUpto(Payment payment);

    byte[] getNTInvoice(Payment payment);

	void requestExtension(Customer customer);

	EUVatRates getVatRate(String countryCode);

	EUVatCheckResponse validateVat(VATNumber vatNumber);

	/**
	 * The three status flags are separate booleans, so any combination of extended, in-evaluation
	 * and blocked can be passed in one call.
	 */
	void updateCustomerStatus(Customer headCustomer, boolean isExtended, boolean inEvaluation, boolean isBlocked);

	double getTotalOutstanding(Customer headCustomer);

	/**
	 * Takes only a flag for whether the day is a weekend day; no customer is passed in.
	 */
	void blockDueCustomers(boolean isWeekendDay);

	/**
	 * Takes the PDF content as raw bytes, the same type that getNTInvoice returns for a payment.
	 */
	void updateNTInvoice(Payment payment, byte[] pdfContent);

	Payment getPayment(Customer customer, Long paymentId);

	/**
	 * This lookup takes only a reference string, while getPaymentByReference also scopes by
	 * customer and takes a completedOnly flag.
	 */
	Payment getPayment(String paymentRef);

    Payment getLastPayment(Customer customer, boolean onlyCompleted);

    Payment markPaymentComplete(Customer customer, Date paymentDate, String paymentRef, Long paymentId);

	Payment addPayment(Customer customer, Payment paymentBo);

    /**
     * Takes both an existing Payment entity and a Payment bo. updatePaymentDetail takes its
     * arguments the same way.
     */
    Payment updatePayment(Customer customer, Payment entity, Payment paymentBo);

	void deletePayment(Payment payment);

	PaymentDetail getPaymentDetail(Long detailId);

	PaymentDetail addPaymentDetail(Payment validatedPayment, PaymentDetail bo);

	PaymentDetail updatePaymentDetail(PaymentDetail entity, PaymentDetail bo);

	void deletePaymentDetail(PaymentDetail entity);

	List<License> getCurrentActiveLicenses(Customer customer, Date uptoDate);

	String handlePaypalResponse(Customer customer, String payment);

	/**
	 * Receives the raw request parameters and the result of the signature check as a separate
	 * flag, and returns a boolean.
	 */
	boolean handleAliPayResponse(Map<String, String> params, boolean validSignature);

	PaypalAgreementView getAgreementDetails(Customer customer);

    /**
     * amount is a boxed Double, so the signature admits null.
     */
    PayPalAgreement createAgreement(Customer customer, Date nextPayDate, String shippingAddress, Double amount);

	PayPalAgreement handlePaypalAgreementApproveResponse(Customer customer, String token);

	boolean cancelAgreement(Customer customer);

	PayPalAgreement getAgreement(Customer customer);

	PayPalAgreement setAgreementStatus(PayPalAgreement agreement, PayPalAgreement.Status status);

	PayPalAgreement setNextPaymentDateInAgreement(PayPalAgreement agreement, Date nextPaymentDate);

	void deleteAgreement(PayPalAgreement agreement);

	/**
	 * This overload of getAgreement takes an agreement id string instead of a Customer.
	 */
	PayPalAgreement getAgreement(String agreementId);

	/**
	 * Takes the PayPal library's IPNMessage. The next two calls use the application's own
	 * IPNMessage class and write it with its full package name, because Java allows only one of
	 * the two same-named types to be imported.
	 */
	void handlePaypalIPNAsync(IPNMessage ipnMessage);

	/**
	 * status is a boxed Boolean, so null is a legal argument by the signature.
	 */
	com.pelnenor.ncheck.bo.IPNMessage updateIpnMessageStatus(com.pelnenor.ncheck.bo.IPNMessage ipnMessage, Boolean status);

	com.pelnenor.ncheck.bo.IPNMessage getIpnMessage(Long ipnId);

	void sendPaypalPaymentNotification(Customer customer, Payment payment, Map<String, String> request, String status);

    Payment getPaymentByReference(Customer customer, String paymentReference, boolean completedOnly);

    CustomerPlan blockCustomerPlanAndCancelAgreement(CustomerPlan customerPlan, String cancelReason, Date cancelDate);
}
