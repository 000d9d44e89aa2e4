/*
 * Sends one text message over SMPP by binding as a transmitter to the given host and port and
 * submitting the same content to each semicolon-separated destination. It returns true only when
 * every submit succeeded. The caught SMPP and I/O failures are logged through LoggerUtil and end
 * as false instead of being thrown.
 */
package com.pelnenor.ncheck.util;

import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.IOException;

import org.jsmpp.InvalidResponseException;
import org.jsmpp.PDUException;
import org.jsmpp.bean.Alphabet;
import org.jsmpp.bean.BindType;
import org.jsmpp.bean.ESMClass;
import org.jsmpp.bean.GeneralDataCoding;
import org.jsmpp.bean.MessageClass;
import org.jsmpp.bean.NumberingPlanIndicator;
import org.jsmpp.bean.OptionalParameter;
import org.jsmpp.bean.RegisteredDelivery;
import org.jsmpp.bean.SMSCDeliveryReceipt;
import org.jsmpp.bean.TypeOfNumber;
import org.jsmpp.extra.NegativeResponseException;
import org.jsmpp.extra.ResponseTimeoutException;
import org.jsmpp.session.BindParameter;
import org.jsmpp.session.SMPPSession;

public class SMSUtil {
	private static final String TAG = SMSUtil.class.getSimpleName();

	private SMSUtil() {
	}

	public static boolean sendSMS(final String host, final int port, final String userName, final String password, final String sourceAddress,
			final String destinationAddress, final String content) {
		boolean sent = false;
		SMPPSession session = new SMPPSession();
		try {

			LoggerUtil.log(TAG, "Connecting to the server");
			// A transmitter bind can only send; the empty string is passed as the system type.
			session.connectAndBind(host, port, new BindParameter(BindType.BIND_TX, userName, password, "", TypeOfNumber.UNKNOWN,
					NumberingPlanIndicator.UNKNOWN, null));
			try {
				// Empty pieces are skipped, so "a;;b" sends two messages.
				String[] sendTo = destinationAddress.split(";");
				for (String to : sendTo) {
					if (!to.isEmpty()) {
						// The first failing submit jumps to the catches below, so later
						// destinations in the list get no message and false is returned.
						String messageId = session.submitShortMessage("", TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN, sourceAddress,
								TypeOfNumber.INTERNATIONAL, NumberingPlanIndicator.UNKNOWN, to, new ESMClass(), (byte) 0, (byte) 1, null,
								null, new RegisteredDelivery(SMSCDeliveryReceipt.DEFAULT), (byte) 0,
								new GeneralDataCoding(Alphabet.ALPHA_DEFAULT, MessageClass.CLASS1, false), (byte) 0,
								content.substring(0, Math.min(254, content.length())).getBytes(), new OptionalParameter[0]);
						LoggerUtil.log(TAG, "Message successfully sent. message id : " + messageId + " To " + to);
					}
				}

				sent = true;
			} catch (PDUException e) {
				LoggerUtil.logError(TAG, "Invalid PDU parameter", e);
			} catch (ResponseTimeoutException e) {
				LoggerUtil.logError(TAG, "Response timed out", e);
			} catch (InvalidResponseException e) {
				LoggerUtil.logError(TAG, "Received invalid response", e);
			} catch (NegativeResponseException e) {
				LoggerUtil.logError(TAG, "Received negative response", e);
			} catch (IOException e) {
				LoggerUtil.logError(TAG, "IO error occurred", e);
			}
			// Reached after success and after any of the caught submit failures, so the session is
			// unbound in both cases; it is not reached when connecting fails.
			session.unbindAndClose();
		} catch (IOException e) {
			// A failed connect or bind returns false without sending anything.
			LoggerUtil.logError(TAG, "Failed to connect and bind SMSC", e);
		}
		return sent;
	}
}
