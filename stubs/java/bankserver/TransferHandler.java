package bankserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The bank server stand-in's paths for the transfers part: transfers (payment/createTransfer, also
 * the quick transfer), the saved transfer creditors, the outbox (payments waiting to be paid: list,
 * details, add, update, pay, delete) with its receipts, and the exchange rates.
 *
 * <p>Its data (top-level keys of stubs/bank-data.json):
 * <ul>
 * <li>"transferCreditors": the saved creditors of transfers as the app reads them
 * (CreditorListTransfer: creditorId, name, payments[CreditorPayment: creditorId,
 * creditorPaymentId, creditorName, description, amount, paymentDate, creditorResource{id,
 * paymentResourceType "ACCOUNT", message}, debtorResource{id, message}, duplicateConfirmed]) plus
 * "agreementId", the agreement that saved it.</li>
 * <li>"outbox": the payments waiting to be paid: {"entityKey": {"outboxId": "o1"},
 * "agreementId", "payment": the payment as the app sends it: a transfer (amount, paymentDate
 * "yyyy-MM-dd", debtorResource{id, message}, creditorResource{id, message, paymentResourceType
 * "ACCOUNT", creditorReference, endToEndReference, creditorTemplate}, clearingChoice,
 * duplicateConfirmed) or a payment card (creditorResource{paymentResourceType "PAYMENT_CARD", id,
 * creditorType, debtorIdentifier, creditorName, message, receiptChoice}, invoice)}.</li>
 * <li>"outboxReceipts": what paying from the outbox did, newest first: {"id", "agreementId",
 * "received" ("dd-MM-yyyy HH:mm"), "lineItems": [{"entityKey", "status" (APPROVED: paid,
 * WAITING: to be paid on its later date, REJECTED: refused, it stays in the outbox),
 * "debtorAccountText", "amount" (øre), "currency", "paymentDate", "details": [{"label",
 * "value"}]}]}.</li>
 * <li>"currencies": the exchange rates: {"currencyCode", "localizedCurrencyName", "rate" (in DKK for
 * "unit" units of the currency), "unit", "transfer" (offered for transfers)}.</li>
 * <li>"transferHistory": the transfers made while the server runs, for the duplicate check.</li>
 * </ul>
 * Money moves on the accounts of "accounts" as AccountHandler describes it: today's transfer books
 * a movement on both accounts (only on the debtor's when the receiver is in another bank), a later
 * one waits among the debtor account's "futurePayments". Amounts are in øre (scale 2); the app
 * sends dates as [y, m, d]. A transfer to an account that is not the customer's own must be signed.
 */
final class TransferHandler implements BankServer.Handler {
    private static final String CREDITORS = "transferCreditors";
    private static final String OUTBOX = "outbox";
    private static final String RECEIPTS = "outboxReceipts";
    private static final String CURRENCIES = "currencies";
    private static final String HISTORY = "transferHistory";
    private static final DateTimeFormatter RECEIVED = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
    private static final DateTimeFormatter SHOWN_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    private BankServer server;

    @Override
    public void register(BankServer server) {
        this.server = server;
        resolveSeedDates();
        server.on("POST", "payment/createTransfer", this::createTransfer);
        server.on("GET", "miscellaneous/creditor/transfer/list", this::creditors);
        server.on("GET", "miscellaneous/creditor/transfer/names", this::creditorNames);
        server.on("DELETE", "miscellaneous/creditor/{creditorId}/transfers/{creditorPaymentId}", this::deleteCreditorPayment);
        server.on("GET", "currency/currencies", ex -> currencies(ex, false));
        server.on("GET", "currency/currencies/transfer", ex -> currencies(ex, true));
        server.on("GET", "outbox/list", this::outboxList);
        server.on("POST", "outbox/transferdetails", this::outboxDetails);
        server.on("POST", "outbox/paymentcarddetails", this::outboxDetails);
        server.on("POST", "outbox/createtransfer", this::createOutboxTransfer);
        server.on("POST", "outbox/updatetransfer", this::updateOutboxTransfer);
        server.on("POST", "outbox/createpayment", this::createOutboxPayment);
        server.on("POST", "outbox/updatepayment", this::updateOutboxPayment);
        server.on("POST", "outbox/paypayments", this::payOutbox);
        server.on("POST", "outbox/delete", this::deleteOutbox);
        server.on("GET", "outbox/receipts", this::receipts);
        server.on("GET", "outbox/receipts/{id}", this::receiptPayments);
        server.on("POST", "outbox/receipts/{id}/details", this::receiptPaymentDetails);
        CoreHandler.overviewCounter("outBoxCount", TransferHandler::outboxCount);
    }

    /** The number of payments in the agreement's outbox (the Overview's outBoxCount). */
    private static int outboxCount(BankServer server, String agreementId) {
        int count = 0;
        for (JsonNode item : server.data.withArray(OUTBOX)) {
            if (item.path("agreementId").asText("").equals(agreementId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Turns the seed's "daysAhead" of outbox payments into their payment date (the first banking
     * day from then) and "daysAgo" of receipts into the time they were received, counted from today.
     */
    private void resolveSeedDates() {
        for (JsonNode item : server.data.withArray(OUTBOX)) {
            ObjectNode payment = (ObjectNode) item.path("payment");
            if (payment.has("daysAhead")) {
                LocalDate date = LocalDate.now().plusDays(payment.remove("daysAhead").asLong());
                while (!CoreHandler.isBankingDay(server, date)) {
                    date = date.plusDays(1);
                }
                payment.put("paymentDate", date.toString());
            }
        }
        for (JsonNode receipt : server.data.withArray(RECEIPTS)) {
            if (receipt.has("daysAgo")) {
                LocalDateTime received = LocalDate.now().minusDays(((ObjectNode) receipt).remove("daysAgo").asLong()).atTime(9, 30);
                ((ObjectNode) receipt).put("received", received.format(RECEIVED));
                for (JsonNode line : receipt.path("lineItems")) {
                    ((ObjectNode) line).put("paymentDate", received.toLocalDate().toString());
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Transfers

    /**
     * Makes a transfer now (or on its later date): refused when it is wrong (400), asks which
     * clearing to use for today's transfer to another bank and to confirm a same-day or express
     * one (207). A transfer between the customer's own accounts is made at once; one to someone
     * else is first checked for a repeat (207 DUPLICATE_CONFIRMATION_NEEDED) and must be signed.
     */
    private synchronized Exchange.Reply createTransfer(Exchange ex) throws Exception {
        ObjectNode transfer = (ObjectNode) ex.json();
        if (AccountHandler.agreementId(ex) == null) {
            return Exchange.Reply.error(401, "You are not logged in");
        }
        String refusal = refusal(ex, transfer);
        if (refusal != null) {
            return Exchange.Reply.badRequest("transfer", refusal);
        }
        Exchange.Reply question = clearingQuestion(transfer);
        if (question != null) {
            return question;
        }
        if (!transfer.path("confirmed").asBoolean() && isFastClearing(transfer)) {
            return Exchange.Reply.action("TRANSFER_CONFIRMATION_NEEDED", null, "Do you want to transfer "
                + localized(transfer.path("amount")) + " to " + receiverName(transfer) + " with "
                + clearingName(transfer) + " clearing? It reaches the receiver's bank today.");
        }
        if (isOwn(ex, account(creditorId(transfer)))) {
            return transferred(transfer);
        }
        if (!transfer.path("duplicateConfirmed").asBoolean() && server.find(HISTORY, "key", duplicateKey(transfer)) != null) {
            ObjectNode warning = ex.object();
            warning.put("message", "You have already transferred " + localized(transfer.path("amount")) + " to "
                + receiverName(transfer) + " for the same day. Do you want to transfer it again?");
            return Exchange.Reply.action("DUPLICATE_CONFIRMATION_NEEDED", null, warning);
        }
        return SigningHandler.signingNeeded(ex, "Transfer " + localized(transfer.path("amount")) + " to "
            + receiverName(transfer), () -> transferred(transfer));
    }

    /** Moves the money and answers the status message (or the refusal, if it cannot be booked). */
    private synchronized Exchange.Reply transferred(JsonNode transfer) {
        String refusal = transfer(transfer);
        if (refusal != null) {
            return Exchange.Reply.badRequest("transfer", refusal);
        }
        return Exchange.Reply.ok(statusMessage("The transfer of " + localized(transfer.path("amount")) + " to "
            + receiverName(transfer) + (isToday(transfer) ? " has been made" : " will be made on "
            + LocalDate.parse(paymentDate(transfer)).format(SHOWN_DATE))));
    }

    /**
     * Books a transfer: dated today (or earlier) it debits the debtor account and credits the
     * receiver's account when it is in this bank, dated later it waits among the debtor account's
     * future payments. It is remembered for the duplicate check and its creditor template saved.
     * Returns null when booked, else why it was refused.
     */
    private String transfer(JsonNode transfer) {
        ObjectNode debtor = account(transfer.path("debtorResource").path("id").asText(null));
        ObjectNode creditor = account(creditorId(transfer));
        long value = value(transfer.path("amount"));
        if (debtor == null || !debtor.path("debitable").asBoolean(true)) {
            return "You cannot transfer from this account";
        }
        if (value > debtor.path("balance").asLong() + debtor.path("creditLimit").asLong() - debtor.path("reserved").asLong()) {
            return "There is not enough money on the account";
        }
        String receiverMessage = transfer.path("creditorResource").path("message").asText("");
        if (isToday(transfer)) {
            String senderMessage = transfer.path("debtorResource").path("message").asText("");
            book(debtor, senderMessage.isEmpty() ? "Transfer to " + receiverName(transfer) : senderMessage, -value);
            if (creditor != null) {
                book(creditor, receiverMessage.isEmpty() ? "Transfer from " + debtor.path("name").asText() : receiverMessage, value);
            }
        } else {
            ObjectNode future = debtor.withArray("futurePayments").addObject();
            future.put("id", "t" + System.nanoTime());
            future.put("date", paymentDate(transfer));
            future.put("text", "Transfer to " + receiverName(transfer));
            future.put("amount", value);
            future.put("creditorType", "ACCOUNT");
            future.put("creditorId", creditor != null ? creditor.path("id").asText() : creditorId(transfer));
            future.put("message", receiverMessage);
            future.put("stopped", false);
        }
        server.data.withArray(HISTORY).addObject().put("key", duplicateKey(transfer));
        saveCreditorTemplate(transfer);
        BankServer.log("transferred " + localized(transfer.path("amount")) + " from " + debtor.path("id").asText()
            + " to " + creditorId(transfer));
        return null;
    }

    /**
     * Why the bank refuses the transfer, or null: the debtor account is not the customer's, no
     * amount, no receiver, or the receiver is the debtor account.
     */
    private String refusal(Exchange ex, JsonNode transfer) {
        ObjectNode debtor = account(transfer.path("debtorResource").path("id").asText(null));
        if (debtor == null || !isOwn(ex, debtor)) {
            return "Choose the account to transfer from";
        }
        if (value(transfer.path("amount")) <= 0) {
            return "The amount must be above zero";
        }
        String creditorId = creditorId(transfer);
        if (creditorId.isEmpty() || normalized(creditorId).length() < 5) {
            return "Choose the account to transfer to";
        }
        if (normalized(creditorId).equals(normalized(debtor.path("id").asText()))) {
            return "You cannot transfer to the account you transfer from";
        }
        return null;
    }

    /**
     * A transfer to another bank that is to reach it today needs a clearing choice; the bank
     * offers standard, same-day and express clearing (207 CHOOSE_CLEARING_STANDARD_INTRADAY_STRAKS).
     */
    private Exchange.Reply clearingQuestion(JsonNode transfer) {
        String clearing = transfer.path("clearingChoice").asText("Unknown");
        if (account(creditorId(transfer)) != null || !isToday(transfer) || !("Unknown".equals(clearing) || clearing.isEmpty())) {
            return null;
        }
        ObjectNode question = BankServer.JSON.createObjectNode();
        question.put("message", "Choose how fast the transfer reaches the receiver's bank");
        return Exchange.Reply.action("CHOOSE_CLEARING_STANDARD_INTRADAY_STRAKS", null, question);
    }

    /** Same-day and express clearing must be confirmed before the transfer is made. */
    private static boolean isFastClearing(JsonNode transfer) {
        String clearing = transfer.path("clearingChoice").asText("");
        return "Intraday".equals(clearing) || "Express".equals(clearing);
    }

    private static String clearingName(JsonNode transfer) {
        switch (transfer.path("clearingChoice").asText("")) {
            case "Intraday":
                return "same-day";
            case "Express":
                return "express";
            default:
                return "standard";
        }
    }

    /** A transfer with the same accounts, amount and date was made while the server ran. */
    private static String duplicateKey(JsonNode transfer) {
        return normalized(transfer.path("debtorResource").path("id").asText()) + "|" + normalized(creditorId(transfer))
            + "|" + value(transfer.path("amount")) + "|" + paymentDate(transfer);
    }

    /**
     * A transfer whose creditor template has a name saves the receiver among the transfer
     * creditors: as a new creditor when the template names none, else under that creditor.
     */
    private void saveCreditorTemplate(JsonNode transfer) {
        JsonNode template = transfer.path("creditorResource").path("creditorTemplate");
        String name = template.path("creditorName").asText("");
        if (name.isEmpty()) {
            return;
        }
        ArrayNode creditors = server.data.withArray(CREDITORS);
        long creditorId = template.path("creditorId").asLong();
        ObjectNode creditor = null;
        long nextId = 1;
        long nextPaymentId = 1;
        for (JsonNode node : creditors) {
            nextId = Math.max(nextId, node.path("creditorId").asLong() + 1);
            for (JsonNode saved : node.path("payments")) {
                nextPaymentId = Math.max(nextPaymentId, saved.path("creditorPaymentId").asLong() + 1);
            }
            if (creditorId != 0 && node.path("creditorId").asLong() == creditorId) {
                creditor = (ObjectNode) node;
            }
        }
        if (creditor == null) {
            creditor = creditors.addObject();
            creditor.put("creditorId", nextId);
            creditor.put("name", name);
            creditor.putArray("payments");
            ObjectNode debtor = account(transfer.path("debtorResource").path("id").asText(null));
            creditor.put("agreementId", debtor.path("agreementId").asText());
        }
        ObjectNode saved = creditor.withArray("payments").addObject();
        saved.put("creditorId", creditor.path("creditorId").asLong());
        saved.put("creditorPaymentId", nextPaymentId);
        saved.put("creditorName", creditor.path("name").asText());
        saved.put("description", template.path("creditorDescription").asText(""));
        saved.set("amount", amount(value(transfer.path("amount")), currency(transfer)));
        saved.putNull("paymentDate");
        ObjectNode creditorResource = saved.putObject("creditorResource");
        creditorResource.put("id", creditorId(transfer));
        creditorResource.put("paymentResourceType", "ACCOUNT");
        creditorResource.put("message", transfer.path("creditorResource").path("message").asText(null));
        ObjectNode debtorResource = saved.putObject("debtorResource");
        debtorResource.put("id", transfer.path("debtorResource").path("id").asText());
        debtorResource.put("message", transfer.path("debtorResource").path("message").asText(null));
        saved.put("duplicateConfirmed", false);
    }

    // ---------------------------------------------------------------------------------------------
    // Saved creditors

    /** The creditors saved by the session's agreement, as CreditorListTransfer[]. */
    private Exchange.Reply creditors(Exchange ex) {
        String agreementId = AccountHandler.agreementId(ex);
        ArrayNode list = BankServer.JSON.createArrayNode();
        for (JsonNode creditor : server.data.withArray(CREDITORS)) {
            if (creditor.path("agreementId").asText("").equals(agreementId)) {
                ObjectNode json = list.addObject();
                json.put("creditorId", creditor.path("creditorId").asLong());
                json.put("name", creditor.path("name").asText());
                ArrayNode payments = json.putArray("payments");
                for (JsonNode saved : creditor.path("payments")) {
                    payments.add(withAppIds(saved));
                }
            }
        }
        return Exchange.Reply.ok(list);
    }

    private Exchange.Reply creditorNames(Exchange ex) {
        String agreementId = AccountHandler.agreementId(ex);
        ArrayNode names = BankServer.JSON.createArrayNode();
        for (JsonNode creditor : server.data.withArray(CREDITORS)) {
            if (creditor.path("agreementId").asText("").equals(agreementId)) {
                names.add(creditor.path("name").asText());
            }
        }
        return Exchange.Reply.ok(names);
    }

    /** Removes one saved payment of a creditor; the creditor goes when its last payment goes. */
    private synchronized Exchange.Reply deleteCreditorPayment(Exchange ex) {
        String[] segments = ex.servicePath.split("/");
        long creditorId = Long.parseLong(segments[2]);
        long creditorPaymentId = Long.parseLong(segments[4]);
        ArrayNode creditors = server.data.withArray(CREDITORS);
        for (int i = 0; i < creditors.size(); i++) {
            JsonNode creditor = creditors.get(i);
            if (creditor.path("creditorId").asLong() != creditorId
                    || !creditor.path("agreementId").asText("").equals(AccountHandler.agreementId(ex))) {
                continue;
            }
            ArrayNode payments = creditor.withArray("payments");
            for (int j = 0; j < payments.size(); j++) {
                if (payments.get(j).path("creditorPaymentId").asLong() == creditorPaymentId) {
                    payments.remove(j);
                    if (payments.size() == 0) {
                        creditors.remove(i);
                    }
                    return Exchange.Reply.ok(statusMessage("The creditor has been deleted"));
                }
            }
        }
        return Exchange.Reply.badRequest("creditor", "The creditor does not exist");
    }

    // ---------------------------------------------------------------------------------------------
    // Exchange rates

    /** The exchange rates (all, or those offered for transfers) as currency.model.Currency[]. */
    private Exchange.Reply currencies(Exchange ex, boolean forTransfers) {
        ArrayNode list = BankServer.JSON.createArrayNode();
        for (JsonNode currency : server.data.withArray(CURRENCIES)) {
            if (forTransfers && !currency.path("transfer").asBoolean()) {
                continue;
            }
            ObjectNode json = list.addObject();
            json.put("currencyCode", currency.path("currencyCode").asText());
            json.put("localizedCurrencyName", currency.path("localizedCurrencyName").asText());
            ObjectNode rate = json.putObject("currencyRate");
            rate.put("date", LocalDate.now().toString());
            rate.put("rate", currency.path("rate").asDouble());
            rate.put("unit", currency.path("unit").asLong(100));
        }
        return Exchange.Reply.ok(list);
    }

    // ---------------------------------------------------------------------------------------------
    // Outbox

    /**
     * Puts a payment in the outbox of the agreement its debtor account belongs to and returns the
     * stored item. Also used by PaymentHandler for e-payments sent to the outbox.
     */
    static synchronized ObjectNode addToOutbox(BankServer server, ObjectNode payment) {
        long next = 1;
        for (JsonNode item : server.data.withArray(OUTBOX)) {
            next = Math.max(next, Long.parseLong(item.path("entityKey").path("outboxId").asText("o0").substring(1)) + 1);
        }
        ObjectNode debtor = account(server, payment.path("debtorResource").path("id").asText(null));
        ObjectNode item = server.data.withArray(OUTBOX).addObject();
        item.putObject("entityKey").put("outboxId", "o" + next);
        item.put("agreementId", debtor != null ? debtor.path("agreementId").asText() : "");
        item.set("payment", stored(payment));
        return item;
    }

    /** The payment as kept: its date as "yyyy-MM-dd" (today when it has none), no account objects. */
    private static ObjectNode stored(JsonNode payment) {
        ObjectNode copy = payment.deepCopy();
        copy.put("paymentDate", paymentDate(payment));
        copy.with("debtorResource").remove("account");
        copy.with("creditorResource").remove("account");
        copy.remove("entityKey");
        copy.remove("confirmed");
        return copy;
    }

    /** The session's agreement's outbox item with the entity key, or null. */
    private ObjectNode outboxItem(Exchange ex, JsonNode entityKey) {
        String agreementId = AccountHandler.agreementId(ex);
        for (JsonNode item : server.data.withArray(OUTBOX)) {
            if (item.path("entityKey").equals(entityKey) && item.path("agreementId").asText("").equals(agreementId)) {
                return (ObjectNode) item;
            }
        }
        return null;
    }

    /** The session's agreement's outbox as OutboxPaymentListItem[], earliest payment date first. */
    private Exchange.Reply outboxList(Exchange ex) {
        String agreementId = AccountHandler.agreementId(ex);
        if (agreementId == null) {
            return Exchange.Reply.error(401, "You are not logged in");
        }
        List<JsonNode> items = new ArrayList<>();
        for (JsonNode item : server.data.withArray(OUTBOX)) {
            if (item.path("agreementId").asText("").equals(agreementId)) {
                items.add(item);
            }
        }
        items.sort((a, b) -> paymentDate(a.path("payment")).compareTo(paymentDate(b.path("payment"))));
        ArrayNode list = BankServer.JSON.createArrayNode();
        for (JsonNode item : items) {
            JsonNode payment = item.path("payment");
            ObjectNode json = list.addObject();
            json.set("entityKey", item.path("entityKey").deepCopy());
            json.put("label", isCard(payment) ? cardReceiverName(payment) : receiverName(payment));
            json.put("subLabel", "From " + accountText(payment.path("debtorResource").path("id").asText()));
            json.set("amount", amount(value(payment.path("amount")), currency(payment)));
            json.put("paymentDate", paymentDate(payment));
            ObjectNode creditorResource = json.putObject("creditorResource");
            creditorResource.put("id", isCard(payment) ? creditorId(payment) : apiId(creditorId(payment)));
            creditorResource.put("message", payment.path("creditorResource").path("message").asText(null));
            creditorResource.put("paymentResourceType", isCard(payment) ? "PAYMENT_CARD" : "ACCOUNT");
        }
        return Exchange.Reply.ok(list);
    }

    /**
     * The details of an outbox item (the body is its entity key): OutboxPaymentDetailsTransfer or
     * OutboxDetailsPaymentCard.
     */
    private Exchange.Reply outboxDetails(Exchange ex) throws Exception {
        ObjectNode item = outboxItem(ex, ex.json());
        if (item == null) {
            return Exchange.Reply.badRequest("entityKey", "The payment is no longer in the outbox");
        }
        ObjectNode details = withAppIds(item.path("payment"));
        details.set("entityKey", item.path("entityKey").deepCopy());
        return Exchange.Reply.ok(details);
    }

    /**
     * Puts a transfer in the outbox: refused when it is wrong, asks for the clearing of today's
     * transfer to another bank and to confirm one that is already in the outbox.
     */
    private synchronized Exchange.Reply createOutboxTransfer(Exchange ex) throws Exception {
        ObjectNode transfer = (ObjectNode) ex.json();
        Exchange.Reply problem = outboxProblem(ex, transfer, null);
        if (problem != null) {
            return problem;
        }
        addToOutbox(server, transfer);
        return Exchange.Reply.status(200, null);
    }

    /** Replaces an outbox transfer with its edited version, after the same checks as a new one. */
    private synchronized Exchange.Reply updateOutboxTransfer(Exchange ex) throws Exception {
        ObjectNode transfer = (ObjectNode) ex.json();
        ObjectNode item = outboxItem(ex, transfer.path("entityKey"));
        if (item == null) {
            return Exchange.Reply.badRequest("entityKey", "The payment is no longer in the outbox");
        }
        Exchange.Reply problem = outboxProblem(ex, transfer, item);
        if (problem != null) {
            return problem;
        }
        item.set("payment", stored(transfer));
        return Exchange.Reply.status(200, null);
    }

    /** Puts a payment card payment in the outbox (refused when PaymentHandler would refuse it). */
    private synchronized Exchange.Reply createOutboxPayment(Exchange ex) throws Exception {
        ObjectNode payment = (ObjectNode) ex.json();
        String refusal = PaymentHandler.refusal(server, payment);
        if (refusal != null) {
            return Exchange.Reply.badRequest("payment", refusal);
        }
        addToOutbox(server, payment);
        return Exchange.Reply.status(200, null);
    }

    private synchronized Exchange.Reply updateOutboxPayment(Exchange ex) throws Exception {
        ObjectNode payment = (ObjectNode) ex.json();
        ObjectNode item = outboxItem(ex, payment.path("entityKey"));
        if (item == null) {
            return Exchange.Reply.badRequest("entityKey", "The payment is no longer in the outbox");
        }
        String refusal = PaymentHandler.refusal(server, payment);
        if (refusal != null) {
            return Exchange.Reply.badRequest("payment", refusal);
        }
        item.set("payment", stored(payment));
        return Exchange.Reply.status(200, null);
    }

    /**
     * What stops a transfer going into the outbox: a refusal (400), the clearing question, or the
     * same transfer already waiting there (207 DUPLICATE_CONFIRMATION_NEEDED); null when none.
     */
    private Exchange.Reply outboxProblem(Exchange ex, JsonNode transfer, JsonNode replaced) {
        if (AccountHandler.agreementId(ex) == null) {
            return Exchange.Reply.error(401, "You are not logged in");
        }
        String refusal = refusal(ex, transfer);
        if (refusal != null) {
            return Exchange.Reply.badRequest("transfer", refusal);
        }
        Exchange.Reply question = clearingQuestion(transfer);
        if (question != null) {
            return question;
        }
        if (!transfer.path("duplicateConfirmed").asBoolean()) {
            for (JsonNode item : server.data.withArray(OUTBOX)) {
                if (item != replaced && !isCard(item.path("payment"))
                        && duplicateKey(item.path("payment")).equals(duplicateKey(transfer))) {
                    ObjectNode warning = ex.object();
                    warning.put("message", "The outbox already holds a transfer of " + localized(transfer.path("amount"))
                        + " to " + receiverName(transfer) + " on the same day. Do you want to add it again?");
                    return Exchange.Reply.action("DUPLICATE_CONFIRMATION_NEEDED", null, warning);
                }
            }
        }
        return null;
    }

    /**
     * Pays the outbox items with the entity keys (the body). When one of them is a transfer to an
     * account that is not the customer's own, paying must be signed first.
     */
    private synchronized Exchange.Reply payOutbox(Exchange ex) throws Exception {
        List<ObjectNode> items = new ArrayList<>();
        for (JsonNode entityKey : ex.json()) {
            ObjectNode item = outboxItem(ex, entityKey);
            if (item == null) {
                return Exchange.Reply.badRequest("entityKey", "A payment is no longer in the outbox");
            }
            items.add(item);
        }
        if (items.isEmpty()) {
            return Exchange.Reply.badRequest("entityKey", "Choose the payments to pay");
        }
        String agreementId = AccountHandler.agreementId(ex);
        for (ObjectNode item : items) {
            JsonNode payment = item.path("payment");
            if (!isCard(payment) && !isOwn(ex, account(creditorId(payment)))) {
                return SigningHandler.signingNeeded(ex, "Pay " + items.size() + (items.size() == 1 ? " payment" : " payments")
                    + " from the outbox", () -> paid(agreementId, items));
            }
        }
        return paid(agreementId, items);
    }

    /**
     * Pays the items: each one paid or waiting for its later date leaves the outbox, a refused one
     * stays. The outcome is kept as a receipt.
     */
    private synchronized Exchange.Reply paid(String agreementId, List<ObjectNode> items) {
        ObjectNode receipt = BankServer.JSON.createObjectNode();
        long next = 1;
        for (JsonNode old : server.data.withArray(RECEIPTS)) {
            next = Math.max(next, Long.parseLong(old.path("id").asText("r0").substring(1)) + 1);
        }
        receipt.put("id", "r" + next);
        receipt.put("agreementId", agreementId);
        receipt.put("received", LocalDateTime.now().format(RECEIVED));
        ArrayNode lineItems = receipt.putArray("lineItems");
        int paid = 0;
        for (ObjectNode item : items) {
            JsonNode payment = item.path("payment");
            String refusal = isCard(payment) ? PaymentHandler.payCard(server, payment) : transfer(payment);
            ObjectNode line = lineItems.addObject();
            line.set("entityKey", item.path("entityKey").deepCopy());
            line.put("status", refusal != null ? "REJECTED" : isToday(payment) ? "APPROVED" : "WAITING");
            line.put("debtorAccountText", accountText(payment.path("debtorResource").path("id").asText()));
            line.put("amount", value(payment.path("amount")));
            line.put("currency", currency(payment));
            line.put("paymentDate", paymentDate(payment));
            ArrayNode details = line.putArray("details");
            detail(details, "Receiver", isCard(payment) ? cardReceiverName(payment) : receiverName(payment));
            detail(details, "From account", accountText(payment.path("debtorResource").path("id").asText()));
            detail(details, "Amount", localized(payment.path("amount")));
            detail(details, "Date", LocalDate.parse(paymentDate(payment)).format(SHOWN_DATE));
            detail(details, "Text to receiver", payment.path("creditorResource").path("message").asText(""));
            detail(details, "Status", refusal != null ? "Rejected: " + refusal : isToday(payment) ? "Paid" : "Waiting for the payment date");
            if (refusal == null) {
                paid++;
                remove(server.data.withArray(OUTBOX), item);
            }
        }
        server.data.withArray(RECEIPTS).insert(0, receipt);
        return Exchange.Reply.ok(statusMessage(paid + " of " + items.size()
            + (items.size() == 1 ? " payment has" : " payments have") + " been paid; see the receipt"));
    }

    /** Deletes the outbox items with the entity keys (the body). */
    private synchronized Exchange.Reply deleteOutbox(Exchange ex) throws Exception {
        List<ObjectNode> items = new ArrayList<>();
        for (JsonNode entityKey : ex.json()) {
            ObjectNode item = outboxItem(ex, entityKey);
            if (item == null) {
                return Exchange.Reply.badRequest("entityKey", "A payment is no longer in the outbox");
            }
            items.add(item);
        }
        for (ObjectNode item : items) {
            remove(server.data.withArray(OUTBOX), item);
        }
        return Exchange.Reply.status(200, null);
    }

    // ---------------------------------------------------------------------------------------------
    // Receipts

    private JsonNode receipt(Exchange ex, String id) {
        for (JsonNode receipt : server.data.withArray(RECEIPTS)) {
            if (receipt.path("id").asText("").equals(id)
                    && receipt.path("agreementId").asText("").equals(AccountHandler.agreementId(ex))) {
                return receipt;
            }
        }
        return null;
    }

    /** The session's agreement's receipts as OutboxReceipt[], newest first. */
    private Exchange.Reply receipts(Exchange ex) {
        ArrayNode list = BankServer.JSON.createArrayNode();
        for (JsonNode receipt : server.data.withArray(RECEIPTS)) {
            if (!receipt.path("agreementId").asText("").equals(AccountHandler.agreementId(ex))) {
                continue;
            }
            ObjectNode json = list.addObject();
            json.put("id", receipt.path("id").asText());
            json.put("receivedDateText", receipt.path("received").asText());
            ObjectNode counts = json.putObject("paymentsCounts");
            counts.put("all", receipt.path("lineItems").size());
            counts.put("rejected", count(receipt, "REJECTED"));
            counts.put("waiting", count(receipt, "WAITING"));
            counts.put("received", count(receipt, "RECEIVED"));
            counts.put("approved", count(receipt, "APPROVED"));
            json.set("paymentsAmounts", sums(receipt, true));
        }
        return Exchange.Reply.ok(list);
    }

    /** The payments of a receipt (outbox/receipts/{id}) as OutboxReceiptPayments. */
    private Exchange.Reply receiptPayments(Exchange ex) {
        JsonNode receipt = receipt(ex, ex.servicePath.split("/")[2]);
        if (receipt == null) {
            return Exchange.Reply.badRequest("id", "The receipt does not exist");
        }
        ObjectNode json = BankServer.JSON.createObjectNode();
        ArrayNode lineItems = json.putArray("lineItems");
        for (JsonNode line : receipt.path("lineItems")) {
            ObjectNode item = lineItems.addObject();
            item.set("entityKey", line.path("entityKey").deepCopy());
            item.put("status", line.path("status").asText());
            item.put("debtorAccountText", line.path("debtorAccountText").asText());
            item.set("amount", amount(line.path("amount").asLong(), line.path("currency").asText("DKK")));
            item.put("paymentDateText", LocalDate.parse(line.path("paymentDate").asText()).format(SHOWN_DATE));
        }
        json.set("paymentsAmounts", sums(receipt, false));
        return Exchange.Reply.ok(json);
    }

    /** The details of one payment of a receipt (the body is its entity key) as label/value pairs. */
    private Exchange.Reply receiptPaymentDetails(Exchange ex) throws Exception {
        JsonNode receipt = receipt(ex, ex.servicePath.split("/")[2]);
        JsonNode entityKey = ex.json();
        for (JsonNode line : receipt == null ? BankServer.JSON.createArrayNode() : receipt.path("lineItems")) {
            if (line.path("entityKey").equals(entityKey)) {
                ObjectNode json = BankServer.JSON.createObjectNode();
                json.set("labelValuePairs", line.path("details").deepCopy());
                return Exchange.Reply.ok(json);
            }
        }
        return Exchange.Reply.badRequest("entityKey", "The payment is not on the receipt");
    }

    private static int count(JsonNode receipt, String status) {
        int count = 0;
        for (JsonNode line : receipt.path("lineItems")) {
            if (status.equals(line.path("status").asText())) {
                count++;
            }
        }
        return count;
    }

    /** The sums per state (and in all, with total) as the app's Amounts. */
    private static ObjectNode sums(JsonNode receipt, boolean withTotal) {
        ObjectNode sums = BankServer.JSON.createObjectNode();
        long total = 0;
        for (String status : new String[] {"REJECTED", "WAITING", "RECEIVED", "APPROVED"}) {
            long sum = 0;
            for (JsonNode line : receipt.path("lineItems")) {
                if (status.equals(line.path("status").asText())) {
                    sum += line.path("amount").asLong();
                }
            }
            total += sum;
            sums.set(status.toLowerCase(), amount(sum, "DKK"));
        }
        if (withTotal) {
            sums.set("total", amount(total, "DKK"));
        }
        return sums;
    }

    private static void detail(ArrayNode details, String label, String value) {
        ObjectNode pair = details.addObject();
        pair.put("label", label);
        pair.put("value", value);
    }

    // ---------------------------------------------------------------------------------------------
    // Accounts and JSON pieces

    /**
     * The account with the id in any notation the app sends ("9090.1234567", "90900001234567",
     * "9090 0001234567"), or null when it is not an account of this bank.
     */
    private ObjectNode account(String id) {
        return account(server, id);
    }

    private static ObjectNode account(BankServer server, String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (JsonNode account : server.data.withArray("accounts")) {
            if (normalized(account.path("id").asText()).equals(normalized(id))) {
                return (ObjectNode) account;
            }
        }
        return null;
    }

    /**
     * A receiver's account id in the API notation the app gives every receiver: "reg.account", no
     * leading zeros in the account number (e.g. "1551.3456789").
     */
    private static String apiId(String id) {
        String normalized = normalized(id);
        return normalized.substring(0, 4) + "." + normalized.substring(4).replaceFirst("^0+", "");
    }

    /**
     * A copy of a payment with its account ids as the app knows them: the debtor's as the account's
     * id, the receiver's in API notation (payment card ids stay).
     */
    private ObjectNode withAppIds(JsonNode payment) {
        ObjectNode copy = payment.deepCopy();
        ObjectNode debtor = account(payment.path("debtorResource").path("id").asText(null));
        if (debtor != null) {
            copy.with("debtorResource").put("id", debtor.path("id").asText());
        }
        if (!isCard(payment) && !creditorId(payment).isEmpty()) {
            copy.with("creditorResource").put("id", apiId(creditorId(payment)));
        }
        return copy;
    }

    /** An account id as 4 digits of reg. no. and 10 of account no., e.g. "9090.1234" gives "90900000001234". */
    private static String normalized(String id) {
        String regNo;
        String accountNo;
        if (id.contains(".")) {
            regNo = id.substring(0, id.indexOf('.')).replaceAll("\\D", "");
            accountNo = id.substring(id.indexOf('.') + 1).replaceAll("\\D", "");
        } else {
            String digits = id.replaceAll("\\D", "");
            regNo = digits.substring(0, Math.min(4, digits.length()));
            accountNo = digits.substring(regNo.length());
        }
        return pad(regNo, 4) + pad(accountNo, 10);
    }

    private static String pad(String digits, int length) {
        StringBuilder padded = new StringBuilder(digits);
        while (padded.length() < length) {
            padded.insert(0, '0');
        }
        return padded.toString();
    }

    /** The account belongs to one of the agreements of the session's customer. */
    private boolean isOwn(Exchange ex, JsonNode account) {
        BankServer.Session session = ex.existingSession();
        Object customerId = session == null ? null : session.get("customerId");
        if (account == null || customerId == null) {
            return false;
        }
        for (JsonNode agreement : server.data.withArray("agreements")) {
            if (agreement.path("id").asText("").equals(account.path("agreementId").asText())
                    && agreement.path("customer").asText("").equals(String.valueOf(customerId))) {
                return true;
            }
        }
        return false;
    }

    private static String creditorId(JsonNode payment) {
        return payment.path("creditorResource").path("id").asText("");
    }

    private static boolean isCard(JsonNode payment) {
        return "PAYMENT_CARD".equals(payment.path("creditorResource").path("paymentResourceType").asText());
    }

    /**
     * The receiver as the customer knows it: its creditor name, the account's name when it is in
     * the debtor account's agreement, else its number.
     */
    private String receiverName(JsonNode transfer) {
        String name = transfer.path("creditorResource").path("creditorTemplate").path("creditorName").asText("");
        if (!name.isEmpty()) {
            return name;
        }
        ObjectNode creditor = account(creditorId(transfer));
        ObjectNode debtor = account(transfer.path("debtorResource").path("id").asText(null));
        if (creditor != null && debtor != null && creditor.path("agreementId").equals(debtor.path("agreementId"))
                && !creditor.path("name").asText("").isEmpty()) {
            return creditor.path("name").asText();
        }
        return accountText(creditorId(transfer));
    }

    private static String cardReceiverName(JsonNode payment) {
        JsonNode creditor = payment.path("creditorResource");
        return creditor.path("creditorName").asText("").isEmpty() ? creditor.path("creditorType").asText("") + " "
            + creditor.path("id").asText("") : creditor.path("creditorName").asText();
    }

    /** An account number as shown, e.g. "9090 0001234567". */
    private static String accountText(String id) {
        String normalized = normalized(id);
        return normalized.substring(0, 4) + " " + normalized.substring(4);
    }

    /** The payment date as "yyyy-MM-dd"; today when it has none. */
    private static String paymentDate(JsonNode payment) {
        return PaymentHandler.date(payment.path("paymentDate"));
    }

    private static boolean isToday(JsonNode payment) {
        return !LocalDate.parse(paymentDate(payment)).isAfter(LocalDate.now());
    }

    private static long value(JsonNode amount) {
        return PaymentHandler.value(amount);
    }

    private static String currency(JsonNode payment) {
        return payment.path("amount").path("currency").asText("DKK");
    }

    private static ObjectNode amount(long value, String currency) {
        return AccountHandler.amount(value, currency);
    }

    /** An amount as the customer reads it, e.g. "125,50 DKK". */
    private static String localized(JsonNode amount) {
        return PaymentHandler.localized(value(amount)) + " " + amount.path("currency").asText("DKK");
    }

    /** Books a movement dated today on the account and moves its balance (see AccountHandler). */
    private static void book(ObjectNode account, String text, long value) {
        ObjectNode movement = account.withArray("movements").addObject();
        movement.put("id", "t" + System.nanoTime());
        movement.put("date", LocalDate.now().toString());
        movement.put("text", text);
        movement.put("amount", value);
        account.put("balance", account.path("balance").asLong() + value);
    }

    private static ObjectNode statusMessage(String text) {
        ObjectNode message = BankServer.JSON.createObjectNode();
        message.put("statusMsg", text);
        return message;
    }

    private static void remove(ArrayNode array, JsonNode node) {
        for (Iterator<JsonNode> it = array.elements(); it.hasNext(); ) {
            if (it.next() == node) {
                it.remove();
                return;
            }
        }
    }
}
