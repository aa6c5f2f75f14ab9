/*
 * Keeps one static BankDaysHandler built from the server's banking-days response.
 * initBankDaysHandler fetches the response in the background, builds the handler and stores the
 * response as a session attribute. getBankDaysHandler rebuilds the handler lazily from that
 * attribute when the static field is empty, and logs and returns null when neither exists.
 */
package dk.daldelia.android.integration;

import android.util.Log;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.SessionKey;
import dk.daldelia.android.model.miscellanious.BankDaysResponse;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.util.BankDaysHandler;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class BankDayService {
    /**
     * Set by initBankDaysHandler or lazily from the session attribute.
     */
    private static BankDaysHandler sBankDaysHandler;

    public static BankDaysHandler getBankDaysHandler() {
        if(sBankDaysHandler == null) {
            BankDaysResponse bankDaysResponse = (BankDaysResponse)MobilebankApplication.getSessionAttribute(SessionKey.BANK_DAY_RESPONSE);
            if(bankDaysResponse == null) {
                Log.e("BankDayService", "Bankdayshander is null");
            } else {
                sBankDaysHandler = new BankDaysHandler(bankDaysResponse);
            }
        }
        return sBankDaysHandler;
    }

    /**
     * Fetches the full range with no from or to. It replaces both the static handler and the
     * session attribute, and passes the response on to the listener.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, BankDaysResponse> initBankDaysHandler(IResponseListener<BankDaysResponse> responseListener) {
        return new AbstractAsync<Void, BankDaysResponse>(responseListener) {

            @Override
            protected BankDaysResponse doInBackgroundImp(Void... params) throws Exception {
                BankDaysResponse bankDaysResponse = BankDayService.getBankDays(null, null);
                sBankDaysHandler = new BankDaysHandler(bankDaysResponse);
                MobilebankApplication.setAttribute(SessionKey.BANK_DAY_RESPONSE, bankDaysResponse);
                return bankDaysResponse;
            }
        }.execute();
    }

    /**
     * Both bounds null sends no query string. Otherwise only the non-null bounds are sent, so a
     * from value with a null to gives just "?from=…". Calls endpoint version 1.
     */
    static BankDaysResponse getBankDays(String fromAsISO, String toAsISO) throws Exception {
        MultiValueMap<String, String> parameters = null;
        if (fromAsISO != null || toAsISO != null) {
            parameters = new LinkedMultiValueMap<>();
            addParamNullSafe(parameters, "from", fromAsISO);
            addParamNullSafe(parameters, "to", toAsISO);
        }
        return AbstractService.restApiGet("miscellaneous/bankingdays", 1, parameters, BankDaysResponse.class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    /**
     * Skipping nulls matters because buildURL would pass a null value to URLEncoder.encode.
     */
    private static void addParamNullSafe(MultiValueMap<String, String> parameters, String key, String value) {
        if (value != null) {
            parameters.add(key, value);
        }
    }
}
