/*
 * Asks the server for a biometric login token by sending the device's public key, key algorithm
 * and device id. The request runs in a background task whose outcome goes to the given listener.
 */
package dk.daldelia.android.fingerprint;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.model.fingerprint.FingerprintPayload;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import java.util.HashMap;
import java.util.Map;

public class FingerprintService {


    public static AbstractAsync.AsyncTaskWrapper<Void, FingerprintPayload> getFingerprintLoginToken(IResponseListener<FingerprintPayload> listener, final String publicKey, final String pkcAlgorithm, final String deviceId) {
        return new AbstractAsync<Void, FingerprintPayload>(listener) {
            @Override
            protected FingerprintPayload doInBackgroundImp(Void... params) throws Exception {
                // Resolves to the private three-argument overload, not back to this method, and
                // runs off the calling thread.
                return getFingerprintLoginToken(publicKey, pkcAlgorithm, deviceId);
            }
        }.execute();
    }

    private static FingerprintPayload getFingerprintLoginToken(String publicKey, String pkcAlgorithm, String deviceId) throws Exception {
        // The map keys are the parameter names posted to devices/biometric, and the response is
        // read into a FingerprintPayload.
        Map<String, Object> params = new HashMap<>();
        params.put("publicKey", publicKey);
        params.put("pkcAlgorithm", pkcAlgorithm);
        params.put("deviceId", deviceId);

        return AbstractService.restApiPostJson("devices/biometric", 1, params, FingerprintPayload.class, false);
    }
}
