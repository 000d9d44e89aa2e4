/*
 * Calls a remote license service's REST API to generate, extend and disable licenses,
 * authenticating with an OAuth password grant. A static initializer builds the RestTemplate and
 * logs in once when the class loads. Each public call then goes through getHeaders, which logs in
 * again when the cached token is missing or close to expiry. If that login fails, getHeaders
 * returns null and the call returns null or false without contacting the service. Requests are
 * built from LicenseRequest and LicenseRequestItem using the fixed customer id and OS values, and
 * responses are read into Response.
 */
package com.pelnenor.ncheck.service.util;

import com.pelnenor.ncheck.bo.License;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Used only through its static methods, and all of them share one static token and one
 * RestTemplate.
 */
public class DynamicLicenseUtil {
    private static final String TAG = DynamicLicenseUtil.class.getSimpleName();

    /**
     * A response counts as a success only when its status equals this string exactly.
     */
    private static final String SUCCESS_STATUS = "SUCCESS";
    private static final String USERNAME = "demo";
    private static final String PASS_WORD = "<PASSWORD>";
    private static final String CLIENT_ID="<CLIENT_ID>";
    private static final String GRANT_TYPE="password";
    private static final String OS="NONE";
    /**
     * The license product requested in generateLicenses, as the licenseId of the single request
     * item.
     */
    private static final Long LICENSE_ID=157L;
    /**
     * Sent as customerId in every request body.
     */
    private static final String CUSTOMER_ID="123";
    private static final String AUTH_URL="https://license-api.example/oauth/token";
    private static final String BASE_URL	= "https://license-api.example/dynamic-license";
    private static RestTemplate restTemplate;
    /**
     * Null whenever the most recent login failed, and also before any login has succeeded.
     */
    private static Token token;

    static {
        MyCimpleClientHttpRequestFactory clientHttpRequestFactory = new MyCimpleClientHttpRequestFactory();
        restTemplate = new RestTemplate(clientHttpRequestFactory);
        login();
    }
    /**
     * Private, so the class cannot be instantiated.
     */
    private DynamicLicenseUtil() {
    }

    /**
     * Posts a form-encoded password grant, with a Basic header built from the Base64 of CLIENT_ID
     * alone. A 200 response is parsed as JSON into a new Token; any other status, or an IO or JSON
     * error, ends with token set to null.
     */
    private static void login() {
        try {
            URL url = new URL(AUTH_URL);
            HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setConnectTimeout(10000);
            httpUrlConnection.setReadTimeout(10000);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("User-Agent", "");
            httpUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrlConnection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(CLIENT_ID.getBytes()));

            DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());
            String grantType = "grant_type=" + GRANT_TYPE + "&username=" + USERNAME + "&password=" + PASS_WORD;

            byte[] outputInBytes = grantType.getBytes(StandardCharsets.UTF_8);
            request.write(outputInBytes);
            request.flush();
            request.close();

