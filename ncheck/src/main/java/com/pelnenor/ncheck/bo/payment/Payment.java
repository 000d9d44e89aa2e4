/*
 * Maps a payment row for JPA and JSON: a payment belongs to a customer, can point to an IPN
 * message, and owns detail lines whose amount, discount and deduction give its totals. Totals are
 * recomputed from the loaded lines on each call and never stored, and the tax amount applies the
 * stored percentage to that total.
 */
package com.pelnenor.ncheck.bo.payment;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.IPNMessage;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "payment")
@NamedEntityGraph(
        name = "PAYMENT_ALL_PROPERTIES",
        attributeNodes = {
                @NamedAttributeNode("paymentDetails"),
                @NamedAttributeNode("ipnMessage")
        }
)
public class Payment extends BaseTimestampEntity {

    public enum PaymentMethod {
        CASH, PAY_PAL, BANK_TRANSFER, CREDIT_CARD, PAY_PAL_RECURRING_INITIAL, PAY_PAL_RECURRING, ALI_PAY
    }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long paymentId;

    // Lazy and left out of JSON; touching it outside an open persistence context may fail on the
    // uninitialized proxy.
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id")
    private Customer customer;

    @Column
    private String description;

    @Column
    private String transactionId;

    @Column
    private String reference;

    @Column
    private String vatNumber;

    // A percentage, not a fraction: 20 means 20 percent, since getTaxAmount divides by 100; the
    // column keeps three decimals.
    @Column(columnDefinition = "Decimal(10,3)  DEFAULT '0.0'")
    private double taxRate = 0;

    // Stored by constant name, so renaming a constant breaks loading of existing rows while
    // reordering the constants is harmless; new payments default to PAY_PAL.
    @Enumerated(EnumType.STRING)
    private PaymentMethod paymentMethod = PaymentMethod.PAY_PAL;

    @Column
    private Date cancelledAt;

    // Only the date part is stored and JSON uses yyyy-MM-dd, so a time of day set here is lost on
    // save.
    @Column
    @Temporal(TemporalType.DATE)
    @JsonFormat(pattern = "yyyy-MM-dd")
    private Date billedAt;

    @Column
    @JsonFormat(pattern = "yyyy-MM-dd")
    private Date receivedAt;

    private boolean completed;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ipn_message_id")
    private IPNMessage ipnMessage;

    // Inverse side: PaymentDetail.payment owns the foreign key, so a line added here is linked in
    // the database only once its payment field is set. The list may be null on a new instance, and
    // the total methods treat that as zero.
    @OneToMany(mappedBy = "payment", fetch = FetchType.EAGER)
    private List<PaymentDetail> paymentDetails;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(Long paymentId) {
        this.paymentId = paymentId;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Date getCancelledAt() {
        return cancelledAt;
    }

    public void setCancelledAt(Date cancelledAt) {
        this.cancelledAt = cancelledAt;
    }

    public List<PaymentDetail> getPaymentDetails() {
        return paymentDetails;
    }

    public void setPaymentDetails(List<PaymentDetail> paymentDetails) {
        this.paymentDetails = paymentDetails;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public Date getBilledAt() {
        return billedAt;
    }

    public void setBilledAt(Date billedAt) {
        this.billedAt = billedAt;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public Date getReceivedAt() {
        return receivedAt;
    }

    public void setReceivedAt(Date receivedAt) {
        this.receivedAt = receivedAt;
    }

    public Payment.PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(Payment.PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getVatNumber() {
        return vatNumber;
    }

    public void setVatNumber(String vatNumber) {
        this.vatNumber = vatNumber;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public IPNMessage getIpnMessage() {
        return ipnMessage;
    }

    public void setIpnMessage(IPNMessage ipnMessage) {
        this.ipnMessage = ipnMessage;
    }

    // Sums amount minus discount minus deduction over each line, e.g. lines (100, 10, 5) and (50,
    // 0, 0) give 85 + 50 = 135.
    public double getTotalAmount() {
        double amount = 0;
        if (paymentDetails != null) {
            for (PaymentDetail pd : paymentDetails) {
                amount += pd.getAmount() - pd.getDiscount() - pd.getDeduction();
            }
        }
        return amount;
    }

    // Uses the same per-line formula as getTotalAmount, so both return equal values for the same
    // list.
    public double getPlanTotalAmount() {
        double amount = 0;
        if (paymentDetails != null) {
            for (PaymentDetail pd : paymentDetails) {
                amount += pd.getAmount() - pd.getDiscount() - pd.getDeduction();
            }
        }
        return amount;
    }

    // Total times taxRate over 100, e.g. a 135 total at rate 20 gives 27; the result is unrounded
    // double arithmetic.
    public double getTaxAmount() {
        return getTotalAmount() * taxRate / 100;
    }
}
