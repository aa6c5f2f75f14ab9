package bankserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.OffsetDateTime;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * The bank server stand-in's paths for the login part: launch data and operational status, logon
 * with user ID and PIN or fingerprint, agreement selection, PIN change, app activation (enable
 * app), logout, the web sign-up and the environment's build information page.
 *
 * <p>Seed data (stubs/bank-data.json), read by other handlers too:
 * <ul>
 * <li>"customers": [{"id", "userId" (what the user logs on with), "pin" (4 digits), "name",
 * "firstName", "customerNumber", optional "mustChangePin" (the next logon must change the PIN),
 * "lastLogon" (ISO time, kept up to date), "pinFailures"/"pinLocked" (3 wrong PINs lock the PIN,
 * also when signing)}]</li>
 * <li>"agreements": [{"id", "customer" (id of its customer), "number", "name",
 * "requiresEnabledDevice" (selecting it needs an activated app), "serviceConfiguration" (the
 * services of the agreement, as the app's ServiceConfiguration reads them), "maxPaymentAmount"
 * (an Amount: value, scale, currency), "defaultPaymentAccountId"}]</li>
 * <li>"launch": the welcome and what's new pages ({"welcomePageList", "whatsNewPageList"}: title,
 * description as HTML, resource.name of the image); "widgetConfiguration": the widget services in
 * operation; "operationalStatus": notices [{"targetClient", "message"}].</li>
 * </ul>
 * State kept here: "enabledDevices" [{"customer", "deviceId", "publicKey", "pkcAlgorithm",
 * "phoneNumber"}] (app activations); "deviceInformation" {deviceId: {"customer", "model",
 * "osVersion", "appVersion", "appId", "appLanguage"}}.
 *
 * <p>Session attributes (Exchange.session()) set at logon, for all handlers: "customer" = the
 * customer's node in data.customers (the node itself), "customerId" = its id; after
 * logon/selectagreement "agreement" = the agreement's node in data.agreements, "agreementId" = its
 * id; "challenge" = the value of the last logon challenge.
 */
final class LoginHandler implements BankServer.Handler {
    private static final int PIN_ATTEMPTS = SigningHandler.PIN_ATTEMPTS;
    private static final int OTP_ATTEMPTS = 3;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ENABLED_DEVICES = "enabledDevices";
    private static final String DEVICE_INFORMATION = "deviceInformation";

    @Override
    public void register(BankServer server) {
        server.on("GET", "status/operational/overview", LoginHandler::operationalStatus);
        server.on("GET", "miscellaneous/widget/configuration", ex -> Exchange.Reply.ok(ex.server.data.path("widgetConfiguration")));
        server.on("POST", "launch/launch", LoginHandler::launch);
        for (JsonNode page : launchPages(server)) {
            final String name = page.path("resource").path("name").asText();
            server.on("GET", "images/" + name, ex -> image(name));
        }
        server.on("GET", "logon/challenge", LoginHandler::challenge);
        server.on("POST", "logon/logonpin", LoginHandler::logonPin);
        server.on("POST", "logon/biometric", LoginHandler::logonBiometric);
        server.on("POST", "logon/selectagreement", LoginHandler::selectAgreement);
        server.on("GET", "logon/logout", LoginHandler::logout);
        server.on("POST", "miscellaneous/changepincode", LoginHandler::changePin);
        server.on("POST", "miscellaneous/setpincode", LoginHandler::setPin);
        server.on("POST", "devices/attestation", LoginHandler::attestationNonce);
        server.on("POST", "devices/phone", LoginHandler::sendActivationCode);
        server.on("POST", "devices/pin", LoginHandler::enableApp);
        server.on("POST", "devices/{deviceId}", LoginHandler::deviceInformation);
        server.on("GET", "info", LoginHandler::buildInfo);
        server.on("GET", "signup/web", ex -> signupPage(null));
        server.on("POST", "signup/web", LoginHandler::signup);
    }

    // ---------------------------------------------------------------- launch

    /** Normal operation answers an empty body; a notice for the client answers a status. */
    private static Exchange.Reply operationalStatus(Exchange ex) {
        for (JsonNode notice : ex.server.data.withArray("operationalStatus")) {
            if (notice.path("targetClient").asText().equals(ex.param("targetClient"))) {
                return Exchange.Reply.ok(ex.object());
            }
        }
        return Exchange.Reply.ok(null);
    }

