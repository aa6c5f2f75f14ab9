package bankserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

/**
 * The bank server stand-in's paths for the payment agreements part (payment/agreements/*,
 * einvoice/customer-data): the agreement lists with the create actions the bank offers, details
 * with the actions allowed on each agreement, and creating, updating, rejecting the next payment
 * of, blocking, unblocking and deleting agreements, all on server.data.
 * <p>
 * Seed data (stubs/bank-data.json):
 * <ul>
 * <li>"paymentAgreements": the agreements, each with "owner" (the id of the bank agreement in
 * data.agreements it belongs to, see {@link #owner}), "entityKey", "type" (REGULAR_TRANSFER,
 * REGULAR_TRANSFER_3RD_PARTY, BS, AVTALE_GIRO, EINVOICE, EINVOICE_MASTER, ECARD, EFAKTURA_SE),
 * "status" (ACTIVE, BLOCKED, PENDING)
 * and by type: regular transfers "fromAccount", "toAccount", "amount" (øre), "frequency" (id),
 * "nextPaymentDate", "lastPaymentDate" (yyyy-MM-dd or null), "ownMessage", "toMessage",
 * "creditorReference"; BS "creditorName", "fromAccount", "debitorId", "debitorGroup", "customerId";
 * AVTALE_GIRO "creditorName", "creditorAccount", "kid", "debtorAccount", "collectionText",
 * "amountLimit" (øre), "notification"; EINVOICE "creditorName", "phone", "email"; EINVOICE_MASTER
 * "phoneNumber", "emailAddress"; ECARD "creditorName"; EFAKTURA_SE "creditorName", "detailsUrl".
 * BS, AVTALE_GIRO, EINVOICE and ECARD may have a coming payment: "amount" and "nextPaymentDate".</li>
 * <li>"avtaleGiroOffers": AvtaleGiro offers from creditors ("owner", "id", "creditorName",
 * "creditorAccount", "kid", "collectionText", "amountLimit" in øre); creating an agreement from one
 * uses it up.</li>
 * <li>"paymentAgreementSettings": the bank's "currency", the list "sections" (type and title, in
 * order), the "createActions" it offers, the regular transfer "frequencies" (id, label, default),
 * the Betalingsservice creditors ("betalingsserviceCreditors": debitorId, debitorGroup, name) and
 * the Swedish e-faktura "efakturaProviders" (id, name, url) with the customers signed up for
 * e-faktura ("efakturaSignedUp": owners), and the highest entity key number given
 * ("lastEntityNumber").</li>
 * </ul>
 * Regular payments to another person's account are signed (SigningHandler) before they are created
 * or changed.
 */
final class PaymentAgreementHandler implements BankServer.Handler {
    private static final String AGREEMENTS = "paymentAgreements";
    private static final String OFFERS = "avtaleGiroOffers";
    private static final String SETTINGS = "paymentAgreementSettings";
    private static final String BASE = "payment/agreements";
    /** The agreement types and the path segment of their services. */
    private static final String[][] TYPES = {
        {"REGULAR_TRANSFER", "regulartransfers"},
        {"REGULAR_TRANSFER_3RD_PARTY", "regular-transfers-3rd-party"},
        {"BS", "betalingsservice"},
        {"AVTALE_GIRO", "avtalegiro"},
        {"ECARD", "ecards"},
        {"EINVOICE", "einvoices"},
        {"EFAKTURA_SE", "einvoices/se"},
        {"EINVOICE_MASTER", "einvoice-master"},
    };
    /** How many months of banking days the regular transfer options offer. */
    private static final int BANKING_DAY_MONTHS = 13;
    private static final DateTimeFormatter SHOWN_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    @Override
    public void register(BankServer server) {
        server.on("GET", BASE, PaymentAgreementHandler::list);
        server.on("GET", BASE + "/groupedByType", PaymentAgreementHandler::groupedByType);
        server.on("GET", BASE + "/summaries", PaymentAgreementHandler::summaries);
        for (String[] type : TYPES) {
            String path = BASE + "/" + type[1];
            server.on("GET", path, ex -> ofType(ex, type[0]));
            server.on("POST", path + "/details", ex -> details(ex, type[0]));
        }
        for (String type : new String[] {"REGULAR_TRANSFER", "REGULAR_TRANSFER_3RD_PARTY", "BS", "AVTALE_GIRO", "EINVOICE", "EINVOICE_MASTER"}) {
            server.on("POST", BASE + "/" + segment(type) + "/delete", ex -> delete(ex, type));
        }
        for (String type : new String[] {"REGULAR_TRANSFER", "REGULAR_TRANSFER_3RD_PARTY"}) {
            server.on("POST", BASE + "/" + segment(type), ex -> saveRegularTransfer(ex, type, true));
            server.on("PUT", BASE + "/" + segment(type), ex -> action(ex, type) != null ? changeState(ex, type) : saveRegularTransfer(ex, type, false));
            server.on("GET", BASE + "/" + segment(type) + "/options", PaymentAgreementHandler::regularTransferOptions);
        }
        server.on("POST", BASE + "/betalingsservice", ex -> saveBetalingsservice(ex, true));
        server.on("PUT", BASE + "/betalingsservice", ex -> action(ex, "BS") != null ? changeState(ex, "BS") : saveBetalingsservice(ex, false));
        server.on("GET", BASE + "/avtalegiro/offers", PaymentAgreementHandler::avtaleGiroOffers);
        server.on("POST", BASE + "/avtalegiro", PaymentAgreementHandler::createAvtaleGiro);
        server.on("PUT", BASE + "/avtalegiro", ex -> action(ex, "AVTALE_GIRO") != null ? changeState(ex, "AVTALE_GIRO") : updateAvtaleGiro(ex));
        server.on("PUT", BASE + "/einvoices", ex -> action(ex, "EINVOICE") != null ? changeState(ex, "EINVOICE") : updateEinvoice(ex));
        server.on("POST", BASE + "/einvoice-master", ex -> saveEinvoiceMaster(ex, true));
        server.on("PUT", BASE + "/einvoice-master", ex -> saveEinvoiceMaster(ex, false));
        server.on("GET", "einvoice/customer-data", PaymentAgreementHandler::customerData);
        server.on("GET", BASE + "/einvoices/se/providers", PaymentAgreementHandler::efakturaProviders);
        server.on("PUT", BASE + "/einvoices/se", PaymentAgreementHandler::efakturaSignup);
        server.on("PUT", BASE + "/einvoices/se/providers/{providerId}/agreements", PaymentAgreementHandler::createEfaktura);
        server.on("POST", BASE + "/einvoices/se/signup", PaymentAgreementHandler::efakturaProviderSignup);
    }

