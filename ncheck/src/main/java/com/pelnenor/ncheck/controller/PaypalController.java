/*
 * Receives PayPal IPN notifications, wraps each request in an IPNMessage configured with the
 * paypal.mode property, and forwards to InvoiceService.handlePaypalIPNAsync only messages that
 * refer to a known record. Recurring-payment messages must name an existing agreement by their
 * recurring payment id, and cart messages an existing payment by their invoice field. Everything
 * else, including a missing transaction type, is answered with 204 and not processed; forwarded
 * messages get 200.
 */
package com.pelnenor.ncheck.controller;

import com.pelnenor.ncheck.bo.payment.PayPalAgreement;
import com.pelnenor.ncheck.bo.payment.Payment;
import com.pelnenor.ncheck.service.InvoiceService;
import com.pelnenor.ncheck.service.bean.InvoiceServiceBean;
import com.paypal.ipn.IPNMessage;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = {"/api/paypal"})
public class PaypalController {
	private static final Logger LOGGER = LogManager.getLogger(PaypalController.class);
	
	@Autowired
	private InvoiceService invoiceService;
	
	// Passed to IPNMessage under the "mode" key of its configuration map.
	@Value("${paypal.mode}")
	private String mode;
	
	
	@RequestMapping(value = "/ipn", method = RequestMethod.POST)
	public void handleIpn(HttpServletRequest request, HttpServletResponse response){
		Map<String, String> configMap = new HashMap<>();
		configMap.put("mode", mode);
		IPNMessage ipnMessage = new IPNMessage(request, configMap);
		String transactionType = ipnMessage.getTransactionType();
		if (transactionType == null) {
			LOGGER.info("Null transaction type: {}", ipnMessage.getIpnMap());
			response.setStatus(204);
			return;
		}
		
		// The two recurring payment types match case-insensitively, while the cancel type matches
		// only exactly.
		if (transactionType.equalsIgnoreCase("recurring_payment") 
				||transactionType.equalsIgnoreCase("recurring_payment_profile_created") 
				||transactionType.equals("recurring_payment_profile_cancel")) {
			PayPalAgreement payPalAgreement = invoiceService.getAgreement(ipnMessage.getIpnMap().get(InvoiceServiceBean.IPNMap.RECURRING_PAYMENT_ID.getValue()));
			if (payPalAgreement == null) {
				LOGGER.info("Invalid Agreement transaction type: {}", ipnMessage.getIpnMap());
				response.setStatus(204);
				return;
			}		
		} else if (transactionType.equals("cart")) {
			String paymentReference = ipnMessage.getIpnMap().get("invoice");
			Payment incompletePayment = invoiceService.getPayment(paymentReference);
			if (incompletePayment == null) {
				LOGGER.info("Invalid Payment Reference transaction type: {}", ipnMessage.getIpnMap());
				response.setStatus(204);
				return;
			}		
		} else {
			LOGGER.info("Invalid transaction type: {}", transactionType);
			response.setStatus(204);
			return;
		}
		// The 200 status is set only after the hand-off call has returned.
		invoiceService.handlePaypalIPNAsync(ipnMessage);
		response.setStatus(200);
	}
}