    /** The launch pages, each image with the address it is downloaded from. */
    private static Exchange.Reply launch(Exchange ex) {
        ObjectNode launch = ex.server.data.path("launch").deepCopy();
        for (JsonNode page : launchPages(launch)) {
            ObjectNode resource = (ObjectNode) page.path("resource");
            resource.put("url", "http://" + ex.header("Host") + "/restapi/launch/images/" + resource.path("name").asText());
        }
        return Exchange.Reply.ok(launch);
    }

    private static Iterable<JsonNode> launchPages(BankServer server) {
        return launchPages(server.data.path("launch"));
    }

    private static Iterable<JsonNode> launchPages(JsonNode launch) {
        ArrayNode pages = BankServer.JSON.createArrayNode();
        pages.addAll((ArrayNode) launch.withArray("welcomePageList"));
        pages.addAll((ArrayNode) launch.withArray("whatsNewPageList"));
        return pages;
    }

    /** A background image of a launch page: a PNG in a colour made from its name. */
    private static Exchange.Reply image(String name) throws Exception {
        BufferedImage image = new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.6f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Exchange.Reply.ok(png.toByteArray()).header("Content-Type", "image/png");
    }

    // ---------------------------------------------------------------- logon

    private static Exchange.Reply challenge(Exchange ex) {
        String value = Long.toHexString(RANDOM.nextLong());
        ex.session().put("challenge", value);
        ObjectNode challenge = ex.object();
        challenge.put("value", value);
        return Exchange.Reply.ok(challenge);
    }

    /**
     * Checks the user ID and PIN. A PIN that must change answers CHANGE_PIN and keeps the customer
     * waiting for miscellaneous/changepincode; otherwise the customer is logged on.
     */
    private static Exchange.Reply logonPin(Exchange ex) throws Exception {
        JsonNode body = ex.json();
        ObjectNode customer = (ObjectNode) ex.server.find("customers", "userId", body.path("username").asText(null));
        if (customer == null) {
            return Exchange.Reply.error(401, "Wrong user ID or PIN");
        }
        if (customer.path("pinLocked").asBoolean()) {
            return Exchange.Reply.error(401, "Your PIN is locked. Please contact the bank.");
        }
        if (!customer.path("pin").asText().equals(body.path("pincode").asText())) {
            int failures = customer.path("pinFailures").asInt() + 1;
            customer.put("pinFailures", failures);
            if (failures >= PIN_ATTEMPTS) {
                customer.put("pinLocked", true);
                return Exchange.Reply.error(401, "Wrong PIN. Your PIN is now locked. Please contact the bank.");
            }
            return Exchange.Reply.error(401, "Wrong user ID or PIN");
        }
        customer.put("pinFailures", 0);
        if (customer.path("mustChangePin").asBoolean()) {
            ex.session().put("pendingCustomer", customer);
            return Exchange.Reply.action("CHANGE_PIN", null, null);
        }
        return Exchange.Reply.ok(logOn(ex, customer));
    }

    /** Fingerprint logon: the token must be signed by the key registered with devices/biometric. */
    private static Exchange.Reply logonBiometric(Exchange ex) {
        JsonNode claims = SigningHandler.verifyBiometricToken(ex);
        if (claims == null) {
            return Exchange.Reply.error(401, "Fingerprint login must be renewed");
        }
        ObjectNode customer = (ObjectNode) ex.server.find("customers", "userId", claims.path("user_id").asText(null));
        if (customer == null || customer.path("pinLocked").asBoolean()) {
            return Exchange.Reply.error(403, "Fingerprint login is not possible. Please log in with your PIN.");
        }
        return Exchange.Reply.ok(logOn(ex, customer));
    }

    /** Puts the customer in the session and answers the customer's agreements. */
    private static ArrayNode logOn(Exchange ex, ObjectNode customer) {
        BankServer.Session session = ex.session();
        session.put("pendingCustomer", null);
        session.put("customer", customer);
        session.put("customerId", customer.path("id").asText());
        session.put("agreement", null);
        session.put("agreementId", null);
        ArrayNode agreements = userAndAgreements(ex.server, customer);
        customer.put("lastLogon", OffsetDateTime.now().withNano(0).toString());
        BankServer.log("logged on: " + customer.path("userId").asText());
        return agreements;
    }

    /** The customer's agreements as the app's UserAndAgreement reads them. */
    private static ArrayNode userAndAgreements(BankServer server, JsonNode customer) {
        ArrayNode result = BankServer.JSON.createArrayNode();
        for (JsonNode agreement : server.data.withArray("agreements")) {
            if (!agreement.path("customer").asText().equals(customer.path("id").asText())) {
                continue;
            }
            ObjectNode item = result.addObject();
            ObjectNode entityKey = item.putObject("entityKey");
            entityKey.put("key", agreement.path("id").asText());
            entityKey.put("agreementNumber", agreement.path("number").asText());
            entityKey.put("userNumber", customer.path("userId").asText());
            item.put("userName", customer.path("name").asText());
            item.put("firstName", customer.path("firstName").asText());
            item.set("lastLogon", customer.path("lastLogon").isMissingNode() ? null : customer.get("lastLogon"));
            item.put("primaryLabel", agreement.path("name").asText());
            item.put("secondaryLabel", agreement.path("number").asText());
        }
        return result;
    }