    // ---- lists -------------------------------------------------------------------------------

    /** GET payment/agreements?withMeta=true: all agreements (PaymentAgreementList). */
    private static Exchange.Reply list(Exchange ex) {
        String owner = owner(ex);
        if (owner == null) {
            return notLoggedIn();
        }
        ObjectNode result = ex.object();
        ArrayNode list = result.putArray("list");
        for (JsonNode section : settings(ex.server).withArray("sections")) {
            for (JsonNode agreement : agreements(ex.server, owner, section.path("type").asText())) {
                list.add(summary(ex.server, agreement));
            }
        }
        result.set("availableActions", availableActions(ex.server, owner));
        return Exchange.Reply.ok(result);
    }

    /** GET payment/agreements/groupedByType: one section per type the bank offers. */
    private static Exchange.Reply groupedByType(Exchange ex) {
        String owner = owner(ex);
        if (owner == null) {
            return notLoggedIn();
        }
        ObjectNode result = ex.object();
        ArrayNode sections = result.putArray("allPaymentAgreements");
        for (JsonNode section : settings(ex.server).withArray("sections")) {
            String type = section.path("type").asText();
            ObjectNode node = sections.addObject();
            node.put("title", section.path("title").asText());
            node.put("type", type);
            ArrayNode items = node.putArray("paymentAgreements");
            for (JsonNode agreement : agreements(ex.server, owner, type)) {
                items.add(summary(ex.server, agreement));
            }
        }
        result.set("availableActions", availableActions(ex.server, owner));
        return Exchange.Reply.ok(result);
    }

    /** GET payment/agreements/summaries: the number of agreements of each type. */
    private static Exchange.Reply summaries(Exchange ex) {
        String owner = owner(ex);
        if (owner == null) {
            return notLoggedIn();
        }
        ArrayNode result = BankServer.JSON.createArrayNode();
        for (JsonNode section : settings(ex.server).withArray("sections")) {
            String type = section.path("type").asText();
            ObjectNode node = result.addObject();
            node.put("type", type);
            node.put("title", section.path("title").asText());
            node.put("count", agreements(ex.server, owner, type).size());
        }
        return Exchange.Reply.ok(result);
    }

    /** GET payment/agreements/{type}: the agreements of one type. */
    private static Exchange.Reply ofType(Exchange ex, String type) {
        String owner = owner(ex);
        if (owner == null) {
            return notLoggedIn();
        }
        ArrayNode result = BankServer.JSON.createArrayNode();
        for (JsonNode agreement : agreements(ex.server, owner, type)) {
            result.add(summary(ex.server, agreement));
        }
        return Exchange.Reply.ok(result);
    }

    /** The create actions offered: a master agreement only without one, AvtaleGiro only with offers. */
    private static ArrayNode availableActions(BankServer server, String owner) {
        ArrayNode actions = BankServer.JSON.createArrayNode();
        for (JsonNode action : settings(server).withArray("createActions")) {
            String name = action.asText();
            if (name.equals("CREATE_EINVOICE_MASTER") && agreements(server, owner, "EINVOICE_MASTER").size() > 0) {
                continue;
            }
            if (name.equals("CREATE_AVTALE_GIRO") && offers(server, owner).size() == 0) {
                continue;
            }
            actions.add(name);
        }
        return actions;
    }

    /** The PaymentAgreement the lists show. */
    private static ObjectNode summary(BankServer server, JsonNode agreement) {
        ObjectNode node = BankServer.JSON.createObjectNode();
        String type = agreement.path("type").asText();
        node.put("entityKey", agreement.path("entityKey").asText());
        node.put("type", type);
        node.put("description", description(server, agreement));
        if (agreement.hasNonNull("amount")) {
            node.set("amount", amount(server, agreement.path("amount").asLong()));
        }
        if (agreement.hasNonNull("frequency")) {
            node.put("paymentFrequencyText", frequencyLabel(server, agreement.path("frequency").asText()));
        }
        node.put("paymentDate", agreement.path("nextPaymentDate").asText(null));
        if (agreement.hasNonNull("detailsUrl")) {
            node.put("detailsUrl", agreement.path("detailsUrl").asText());
        }
        ObjectNode status = node.putObject("status");
        status.put("identifier", agreement.path("status").asText("ACTIVE"));
        status.put("label", statusLabel(agreement));
        return node;
    }

    private static String description(BankServer server, JsonNode agreement) {
        switch (agreement.path("type").asText()) {
            case "REGULAR_TRANSFER":
            case "REGULAR_TRANSFER_3RD_PARTY":
                String ownMessage = agreement.path("ownMessage").asText("");
                return ownMessage.isEmpty() ? "To " + accountName(server, agreement.path("toAccount").asText()) : ownMessage;
            case "EINVOICE_MASTER":
                return "Receive e-invoices";
            default:
                return agreement.path("creditorName").asText();
        }
    }

    private static String statusLabel(JsonNode agreement) {
        switch (agreement.path("status").asText("ACTIVE")) {
            case "BLOCKED":
                return "Blocked";
            case "PENDING":
                return "Awaiting approval";
            default:
                return "Active";
        }
    }

    // ---- details -----------------------------------------------------------------------------

