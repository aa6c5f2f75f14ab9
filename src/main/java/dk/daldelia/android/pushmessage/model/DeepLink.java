/*
 * Holds the fields of a deep link carried by a push message and converts it to and from JSON with
 * Jackson. Parsing goes through the mapper from ObjectMapperUtils and yields null instead of
 * throwing, while toString writes JSON with a fresh default ObjectMapper. Unknown JSON keys are
 * ignored, so extra fields in a payload do not fail the parse.
 */
package dk.daldelia.android.pushmessage.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import dk.daldelia.android.util.ObjectMapperUtils;

import java.io.IOException;
import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeepLink implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String TAG = DeepLink.class.getSimpleName();

    private String eventType;
    private String accountId;
    private String paymentId;
    private String ssn;
    private String redirectUrl;
    private DeepLinkActivity activity;

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String value) {
        eventType = value;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String value) {
        accountId = value;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String value) {
        paymentId = value;
    }

    public String getSsn() {
        return ssn;
    }

    public void setSsn(String value) {
        ssn = value;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String value) {
        redirectUrl = value;
    }

    public DeepLinkActivity getDeepLinkActivity() {
        return activity;
    }

    public void setDeepLinkActivity(DeepLinkActivity value) {
        activity = value;
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Returns null both for null input and for any JSON that fails to parse, after logging the
     * error, so callers must null-check the result.
     */
    public static DeepLink getObjectFromJsonString(String json) {
        if(json!=null){
            try{
                return ObjectMapperUtils.getObjectMapper().readValue(json,DeepLink.class);
            } catch (IOException e) {
                Log.d(TAG, e.toString());
                return null;
            }
        } 
        return null;
    }

    @Override
    public String toString(){
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(this);
        } catch (IOException e) {
            Log.d(TAG, e.toString());
            return null;
        }
    }

    public enum DeepLinkActivity{
        ACCOUNT_MOVEMENT,
        PSD2_SIGNING,
        PSD2_USER_AUTHENTICATION
    }
}