    /**
     * Selects one of the logged-on customer's agreements. An agreement that requires an activated
     * app asks for activation (DEVICE_TOKEN_NEEDED) or for a new one when the device token does not
     * verify (DEVICE_TOKEN_RENEWAL_NEEDED).
     */
    private static Exchange.Reply selectAgreement(Exchange ex) throws Exception {
        ObjectNode customer = customer(ex);
        if (customer == null) {
            return Exchange.Reply.error(401, "Please log in again");
        }
        ObjectNode agreement = (ObjectNode) ex.server.find("agreements", "id", ex.json().path("key").asText(null));
        if (agreement == null || !agreement.path("customer").asText().equals(customer.path("id").asText())) {
            return Exchange.Reply.error(403, "The agreement is not available");
        }
        if (agreement.path("requiresEnabledDevice").asBoolean()) {
            JsonNode device = enabledDevice(ex.server, customer, ex.header("X-SDC-DEVICE-ID"));
            if (device == null) {
                return Exchange.Reply.action("DEVICE_TOKEN_NEEDED", null, null);
            }
            if (!verifyDeviceToken(ex, device)) {
                return Exchange.Reply.action("DEVICE_TOKEN_RENEWAL_NEEDED", null, null);
            }
        }
        ex.session().put("agreement", agreement);
        ex.session().put("agreementId", agreement.path("id").asText());
        ObjectNode configuration = ex.object();
        configuration.set("serviceConfiguration", agreement.path("serviceConfiguration"));
        configuration.putObject("paymentProfile").set("maxPaymentAmount", agreement.path("maxPaymentAmount"));
        configuration.set("defaultPaymentAccountId", agreement.path("defaultPaymentAccountId"));
        configuration.put("customerNumber", customer.path("customerNumber").asText());
        return Exchange.Reply.ok(configuration);
    }

    private static Exchange.Reply logout(Exchange ex) {
        ex.endSession();
        return Exchange.Reply.ok(null);
    }

    // ---------------------------------------------------------------- PIN

    /**
     * Changes the PIN of the logged-on customer, or of the one whose logon asked for a new PIN;
     * that one is then logged on.
     */
    private static Exchange.Reply changePin(Exchange ex) throws Exception {
        BankServer.Session session = ex.session();
        ObjectNode customer = session.get("pendingCustomer") != null ? session.get("pendingCustomer") : customer(ex);
        if (customer == null) {
            return Exchange.Reply.error(401, "Please log in again");
        }
        JsonNode body = ex.json();
        if (!customer.path("pin").asText().equals(body.path("oldPinCode").asText())) {
            return Exchange.Reply.error(401, "The current PIN is wrong");
        }
        String newPin = body.path("newPinCode").asText();
        if (!newPin.matches("\\d{4}") || newPin.equals(customer.path("pin").asText())) {
            return Exchange.Reply.badRequest("newPinCode", "The new PIN must be 4 digits and differ from the current one");
        }
        customer.put("pin", newPin);
        customer.remove("mustChangePin");
        return Exchange.Reply.ok(logOn(ex, customer));
    }

    private static Exchange.Reply setPin(Exchange ex) throws Exception {
        ObjectNode customer = customer(ex);
        if (customer == null) {
            return Exchange.Reply.error(401, "Please log in again");
        }
        String newPin = ex.json().path("newPinCode").asText();
        if (!newPin.matches("\\d{4}")) {
            return Exchange.Reply.badRequest("newPinCode", "The PIN must be 4 digits");
        }
        customer.put("pin", newPin);
        ObjectNode status = ex.object();
        status.put("statusMsg", "Your PIN has been set");
        return Exchange.Reply.ok(status);
    }

    // ---------------------------------------------------------------- app activation

    /** A nonce for the attestation of this session's activation. */
    private static Exchange.Reply attestationNonce(Exchange ex) throws Exception {
        JsonNode request = ex.json();
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String nonce = Base64.getEncoder().encodeToString(bytes);
        ex.session().put("attestationNonce", nonce);
        ex.session().put("attestationPackage", request.path("packageName").asText());
        ObjectNode answer = ex.object();
        answer.put("nonce", nonce);
        return Exchange.Reply.ok(answer);
    }