    /** POST payment/agreements/{type}/details, body the entity key: PaymentAgreementDetails. */
    private static Exchange.Reply details(Exchange ex, String type) throws Exception {
        String owner = owner(ex);
        if (owner == null) {
            return notLoggedIn();
        }
        ObjectNode agreement = find(ex.server, owner, type, ex.json().asText());
        if (agreement == null) {
            return notFound();
        }
        BankServer server = ex.server;
        ObjectNode result = ex.object();
        ArrayNode rows = result.putArray("labelValuePair");
        ObjectNode vo = result.putObject("valueObject");
        ArrayNode actions = result.putArray("availableActions");
        vo.put("entityKey", agreement.path("entityKey").asText());
        boolean nextPayment = agreement.hasNonNull("nextPaymentDate");
        switch (type) {
            case "REGULAR_TRANSFER":
            case "REGULAR_TRANSFER_3RD_PARTY":
                row(rows, "From account", accountName(server, agreement.path("fromAccount").asText()));
                row(rows, "To account", accountName(server, agreement.path("toAccount").asText()));
                row(rows, "Amount", formatAmount(agreement.path("amount").asLong()) + " " + currency(server));
                row(rows, "Frequency", frequencyLabel(server, agreement.path("frequency").asText()));
                row(rows, "Next payment", shownDate(agreement.path("nextPaymentDate").asText(null), "-"));
                row(rows, "Last payment", shownDate(agreement.path("lastPaymentDate").asText(null), "No end date"));
                row(rows, "Own text", agreement.path("ownMessage").asText(""));
                row(rows, "Receiver text", agreement.path("toMessage").asText(""));
                if (!agreement.path("creditorReference").asText("").isEmpty()) {
                    row(rows, "Creditor reference", agreement.path("creditorReference").asText());
                }
                vo.put("fromAccount", agreement.path("fromAccount").asText());
                vo.put("toAccount", agreement.path("toAccount").asText());
                vo.set("amount", amount(server, agreement.path("amount").asLong()));
                ObjectNode frequency = vo.putObject("frequency");
                frequency.put("id", agreement.path("frequency").asText());
                frequency.put("label", frequencyLabel(server, agreement.path("frequency").asText()));
                vo.put("nextPaymentDate", agreement.path("nextPaymentDate").asText(null));
                vo.put("lastPaymentDate", agreement.path("lastPaymentDate").asText(null));
                vo.put("ownMessage", agreement.path("ownMessage").asText(null));
                vo.put("toMessage", agreement.path("toMessage").asText(null));
                vo.put("creditorReference", agreement.path("creditorReference").asText(null));
                actions.add("UPDATE");
                break;
            case "BS":
                row(rows, "Creditor", agreement.path("creditorName").asText());
                row(rows, "PBS number", agreement.path("debitorId").asText());
                row(rows, "Debitor group", agreement.path("debitorGroup").asText());
                row(rows, "Customer number", agreement.path("customerId").asText());
                row(rows, "From account", accountName(server, agreement.path("fromAccount").asText()));
                comingPayment(server, rows, agreement);
                vo.put("fromAccount", agreement.path("fromAccount").asText());
                vo.put("debitorId", agreement.path("debitorId").asText());
                vo.put("debitorGroup", agreement.path("debitorGroup").asText());
                vo.put("customerId", agreement.path("customerId").asText());
                actions.add("UPDATE");
                break;
            case "AVTALE_GIRO":
                row(rows, "Creditor", agreement.path("creditorName").asText());
                row(rows, "Creditor account", agreement.path("creditorAccount").asText());
                row(rows, "KID", agreement.path("kid").asText());
                row(rows, "From account", accountName(server, agreement.path("debtorAccount").asText()));
                row(rows, "Collection text", agreement.path("collectionText").asText());
                row(rows, "Amount limit", formatAmount(agreement.path("amountLimit").asLong()) + " " + currency(server));
                row(rows, "Notification", agreement.path("notification").asBoolean() ? "Yes" : "No");
                row(rows, "Status", statusLabel(agreement));
                comingPayment(server, rows, agreement);
                vo.set("amountLimit", amount(server, agreement.path("amountLimit").asLong()));
                vo.put("collectionText", agreement.path("collectionText").asText());
                vo.put("notification", agreement.path("notification").asBoolean());
                actions.add("UPDATE");
                actions.add("BLOCKED".equals(agreement.path("status").asText()) ? "UNBLOCK" : "BLOCK");
                break;
            case "EINVOICE":
                row(rows, "Creditor", agreement.path("creditorName").asText());
                row(rows, "Phone number", agreement.path("phone").asText(""));
                row(rows, "E-mail address", agreement.path("email").asText(""));
                comingPayment(server, rows, agreement);
                vo.put("creditorName", agreement.path("creditorName").asText());
                vo.put("phone", agreement.path("phone").asText(null));
                vo.put("email", agreement.path("email").asText(null));
                actions.add("UPDATE");
                break;
            case "EINVOICE_MASTER":
                row(rows, "Phone number", agreement.path("phoneNumber").asText(""));
                row(rows, "E-mail address", agreement.path("emailAddress").asText(""));
                vo.put("creditorName", description(server, agreement));
                ObjectNode notification = vo.putObject("notification");
                notification.put("phoneNumber", agreement.path("phoneNumber").asText(null));
                notification.put("emailAddress", agreement.path("emailAddress").asText(null));
                actions.add("UPDATE");
                break;
            default:
                row(rows, "Creditor", agreement.path("creditorName").asText());
                row(rows, "Status", statusLabel(agreement));
                comingPayment(server, rows, agreement);
                return Exchange.Reply.ok(result);
        }
        if (nextPayment) {
            actions.add("REJECT_PAYMENT");
        }
        actions.add("DELETE");
        return Exchange.Reply.ok(result);
    }

    private static void comingPayment(BankServer server, ArrayNode rows, JsonNode agreement) {
        if (agreement.hasNonNull("nextPaymentDate")) {
            row(rows, "Next payment", shownDate(agreement.path("nextPaymentDate").asText(), null));
            row(rows, "Amount", formatAmount(agreement.path("amount").asLong()) + " " + currency(server));
        }
    }

    private static void row(ArrayNode rows, String label, String value) {
        ObjectNode row = rows.addObject();
        row.put("label", label);
        row.put("value", value);
    }

    // ---- delete, reject, block ---------------------------------------------------------------

