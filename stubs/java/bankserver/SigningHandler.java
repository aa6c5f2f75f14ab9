package bankserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.function.Supplier;

/**
 * The bank server stand-in's paths for the signing (signing/*, devices/biometric) part.
 * A part that needs a transaction signed answers with {@link #signingNeeded}; the app then asks
 * for a one-time code (signing/sendotp, printed to the log as the SMS), signs with the PIN and the
 * code (signing/signotp) or with its biometric key (signing/biometric), and the kept action runs.
 * The logged-in customer is the session attribute "customer" (a node of data.customers, with its
 * "pin"); biometric keys registered by devices/biometric live in data.biometricDevices.
 */
final class SigningHandler implements BankServer.Handler {
    /** Wrong PINs in a row that lock the customer's PIN. */
    static final int PIN_ATTEMPTS = 3;
    private static final String CUSTOMER = "customer";
    private static final String BIOMETRIC_DEVICES = "biometricDevices";
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void register(BankServer server) {
        server.on("POST", "signing/sendotp", SigningHandler::sendOtp);
        server.on("POST", "signing/signotp", SigningHandler::signOtp);
        server.on("POST", "signing/signbankid", SigningHandler::signBankId);
        server.on("POST", "signing/signbankidno", SigningHandler::signBankId);
        server.on("POST", "signing/signbankidjsno", SigningHandler::signBankId);
        server.on("POST", "signing/biometric", SigningHandler::signBiometric);
        server.on("POST", "devices/biometric", SigningHandler::registerBiometricDevice);
    }

    /**
     * The 207 SIGNING_NEEDED answer for an action that needs the customer's signature: the action
     * is kept until signed; the body (SigningDetail) offers biometric signing when this device has
     * a biometric key of the customer, else the PIN and a one-time code.
     */
    static Exchange.Reply signingNeeded(Exchange ex, String signingText, Supplier<Object> action) {
        String transId = ex.server.awaitSigning(action);
        JsonNode customer = customer(ex);
        JsonNode device = customer == null ? null
            : biometricDevice(ex.server, ex.header("X-SDC-DEVICE-ID"), customer.path("userId").asText(null));
        ObjectNode detail = ex.object();
        detail.put("signingType", device != null ? "BIOMETRIC_TOKEN" : "OTP");
        detail.put("defaultSigningText", signingText);
        return Exchange.Reply.action("SIGNING_NEEDED", transId, detail);
    }

    /** A fresh one-time code for the transaction, sent as SMS (printed to the log). */
    private static Exchange.Reply sendOtp(Exchange ex) throws Exception {
        String transId = ex.json().path("transId").asText(null);
        if (!ex.server.isAwaitingSigning(transId)) {
            return Exchange.Reply.badRequest("transId", "There is no transaction to sign");
        }
        ex.session().put("otp:" + transId, BankServer.oneTimeCode("transaction " + transId));
        return Exchange.Reply.ok(statusMessage("A code has been sent to you by SMS"));
    }

    /** Checks the customer's PIN and the transaction's one-time code, then runs the kept action. */
    private static Exchange.Reply signOtp(Exchange ex) throws Exception {
        JsonNode body = ex.json();
        String transId = body.path("transId").asText(null);
        BankServer.Session session = ex.existingSession();
        ObjectNode customer = customer(ex);
        if (customer == null) {
            return Exchange.Reply.error(401, "You are not logged in");
        }
        if (!ex.server.isAwaitingSigning(transId)) {
            return Exchange.Reply.badRequest("transId", "There is no transaction to sign");
        }
        if (!customer.path("pin").asText("").equals(body.path("pin").asText())) {
            int failures = customer.path("pinFailures").asInt() + 1;
            customer.put("pinFailures", failures);
            if (failures >= PIN_ATTEMPTS) {
                customer.put("pinLocked", true);
                ex.endSession();
                BankServer.log("PIN locked for " + customer.path("userId").asText());
                return Exchange.Reply.action("USER_PIN_LOCKOUT", null, null);
            }
            return Exchange.Reply.error(403, "The PIN or the code is wrong");
        }
        String code = session.get("otp:" + transId);
        if (code == null || !code.equals(body.path("otp").asText())) {
            return Exchange.Reply.error(403, "The PIN or the code is wrong");
        }
        customer.put("pinFailures", 0);
        session.put("otp:" + transId, null);
        return signed(ex.server.sign(transId));
    }

    /**
     * BankID (SE) and BankID mobile / web client (NO): the approval happens in BankID, which this
     * stand-in can't reach; the transaction is signed once the app reports back.
     */
    private static Exchange.Reply signBankId(Exchange ex) throws Exception {
        String transId = ex.json().path("transId").asText(null);
        if (customer(ex) == null) {
            return Exchange.Reply.error(401, "You are not logged in");
        }
        if (!ex.server.isAwaitingSigning(transId)) {
            return Exchange.Reply.badRequest("transId", "There is no transaction to sign");
        }
        return signed(ex.server.sign(transId));
    }