    /** Sends the activation code by SMS (printed to the log) to the given phone number. */
    private static Exchange.Reply sendActivationCode(Exchange ex) throws Exception {
        if (customer(ex) == null) {
            return Exchange.Reply.error(401, "Please log in again");
        }
        String phoneNumber = ex.json().path("phoneNumber").asText();
        BankServer.Session session = ex.session();
        session.put("activationPhone", phoneNumber);
        // the app takes a code of 4 digits (EnableAppOtpFragment)
        session.put("activationCode", BankServer.oneTimeCode("app activation, SMS to " + phoneNumber, 4));
        session.put("activationAttempts", 0);
        return Exchange.Reply.ok(null);
    }

    /**
     * Activates the app on the device: checks the attestation against this session's nonce and
     * the SMS code, then keeps the device's public key. A wrong code answers 403; too many wrong
     * codes answer 401 and the activation must start again.
     */
    private static Exchange.Reply enableApp(Exchange ex) throws Exception {
        ObjectNode customer = customer(ex);
        if (customer == null) {
            return Exchange.Reply.error(401, "Please log in again");
        }
        BankServer.Session session = ex.session();
        JsonNode body = ex.json();
        if (!attestationValid(session, body.path("attestationToken").asText())) {
            return Exchange.Reply.badRequest("attestationToken", "The phone could not be verified");
        }
        String code = session.get("activationCode");
        if (code == null || !body.path("phoneNumber").asText().equals(session.get("activationPhone"))) {
            return Exchange.Reply.error(403, "No code has been sent to this phone number");
        }
        if (!code.equals(body.path("otp").asText())) {
            int attempts = (Integer) session.get("activationAttempts") + 1;
            session.put("activationAttempts", attempts);
            if (attempts >= OTP_ATTEMPTS) {
                session.put("activationCode", null);
                return Exchange.Reply.error(401, "Too many wrong codes");
            }
            return Exchange.Reply.error(403, "Wrong code");
        }
        if (body.path("publicKey").asText("").isEmpty() || body.path("deviceId").asText("").isEmpty()) {
            return Exchange.Reply.badRequest("publicKey", "The device key is missing");
        }
        session.put("activationCode", null);
        ArrayNode devices = ex.server.data.withArray(ENABLED_DEVICES);
        JsonNode old = enabledDevice(ex.server, customer, body.path("deviceId").asText());
        if (old != null) {
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i) == old) {
                    devices.remove(i);
                    break;
                }
            }
        }
        ObjectNode device = devices.addObject();
        device.put("customer", customer.path("id").asText());
        device.put("deviceId", body.path("deviceId").asText());
        device.put("publicKey", body.path("publicKey").asText());
        device.put("pkcAlgorithm", body.path("pkcAlgorithm").asText());
        device.put("phoneNumber", body.path("phoneNumber").asText());
        BankServer.log("app activated for " + customer.path("userId").asText() + " on device " + body.path("deviceId").asText());
        return Exchange.Reply.ok(null);
    }

    /**
     * The device information the app sends after logon (model, OS and app version, app id,
     * language), kept per device id under "deviceInformation".
     */
    private static Exchange.Reply deviceInformation(Exchange ex) throws Exception {
        ObjectNode customer = customer(ex);
        if (customer == null) {
            return Exchange.Reply.error(401, "Please log in again");
        }
        ObjectNode device = ex.json().deepCopy();
        device.put("customer", customer.path("id").asText());
        ex.server.data.with(DEVICE_INFORMATION).set(ex.servicePath.substring("devices/".length()), device);
        return Exchange.Reply.ok(null);
    }

    /** The attestation statement (a JWS) must carry this session's nonce and the app's package. */
    private static boolean attestationValid(BankServer.Session session, String jws) {
        String nonce = session.get("attestationNonce");
        String[] parts = jws.split("\\.");
        if (nonce == null || parts.length < 2) {
            return false;
        }
        try {
            JsonNode payload = BankServer.JSON.readTree(Base64.getUrlDecoder().decode(parts[1]));
            String expected = Base64.getEncoder().encodeToString(nonce.getBytes(StandardCharsets.UTF_8));
            return expected.equals(payload.path("nonce").asText())
                && payload.path("apkPackageName").asText().equals(session.get("attestationPackage"))
                && payload.path("basicIntegrity").asBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    private static JsonNode enabledDevice(BankServer server, JsonNode customer, String deviceId) {
        for (JsonNode device : server.data.withArray(ENABLED_DEVICES)) {
            if (device.path("customer").asText().equals(customer.path("id").asText())
                && device.path("deviceId").asText().equals(deviceId)) {
                return device;
            }
        }
        return null;
    }

    /**
     * The device token (X-SDC-DEVICE-TOKEN) is a JWT with the device id and the session's challenge,
     * signed with the key kept at activation.
     */
    private static boolean verifyDeviceToken(Exchange ex, JsonNode device) {
        String token = ex.header("X-SDC-DEVICE-TOKEN");
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3) {
            return false;
        }
        try {
            Base64.Decoder decoder = Base64.getUrlDecoder();
            JsonNode claims = BankServer.JSON.readTree(decoder.decode(parts[1]));
            String challenge = ex.session().get("challenge");
            if (!device.path("deviceId").asText().equals(claims.path("device_id").asText())
                || challenge == null || !challenge.equals(claims.path("challenge").asText())) {
                return false;
            }
            String algorithm = device.path("pkcAlgorithm").asText();
            Signature signature = Signature.getInstance("EC".equals(algorithm) ? "SHA256withECDSAinP1363Format" : "SHA256withRSA");
            signature.initVerify(KeyFactory.getInstance(algorithm)
                .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(device.path("publicKey").asText()))));
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            return signature.verify(decoder.decode(parts[2]));
        } catch (Exception e) {
            BankServer.log("device token rejected: " + e);
            return false;
        }
    }

    /**
     * The build information page of the environment ({root}/buildversion/info), which the app's
     * environment switch shows.
     */
    private static Exchange.Reply buildInfo(Exchange ex) {
        String html = "<html><body><h1>Bank server stand-in</h1><p>" + ex.server.rootUrl() + "</p><p>Java "
            + System.getProperty("java.version") + "</p></body></html>";
        return Exchange.Reply.ok(html).header("Content-Type", "text/html; charset=UTF-8");
    }

    // ---------------------------------------------------------------- web sign-up

    /** The sign-up form the app shows in a web view, with the message of a mistake when there is one. */
    private static Exchange.Reply signupPage(String message) {
        String html = "<html><body><h1>Sign up</h1>" + (message == null ? "" : "<p>" + message + "</p>") + "<form method=\"post\">"
            + "<p>Name <input name=\"name\"></p><p>PIN (4 digits) <input name=\"pin\" type=\"password\"></p>"
            + "<p><input type=\"submit\" value=\"Create my account\"></p></form></body></html>";
        return Exchange.Reply.ok(html).header("Content-Type", "text/html; charset=UTF-8");
    }

    /**
     * Creates a customer with one agreement and sends the browser to sdc://signup/ok with the new
     * user ID, PIN and agreement number, which the app logs on with.
     */
    private static Exchange.Reply signup(Exchange ex) throws Exception {
        String name = ex.param("name") == null ? "" : ex.param("name").trim();
        String pin = ex.param("pin") == null ? "" : ex.param("pin");
        if (name.isEmpty() || !pin.matches("\\d{4}")) {
            return signupPage("Enter your name and a PIN of 4 digits");
        }
        ArrayNode customers = ex.server.data.withArray("customers");
        String userId;
        do {
            userId = String.valueOf(10000000 + RANDOM.nextInt(90000000));
        } while (ex.server.find("customers", "userId", userId) != null);
        String id = "c" + (customers.size() + 1) + "-" + userId;
        ObjectNode customer = customers.addObject();
        customer.put("id", id);
        customer.put("userId", userId);
        customer.put("pin", pin);
        customer.put("name", name);
        customer.put("firstName", name.split(" ")[0]);
        customer.put("customerNumber", userId);
        ArrayNode agreements = ex.server.data.withArray("agreements");
        ObjectNode agreement = agreements.addObject();
        String number = String.valueOf(4000000 + agreements.size());
        agreement.put("id", "a-" + number);
        agreement.put("customer", id);
        agreement.put("number", number);
        agreement.put("name", name);
        JsonNode template = agreements.get(0);
        agreement.set("serviceConfiguration", template.path("serviceConfiguration").deepCopy());
        agreement.set("maxPaymentAmount", template.path("maxPaymentAmount").deepCopy());
        BankServer.log("signed up: " + userId);
        String location = "sdc://signup/ok?userId=" + URLEncoder.encode(userId, "UTF-8")
            + "&password=" + URLEncoder.encode(pin, "UTF-8") + "&agreementId=" + number;
        return Exchange.Reply.status(302, null).header("Location", location);
    }

    /** The logged-on customer of the request's session, or null. */
    private static ObjectNode customer(Exchange ex) {
        BankServer.Session session = ex.existingSession();
        return session == null ? null : session.get("customer");
    }
}