    /** POST payment/agreements/{type}/delete, body the entity key. */
    private static Exchange.Reply delete(Exchange ex, String type) throws Exception {
        String owner = owner(ex);
        if (owner == null) {
            return notLoggedIn();
        }
        String entityKey = ex.json().asText();
        Iterator<JsonNode> agreements = ex.server.data.withArray(AGREEMENTS).elements();
        while (agreements.hasNext()) {
            JsonNode agreement = agreements.next();
            if (isAgreement(agreement, owner, type) && entityKey.equals(agreement.path("entityKey").asText())) {
                agreements.remove();
                BankServer.log("payment agreement " + entityKey + " deleted");
                return Exchange.Reply.ok(statusMessage("The agreement has been deleted"));
            }
        }
        return notFound();
    }

    private static String action(Exchange ex, String type) {
        return ex.param("action");
    }

    /**
     * PUT payment/agreements/{type}?action=REJECT|BLOCK|UNBLOCK, body the entity key. REJECT skips
     * the next payment: a regular transfer moves on to the payment after it, other agreements drop
     * the coming collection.
     */
    private static Exchange.Reply changeState(Exchange ex, String type) throws Exception {
        String owner = owner(ex);
        if (owner == null) {
            return notLoggedIn();
        }
        ObjectNode agreement = find(ex.server, owner, type, ex.json().asText());
        if (agreement == null) {
            return notFound();
        }
        String action = ex.param("action");
        switch (action) {
            case "REJECT":
                if (!agreement.hasNonNull("nextPaymentDate")) {
                    return Exchange.Reply.badRequest("action", "There is no coming payment to reject");
                }
                if (type.startsWith("REGULAR_TRANSFER")) {
                    LocalDate next = followingPayment(ex.server, agreement.path("frequency").asText(),
                        LocalDate.parse(agreement.path("nextPaymentDate").asText()));
                    String last = agreement.path("lastPaymentDate").asText(null);
                    if (last != null && next.isAfter(LocalDate.parse(last))) {
                        agreement.putNull("nextPaymentDate");
                    } else {
                        agreement.put("nextPaymentDate", next.toString());
                    }
                } else {
                    agreement.putNull("nextPaymentDate");
                    agreement.putNull("amount");
                }
                return Exchange.Reply.ok(statusMessage("The next payment has been rejected"));
            case "BLOCK":
            case "UNBLOCK":
                if (!type.equals("AVTALE_GIRO")) {
                    return Exchange.Reply.badRequest("action", "Only AvtaleGiro agreements can be blocked");
                }
                agreement.put("status", action.equals("BLOCK") ? "BLOCKED" : "ACTIVE");
                return Exchange.Reply.ok(statusMessage(action.equals("BLOCK") ? "The agreement has been blocked" : "The agreement has been unblocked"));
            default:
                return Exchange.Reply.badRequest("action", "Unknown action " + action);
        }
    }

    // ---- regular transfers -------------------------------------------------------------------

    /**
     * POST (create) or PUT (update) a regular transfer (ValueObjectRegularTransfer). A transfer
     * between own accounts is saved at once; a payment to another person's account is signed
     * first.
     */
    private static Exchange.Reply saveRegularTransfer(Exchange ex, String type, boolean create) throws Exception {
        String owner = owner(ex);
        if (owner == null) {
            return notLoggedIn();
        }
        JsonNode vo = ex.json();
        ObjectNode agreement = null;
        if (!create) {
            agreement = find(ex.server, owner, type, vo.path("entityKey").asText());
            if (agreement == null) {
                return notFound();
            }
        }
        JsonNode from = ownAccount(ex, vo.path("fromAccount").asText(null));
        if (from == null) {
            return Exchange.Reply.badRequest("fromAccount", "Choose one of your own accounts to pay from");
        }
        String toKey = accountKey(vo.path("toAccount").asText(null));
        if (toKey == null) {
            return Exchange.Reply.badRequest("toAccount", "The receiver's account number is not valid");
        }
        JsonNode toOwn = ownAccount(ex, toKey);
        if (type.equals("REGULAR_TRANSFER") && toOwn == null) {
            return Exchange.Reply.badRequest("toAccount", "A regular transfer goes to one of your own accounts");
        }
        // an own account is kept under its id, as the app's account lists name it
        String toAccount = toOwn != null ? toOwn.path("id").asText() : toKey;
        if (toKey.equals(accountKey(from.path("id").asText()))) {
            return Exchange.Reply.badRequest("toAccount", "The accounts must not be the same");
        }
        long amount = vo.path("amount").path("value").asLong();
        if (amount <= 0) {
            return Exchange.Reply.badRequest("amount", "Enter an amount greater than 0");
        }
        String frequency = vo.path("frequency").path("id").asText(null);
        if (frequency == null || frequencyLabel(ex.server, frequency) == null) {
            return Exchange.Reply.badRequest("frequency", "Choose a frequency");
        }
        LocalDate next = date(vo.path("nextPaymentDate").asText(null));
        if (next != null && frequency.equals("MONTHLY_ULTIMO")) {
            next = lastBankingDay(next);
        }
        if (next == null || next.isBefore(LocalDate.now())) {
            return Exchange.Reply.badRequest("nextPaymentDate", "The next payment must be today or later");
        }
        String lastText = vo.path("lastPaymentDate").asText("");
        LocalDate last = lastText.isEmpty() ? null : date(lastText);
        if (last != null && frequency.equals("MONTHLY_ULTIMO")) {
            last = lastBankingDay(last);
        }
        if (!lastText.isEmpty() && (last == null || last.isBefore(next))) {
            return Exchange.Reply.badRequest("lastPaymentDate", "The last payment must not be before the next payment");
        }
        String reference = vo.path("creditorReference").asText("");
        if (!reference.isEmpty() && (reference.length() < 4 || reference.length() > 35)) {
            return Exchange.Reply.badRequest("creditorReference", "The creditor reference must be 4 to 35 characters");
        }
        ObjectNode target = agreement != null ? agreement : BankServer.JSON.createObjectNode();
        final LocalDate firstPayment = next;
        final LocalDate lastPayment = last;
        Runnable save = () -> {
            target.put("fromAccount", from.path("id").asText());
            target.put("toAccount", toAccount);
            target.put("amount", amount);
            target.put("frequency", frequency);
            target.put("nextPaymentDate", firstPayment.toString());
            target.put("lastPaymentDate", lastPayment == null ? null : lastPayment.toString());
            target.put("ownMessage", vo.path("ownMessage").asText(""));
            target.put("toMessage", vo.path("toMessage").asText(""));
            target.put("creditorReference", reference);
            if (create) {
                add(ex.server, owner, type, target);
            }
        };
        String done = create ? "The agreement has been created" : "The agreement has been changed";
        if (type.equals("REGULAR_TRANSFER_3RD_PARTY")) {
            String text = "Regular payment of " + formatAmount(amount) + " " + currency(ex.server) + " "
                + frequencyLabel(ex.server, frequency).toLowerCase() + " to " + accountName(ex.server, toAccount);
            return SigningHandler.signingNeeded(ex, text, () -> {
                save.run();
                return statusMessage(done);
            });
        }
        save.run();
        return Exchange.Reply.ok(statusMessage(done));
    }