            // Only status 200 is accepted; any other code is logged and falls through to the reset
            // below.
            if (httpUrlConnection.getResponseCode() == 200) {
                InputStream responseStream = new BufferedInputStream(httpUrlConnection.getInputStream());
                BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));

                String line = null;
                StringBuilder stringBuilder = new StringBuilder();

                // Rejoins the body line by line; the added newlines are whitespace to the JSON
                // parser.
                while ((line = responseStreamReader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
                responseStreamReader.close();

                String response = stringBuilder.toString();

                JSONObject json = new JSONObject(response);

                responseStream.close();
                httpUrlConnection.disconnect();

                token = new Token(json);
                // Returning here skips the null assignment at the end, which is reached only on
                // failure.
                return;
            } else {
                LoggerUtil.log(TAG, "Client token could not obtained!" + "Status code: " + httpUrlConnection.getResponseCode());
            }

        } catch (JSONException | IOException e) {
            LoggerUtil.logError(TAG, "Exception on login", e);
        }

        // Clears any earlier token, so a failed refresh is never followed by reuse of the expired
        // one.
        token = null;
    }

    /**
     * Returns Accept and Bearer Authorization headers, or null when no valid token can be
     * obtained; callers add the JSON content type themselves.
     */
    private static HttpHeaders getHeaders(){
        HttpHeaders header = new HttpHeaders();

        // check if token has expired
        if (token == null || token.isExpired()) {
            login();
        }

        if (token == null) {
            return null;
        }

        List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
        acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
        header.setAccept(acceptableMediaTypes);
        header.set("Authorization", "Bearer " + token.accessToken);
        return header;
    }

    public static License generateLicenses(){
        // The requested license runs 100 days from the moment of the call, and the same date
        // becomes the returned license's expiry.
        Date validUntil = DateUtil.addDays(new Date(), 100);
        LicenseRequest licenseRequest = new LicenseRequest();
        licenseRequest.customerId = CUSTOMER_ID;
        licenseRequest.os = OS;
        // Sent as epoch milliseconds.
        licenseRequest.validUntil = validUntil.getTime();
        LicenseRequestItem item = new LicenseRequestItem();
        item.licenseId = LICENSE_ID;
        // Exactly one item is requested: a quantity of 1 of LICENSE_ID.
        item.quantity = 1;//Add the number of licenses that are required to be taken.
        licenseRequest.items = new ArrayList<LicenseRequestItem>();
        licenseRequest.items.add(item);
        Response response = null;
        try {
            HttpHeaders headers = getHeaders();
            if (headers == null) {
                return null;
            }
            headers.setContentType(new MediaType("application", "json"));

            HttpEntity<LicenseRequest> httpEntity = new HttpEntity<>(licenseRequest, headers);

            response = restTemplate.postForObject(new URI(BASE_URL+"/generate"), httpEntity, Response.class);
            if(response == null){
                return null;
            }
            License license = new License();
            // The system id is a random 10-character string generated locally, not taken from the
            // response.
            license.setSystemId(CryptoUtil.getRandomAlphaNumericString(10));
            // The service's license id is stored as the license code, and disableLicenses later
            // sends that code back as licenseId.
            license.setLicenseCode(response.getLicenseId());
            license.setFile(response.getFile());
            license.setExpireDate(validUntil);
            // Null is returned when headers are missing, when the response is null, or on any
            // exception.
            return license;
        } catch (Exception ex) {
            LoggerUtil.logError(TAG, "Failed to generate licenses", ex);
        }
        return null;
    }

    /**
     * Extends the given license until the given date.
     * @param licenseId
     * @param until
     * @return true if the license server reports success
     **/
    public static boolean extendLicenses(Long licenseId, Date until){

        // The request carries the license id and the new end date, with an empty items list.
        LicenseRequest license = new LicenseRequest();
        license.customerId = CUSTOMER_ID;
        license.os = OS;
        license.validUntil = until.getTime();
        license.licenseId = licenseId;
        license.items = new ArrayList<>();

        try {
            HttpHeaders headers = getHeaders();
            if (headers == null) {
                return false;
            }
            headers.setContentType(new MediaType("application", "json"));

            HttpEntity<LicenseRequest> httpEntity = new HttpEntity<>(license, headers);


            // exchange is used so the body can be checked for null before its status is read.
            ResponseEntity<Response> responseEntity = restTemplate.exchange(new URI(BASE_URL+"/extend"), HttpMethod.POST, httpEntity, Response.class);

            // A null status throws inside the try, so the catch logs it and the method returns
            // false.
            return responseEntity.getBody() != null && responseEntity.getBody().getStatus().equals(SUCCESS_STATUS);
        } catch (Exception ex) {
            LoggerUtil.logError(TAG, "Failed to generate licenses", ex);
        }
        return false;
    }

    public static boolean disableLicenses(License licenseToDeactivate){

        // validUntil is never set here, so it is sent as 0.
        LicenseRequest license = new LicenseRequest();
        license.customerId = CUSTOMER_ID;
        license.os = OS;
        license.licenseId = licenseToDeactivate.getLicenseCode();
        license.items = new ArrayList<>();

        Response response = null;
        try {
            HttpHeaders headers = getHeaders();
            if (headers == null) {
                return false;
            }
            headers.setContentType(new MediaType("application", "json"));

            HttpEntity<LicenseRequest> httpEntity = new HttpEntity<>(license, headers);

            response = restTemplate.postForObject(new URI(BASE_URL+"/disable"), httpEntity, Response.class);

            // A null response or status throws here and is handled by the catch, so the method
            // returns false.
            if(response.getStatus().equals(SUCCESS_STATUS)){
               return true;
            }
        } catch (Exception ex) {
            LoggerUtil.logError(TAG, "Failed to disable licenses", ex);
        }
       // Reached on every failure path except missing headers, which returns earlier.
       LoggerUtil.log(TAG, "Licenses disabling failed! License ID: "+licenseToDeactivate.getLicenseId() +
               "  License Code: "+ licenseToDeactivate.getLicenseCode());
        return false;
    }

    /**
     * Access token with its local obtain time and the server's lifetime in seconds.
     */
    static class Token{
        private String accessToken;
        private long obtainTime;
        private long expiresIn;

        public Token(JSONObject json) {

            this.accessToken =json.getString("access_token");
            // The obtain time is taken when the response is parsed, so the network delay counts
            // against the lifetime.
            this.obtainTime = System.currentTimeMillis();
            this.expiresIn = json.getLong("expires_in");
        }

        /**
         * For example, with expiresIn 3600, after 3591 whole seconds passed+10 is 3601 > 3600, so
         * the token is treated as expired; integer division drops partial seconds.
         */
        public boolean isExpired() {
            long currentTime = System.currentTimeMillis();
            long passed = (currentTime - obtainTime) / 1000;

            return (passed + 10) > expiresIn;   // treat the token as expired 10 seconds early
        }
    }

    /**
     * Body object for all three calls, sent with a JSON content type; comment is never set in this
     * class, and licenseId stays 0 in generateLicenses.
     */
    static class LicenseRequest {
        private String customerId;
        private long licenseId;
        private long validUntil;            // timestamp
        private String os;
        private String comment;
        private List<LicenseRequestItem> items;

        public String getCustomerId() {
            return customerId;
        }

        public void setCustomerId(String customerId) {
            this.customerId = customerId;
        }

        public long getLicenseId() {
            return licenseId;
        }

        public void setLicenseId(long licenseId) {
            this.licenseId = licenseId;
        }

        public long getValidUntil() {
            return validUntil;
        }

        public void setValidUntil(long validUntil) {
            this.validUntil = validUntil;
        }

        public String getOs() {
            return os;
        }

        public void setOs(String os) {
            this.os = os;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public List<LicenseRequestItem> getItems() {
            return items;
        }

        public void setItems(List<LicenseRequestItem> items) {
            this.items = items;
        }
    }

    /**
     * One line of a generate request: which license and how many.
     */
    static class LicenseRequestItem {
        private long licenseId;
        private int quantity;

        public long getLicenseId() {
            return licenseId;
        }

        public void setLicenseId(long licenseId) {
            this.licenseId = licenseId;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }
    }

}
