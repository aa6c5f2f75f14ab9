/*
 * Runs a device attestation flow. It fetches a server nonce tied to the app's package name and
 * SHA-256 signing-certificate digests, passes that nonce to SafetyNet attest, and reports the
 * outcome through Callback. AbstractWorker's running/stopped flags block a second nonce request
 * while one is in flight. They are cleared in the nonce listener's done hook, so they do not cover
 * the asynchronous attestation. onWorkerReady tells the host, once the activity exists, that the
 * flow can be started.
 */
package dk.daldelia.android.login.login;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.Nonce;
import dk.daldelia.android.login.login.model.NonceRequest;
import dk.daldelia.android.login.login.service.LoginService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EnableAppWorker extends AbstractWorker<EnableAppWorker.Callback> {
    private static final String TAG = EnableAppWorker.class.getSimpleName();

    public interface Callback {
        void onWorkerReady();

        void onAttestationSuccess(String jws);

        void onAttestationFailed(int errorCode);
    }

    public static EnableAppWorker newInstance() {
        return new EnableAppWorker();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (hasCallback()) {
            getCallback().onWorkerReady();
        }
    }

    /**
     * Returns immediately while a previous nonce request is still marked running, so repeated taps
     * do not start parallel requests.
     */
    public void getNonceAndRequestAttestation() {
        if (isRunning()) {
            return;
        }
        running();
        LoginService.requestNonce(new AbstractResponseListener<Nonce>(this) {
            @Override
            public void success(Nonce nonce) {
                // The server's nonce string goes straight into the SafetyNet call, which binds the
                // attestation result to this request.
                requestAttestation(nonce.getNonce());
            }

            @Override
            public void error(NetworkError networkError, Nonce responseBody) {
                if (hasCallback()) {
                    // Failure code 1 marks a failed nonce request. requestAttestation uses 2 when
                    // starting the attestation throws, and the failure listener uses 3.
                    getCallback().onAttestationFailed(1);
                }
            }

            @Override
            public void done() {
                super.done();
                stopped();
            }
        }, new NonceRequest(getContext().getPackageName(),
                getApkCertificateDigests()));
    }

    private void requestAttestation(String nonceString) {
        try {
            // Any exception from encoding or from building the SafetyNet call lands in the catch
            // below and is reported as code 2.
            final byte[] nonce = nonceString.getBytes("UTF-8");
            // Attaching the listeners with the activity means the Tasks API drops them when that
            // activity stops, so no callback reaches a stopped screen.
            SafetyNet.getClient(getActivity()).attest(nonce, getResources().getString(R.string.device_verification_api_key))
                    .addOnSuccessListener(getActivity(), mSuccessListener)
                    .addOnFailureListener(getActivity(), mFailureListener);

        } catch (Exception e) {
            if (hasCallback()) {
                getCallback().onAttestationFailed(2);
            }
        }
    }

    /**
     * Returns an empty list when the package cannot be found. Each signature yields one Base64
     * SHA-256 digest; a missing algorithm skips that entry after logging.
     */
    private List<String> getApkCertificateDigests() {
        List<String> appCerts = new ArrayList<>();
        PackageManager pm = getContext().getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(getContext().getPackageName(),
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return appCerts;
        }
        for (Signature signature: packageInfo.signatures) {
            byte[] signatureBytes = signature.toByteArray();
            try {
                // A fresh digest per signature keeps bytes from one certificate out of the next. A
                // 32-byte hash encodes to 44 Base64 characters without line breaks.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                messageDigest.update(signatureBytes);
                appCerts.add(Base64.encodeToString(messageDigest.digest(),
                        Base64.NO_WRAP));
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "Error: " + e.getMessage());
            }
        }
        return appCerts;
    }

    private OnSuccessListener<SafetyNetApi.AttestationResponse> mSuccessListener
            = new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
        @Override
        public void onSuccess(SafetyNetApi.AttestationResponse attestationResponse) {
            // The advice is stored before the callback runs, so it is already in preferences when
            // the host is notified.
            saveSafetyNetAdviceIfPresent(attestationResponse.getJwsResult());
            if (hasCallback()) {
                getCallback().onAttestationSuccess(attestationResponse.getJwsResult());
            }
        }
    };

    // Stores the "advice" field of the attestation payload, if the JWS carries one.
    private void saveSafetyNetAdviceIfPresent(String attestationJws) {
        if (attestationJws == null) {
            return;
        }
        // A compact JWS has exactly three dot-separated parts (header.payload.signature). Any
        // other count is ignored and nothing is stored.
        String[] jwsSections = attestationJws.split("\\.");
        if (jwsSections.length != 3) {
            return;
        }
        // The payload part is URL-safe Base64 and decodes to the JSON claims.
        String attestationPayload = new String(Base64.decode(jwsSections[1], Base64.URL_SAFE));
        try {
            JSONObject payload = new JSONObject(attestationPayload);
            // getString throws when there is no advice field. In that case the catch below skips
            // the write and any earlier stored value stays.
            final String safetyNetAdvice = payload.getString("advice");
            PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                @Override
                public void edit(SharedPreferences.Editor editor) {
                    editor.putString(PreferenceUtils.PreferenceKeys.enableAppStatus.name(), safetyNetAdvice);
                }
            });
        } catch (JSONException e) {
            // Ignore JSON exceptions
        }
    }

    /**
     * Reported as failure code 3, separate from the nonce (1) and setup (2) failures.
     */
    private OnFailureListener mFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            if (hasCallback()) {
                getCallback().onAttestationFailed(3);
            }
        }
    };

}