    /** GET payment/agreements/{regular transfer type}/options: frequencies and banking days. */
    private static Exchange.Reply regularTransferOptions(Exchange ex) {
        if (owner(ex) == null) {
            return notLoggedIn();
        }
        ObjectNode result = ex.object();
        ArrayNode frequencies = result.putArray("frequencyModelList");
        for (JsonNode frequency : settings(ex.server).withArray("frequencies")) {
            ObjectNode model = frequencies.addObject();
            ObjectNode node = model.putObject("frequency");
            node.put("id", frequency.path("id").asText());
            node.put("label", frequency.path("label").asText());
            model.put("default", frequency.path("default").asBoolean());
        }
        ArrayNode days = result.putObject("bankingDaysModel").putArray("bankingDays");
        LocalDate end = LocalDate.now().plusMonths(BANKING_DAY_MONTHS);
        for (LocalDate day = LocalDate.now(); !day.isAfter(end); day = day.plusDays(1)) {
            if (isBankingDay(day)) {
                days.add(day.toString());
            }
        }
        return Exchange.Reply.ok(result);
    }

    /** The payment after the given one for the frequency. */
    private static LocalDate followingPayment(BankServer server, String frequency, LocalDate payment) {
        return laterPayment(frequency, payment, 1);
    }

    /** The payment the given number of periods of the frequency after the given one. */
    private static LocalDate laterPayment(String frequency, LocalDate payment, int periods) {
        switch (frequency) {
            case "WEEKLY":
                return payment.plusWeeks(periods);
            case "EVERY_SECOND_WEEK":
                return payment.plusWeeks(2L * periods);
            case "QUARTERLY":
                return payment.plusMonths(3L * periods);
            case "HALF_YEARLY":
                return payment.plusMonths(6L * periods);
            case "YEARLY":
                return payment.plusYears(periods);
            case "MONTHLY_ULTIMO":
                return lastBankingDay(payment.plusMonths(periods));
            default:
                return payment.plusMonths(periods);
        }
    }

    private static boolean isBankingDay(LocalDate day) {
        return day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY;
    }

    private static LocalDate lastBankingDay(LocalDate inMonth) {
        LocalDate day = inMonth.withDayOfMonth(inMonth.lengthOfMonth());
        while (!isBankingDay(day)) {
            day = day.minusDays(1);
        }
        return day;
    }

    private static String frequencyLabel(BankServer server, String id) {
        for (JsonNode frequency : settings(server).withArray("frequencies")) {
            if (frequency.path("id").asText().equals(id)) {
                return frequency.path("label").asText();
            }
        }
        return null;
    }

    // ---- Betalingsservice --------------------------------------------------------------------

    /**
     * POST (create) or PUT (update) a Betalingsservice agreement. A new one must name a creditor
     * known to Betalingsservice (PBS number and debitor group); an existing one can only move to
     * another account.
     */
    private static Exchange.Reply saveBetalingsservice(Exchange ex, boolean create) throws Exception {
        String owner = owner(ex);
        if (owner == null) {
            return notLoggedIn();
        }
        JsonNode vo = ex.json();
        JsonNode from = ownAccount(ex, vo.path("fromAccount").asText(null));
        if (from == null) {
            return Exchange.Reply.badRequest("fromAccount", "Choose one of your own accounts to pay from");
        }
        if (!create) {
            ObjectNode agreement = find(ex.server, owner, "BS", vo.path("entityKey").asText());
            if (agreement == null) {
                return notFound();
            }
            agreement.put("fromAccount", from.path("id").asText());
            return Exchange.Reply.ok(statusMessage("The agreement has been changed"));
        }
        String debitorId = vo.path("debitorId").asText("");
        String debitorGroup = vo.path("debitorGroup").asText("");
        String customerId = vo.path("customerId").asText("").trim();
        JsonNode creditor = null;
        for (JsonNode known : settings(ex.server).withArray("betalingsserviceCreditors")) {
            if (known.path("debitorId").asText().equals(debitorId)) {
                creditor = known;
            }
        }
        if (creditor == null) {
            return Exchange.Reply.badRequest("debitorId", "No creditor has PBS number " + debitorId);
        }
        if (!creditor.path("debitorGroup").asText().equals(debitorGroup)) {
            return Exchange.Reply.badRequest("debitorGroup", "Debitor group " + debitorGroup + " is not one of " + creditor.path("name").asText() + "'s");
        }
        if (customerId.isEmpty()) {
            return Exchange.Reply.badRequest("customerId", "Enter your customer number");
        }
        for (JsonNode agreement : agreements(ex.server, owner, "BS")) {
            if (agreement.path("debitorId").asText().equals(debitorId) && agreement.path("customerId").asText().equals(customerId)) {
                return Exchange.Reply.badRequest("customerId", "You already have this agreement");
            }
        }
        ObjectNode agreement = BankServer.JSON.createObjectNode();
        agreement.put("creditorName", creditor.path("name").asText());
        agreement.put("fromAccount", from.path("id").asText());
        agreement.put("debitorId", debitorId);
        agreement.put("debitorGroup", debitorGroup);
        agreement.put("customerId", customerId);
        add(ex.server, owner, "BS", agreement);
        return Exchange.Reply.ok(statusMessage("The agreement with " + creditor.path("name").asText() + " has been created"));
    }

    // ---- AvtaleGiro --------------------------------------------------------------------------