    /**
     * Signs with the biometric token (a JWT signed by the device's biometric key, in
     * X-SDC-BIOMETRIC-AUTH-TOKEN) for the transaction named in its trans_id claim.
     */
    private static Exchange.Reply signBiometric(Exchange ex) throws Exception {
        JsonNode claims = verifyBiometricToken(ex);
        if (claims == null) {
            return Exchange.Reply.error(403, "The fingerprint approval is not valid. Please use your PIN.");
        }
        String transId = claims.path("trans_id").asText(null);
        if (!ex.server.isAwaitingSigning(transId)) {
            return Exchange.Reply.badRequest("transId", "There is no transaction to sign");
        }
        return signed(ex.server.sign(transId));
    }

    /**
     * Registers the device's biometric public key for the logged-in customer and answers the
     * FingerprintPayload the app keeps (encrypted) for later biometric log-ons and signings.
     */
    private static Exchange.Reply registerBiometricDevice(Exchange ex) throws Exception {
        ObjectNode customer = customer(ex);
        if (customer == null) {
            return Exchange.Reply.error(401, "You are not logged in");
        }
        JsonNode body = ex.json();
        String deviceId = body.path("deviceId").asText(null);
        String publicKey = body.path("publicKey").asText(null);
        String algorithm = body.path("pkcAlgorithm").asText(null);
        if (deviceId == null || publicKey == null || algorithm == null) {
            return Exchange.Reply.badRequest("publicKey", "The device key is missing");
        }
        try {
            publicKey(algorithm, publicKey);
        } catch (Exception e) {
            return Exchange.Reply.badRequest("publicKey", "The device key is not valid");
        }
        String userId = customer.path("userId").asText();
        ArrayNode devices = ex.server.data.withArray(BIOMETRIC_DEVICES);
        for (int i = devices.size() - 1; i >= 0; i--) {
            JsonNode device = devices.get(i);
            if (deviceId.equals(device.path("deviceId").asText()) && userId.equals(device.path("userId").asText())) {
                devices.remove(i);
            }
        }
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        ObjectNode device = devices.addObject();
        device.put("deviceId", deviceId);
        device.put("userId", userId);
        device.put("ldbId", customer.path("ldbId").asText(userId));
        device.put("publicKey", publicKey);
        device.put("pkcAlgorithm", algorithm);
        device.put("shaToken", sha256(userId + ":" + deviceId + ":" + Base64.getEncoder().encodeToString(secret)));
        BankServer.log("biometric key registered for " + userId + " on device " + deviceId);

        ObjectNode payload = ex.object();
        payload.put("ldbId", device.path("ldbId").asText());
        payload.put("userId", userId);
        payload.put("shaToken", device.path("shaToken").asText());
        return Exchange.Reply.ok(payload);
    }

    /**
     * The claims of the request's biometric token when it is signed by a key registered for its
     * user and device and carries that registration's ids and token; null otherwise. Also for the
     * log-on with fingerprint (logon/biometric).
     */
    static JsonNode verifyBiometricToken(Exchange ex) {
        String token = ex.header("X-SDC-BIOMETRIC-AUTH-TOKEN");
        if (token == null) {
            return null;
        }
        try {
            String[] parts = token.split("\\.");
            if (parts.length != 3) {
                return null;
            }
            Base64.Decoder decoder = Base64.getUrlDecoder();
            JsonNode claims = BankServer.JSON.readTree(decoder.decode(parts[1]));
            JsonNode device = biometricDevice(ex.server, claims.path("device_id").asText(null), claims.path("user_id").asText(null));
            if (device == null
                || !device.path("shaToken").asText().equals(claims.path("sha_token").asText())
                || !device.path("ldbId").asText().equals(claims.path("ldb_id").asText())) {
                return null;
            }
            BankServer.Session session = ex.existingSession();
            String challenge = session == null ? null : session.get("challenge");
            if (challenge != null && !challenge.equals(claims.path("challenge").asText())) {
                return null;
            }
            String algorithm = device.path("pkcAlgorithm").asText();
            Signature signature = Signature.getInstance("EC".equals(algorithm) ? "SHA256withECDSAinP1363Format" : "SHA256withRSA");
            signature.initVerify(publicKey(algorithm, device.path("publicKey").asText()));
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            return signature.verify(decoder.decode(parts[2])) ? claims : null;
        } catch (Exception e) {
            BankServer.log("biometric token rejected: " + e);
            return null;
        }
    }

    /** The logged-in customer of the request's session, or null. */
    private static ObjectNode customer(Exchange ex) {
        BankServer.Session session = ex.existingSession();
        return session == null ? null : session.get(CUSTOMER);
    }

    private static JsonNode biometricDevice(BankServer server, String deviceId, String userId) {
        if (deviceId == null || userId == null) {
            return null;
        }
        for (JsonNode device : server.data.withArray(BIOMETRIC_DEVICES)) {
            if (deviceId.equals(device.path("deviceId").asText()) && userId.equals(device.path("userId").asText())) {
                return device;
            }
        }
        return null;
    }

    private static PublicKey publicKey(String algorithm, String base64) throws Exception {
        return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(base64)));
    }

    /** The kept action's answer: a Reply as it is, else its result as the JSON body. */
    private static Exchange.Reply signed(Object result) {
        if (result instanceof Exchange.Reply) {
            return (Exchange.Reply) result;
        }
        return Exchange.Reply.ok(result != null ? result : statusMessage("The transaction has been signed"));
    }

    private static ObjectNode statusMessage(String text) {
        ObjectNode message = BankServer.JSON.createObjectNode();
        message.put("statusMsg", text);
        return message;
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
