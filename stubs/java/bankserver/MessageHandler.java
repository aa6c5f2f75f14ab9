/*
 * Serves the app's notification-subscription, message-thread and video-meeting requests by reading
 * and changing JSON kept in server.data, each request limited to the session's agreement, with
 * requests that have no agreement getting a 401. On registration, seed offsets given in days or
 * minutes are first turned into absolute times. Subscription changes, conversions and the fee
 * account are checked first, then applied only in the callback passed to
 * SigningHandler.signingNeeded. Attachments are downloaded in two calls: attachmentUrl stores a
 * random key in the shared downloads map, and attachmentFile later serves the bytes for that key
 * without looking at the session. Meetings are listed until they end and can be joined from 15
 * minutes before they start.
 */
package bankserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * The bank server stand-in's paths for the messages part: notification subscriptions (message
 * service: list, create, change, delete, move old text/e-mail subscriptions to the app, fee
 * account; changes are signed; the device's push token), message threads with the bank (list,
 * messages, new thread in a category, reply, attachments up and down, read marks) and video
 * meetings (list and address).
 * Everything is read from and kept in server.data for the session's agreement.
 *
 * <p>State (stubs/bank-data.json):
 * <pre>
 * "messageServices": {
 *   "actions": [ {"eventType": "BALANCE", "chargesApply": false} ],   what may be subscribed to
 *   "feeAccounts": { "a1": "9090.1234567" },       agreement id: id of the account fees are taken from
 *   "subscriptions": [ {"agreementId": "a1", "agreementNumber": "7001",  the subscription's key
 *       "eventType": "BALANCE", "contact": {"type": "APP"|"MOBILE"|"EMAIL", "value", "label"},
 *       "accountId": "9090.1234567" (or null), "amount": 100000 (1/100, threshold types),
 *       "frequency": {"id": "EVERY_MONDAY", "dayOfMonth": null} (BALANCE)} ],
 *   "devices": [ {"id" (device id), "customerId", "messageService", "token", "label"} ]  push tokens }
 *     A MOBILE or EMAIL subscription is of the old service: listed as convertable until moved
 *     to the app, which makes it an APP subscription.
 * "messageThreads": {
 *   "categories": [ {"id": "c1", "name": "…", "recipients": ["Customer service"]} ],
 *   "threads": [ {"id": "t1", "agreementId": "a1", "subject": "…", "categoryId": "c1",
 *       "attendees": ["Mette Skov"],
 *       "messages": [ {"message": "…", "username": "…", "customer": false, "read": false,
 *           "date": ISO time (or "daysAgo" in the seed),
 *           "attachments": [ {"id", "fileName", "contentType", "data": base64 of the file} ]} ]} ] }
 * "meetings": [ {"id": "m1", "agreementId": "a1", "subject", "host", "url",
 *     "start": ISO time (or "startsInMinutes" in the seed), "minutes": 30} ]
 * </pre>
 * An attachment is fetched without the session (the app's raw GET) from the address that
 * communication/attachment/url hands out for it: http://{host}/restapi/files/communication/
 * attachment/file/{key}, the key made for that request.
 */
final class MessageHandler implements BankServer.Handler {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    private static final DateTimeFormatter SHOWN_TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
    /** A meeting can be joined from this many minutes before its start (as the app shows it). */
    private static final int MINUTES_BEFORE_JOIN = 15;

    /** The event types' names in signing texts. */
    private static final Map<String, String> EVENT_TYPES = Map.of("BALANCE", "balance", "BALANCE_GRT_THAN",
        "balance above", "BALANCE_LESS_THAN", "balance below", "DEPOSIT_GRT_THAN", "deposit above",
        "PAYMENT_GRT_THAN", "payment above", "INCOMPLETE_PAYMENT", "payment not made", "EXPRES_TRANSFER_STATUS",
        "express transfer status", "LETTER", "letters from the bank", "SECURE_MESSAGE", "secure messages");

    /** Download key: the attachment it gives. */
    private final Map<String, ObjectNode> downloads = new ConcurrentHashMap<>();

    @Override
    public void register(BankServer server) {
        resolveSeedTimes(server);
        server.on("GET", "user/notifications/services", MessageHandler::subscriptions);
        server.on("POST", "user/notifications/services", ex -> saveSubscription(ex, true));
        server.on("PUT", "user/notifications/services/update", ex -> saveSubscription(ex, false));
        server.on("DELETE", "user/notifications/services/delete/{agreementNumber}", MessageHandler::deleteSubscription);
        server.on("POST", "user/notifications/services/convertible/convert", MessageHandler::convert);
        server.on("POST", "user/notifications/services/chargedAccount", MessageHandler::feeAccount);
        server.on("POST", "devices/tokens/{deviceId}", MessageHandler::pushToken);

        server.on("GET", "communication/thread/list", MessageHandler::threadList);
        server.on("GET", "communication/category/list", MessageHandler::categories);
        server.on("POST", "communication/message/list", MessageHandler::messages);
        server.on("POST", "communication/thread/create", ex -> newThread(ex, ex.json(), null));
        server.on("POST", "communication/thread/add", ex -> {
            Multipart parts = new Multipart(ex);
            ObjectNode request = ex.object();
            request.put("subject", parts.text("subject"));
            request.put("message", parts.text("message"));
            request.putObject("categoryKey").put("categoryId", parts.text("categoryId"));
            return newThread(ex, request, parts.files);
        });
        server.on("POST", "communication/message/create", ex -> addMessage(ex, ex.json().path("threadKey").path("threadId").asText(null),
            ex.json().path("message").asText(""), null));
        server.on("POST", "communication/message/add", ex -> {
            Multipart parts = new Multipart(ex);
            return addMessage(ex, parts.text("threadId"), parts.text("message"), parts.files);
        });
        server.on("POST", "communication/attachment/url", this::attachmentUrl);
        server.on("GET", "communication/attachment/file/{key}", this::attachmentFile);

        server.on("GET", "meetings", MessageHandler::meetings);
        server.on("GET", "meetings/{id}/url", MessageHandler::meetingUrl);
        CoreHandler.overviewCounter("activeMeetingCount", MessageHandler::activeMeetingCount);
    }

    private static Exchange.Reply notLoggedIn() {
        return Exchange.Reply.error(401, "You are not logged in");
    }

    private static String now() {
        return OffsetDateTime.now().format(TIME);
    }

    /** The seed's "daysAgo" of messages and "startsInMinutes" of meetings become times from now. */
    private static void resolveSeedTimes(BankServer server) {
        for (JsonNode thread : threads(server)) {
            for (JsonNode message : thread.withArray("messages")) {
                if (message.has("daysAgo")) {
                    ((ObjectNode) message).put("date", OffsetDateTime.now().minusDays(message.path("daysAgo").asLong()).format(TIME));
                    ((ObjectNode) message).remove("daysAgo");
                }
            }
        }
        for (JsonNode meeting : server.data.withArray("meetings")) {
            if (meeting.has("startsInMinutes")) {
                ((ObjectNode) meeting).put("start", OffsetDateTime.now().plusMinutes(meeting.path("startsInMinutes").asLong()).format(TIME));
                ((ObjectNode) meeting).remove("startsInMinutes");
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Notification subscriptions

    private static ObjectNode services(BankServer server) {
        return server.data.with("messageServices");
    }

    /** The session's own account with that id, or null. */
    private static JsonNode ownAccount(Exchange ex, String accountId) {
        JsonNode account = ex.server.find("accounts", "id", accountId);
        return account != null && account.path("agreementId").asText("").equals(AccountHandler.agreementId(ex)) ? account : null;
    }

    /** An account as the app's AccountBase reads it. */
    private static ObjectNode accountBase(JsonNode account) {
        ObjectNode json = BankServer.JSON.createObjectNode();
        json.putObject("entityKey").put("accountId", account.path("id").asText());
        json.put("id", account.path("id").asText());
        json.put("currency", account.path("currency").asText("DKK"));
        json.put("localizedAccountId", account.path("regNo").asText() + " " + account.path("accountNo").asText());
        json.put("name", account.path("name").asText());
        return json;
    }

    /** A subscription as the app's MessageServiceSubscription reads it. */
    private static ObjectNode subscriptionJson(Exchange ex, JsonNode subscription) {
        ObjectNode json = ex.object();
        json.put("eventType", subscription.path("eventType").asText());
        json.putObject("entityKey").put("agreementNumber", subscription.path("agreementNumber").asText());
        json.set("contact", subscription.path("contact").deepCopy());
        JsonNode account = ownAccount(ex, subscription.path("accountId").asText(null));
        json.set("account", account == null ? null : accountBase(account));
        json.set("amount", subscription.hasNonNull("amount")
            ? AccountHandler.amount(subscription.path("amount").asLong(), account == null ? "DKK" : account.path("currency").asText("DKK")) : null);
        json.set("frequency", subscription.hasNonNull("frequency") ? subscription.path("frequency").deepCopy() : null);
        return json;
    }

    private static List<ObjectNode> subscriptionsOf(BankServer server, String agreementId) {
        List<ObjectNode> result = new ArrayList<>();
        for (JsonNode subscription : services(server).withArray("subscriptions")) {
            if (agreementId.equals(subscription.path("agreementId").asText(null))) {
                result.add((ObjectNode) subscription);
            }
        }
        return result;
    }

    private static ObjectNode subscription(Exchange ex, String agreementNumber) {
        for (ObjectNode subscription : subscriptionsOf(ex.server, AccountHandler.agreementId(ex))) {
            if (subscription.path("agreementNumber").asText().equals(agreementNumber)) {
                return subscription;
            }
        }
        return null;
    }

    /** GET user/notifications/services: what may be subscribed to, the subscriptions, the fee account. */
    private static Exchange.Reply subscriptions(Exchange ex) {
        String agreementId = AccountHandler.agreementId(ex);
        if (agreementId == null) {
            return notLoggedIn();
        }
        ObjectNode list = ex.object();
        list.set("actions", services(ex.server).withArray("actions").deepCopy());
        ArrayNode notifications = list.putArray("notifications");
        ArrayNode convertable = list.putArray("convertable");
        for (ObjectNode subscription : subscriptionsOf(ex.server, agreementId)) {
            boolean old = !"APP".equals(subscription.path("contact").path("type").asText());
            (old ? convertable : notifications).add(subscriptionJson(ex, subscription));
        }
        JsonNode feeAccount = ownAccount(ex, services(ex.server).with("feeAccounts").path(agreementId).asText(null));
        list.set("feeAccount", feeAccount == null ? null : accountBase(feeAccount));
        return Exchange.Reply.ok(list);
    }

    /**
     * POST (new) and PUT update: checks the request, then keeps it once signed. The event type
     * must be one the bank offers (a change may keep its own type); BALANCE needs a frequency,
     * the threshold types an amount; the account must be one of the agreement's.
     */
    private static Exchange.Reply saveSubscription(Exchange ex, boolean create) throws Exception {
        String agreementId = AccountHandler.agreementId(ex);
        if (agreementId == null) {
            return notLoggedIn();
        }
        JsonNode request = ex.json();
        String eventType = request.path("eventType").asText();
        ObjectNode existing = create ? null : subscription(ex, request.path("entityKey").path("agreementNumber").asText());
        if (!create && existing == null) {
            return Exchange.Reply.badRequest("entityKey", "The notification does not exist");
        }
        boolean offered = false;
        for (JsonNode action : services(ex.server).withArray("actions")) {
            offered |= action.path("eventType").asText().equals(eventType);
        }
        if (!offered && (create || !existing.path("eventType").asText().equals(eventType))) {
            return Exchange.Reply.badRequest("eventType", "This notification is not offered");
        }
        String accountId = request.path("account").path("id").asText(null);
        if (accountId != null && ownAccount(ex, accountId) == null) {
            return Exchange.Reply.badRequest("account", "Unknown account");
        }
        boolean threshold = eventType.endsWith("_GRT_THAN") || eventType.equals("BALANCE_LESS_THAN");
        if (threshold && !request.path("amount").has("value")) {
            return Exchange.Reply.badRequest("amount", "Enter an amount");
        }
        if (eventType.equals("BALANCE") && !request.path("frequency").has("id")) {
            return Exchange.Reply.badRequest("frequency", "Choose when to be told");
        }
        ObjectNode subscription = create ? ex.object() : existing.deepCopy();
        subscription.put("agreementId", agreementId);
        subscription.put("eventType", eventType);
        if (request.path("contact").has("type")) {
            subscription.set("contact", request.path("contact").deepCopy());
        }
        subscription.put("accountId", accountId);
        if (threshold) {
            subscription.put("amount", request.path("amount").path("value").asLong());
        } else {
            subscription.putNull("amount");
        }
        subscription.set("frequency", eventType.equals("BALANCE") ? request.path("frequency").deepCopy() : null);
        String text = (create ? "Create the notification: " : "Change the notification: ") + EVENT_TYPES.getOrDefault(eventType, eventType);
        return SigningHandler.signingNeeded(ex, text, () -> {
            synchronized (services(ex.server)) {
                if (create) {
                    subscription.put("agreementNumber", nextAgreementNumber(ex.server));
                    services(ex.server).withArray("subscriptions").add(subscription);
                } else {
                    existing.setAll(subscription);
                }
            }
            return status(create ? "The notification has been created" : "The notification has been changed");
        });
    }

    private static String nextAgreementNumber(BankServer server) {
        long highest = 7000;
        for (JsonNode subscription : services(server).withArray("subscriptions")) {
            highest = Math.max(highest, subscription.path("agreementNumber").asLong());
        }
        return String.valueOf(highest + 1);
    }

    /** DELETE user/notifications/services/delete/{agreementNumber}, once signed. */
    private static Exchange.Reply deleteSubscription(Exchange ex) {
        if (AccountHandler.agreementId(ex) == null) {
            return notLoggedIn();
        }
        String agreementNumber = ex.servicePath.substring(ex.servicePath.lastIndexOf('/') + 1);
        ObjectNode subscription = subscription(ex, agreementNumber);
        if (subscription == null) {
            return Exchange.Reply.badRequest("agreementNumber", "The notification does not exist");
        }
        return SigningHandler.signingNeeded(ex, "Delete the notification: " + EVENT_TYPES.getOrDefault(subscription.path("eventType").asText(), ""), () -> {
            synchronized (services(ex.server)) {
                remove(services(ex.server).withArray("subscriptions"), subscription);
            }
            return status("The notification has been deleted");
        });
    }

    /** POST …/convertible/convert: the chosen old subscriptions go to the app's contact, once signed. */
    private static Exchange.Reply convert(Exchange ex) throws Exception {
        if (AccountHandler.agreementId(ex) == null) {
            return notLoggedIn();
        }
        JsonNode request = ex.json();
        List<ObjectNode> chosen = new ArrayList<>();
        for (JsonNode convertible : request.withArray("convertibles")) {
            ObjectNode subscription = subscription(ex, convertible.path("agreementNumber").asText());
            if (subscription == null || "APP".equals(subscription.path("contact").path("type").asText())) {
                return Exchange.Reply.badRequest("convertibles", "Notification " + convertible.path("agreementNumber").asText() + " cannot be moved");
            }
            chosen.add(subscription);
        }
        if (chosen.isEmpty() || !"APP".equals(request.path("contact").path("type").asText())) {
            return Exchange.Reply.badRequest("contact", "Choose notifications to move to the app");
        }
        JsonNode contact = request.path("contact");
        return SigningHandler.signingNeeded(ex, "Move " + chosen.size() + (chosen.size() == 1 ? " notification" : " notifications") + " to the app", () -> {
            for (ObjectNode subscription : chosen) {
                subscription.set("contact", contact.deepCopy());
            }
            return status("The notifications have been moved to the app");
        });
    }

    /** POST …/chargedAccount with the account's entity key: the fee account, once signed. */
    private static Exchange.Reply feeAccount(Exchange ex) throws Exception {
        String agreementId = AccountHandler.agreementId(ex);
        if (agreementId == null) {
            return notLoggedIn();
        }
        JsonNode account = ownAccount(ex, ex.json().path("accountId").asText(null));
        if (account == null || !account.path("debitable").asBoolean()) {
            return Exchange.Reply.badRequest("accountId", "Fees cannot be taken from this account");
        }
        return SigningHandler.signingNeeded(ex, "Take notification fees from " + account.path("name").asText(), () -> {
            services(ex.server).with("feeAccounts").put(agreementId, account.path("id").asText());
            return status("The fee account has been changed");
        });
    }

    /**
     * POST devices/tokens/{deviceId} ({messageService, messageServiceToken, label}): the device's
     * push token, kept for the customer; the app's notifications that went to the device's old
     * token go to the new one.
     */
    private static Exchange.Reply pushToken(Exchange ex) throws Exception {
        BankServer.Session session = ex.existingSession();
        JsonNode customer = session == null ? null : session.get("customer");
        if (customer == null) {
            return notLoggedIn();
        }
        JsonNode request = ex.json();
        String token = request.path("messageServiceToken").asText("");
        if (token.isEmpty()) {
            return Exchange.Reply.badRequest("messageServiceToken", "No token");
        }
        String deviceId = ex.servicePath.substring(ex.servicePath.lastIndexOf('/') + 1);
        ObjectNode device = (ObjectNode) findById(services(ex.server).withArray("devices"), deviceId);
        if (device == null) {
            device = services(ex.server).withArray("devices").addObject();
            device.put("id", deviceId);
        }
        String oldToken = device.path("token").asText(null);
        for (JsonNode subscription : services(ex.server).withArray("subscriptions")) {
            if (oldToken != null && oldToken.equals(subscription.path("contact").path("value").asText())) {
                ((ObjectNode) subscription.path("contact")).put("value", token);
            }
        }
        device.put("customerId", customer.path("id").asText());
        device.put("messageService", request.path("messageService").asText());
        device.put("token", token);
        device.put("label", request.path("label").asText());
        return Exchange.Reply.ok(null);
    }

    // ---------------------------------------------------------------------------------------
    // Message threads

    private static ArrayNode threads(BankServer server) {
        return server.data.with("messageThreads").withArray("threads");
    }

    private static ObjectNode thread(Exchange ex, String threadId) {
        String agreementId = AccountHandler.agreementId(ex);
        for (JsonNode thread : threads(ex.server)) {
            if (thread.path("id").asText().equals(threadId) && thread.path("agreementId").asText().equals(agreementId)) {
                return (ObjectNode) thread;
            }
        }
        return null;
    }

    private static String lastDate(JsonNode thread) {
        JsonNode messages = thread.path("messages");
        return messages.size() == 0 ? null : messages.get(messages.size() - 1).path("date").asText(null);
    }

    /** GET communication/thread/list: the agreement's threads, the newest message first. */
    private static Exchange.Reply threadList(Exchange ex) {
        String agreementId = AccountHandler.agreementId(ex);
        if (agreementId == null) {
            return notLoggedIn();
        }
        List<JsonNode> own = new ArrayList<>();
        for (JsonNode thread : threads(ex.server)) {
            if (agreementId.equals(thread.path("agreementId").asText())) {
                own.add(thread);
            }
        }
        own.sort(Comparator.comparing((JsonNode thread) -> OffsetDateTime.parse(lastDate(thread), TIME)).reversed());
        ArrayNode list = ex.object().arrayNode();
        for (JsonNode thread : own) {
            ObjectNode json = list.addObject();
            json.put("id", thread.path("id").asText());
            json.putObject("entityKey").put("threadId", thread.path("id").asText());
            json.put("subject", thread.path("subject").asText());
            json.put("date", lastDate(thread));
            boolean unread = false;
            for (JsonNode message : thread.path("messages")) {
                unread |= !message.path("customer").asBoolean() && !message.path("read").asBoolean();
            }
            json.put("unread", unread);
        }
        return Exchange.Reply.ok(list);
    }

    /** GET communication/category/list. */
    private static Exchange.Reply categories(Exchange ex) {
        if (AccountHandler.agreementId(ex) == null) {
            return notLoggedIn();
        }
        ObjectNode list = ex.object();
        ArrayNode categories = list.putArray("categories");
        for (JsonNode category : ex.server.data.with("messageThreads").withArray("categories")) {
            ObjectNode json = categories.addObject();
            json.put("id", category.path("id").asText());
            json.put("name", category.path("name").asText());
            json.putObject("entityKey").put("categoryId", category.path("id").asText());
        }
        return Exchange.Reply.ok(list);
    }

    /** POST communication/message/list with the thread's entity key: its messages, now read. */
    private static Exchange.Reply messages(Exchange ex) throws Exception {
        if (AccountHandler.agreementId(ex) == null) {
            return notLoggedIn();
        }
        ObjectNode thread = thread(ex, ex.json().path("threadId").asText());
        if (thread == null) {
            return Exchange.Reply.badRequest("threadId", "The conversation does not exist");
        }
        ObjectNode list = ex.object();
        ArrayNode messages = list.putArray("messages");
        for (JsonNode message : thread.withArray("messages")) {
            ObjectNode json = messages.addObject();
            json.put("message", message.path("message").asText());
            json.put("username", message.path("username").asText());
            json.put("customer", message.path("customer").asBoolean());
            json.put("date", message.path("date").asText());
            ArrayNode attachments = json.putArray("attachments");
            for (JsonNode attachment : message.path("attachments")) {
                attachments.add(fileRef(attachment));
            }
            ((ObjectNode) message).put("read", true);
        }
        list.set("attendees", thread.withArray("attendees").deepCopy());
        return Exchange.Reply.ok(list);
    }

    /** An attachment as the app's FileRef reads it. */
    private static ObjectNode fileRef(JsonNode attachment) {
        ObjectNode json = BankServer.JSON.createObjectNode();
        json.put("id", attachment.path("id").asText());
        json.put("fileName", attachment.path("fileName").asText());
        json.put("contentType", attachment.path("contentType").asText());
        json.put("fileSize", Base64.getDecoder().decode(attachment.path("data").asText()).length);
        return json;
    }

    /** The customer's message as kept in a thread. */
    private static ObjectNode customerMessage(Exchange ex, String text, List<ObjectNode> files) {
        JsonNode customer = ex.existingSession().get("customer");
        ObjectNode message = ex.object();
        message.put("message", text);
        message.put("username", customer == null ? "" : customer.path("name").asText());
        message.put("customer", true);
        message.put("read", true);
        message.put("date", now());
        ArrayNode attachments = message.putArray("attachments");
        if (files != null) {
            attachments.addAll(files);
        }
        return message;
    }

    /**
     * A new thread in a category ({subject, message, categoryKey: {categoryId}}), with the files
     * of a multipart request; the category's recipients take part.
     */
    private static Exchange.Reply newThread(Exchange ex, JsonNode request, List<ObjectNode> files) {
        String agreementId = AccountHandler.agreementId(ex);
        if (agreementId == null) {
            return notLoggedIn();
        }
        String subject = request.path("subject").asText("").trim();
        String text = request.path("message").asText("").trim();
        JsonNode category = findById(ex.server.data.with("messageThreads").withArray("categories"),
            request.path("categoryKey").path("categoryId").asText());
        if (category == null) {
            return Exchange.Reply.badRequest("category", "Choose a category");
        }
        if (subject.isEmpty() || text.isEmpty()) {
            return Exchange.Reply.badRequest(subject.isEmpty() ? "subject" : "message", "Write a subject and a message");
        }
        ObjectNode thread = ex.object();
        thread.put("id", "t" + UUID.randomUUID().toString().substring(0, 8));
        thread.put("agreementId", agreementId);
        thread.put("subject", subject);
        thread.put("categoryId", category.path("id").asText());
        thread.set("attendees", category.withArray("recipients").deepCopy());
        thread.putArray("messages").add(customerMessage(ex, text, files));
        synchronized (threads(ex.server)) {
            threads(ex.server).add(thread);
        }
        return Exchange.Reply.ok(null);
    }

    /** The customer's reply to a thread, with the files of a multipart request. */
    private static Exchange.Reply addMessage(Exchange ex, String threadId, String text, List<ObjectNode> files) {
        if (AccountHandler.agreementId(ex) == null) {
            return notLoggedIn();
        }
        ObjectNode thread = thread(ex, threadId);
        if (thread == null) {
            return Exchange.Reply.badRequest("threadId", "The conversation does not exist");
        }
        if (text == null || text.trim().isEmpty()) {
            return Exchange.Reply.badRequest("message", "Write a message");
        }
        synchronized (thread) {
            thread.withArray("messages").add(customerMessage(ex, text.trim(), files));
        }
        return Exchange.Reply.ok(null);
    }

    private static JsonNode findById(ArrayNode array, String id) {
        for (JsonNode node : array) {
            if (node.path("id").asText().equals(id)) {
                return node;
            }
        }
        return null;
    }

    /** POST communication/attachment/url with the FileRef: a download address of one of the agreement's attachments. */
    private Exchange.Reply attachmentUrl(Exchange ex) throws Exception {
        String agreementId = AccountHandler.agreementId(ex);
        if (agreementId == null) {
            return notLoggedIn();
        }
        String id = ex.json().path("id").asText();
        for (JsonNode thread : threads(ex.server)) {
            if (!agreementId.equals(thread.path("agreementId").asText())) {
                continue;
            }
            for (JsonNode message : thread.path("messages")) {
                for (JsonNode attachment : message.path("attachments")) {
                    if (attachment.path("id").asText().equals(id)) {
                        String key = UUID.randomUUID().toString();
                        downloads.put(key, (ObjectNode) attachment);
                        ObjectNode resource = ex.object();
                        resource.put("url", "http://" + ex.header("Host") + "/restapi/files/communication/attachment/file/" + key);
                        return Exchange.Reply.ok(resource);
                    }
                }
            }
        }
        return Exchange.Reply.badRequest("id", "The attachment does not exist");
    }

    /** GET communication/attachment/file/{key}: the file's bytes. */
    private Exchange.Reply attachmentFile(Exchange ex) {
        ObjectNode attachment = downloads.get(ex.servicePath.substring(ex.servicePath.lastIndexOf('/') + 1));
        if (attachment == null) {
            return Exchange.Reply.status(404, null);
        }
        return Exchange.Reply.ok(Base64.getDecoder().decode(attachment.path("data").asText()))
            // Spelled as HttpServer's Headers keeps it, so Exchange does not add its JSON type too.
            .header("Content-type", attachment.path("contentType").asText("application/octet-stream"))
            .header("Content-Disposition", "attachment; filename=\"" + attachment.path("fileName").asText() + "\"");
    }

    /**
     * A multipart/form-data body: its text parts and its "file" parts, each made an attachment
     * ({id, fileName, contentType, data}).
     */
    private static final class Multipart {
        final Map<String, String> texts = new LinkedHashMap<>();
        final List<ObjectNode> files = new ArrayList<>();

        Multipart(Exchange ex) throws Exception {
            String type = ex.header("Content-Type");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "").split(";")[0];
            // ISO-8859-1 keeps every byte as one char, so the bytes of each part can be had back.
            String body = new String(ex.rawBody, StandardCharsets.ISO_8859_1);
            for (String part : body.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String headers = part.substring(0, split);
                String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                String name = parameter(headers, "name");
                String fileName = parameter(headers, "filename");
                String partType = header(headers, "Content-Type");
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (fileName != null) {
                    ObjectNode file = BankServer.JSON.createObjectNode();
                    file.put("id", "f" + UUID.randomUUID().toString().substring(0, 8));
                    file.put("fileName", URLDecoder.decode(fileName, StandardCharsets.UTF_8));
                    file.put("contentType", partType == null ? "application/octet-stream" : partType);
                    file.put("data", Base64.getEncoder().encodeToString(bytes));
                    files.add(file);
                } else if (name != null) {
                    Charset charset = partType != null && partType.contains("charset=")
                        ? Charset.forName(partType.substring(partType.indexOf("charset=") + 8).trim()) : StandardCharsets.UTF_8;
                    texts.put(name, new String(bytes, charset));
                }
            }
        }

        String text(String name) {
            return texts.get(name);
        }

        private static String header(String headers, String name) {
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith(name.toLowerCase() + ":")) {
                    return line.substring(name.length() + 1).trim();
                }
            }
            return null;
        }

        private static String parameter(String headers, String name) {
            String disposition = header(headers, "Content-Disposition");
            if (disposition == null) {
                return null;
            }
            for (String piece : disposition.split(";")) {
                String[] kv = piece.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1].replace("\"", "");
                }
            }
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Video meetings

    private static List<JsonNode> meetingsOf(BankServer server, String agreementId) {
        List<JsonNode> result = new ArrayList<>();
        for (JsonNode meeting : server.data.withArray("meetings")) {
            if (agreementId.equals(meeting.path("agreementId").asText()) && end(meeting).isAfter(OffsetDateTime.now())) {
                result.add(meeting);
            }
        }
        result.sort(Comparator.comparing(MessageHandler::start));
        return result;
    }

    private static OffsetDateTime start(JsonNode meeting) {
        return OffsetDateTime.parse(meeting.path("start").asText(), TIME);
    }

    private static OffsetDateTime end(JsonNode meeting) {
        return start(meeting).plusMinutes(meeting.path("minutes").asLong(30));
    }

    private static ObjectNode timestamp(OffsetDateTime time) {
        ObjectNode json = BankServer.JSON.createObjectNode();
        json.put("timestamp", time.format(TIME));
        json.put("displayValue", time.format(SHOWN_TIME));
        return json;
    }

    /** GET meetings: the agreement's meetings that have not ended, the first first. */
    private static Exchange.Reply meetings(Exchange ex) {
        String agreementId = AccountHandler.agreementId(ex);
        if (agreementId == null) {
            return notLoggedIn();
        }
        ArrayNode list = ex.object().arrayNode();
        for (JsonNode meeting : meetingsOf(ex.server, agreementId)) {
            ObjectNode json = list.addObject();
            json.put("id", meeting.path("id").asText());
            json.put("subject", meeting.path("subject").asText());
            json.put("host", meeting.path("host").asText());
            ObjectNode time = json.putObject("time");
            time.set("start", timestamp(start(meeting)));
            time.set("end", timestamp(end(meeting)));
        }
        return Exchange.Reply.ok(list);
    }

    /** GET meetings/{id}/url: the address of a meeting that can be joined now. */
    private static Exchange.Reply meetingUrl(Exchange ex) {
        String agreementId = AccountHandler.agreementId(ex);
        if (agreementId == null) {
            return notLoggedIn();
        }
        String id = ex.servicePath.split("/")[1];
        for (JsonNode meeting : meetingsOf(ex.server, agreementId)) {
            if (meeting.path("id").asText().equals(id)) {
                if (start(meeting).minusMinutes(MINUTES_BEFORE_JOIN).isAfter(OffsetDateTime.now())) {
                    return Exchange.Reply.badRequest("id", "The meeting cannot be joined yet");
                }
                ObjectNode url = ex.object();
                url.put("meetingUrl", meeting.path("url").asText());
                return Exchange.Reply.ok(url);
            }
        }
        return Exchange.Reply.badRequest("id", "The meeting does not exist");
    }

    /** The agreement's meetings that can be joined now (Overview's activeMeetingCount). */
    private static int activeMeetingCount(BankServer server, String agreementId) {
        int count = 0;
        for (JsonNode meeting : meetingsOf(server, agreementId)) {
            count += start(meeting).minusMinutes(MINUTES_BEFORE_JOIN).isBefore(OffsetDateTime.now()) ? 1 : 0;
        }
        return count;
    }

    // ---------------------------------------------------------------------------------------

    private static ObjectNode status(String message) {
        ObjectNode status = BankServer.JSON.createObjectNode();
        status.put("statusMsg", message);
        return status;
    }

    private static void remove(ArrayNode array, JsonNode element) {
        for (Iterator<JsonNode> it = array.iterator(); it.hasNext(); ) {
            if (it.next() == element) {
                it.remove();
            }
        }
    }
}