    /** GET payment/agreements/avtalegiro/offers: the offers not taken yet (ValueObjectNewAvtaleGiro[]). */
    private static Exchange.Reply avtaleGiroOffers(Exchange ex) {
        String owner = owner(ex);
        if (owner == null) {
            return notLoggedIn();
        }
        ArrayNode result = BankServer.JSON.createArrayNode();
        for (JsonNode offer : offers(ex.server, owner)) {
            ObjectNode node = result.addObject();
            node.put("id", offer.path("id").asText());
            node.put("creditorName", offer.path("creditorName").asText());
            node.put("creditorAccount", offer.path("creditorAccount").asText());
            node.put("kid", offer.path("kid").asText());
            node.put("collectionText", offer.path("collectionText").asText());
            node.set("amountLimit", amount(ex.server, offer.path("amountLimit").asLong()));
            node.put("notification", true);
            node.put("masterAgreementAccepted", false);
        }
        return Exchange.Reply.ok(result);
    }

    /** POST payment/agreements/avtalegiro: an agreement from an offer, once the terms are accepted. */
    private static Exchange.Reply createAvtaleGiro(Exchange ex) throws Exception {
        String owner = owner(ex);
        if (owner == null) {
            return notLoggedIn();
        }
        JsonNode vo = ex.json();
        String id = vo.path("id").asText();
        JsonNode offer = null;
        for (JsonNode candidate : offers(ex.server, owner)) {
            if (candidate.path("id").asText().equals(id)) {
                offer = candidate;
            }
        }
        if (offer == null) {
            return Exchange.Reply.badRequest("id", "The offer is no longer available");
        }
        if (!vo.path("masterAgreementAccepted").asBoolean()) {
            return Exchange.Reply.badRequest("masterAgreementAccepted", "Accept the terms for AvtaleGiro");
        }
        JsonNode debtor = ownAccount(ex, vo.path("debtorAccount").asText(null));
        if (debtor == null) {
            return Exchange.Reply.badRequest("debtorAccount", "Choose one of your own accounts to pay from");
        }
        long limit = vo.path("amountLimit").path("value").asLong();
        if (limit <= 0) {
            return Exchange.Reply.badRequest("amountLimit", "Enter an amount limit greater than 0");
        }
        String collectionText = vo.path("collectionText").asText("");
        if (collectionText.isEmpty()) {
            return Exchange.Reply.badRequest("collectionText", "Enter a collection text");
        }
        ObjectNode agreement = BankServer.JSON.createObjectNode();
        agreement.put("creditorName", offer.path("creditorName").asText());
        agreement.put("creditorAccount", offer.path("creditorAccount").asText());
        agreement.put("kid", offer.path("kid").asText());
        agreement.put("debtorAccount", debtor.path("id").asText());
        agreement.put("collectionText", collectionText);
        agreement.put("amountLimit", limit);
        agreement.put("notification", vo.path("notification").asBoolean());
        add(ex.server, owner, "AVTALE_GIRO", agreement);
        ((ObjectNode) offer).put("taken", true);
        return Exchange.Reply.ok(statusMessage("The AvtaleGiro agreement with " + offer.path("creditorName").asText() + " has been created"));
    }

    /** PUT payment/agreements/avtalegiro: amount limit, collection text and notification. */
    private static Exchange.Reply updateAvtaleGiro(Exchange ex) throws Exception {
        String owner = owner(ex);
        if (owner == null) {
            return notLoggedIn();
        }
        JsonNode vo = ex.json();
        ObjectNode agreement = find(ex.server, owner, "AVTALE_GIRO", vo.path("entityKey").asText());
        if (agreement == null) {
            return notFound();
        }
        long limit = vo.path("amountLimit").path("value").asLong();
        if (limit <= 0) {
            return Exchange.Reply.badRequest("amountLimit", "Enter an amount limit greater than 0");
        }
        String collectionText = vo.path("collectionText").asText("");
        if (collectionText.isEmpty()) {
            return Exchange.Reply.badRequest("collectionText", "Enter a collection text");
        }
        agreement.put("amountLimit", limit);
        agreement.put("collectionText", collectionText);
        agreement.put("notification", vo.path("notification").asBoolean());
        return Exchange.Reply.ok(statusMessage("The agreement has been changed"));
    }

    // ---- e-invoices --------------------------------------------------------------------------

    /** PUT payment/agreements/einvoices: the contact the creditor uses. */
    private static Exchange.Reply updateEinvoice(Exchange ex) throws Exception {
        String owner = owner(ex);
        if (owner == null) {
            return notLoggedIn();
        }
        JsonNode vo = ex.json();
        ObjectNode agreement = find(ex.server, owner, "EINVOICE", vo.path("entityKey").asText());
        if (agreement == null) {
            return notFound();
        }
        String phone = vo.path("phone").asText("").trim();
        String email = vo.path("email").asText("").trim();
        if (phone.isEmpty()) {
            return Exchange.Reply.badRequest("phone", "Enter a phone number");
        }
        if (!email.contains("@")) {
            return Exchange.Reply.badRequest("email", "Enter a valid e-mail address");
        }
        agreement.put("phone", phone);
        agreement.put("email", email);
        return Exchange.Reply.ok(statusMessage("The agreement has been changed"));
    }

    /** POST (sign up) or PUT (change contact) the e-invoice master agreement. */
    private static Exchange.Reply saveEinvoiceMaster(Exchange ex, boolean create) throws Exception {
        String owner = owner(ex);
        if (owner == null) {
            return notLoggedIn();
        }
        JsonNode vo = ex.json();
        String phone = vo.path("notification").path("phoneNumber").asText("").trim();
        String email = vo.path("notification").path("emailAddress").asText("").trim();
        if (phone.isEmpty() && email.isEmpty()) {
            return Exchange.Reply.badRequest("notification", "Enter a phone number or an e-mail address");
        }
        if (!email.isEmpty() && !email.contains("@")) {
            return Exchange.Reply.badRequest("emailAddress", "Enter a valid e-mail address");
        }
        ObjectNode agreement;
        if (create) {
            if (agreements(ex.server, owner, "EINVOICE_MASTER").size() > 0) {
                return Exchange.Reply.badRequest("entityKey", "You are already signed up for e-invoices");
            }
            agreement = BankServer.JSON.createObjectNode();
        } else {
            agreement = find(ex.server, owner, "EINVOICE_MASTER", vo.path("entityKey").asText());
            if (agreement == null) {
                return notFound();
            }
        }
        agreement.put("phoneNumber", phone);
        agreement.put("emailAddress", email);
        if (create) {
            add(ex.server, owner, "EINVOICE_MASTER", agreement);
            return Exchange.Reply.ok(statusMessage("You are signed up for e-invoices"));
        }
        return Exchange.Reply.ok(statusMessage("The agreement has been changed"));
    }

