package com.pelnenor.ncheck.bo.view;

import javax.validation.constraints.NotBlank;

/**
 * This view class contains the form posted to open Alipay's trade page for a pending payment: the
 * payment's reference (sent as out_trade_no), the total amount and the text shown as the body of
 * the trade.
 */
public class TradePageView {

    @NotBlank
    private String reference;

    private double totalAmount;

    private String content;

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
