package com.google.android.gms.safetynet;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the SafetyNet client (play-services-safetynet is not served). attest answers at
 * once with an unsigned attestation statement (a JWS with "alg": "none") that carries the nonce
 * and the package name, and reports the device as passing both checks.
 */
public class SafetyNetClient {

    private final String packageName;

    SafetyNetClient(String packageName) {
        this.packageName = packageName;
    }

    /**
     * The api key is not used by the stand-in.
     */
    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP));
            payload.put("timestampMs", System.currentTimeMillis());
            payload.put("apkPackageName", packageName);
            payload.put("ctsProfileMatch", true);
            payload.put("basicIntegrity", true);
            payload.put("evaluationType", "BASIC");
            String jws = encode("{\"alg\":\"none\"}") + "." + encode(payload.toString()) + ".";
            return Tasks.forResult(new SafetyNetApi.AttestationResponse(jws));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