    /** GET einvoice/customer-data: the contact data of the logged-in customer. */
    private static Exchange.Reply customerData(Exchange ex) {
        JsonNode customer = customer(ex);
        if (customer == null || owner(ex) == null) {
            return notLoggedIn();
        }
        ObjectNode result = ex.object();
        result.put("emailAddress", customer.path("emailAddress").asText(null));
        result.put("phoneNumber", customer.path("phoneNumber").asText(null));
        return Exchange.Reply.ok(result);
    }

    /** GET payment/agreements/einvoices/se/providers; a customer not signed up for e-faktura is asked to. */
    private static Exchange.Reply efakturaProviders(Exchange ex) {
        String owner = owner(ex);
        if (owner == null) {
            return notLoggedIn();
        }
        if (!signedUpForEfaktura(ex.server, owner)) {
            return Exchange.Reply.action("SIGN_UP_FOR_EINVOICE_SE", null, null);
        }
        ArrayNode result = BankServer.JSON.createArrayNode();
        for (JsonNode provider : settings(ex.server).withArray("efakturaProviders")) {
            ObjectNode node = result.addObject();
            node.put("id", provider.path("id").asText());
            node.put("name", provider.path("name").asText());
        }
        return Exchange.Reply.ok(result);
    }

    /** PUT payment/agreements/einvoices/se: signs the customer up for e-faktura. */
    private static Exchange.Reply efakturaSignup(Exchange ex) {
        String owner = owner(ex);
        if (owner == null) {
            return notLoggedIn();
        }
        if (!signedUpForEfaktura(ex.server, owner)) {
            settings(ex.server).withArray("efakturaSignedUp").add(owner);
        }
        return Exchange.Reply.ok(statusMessage("You are signed up for e-invoices"));
    }

    /**
     * PUT payment/agreements/einvoices/se/providers/{providerId}/agreements: a pending agreement
     * with the provider and the ticket the app posts to the provider's sign-up page.
     */
    private static Exchange.Reply createEfaktura(Exchange ex) {
        String owner = owner(ex);
        if (owner == null) {
            return notLoggedIn();
        }
        String[] segments = ex.servicePath.split("/");
        String providerId = segments[segments.length - 2];
        JsonNode provider = null;
        for (JsonNode candidate : settings(ex.server).withArray("efakturaProviders")) {
            if (candidate.path("id").asText().equals(providerId)) {
                provider = candidate;
            }
        }
        if (provider == null) {
            return Exchange.Reply.badRequest("providerId", "Unknown provider");
        }
        ObjectNode agreement = BankServer.JSON.createObjectNode();
        agreement.put("creditorName", provider.path("name").asText());
        agreement.put("detailsUrl", provider.path("url").asText());
        agreement.put("status", "PENDING");
        agreement.put("ticket", UUID.randomUUID().toString());
        add(ex.server, owner, "EFAKTURA_SE", agreement);
        ObjectNode ticket = ex.object();
        ticket.put("ticket", agreement.path("ticket").asText());
        ticket.put("signupLink", ex.server.rootUrl() + "/efaktura/" + BASE + "/einvoices/se/signup");
        return Exchange.Reply.ok(ticket);
    }

    /** The provider's sign-up page (posted by the app's WebView with the ticket): activates the agreement. */
    private static Exchange.Reply efakturaProviderSignup(Exchange ex) {
        String ticket = ex.param("ticket");
        for (JsonNode agreement : ex.server.data.withArray(AGREEMENTS)) {
            if (ticket != null && ticket.equals(agreement.path("ticket").asText())) {
                ((ObjectNode) agreement).put("status", "ACTIVE");
                ((ObjectNode) agreement).remove("ticket");
                return Exchange.Reply.ok("<html><body><p>Your e-invoice agreement with " + agreement.path("creditorName").asText()
                    + " is ready.</p></body></html>").header("Content-Type", "text/html; charset=UTF-8");
            }
        }
        return Exchange.Reply.status(404, "<html><body><p>Unknown ticket.</p></body></html>").header("Content-Type", "text/html; charset=UTF-8");
    }

    private static boolean signedUpForEfaktura(BankServer server, String owner) {
        for (JsonNode signedUp : settings(server).withArray("efakturaSignedUp")) {
            if (signedUp.asText().equals(owner)) {
                return true;
            }
        }
        return false;
    }

    // ---- state -------------------------------------------------------------------------------

    private static String segment(String type) {
        for (String[] known : TYPES) {
            if (known[0].equals(type)) {
                return known[1];
            }
        }
        throw new IllegalArgumentException(type);
    }

    private static ObjectNode settings(BankServer server) {
        return server.data.with(SETTINGS);
    }

    private static boolean isAgreement(JsonNode agreement, String owner, String type) {
        return owner.equals(agreement.path("owner").asText()) && type.equals(agreement.path("type").asText());
    }

    private static ArrayNode agreements(BankServer server, String owner, String type) {
        ArrayNode result = BankServer.JSON.createArrayNode();
        for (JsonNode agreement : server.data.withArray(AGREEMENTS)) {
            if (isAgreement(agreement, owner, type)) {
                result.add(paidUp(server, (ObjectNode) agreement));
            }
        }
        return result;
    }

    private static ObjectNode find(BankServer server, String owner, String type, String entityKey) {
        for (JsonNode agreement : server.data.withArray(AGREEMENTS)) {
            if (isAgreement(agreement, owner, type) && agreement.path("entityKey").asText().equals(entityKey)) {
                return paidUp(server, (ObjectNode) agreement);
            }
        }
        return null;
    }

