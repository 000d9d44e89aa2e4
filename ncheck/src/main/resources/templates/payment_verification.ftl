<#ftl output_format="HTML">
<#--
  Payment confirmation and invoice (SysAdminController GET /system_settings/send_test_mail, type
  PAYMENT). Model: data, today, utils, server, f_name, l_name, txn_id, item, paymentDetails (list
  of PaymentDetail), curr, amt, invoice_amount, customer_name, company, customer_address,
  tax_rate, tax_amount, vat_number, date, paymentReference.
-->
<#import "/lib/mail.ftl" as mail>
<@mail.frame title="Payment received">
  <p>Dear ${f_name!""} ${l_name!""},</p>
  <p>Thank you for your payment<#if (data.productName)?has_content> for ${data.productName}</#if>.</p>
  <table cellpadding="4">
    <tr><td>Item</td><td>${item!""}</td></tr>
    <tr><td>Transaction</td><td>${txn_id!""}</td></tr>
    <tr><td>Payment reference</td><td>${paymentReference!""}</td></tr>
    <tr><td>Amount paid</td><td>${curr!""} ${amt!""}</td></tr>
  </table>
  <h3>Invoice</h3>
  <p>${customer_name!""}<br>${company!""}<br>${customer_address!""}<br>
    <#if vat_number??>VAT number: ${mail.plain(vat_number)}<br></#if>
    Date: ${date!""}</p>
  <#if paymentDetails?? && paymentDetails?has_content>
    <table cellpadding="4" border="1" style="border-collapse: collapse;">
      <tr><th>Description</th><th>From</th><th>To</th><th>Amount</th></tr>
      <#list paymentDetails as detail>
        <tr>
          <td>${detail.description!""}</td>
          <td>${(detail.from?date)!""}</td>
          <td>${(detail.to?date)!""}</td>
          <td>${curr!""} ${(detail.totalAmount)!""}</td>
        </tr>
      </#list>
    </table>
  </#if>
  <table cellpadding="4">
    <tr><td>Amount</td><td>${curr!""} ${invoice_amount!""}</td></tr>
    <tr><td>Tax (${tax_rate!""} %)</td><td>${curr!""} ${tax_amount!""}</td></tr>
    <tr><td><strong>Total</strong></td><td><strong>${curr!""} ${amt!""}</strong></td></tr>
  </table>
</@mail.frame>
