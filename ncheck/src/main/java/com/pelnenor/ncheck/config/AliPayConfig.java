/*
 * Turns the Alipay gateway settings from the alipay.* properties into ready-to-use SDK objects. It
 * offers a client that signs with the private key and checks with the public key. It also builds a
 * page-pay request with the notify and return URLs already set, and checks the signature on
 * callback parameters. All three use JSON, UTF-8 and RSA2.
 */
package com.pelnenor.ncheck.config;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.internal.util.AlipaySignature;
import com.alipay.api.request.AlipayTradePagePayRequest;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AliPayConfig {
	@Value("${alipay.publickey}")
	private String publicKey;

	@Value("${alipay.privatekey}")
	private String privateKey;

	@Value("${alipay.redirecturl}")
	private String redirectUrl;

	@Value("${alipay.gatewayurl}")	
	private String gatewayUrl;

	@Value("${alipay.appid}")	
	private String appId;

	@Value("${alipay.notifyurl}")
	private String notifyUrl;

	private static final String TAG = AliPayConfig.class.getSimpleName();
	public static final String FORMAT = "json";
	public static final String CHARSET = "utf-8";
	public static final String SIGN_TYPE = "RSA2";

	/**
	 * A new client is built on every call; nothing is cached.
	 */
	public AlipayClient getDefaultClient(){
		return new DefaultAlipayClient(
				gatewayUrl,
				appId,
				privateKey,
				FORMAT,
				CHARSET,
				publicKey,
				SIGN_TYPE);
	}

	public AlipayTradePagePayRequest getTradePageRequest(){
		AlipayTradePagePayRequest aliPayRequest = new AlipayTradePagePayRequest();//创建API对应的request
		// Only the two callback URLs are set here; the caller must still fill in the business
		// content.
		aliPayRequest.setNotifyUrl(notifyUrl);
		aliPayRequest.setReturnUrl(redirectUrl);
		return aliPayRequest;
	}

	/**
	 * Returns false both when the signature does not match and when the check throws, so callers
	 * can tell the two cases apart only from the log.
	 */
	public boolean verifyResponse(Map<String, String> aliPayResponse) {
		boolean verified = false;
		try {
			verified = AlipaySignature.rsaCheckV1(
					aliPayResponse,
					publicKey,
					CHARSET,
					SIGN_TYPE);
		} catch (AlipayApiException e) {
			LoggerUtil.logError(TAG, "Exception occurred while verifying signature", e);
		}
		return verified;
	}
}