    /**
     * Moves a recurring agreement's next payment past the payments whose date has come (they are
     * made), ending it after its last payment date.
     */
    private static ObjectNode paidUp(BankServer server, ObjectNode agreement) {
        LocalDate next = date(agreement.path("nextPaymentDate").asText(null));
        String frequency = agreement.path("frequency").asText(null);
        if (next == null || frequency == null) {
            return agreement;
        }
        LocalDate last = date(agreement.path("lastPaymentDate").asText(null));
        LocalDate first = next;
        for (int payments = 1; next != null && next.isBefore(LocalDate.now()); payments++) {
            next = laterPayment(frequency, first, payments);
            if (last != null && next.isAfter(last)) {
                next = null;
            }
        }
        agreement.put("nextPaymentDate", next == null ? null : next.toString());
        return agreement;
    }

    /**
     * Stores a new agreement of the owner under an entity key no agreement has had (settings
     * "lastEntityNumber" remembers the highest one given).
     */
    private static void add(BankServer server, String owner, String type, ObjectNode agreement) {
        int highest = settings(server).path("lastEntityNumber").asInt(1000);
        for (JsonNode existing : server.data.withArray(AGREEMENTS)) {
            String key = existing.path("entityKey").asText();
            if (key.matches("PA\\d+")) {
                highest = Math.max(highest, Integer.parseInt(key.substring(2)));
            }
        }
        settings(server).put("lastEntityNumber", highest + 1);
        agreement.put("owner", owner);
        agreement.put("entityKey", "PA" + (highest + 1));
        agreement.put("type", type);
        if (!agreement.has("status")) {
            agreement.put("status", "ACTIVE");
        }
        server.data.withArray(AGREEMENTS).add(agreement);
        BankServer.log("payment agreement " + agreement.path("entityKey").asText() + " (" + type + ") created");
    }

    private static ArrayNode offers(BankServer server, String owner) {
        ArrayNode result = BankServer.JSON.createArrayNode();
        for (JsonNode offer : server.data.withArray(OFFERS)) {
            if (owner.equals(offer.path("owner").asText()) && !offer.path("taken").asBoolean()) {
                result.add(offer);
            }
        }
        return result;
    }

    // ---- session, accounts, amounts ----------------------------------------------------------

    /** The logged-in customer (session attribute "customer", a node of data.customers), or null. */
    private static JsonNode customer(Exchange ex) {
        BankServer.Session session = ex.existingSession();
        return session == null ? null : session.get("customer");
    }

    /**
     * The bank agreement the payment agreements belong to: the id of the agreement the session's
     * customer has chosen (LoginHandler's "agreementId"); null when nobody is logged in.
     */
    private static String owner(Exchange ex) {
        return customer(ex) == null ? null : AccountHandler.agreementId(ex);
    }

    /** One of the accounts of the session's agreement by its id in any notation, or null. */
    private static JsonNode ownAccount(Exchange ex, String id) {
        return id == null ? null : AccountHandler.ownAccount(ex, id);
    }

    /**
     * An account id as registration number (4 digits), a dot and the account number without
     * leading zeros, whatever the notation: "9860.0012345", "9860 0012345" and "98600012345" all
     * give "9860.12345". Null when it has no account number.
     */
    static String accountKey(String id) {
        if (id == null) {
            return null;
        }
        String reg;
        String number;
        int dot = id.indexOf('.');
        if (dot >= 0) {
            reg = id.substring(0, dot).replaceAll("\\D", "");
            number = id.substring(dot + 1).replaceAll("\\D", "");
        } else {
            String digits = id.replaceAll("\\D", "");
            reg = digits.length() > 4 ? digits.substring(0, 4) : digits;
            number = digits.length() > 4 ? digits.substring(4) : "";
        }
        number = number.replaceFirst("^0+", "");
        if (reg.isEmpty() || number.isEmpty()) {
            return null;
        }
        return "0000".substring(Math.min(4, reg.length())) + reg + "." + number;
    }

    /** An account's name when it is one of the bank's accounts, else its number. */
    private static String accountName(BankServer server, String id) {
        String key = accountKey(id);
        for (JsonNode account : server.data.withArray("accounts")) {
            if (key != null && key.equals(accountKey(account.path("regNo").asText() + "." + account.path("accountNo").asText()))) {
                return account.path("name").asText(key);
            }
        }
        return key == null ? "" : key.replace('.', ' ');
    }

    private static String currency(BankServer server) {
        return settings(server).path("currency").asText("DKK");
    }

    /** An Amount as the app reads it, from a value in øre. */
    private static ObjectNode amount(BankServer server, long value) {
        ObjectNode amount = BankServer.JSON.createObjectNode();
        amount.put("value", value);
        amount.put("scale", 2);
        amount.put("currency", currency(server));
        amount.put("localizedValue", formatAmount(value));
        amount.put("localizedValueWithCurrency", formatAmount(value) + " " + currency(server));
        amount.put("roundedAmountWithCurrencySymbol", String.format(Locale.ROOT, "%,d", Math.round(value / 100.0)).replace(',', '.') + " kr.");
        return amount;
    }

    /** Danish notation: 123456 øre gives "1.234,56". */
    private static String formatAmount(long value) {
        String whole = String.format(Locale.ROOT, "%,d", Math.abs(value) / 100).replace(',', '.');
        return (value < 0 ? "-" : "") + whole + "," + String.format("%02d", Math.abs(value) % 100);
    }

    /** A yyyy-MM-dd date as the app shows dates (dd-MM-yyyy), or the given text without a date. */
    private static String shownDate(String text, String none) {
        LocalDate date = date(text);
        return date == null ? none : date.format(SHOWN_DATE);
    }

    private static LocalDate date(String text) {
        try {
            return text == null ? null : LocalDate.parse(text);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static ObjectNode statusMessage(String text) {
        ObjectNode message = BankServer.JSON.createObjectNode();
        message.put("statusMsg", text);
        return message;
    }

    private static Exchange.Reply notLoggedIn() {
        return Exchange.Reply.error(401, "You are not logged in");
    }

    private static Exchange.Reply notFound() {
        return Exchange.Reply.badRequest("entityKey", "The agreement was not found");
    }
}
