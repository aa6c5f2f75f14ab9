package bankserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bank server stand-in's paths for the payments part: giro, FI-card and KID payments
 * (payment/createPayment), saved payment-card creditors, unpaid e-payments (ecard/*) with their
 * invoices, Norwegian e-faktura, Swedish e-invoices and PSD2 logins and payment approvals.
 * <p>
 * Its data (top-level keys of stubs/bank-data.json):
 * <ul>
 * <li>"signingCreditors": creditor numbers whose payments must be signed (207 SIGNING_NEEDED);
 * the names of creditor numbers are AccountHandler's "creditorNumbers".</li>
 * <li>"paymentCreditors": the saved payment-card creditors as the app reads them
 * (CreditorListPaymentCard: creditorId, name, payments[CreditorPayment: creditorId,
 * creditorPaymentId, creditorName, description, amount, paymentDate, creditorResource,
 * debtorResource, duplicateConfirmed]) plus "agreementId", the agreement that saved it.</li>
 * <li>"epayments": the unpaid e-payments (EPayment: eCardNumber, label, entityKey, amount,
 * paymentDate, creditorResource, debtorResource, duplicateConfirmed, invoice{invoidId}) plus
 * "agreementId", the agreement they are sent to.</li>
 * <li>"efakturas": Norwegian e-faktura (EFakturaModel: invoiceNumber, contentProviderName,
 * isAftaleGiro, minimumAmount + the payment-card fields) and "einvoicesSE": {"NEW": [...],
 * "PAID": [...]} of Swedish e-invoices (EInvoiceSE: einvoice{id} + the payment-card fields).</li>
 * <li>"psd2": {"logins": [{"userId", "ssn", "tpp", "status"}], "payments": [{"paymentId", "tpp",
 * "debtorAccount", "creditorName", "creditorAccount", "amount", "text", "status"}]}; a status is
 * PENDING until the customer confirms (CONFIRMED/APPROVED) or cancels (CANCELLED).</li>
 * </ul>
 * In the seed a paymentDate may be given as "daysAhead"; it becomes a date when the server starts.
 * Payments book on the accounts of "accounts" as AccountHandler describes it (a payment dated
 * later waits among the account's "futurePayments") and go to the outbox of TransferHandler;
 * amounts are in øre (scale 2), dates yyyy-MM-dd (the app sends Joda dates as [y, m, d]).
 */
final class PaymentHandler implements BankServer.Handler {
    private static final String SIGNING_CREDITORS = "signingCreditors";
    private static final String PAYMENT_CREDITORS = "paymentCreditors";
    private static final String EPAYMENTS = "epayments";
    private static final String EFAKTURAS = "efakturas";
    private static final String EINVOICES_SE = "einvoicesSE";
    private static final String PSD2 = "psd2";
    /** Payments made while the server runs, for the duplicate check. */
    private static final String PAYMENT_HISTORY = "paymentHistory";
    /** Creditor types that carry a payment id (debtorIdentifier) with a modulo 10 check digit. */
    private static final String[] TYPES_WITH_PAYMENT_ID = {"GIRO04", "GIRO15", "FI71", "FI75"};
    /** Danish giro and FI types, whose creditor number has a modulo 11 check digit. */
    private static final String[] DANISH_TYPES = {"GIRO01", "GIRO04", "GIRO15", "FI71", "FI73", "FI75"};
    /**
     * Tickets handed out with invoice links, each opening one invoice. The web view and the PDF
     * download carry no session cookie, so a ticket is the key.
     */
    private static final Map<String, String> INVOICE_TICKETS = new ConcurrentHashMap<>();

    @Override
    public void register(BankServer server) {
        server.on("POST", "payment/createPayment", PaymentHandler::createPayment);
        resolveSeedDates(server);
        server.on("GET", "miscellaneous/creditor/payment/list", PaymentHandler::creditors);
        server.on("GET", "miscellaneous/creditor/payment/names", PaymentHandler::creditorNames);
        server.on("DELETE", "miscellaneous/creditor/{creditorId}/payments/{creditorPaymentId}", PaymentHandler::deleteCreditorPayment);

        server.on("GET", "ecard/unpaid/list", PaymentHandler::epayments);
        CoreHandler.overviewCounter("eCardCount", PaymentHandler::epaymentCount);
        server.on("POST", "ecard/unpaid/details", PaymentHandler::epaymentDetails);
        server.on("POST", "ecard/unpaid/delete", PaymentHandler::deleteEpayment);
        server.on("POST", "ecard/unpaid/pay", PaymentHandler::payEpayment);
        server.on("POST", "outbox/createecardpayment", PaymentHandler::outboxEpayment);
        server.on("GET", "epaymentlink.json", PaymentHandler::invoiceLink);
        server.on("GET", "ecard/invoice", PaymentHandler::invoice);
        server.on("POST", "ecard/invoice", PaymentHandler::invoice);

        server.on("GET", "efaktura/list", ex -> Exchange.Reply.ok(ex.server.data.withArray(EFAKTURAS)));
        server.on("POST", "efaktura/details", PaymentHandler::efakturaDetails);
        server.on("POST", "efaktura/pay", PaymentHandler::payEfaktura);
        server.on("POST", "efaktura/delete", PaymentHandler::deleteEfaktura);
        server.on("GET", "efaktura/invoice", PaymentHandler::invoice);

        server.on("GET", "einvoices/se/groupedByStatus", ex -> Exchange.Reply.ok(ex.server.data.with(EINVOICES_SE)));
        server.on("GET", "einvoices/se/{id}", PaymentHandler::einvoiceSE);
        server.on("GET", "einvoices/se/{id}/specification", PaymentHandler::einvoiceSE);
        server.on("POST", "einvoices/se/specification", PaymentHandler::invoice);
        server.on("PUT", "einvoices/se", PaymentHandler::payEinvoiceSE);

        server.on("POST", "logon/psd2/success", ex -> psd2Login(ex, "CONFIRMED"));
        server.on("POST", "logon/psd2/cancel", ex -> psd2Login(ex, "CANCELLED"));
        server.on("POST", "payment/psd2/approve", PaymentHandler::approvePsd2);
        server.on("POST", "payment/psd2/cancel", PaymentHandler::cancelPsd2);
    }

    // ---------------------------------------------------------------------------------------------
    // Giro and FI cards

    /**
     * Pays a giro, FI card or KID payment now: refused when the payment is wrong (400), asks to
     * confirm a repeated payment (207 DUPLICATE_CONFIRMATION_NEEDED), asks for signing when the
     * creditor requires it (207 SIGNING_NEEDED), else books it on the account.
     */
    private static Exchange.Reply createPayment(Exchange ex) throws Exception {
        ObjectNode payment = (ObjectNode) ex.json();
        String refusal = ownRefusal(ex, payment);
        if (refusal != null) {
            return Exchange.Reply.badRequest("payment", refusal);
        }
        if (!payment.path("duplicateConfirmed").asBoolean() && isDuplicate(ex.server, payment)) {
            ObjectNode warning = ex.object();
            warning.put("message", "You have already paid " + money(payment.path("amount"))
                + " to " + receiverName(ex.server, payment) + ". Do you want to pay it again?");
            return Exchange.Reply.action("DUPLICATE_CONFIRMATION_NEEDED", null, warning);
        }
        if (needsSigning(ex.server, payment)) {
            return SigningHandler.signingNeeded(ex, "Pay " + money(payment.path("amount")) + " to "
                + receiverName(ex.server, payment), () -> paid(ex.server, payment));
        }
        return paid(ex.server, payment);
    }

    /** Books the payment and answers its status message (or the refusal, if booking fails). */
    private static Exchange.Reply paid(BankServer server, JsonNode payment) {
        String refusal = payCard(server, payment);
        if (refusal != null) {
            return Exchange.Reply.badRequest("payment", refusal);
        }
        return Exchange.Reply.ok(statusMessage("The payment of " + money(payment.path("amount")) + " to "
            + receiverName(server, payment) + " has been registered"));
    }

    /**
     * Pays a payment-card payment (Payment&lt;PaymentResourceCreditorPaymentCard&gt; JSON): debits the
     * debtor account, saves the creditor template and remembers the payment. Also used by the
     * outbox when it pays a payment card. Returns null when paid, else why it was refused.
     */
    static synchronized String payCard(BankServer server, JsonNode payment) {
        String refusal = refusal(server, payment);
        if (refusal != null) {
            return refusal;
        }
        JsonNode creditor = payment.path("creditorResource");
        String text = creditor.path("creditorName").asText("").isEmpty()
            ? receiverName(server, payment) : creditor.path("creditorName").asText();
        refusal = book(server, payment.path("debtorResource").path("id").asText(), value(payment.path("amount")),
            text, date(payment.path("paymentDate")), creditor);
        if (refusal != null) {
            return refusal;
        }
        saveCreditorTemplate(server, payment);
        server.data.withArray(PAYMENT_HISTORY).addObject().put("key", duplicateKey(payment));
        return null;
    }

    /**
     * Why the bank refuses the payment, or null: an unknown debtor account, no amount, a creditor
     * number or payment id with a wrong check digit, a KID payment without KID or message.
     */
    static String refusal(BankServer server, JsonNode payment) {
        String accountId = payment.path("debtorResource").path("id").asText("");
        if (accountId.isEmpty() || account(server, accountId) == null) {
            return "Choose the account to pay from";
        }
        if (value(payment.path("amount")) <= 0) {
            return "The amount must be above zero";
        }
        JsonNode creditor = payment.path("creditorResource");
        String type = creditor.path("creditorType").asText("");
        String creditorNo = creditor.path("id").asText("");
        String paymentId = creditor.path("debtorIdentifier").asText("");
        if (contains(DANISH_TYPES, type)) {
            if (!checkModuloEleven(creditorNo)) {
                return "The creditor number " + creditorNo + " is not correct";
            }
            if (contains(TYPES_WITH_PAYMENT_ID, type) && !checkModuloTen(paymentId)) {
                return "The payment id " + paymentId + " is not correct";
            }
        } else if ("KID".equals(type)) {
            if (creditorNo.isEmpty()) {
                return "Enter the receiver";
            }
            if (paymentId.isEmpty() && creditor.path("message").asText("").isEmpty()) {
                return "Enter a KID or a message to the receiver";
            }
            if (!paymentId.isEmpty() && !checkModuloTen(paymentId) && !checkModuloEleven(paymentId)) {
                return "The KID " + paymentId + " is not correct";
            }
        } else if (creditorNo.isEmpty()) {
            return "Enter the receiver";
        }
        return null;
    }

    /** The refusal of the payment, also when its account is not one of the customer's. */
    private static String ownRefusal(Exchange ex, JsonNode payment) {
        String refusal = refusal(ex.server, payment);
        if (refusal == null && !isOwnAccount(ex, payment.path("debtorResource").path("id").asText(""))) {
            refusal = "Choose the account to pay from";
        }
        return refusal;
    }

    /**
     * An unpaid invoice paid as the customer chose it: the stored invoice's receiver with the
     * account, amount, date and message sent.
     */
    private static ObjectNode chosenPayment(JsonNode stored, JsonNode chosen) {
        ObjectNode card = BankServer.JSON.createObjectNode();
        card.set("amount", chosen.get("amount"));
        card.set("paymentDate", chosen.get("paymentDate"));
        card.set("debtorResource", withoutAccount(chosen.path("debtorResource")));
        ObjectNode creditor = stored.path("creditorResource").deepCopy();
        if (chosen.path("creditorResource").has("message")) {
            creditor.set("message", chosen.path("creditorResource").path("message"));
        }
        card.set("creditorResource", creditor);
        card.put("duplicateConfirmed", false);
        card.set("invoice", stored.get("invoice"));
        return card;
    }

    /** Payments to the creditor numbers listed in "signingCreditors" must be signed. */
    private static boolean needsSigning(BankServer server, JsonNode payment) {
        String creditorNo = payment.path("creditorResource").path("id").asText("");
        for (JsonNode number : server.data.withArray(SIGNING_CREDITORS)) {
            if (number.asText().equals(creditorNo)) {
                return true;
            }
        }
        return false;
    }

    /** The same account, receiver, payment id and amount was paid before while the server ran. */
    private static boolean isDuplicate(BankServer server, JsonNode payment) {
        return server.find(PAYMENT_HISTORY, "key", duplicateKey(payment)) != null;
    }

    private static String duplicateKey(JsonNode payment) {
        JsonNode creditor = payment.path("creditorResource");
        return payment.path("debtorResource").path("id").asText() + "|" + creditor.path("creditorType").asText()
            + "|" + creditor.path("id").asText() + "|" + creditor.path("debtorIdentifier").asText()
            + "|" + value(payment.path("amount"));
    }

    /** The receiver as the customer knows it: its name in the payment or the register, else its number. */
    private static String receiverName(BankServer server, JsonNode payment) {
        JsonNode creditor = payment.path("creditorResource");
        if (!creditor.path("creditorName").asText("").isEmpty()) {
            return creditor.path("creditorName").asText();
        }
        JsonNode registered = server.find("creditorNumbers", "number", creditor.path("id").asText(null));
        return registered != null ? registered.path("name").asText() : creditor.path("id").asText("");
    }

    /**
     * A payment whose creditor template has a name is saved among the creditors: as a new
     * creditor when the template has no creditor id, else under the creditor with that id.
     */
    private static void saveCreditorTemplate(BankServer server, JsonNode payment) {
        JsonNode template = payment.path("creditorResource").path("creditorTemplate");
        String name = template.path("creditorName").asText("");
        if (name.isEmpty()) {
            return;
        }
        ArrayNode creditors = server.data.withArray(PAYMENT_CREDITORS);
        String agreementId = account(server, payment.path("debtorResource").path("id").asText()).path("agreementId").asText();
        long creditorId = template.path("creditorId").asLong();
        ObjectNode creditor = null;
        long nextId = 1;
        long nextPaymentId = 1;
        for (JsonNode node : creditors) {
            nextId = Math.max(nextId, node.path("creditorId").asLong() + 1);
            for (JsonNode saved : node.path("payments")) {
                nextPaymentId = Math.max(nextPaymentId, saved.path("creditorPaymentId").asLong() + 1);
            }
            if (creditorId != 0 && node.path("creditorId").asLong() == creditorId
                    && agreementId.equals(node.path("agreementId").asText())) {
                creditor = (ObjectNode) node;
            }
        }
        if (creditor == null) {
            creditor = creditors.addObject();
            creditor.put("agreementId", agreementId);
            creditor.put("creditorId", nextId);
            creditor.put("name", name);
            creditor.putArray("payments");
        }
        ObjectNode saved = ((ArrayNode) creditor.path("payments")).addObject();
        saved.put("creditorId", creditor.path("creditorId").asLong());
        saved.put("creditorPaymentId", nextPaymentId);
        saved.put("creditorName", creditor.path("name").asText());
        saved.put("description", template.path("creditorDescription").asText(""));
        saved.set("amount", payment.path("amount").deepCopy());
        saved.putNull("paymentDate");
        ObjectNode creditorResource = payment.path("creditorResource").deepCopy();
        creditorResource.putNull("creditorTemplate");
        saved.set("creditorResource", creditorResource);
        saved.set("debtorResource", withoutAccount(payment.path("debtorResource")));
        saved.put("duplicateConfirmed", false);
    }

    /** The debtor resource without the account object the app may attach. */
    private static ObjectNode withoutAccount(JsonNode debtorResource) {
        ObjectNode copy = debtorResource.isObject() ? debtorResource.deepCopy() : BankServer.JSON.createObjectNode();
        copy.remove("account");
        return copy;
    }

    /** The saved creditors of the session's agreement, as CreditorListPaymentCard[]. */
    private static Exchange.Reply creditors(Exchange ex) {
        ArrayNode list = BankServer.JSON.createArrayNode();
        for (JsonNode creditor : ex.server.data.withArray(PAYMENT_CREDITORS)) {
            if (isOwn(ex, creditor)) {
                list.add(withoutAgreement(creditor));
            }
        }
        return Exchange.Reply.ok(list);
    }

    private static Exchange.Reply creditorNames(Exchange ex) {
        ArrayNode names = BankServer.JSON.createArrayNode();
        for (JsonNode creditor : ex.server.data.withArray(PAYMENT_CREDITORS)) {
            if (isOwn(ex, creditor)) {
                names.add(creditor.path("name").asText());
            }
        }
        return Exchange.Reply.ok(names);
    }

    /**
     * Removes one saved payment of a creditor (DELETE
     * miscellaneous/creditor/{creditorId}/payments/{creditorPaymentId}); the creditor goes when its
     * last payment goes.
     */
    private static Exchange.Reply deleteCreditorPayment(Exchange ex) {
        String[] segments = ex.servicePath.split("/");
        if (!segments[2].matches("[0-9]+") || !segments[4].matches("[0-9]+")) {
            return Exchange.Reply.badRequest("creditor", "The creditor does not exist");
        }
        long creditorId = Long.parseLong(segments[2]);
        long creditorPaymentId = Long.parseLong(segments[4]);
        ArrayNode creditors = ex.server.data.withArray(PAYMENT_CREDITORS);
        for (int i = 0; i < creditors.size(); i++) {
            JsonNode creditor = creditors.get(i);
            if (creditor.path("creditorId").asLong() != creditorId || !isOwn(ex, creditor)) {
                continue;
            }
            ArrayNode payments = (ArrayNode) creditor.path("payments");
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
    // E-payments (e-kort)

    /** The unpaid e-payments of the session's agreement, as EPayment[]. */
    private static Exchange.Reply epayments(Exchange ex) {
        if (AccountHandler.agreementId(ex) == null) {
            return Exchange.Reply.error(401, "You are not logged in");
        }
        ArrayNode list = BankServer.JSON.createArrayNode();
        for (JsonNode epayment : ex.server.data.withArray(EPAYMENTS)) {
            if (isOwn(ex, epayment)) {
                list.add(withoutAgreement(epayment));
            }
        }
        return Exchange.Reply.ok(list);
    }

    /** The overview's eCardCount: the agreement's unpaid e-payments. */
    private static int epaymentCount(BankServer server, String agreementId) {
        int count = 0;
        for (JsonNode epayment : server.data.withArray(EPAYMENTS)) {
            if (epayment.path("agreementId").asText("").equals(agreementId)) {
                count++;
            }
        }
        return count;
    }

    /** The session's agreement's unpaid e-payment with the e-card number, or null. */
    private static JsonNode epayment(Exchange ex, String eCardNumber) {
        JsonNode epayment = ex.server.find(EPAYMENTS, "eCardNumber", eCardNumber);
        return epayment != null && isOwn(ex, epayment) ? epayment : null;
    }

    /** The body of the ecard calls is the e-card number as a JSON string. */
    private static JsonNode epayment(Exchange ex) throws Exception {
        return epayment(ex, ex.json().asText(null));
    }

    private static Exchange.Reply epaymentDetails(Exchange ex) throws Exception {
        JsonNode epayment = epayment(ex);
        return epayment == null ? Exchange.Reply.badRequest("eCardNumber", "The e-payment does not exist")
            : Exchange.Reply.ok(withoutAgreement(epayment));
    }

    private static Exchange.Reply deleteEpayment(Exchange ex) throws Exception {
        JsonNode epayment = epayment(ex);
        if (epayment == null) {
            return Exchange.Reply.badRequest("eCardNumber", "The e-payment does not exist");
        }
        remove(ex.server.data.withArray(EPAYMENTS), epayment);
        return Exchange.Reply.ok(statusMessage("The e-payment from " + epayment.path("label").asText() + " has been deleted"));
    }

    /**
     * Pays an unpaid e-payment with the account, amount and date the customer chose; it then
     * leaves the list.
     */
    private static Exchange.Reply payEpayment(Exchange ex) throws Exception {
        JsonNode epayment = epayment(ex, ex.json().path("eCardNumber").asText(null));
        if (epayment == null) {
            return Exchange.Reply.badRequest("eCardNumber", "The e-payment does not exist");
        }
        ObjectNode chosen = chosenPayment(epayment, ex.json());
        String refusal = ownRefusal(ex, chosen);
        if (refusal != null) {
            return Exchange.Reply.badRequest("payment", refusal);
        }
        if (needsSigning(ex.server, epayment)) {
            return SigningHandler.signingNeeded(ex, "Pay " + money(chosen.path("amount")) + " to "
                + epayment.path("label").asText(), () -> epaymentPaid(ex.server, epayment, chosen));
        }
        return epaymentPaid(ex.server, epayment, chosen);
    }

    private static synchronized Exchange.Reply epaymentPaid(BankServer server, JsonNode epayment, JsonNode chosen) {
        if (server.find(EPAYMENTS, "eCardNumber", epayment.path("eCardNumber").asText()) != epayment) {
            return Exchange.Reply.badRequest("eCardNumber", "The e-payment has already been paid");
        }
        String refusal = payCard(server, chosen);
        if (refusal != null) {
            return Exchange.Reply.badRequest("payment", refusal);
        }
        remove(server.data.withArray(EPAYMENTS), epayment);
        return Exchange.Reply.ok(statusMessage("The e-payment to " + epayment.path("label").asText() + " has been paid"));
    }

    /** Puts an unpaid e-payment in the outbox as a payment card; it then leaves the list. */
    private static synchronized Exchange.Reply outboxEpayment(Exchange ex) throws Exception {
        JsonNode epayment = epayment(ex, ex.json().path("eCardNumber").asText(null));
        if (epayment == null) {
            return Exchange.Reply.badRequest("eCardNumber", "The e-payment does not exist");
        }
        ObjectNode card = chosenPayment(epayment, ex.json());
        String refusal = ownRefusal(ex, card);
        if (refusal != null) {
            return Exchange.Reply.badRequest("payment", refusal);
        }
        TransferHandler.addToOutbox(ex.server, card);
        remove(ex.server.data.withArray(EPAYMENTS), epayment);
        return Exchange.Reply.status(200, null);
    }

    /**
     * The invoice link of an e-payment (GET epaymentlink.json?invoice_id=): a page of this server
     * that opens with the ticket handed out here.
     */
    private static Exchange.Reply invoiceLink(Exchange ex) {
        String invoiceId = ex.param("invoice_id");
        if (epayment(ex, invoiceId) == null) {
            return Exchange.Reply.badRequest("invoice_id", "There is no invoice for this payment");
        }
        String ticket = UUID.randomUUID().toString();
        INVOICE_TICKETS.put(ticket, invoiceId);
        ObjectNode link = ex.object();
        link.put("link", "http://" + ex.header("Host") + "/restapi/invoice/ecard/invoice?invoice_id=" + invoiceId);
        link.put("ticket", ticket);
        return Exchange.Reply.ok(link);
    }

    /**
     * The invoice page of an e-payment (or an e-invoice specification): needs a ticket that
     * epaymentlink.json (or the specification) handed out for that invoice.
     */
    private static Exchange.Reply invoice(Exchange ex) {
        String ticket = ex.param("ticket");
        String invoiceId = ticket == null ? null : INVOICE_TICKETS.get(ticket);
        if (invoiceId == null) {
            return Exchange.Reply.error(403, "The invoice link has expired");
        }
        JsonNode invoice = ex.server.find(EPAYMENTS, "eCardNumber", invoiceId);
        if (invoice == null) {
            invoice = ex.server.find(EFAKTURAS, "invoiceNumber", invoiceId);
        }
        if (invoice == null) {
            invoice = einvoiceSE(ex.server, invoiceId);
        }
        if (invoice == null) {
            return Exchange.Reply.badRequest("invoice_id", "There is no invoice for this payment");
        }
        JsonNode creditor = invoice.path("creditorResource");
        String html = "<html><body><h1>Invoice " + invoiceId + "</h1>"
            + "<p>From: " + escape(creditor.path("creditorName").asText(invoice.path("label").asText(invoice.path("contentProviderName").asText()))) + "</p>"
            + "<p>Amount: " + money(invoice.path("amount")) + "</p>"
            + "<p>Due date: " + date(invoice.path("paymentDate")) + "</p>"
            + "<p>Pay to: +" + escape(creditor.path("creditorType").asText().replaceAll("[^0-9]", "")) + "&lt;"
            + escape(creditor.path("debtorIdentifier").asText()) + "+" + escape(creditor.path("id").asText()) + "&lt;</p>"
            + "<p>" + escape(creditor.path("message").asText("")) + "</p></body></html>";
        return Exchange.Reply.ok(html).header("Content-Type", "text/html; charset=UTF-8");
    }

    // ---------------------------------------------------------------------------------------------
    // Norwegian e-faktura

    /** The body is the EFakturaModel; it is found by its invoice number. */
    private static JsonNode efaktura(Exchange ex) throws Exception {
        String invoiceNumber = ex.json().path("invoiceNumber").asText(null);
        return ex.server.find(EFAKTURAS, "invoiceNumber", invoiceNumber);
    }

    private static Exchange.Reply efakturaDetails(Exchange ex) throws Exception {
        JsonNode efaktura = efaktura(ex);
        if (efaktura == null) {
            return Exchange.Reply.badRequest("invoiceNumber", "The e-faktura does not exist");
        }
        String ticket = UUID.randomUUID().toString();
        INVOICE_TICKETS.put(ticket, efaktura.path("invoiceNumber").asText());
        ObjectNode url = ex.object();
        url.put("url", "http://" + ex.header("Host") + "/restapi/invoice/efaktura/invoice?ticket=" + ticket);
        return Exchange.Reply.ok(url);
    }

    private static Exchange.Reply payEfaktura(Exchange ex) throws Exception {
        JsonNode chosen = ex.json();
        JsonNode efaktura = efaktura(ex);
        if (efaktura == null) {
            return Exchange.Reply.badRequest("invoiceNumber", "The e-faktura does not exist");
        }
        if (efaktura.path("isAftaleGiro").asBoolean()) {
            return Exchange.Reply.badRequest("invoiceNumber", "An AvtaleGiro is paid automatically");
        }
        String refusal = ownRefusal(ex, chosenPayment(efaktura, chosen));
        if (refusal == null) {
            refusal = payCard(ex.server, chosenPayment(efaktura, chosen));
        }
        if (refusal != null) {
            return Exchange.Reply.badRequest("payment", refusal);
        }
        remove(ex.server.data.withArray(EFAKTURAS), efaktura);
        return Exchange.Reply.ok(statusMessage("The e-faktura from " + efaktura.path("contentProviderName").asText() + " has been paid"));
    }

    private static Exchange.Reply deleteEfaktura(Exchange ex) throws Exception {
        JsonNode efaktura = efaktura(ex);
        if (efaktura == null) {
            return Exchange.Reply.badRequest("invoiceNumber", "The e-faktura does not exist");
        }
        remove(ex.server.data.withArray(EFAKTURAS), efaktura);
        return Exchange.Reply.ok(statusMessage("The e-faktura has been deleted"));
    }

    // ---------------------------------------------------------------------------------------------
    // Swedish e-invoices

    private static JsonNode einvoiceSE(BankServer server, String id) {
        for (JsonNode group : server.data.with(EINVOICES_SE)) {
            for (JsonNode einvoice : group) {
                if (einvoice.path("einvoice").path("id").asText("").equals(id)) {
                    return einvoice;
                }
            }
        }
        return null;
    }

    /**
     * GET einvoices/se/{id}: the e-invoice; GET einvoices/se/{id}/specification: where its PDF
     * specification is fetched, this server's invoice page with a fresh ticket.
     */
    private static Exchange.Reply einvoiceSE(Exchange ex) {
        String[] segments = ex.servicePath.split("/");
        JsonNode einvoice = einvoiceSE(ex.server, segments[2]);
        if (einvoice == null) {
            return Exchange.Reply.badRequest("id", "The e-invoice does not exist");
        }
        if (segments.length == 3) {
            return Exchange.Reply.ok(einvoice);
        }
        String id = segments[2];
        String ticket = UUID.randomUUID().toString();
        INVOICE_TICKETS.put(ticket, id);
        ObjectNode specification = ex.object();
        specification.put("link", "http://" + ex.header("Host") + "/restapi/invoice/einvoices/se/specification");
        specification.put("certificate", id);
        specification.put("ticket", ticket);
        return Exchange.Reply.ok(specification);
    }

    /** Pays a new e-invoice with the account, amount and date chosen; it moves to PAID. */
    private static synchronized Exchange.Reply payEinvoiceSE(Exchange ex) throws Exception {
        JsonNode chosen = ex.json();
        String id = chosen.path("einvoice").path("id").asText("");
        ObjectNode groups = ex.server.data.with(EINVOICES_SE);
        JsonNode einvoice = null;
        for (JsonNode candidate : groups.withArray("NEW")) {
            if (candidate.path("einvoice").path("id").asText().equals(id)) {
                einvoice = candidate;
            }
        }
        if (einvoice == null) {
            return Exchange.Reply.badRequest("id", "The e-invoice is not waiting to be paid");
        }
        String refusal = ownRefusal(ex, chosenPayment(einvoice, chosen));
        if (refusal == null) {
            refusal = payCard(ex.server, chosenPayment(einvoice, chosen));
        }
        if (refusal != null) {
            return Exchange.Reply.badRequest("payment", refusal);
        }
        remove(groups.withArray("NEW"), einvoice);
        ObjectNode paid = (ObjectNode) chosen.deepCopy();
        groups.withArray("PAID").add(paid);
        return Exchange.Reply.ok(statusMessage("The e-invoice has been paid"));
    }

    // ---------------------------------------------------------------------------------------------
    // PSD2

    /**
     * The logged-in customer confirms (logon/psd2/success) or cancels (logon/psd2/cancel, body
     * {ssn}) a third party's pending login.
     */
    private static Exchange.Reply psd2Login(Exchange ex, String status) throws Exception {
        BankServer.Session session = ex.existingSession();
        JsonNode customer = session == null ? null : session.get("customer");
        String ssn = ex.json().path("ssn").asText(null);
        if (customer == null && ssn == null) {
            return Exchange.Reply.error(401, "You are not logged in");
        }
        for (JsonNode login : ex.server.data.with(PSD2).withArray("logins")) {
            boolean own = customer != null ? isCustomer(customer, login) : ssn.equals(login.path("ssn").asText());
            if (own && "PENDING".equals(login.path("status").asText())) {
                ((ObjectNode) login).put("status", status);
                BankServer.log("PSD2 login of " + login.path("tpp").asText() + " " + status.toLowerCase(Locale.ROOT));
                return Exchange.Reply.status(200, null);
            }
        }
        return Exchange.Reply.badRequest("login", "There is no login waiting for your confirmation");
    }

    private static boolean isCustomer(JsonNode customer, JsonNode login) {
        String userId = customer.path("userId").asText(null);
        String ssn = customer.path("ssn").asText(null);
        return (userId != null && userId.equals(login.path("userId").asText()))
            || (ssn != null && ssn.equals(login.path("ssn").asText()));
    }

    /** The third party's payment named by the body's paymentId, or null. */
    private static ObjectNode psd2Payment(Exchange ex) throws Exception {
        String paymentId = ex.json().path("paymentId").asText(null);
        for (JsonNode payment : ex.server.data.with(PSD2).withArray("payments")) {
            if (paymentId != null && paymentId.equals(payment.path("paymentId").asText())) {
                return (ObjectNode) payment;
            }
        }
        return null;
    }

    /**
     * Approves a payment a third party started: it must be signed; signed, it is booked on the
     * debtor account.
     */
    private static Exchange.Reply approvePsd2(Exchange ex) throws Exception {
        ObjectNode payment = psd2Payment(ex);
        if (payment == null) {
            return Exchange.Reply.badRequest("paymentId", "The payment does not exist");
        }
        if (!"PENDING".equals(payment.path("status").asText())) {
            return Exchange.Reply.badRequest("paymentId", "The payment has already been " + payment.path("status").asText().toLowerCase(Locale.ROOT));
        }
        if (!isOwnAccount(ex, payment.path("debtorAccount").asText(""))) {
            return Exchange.Reply.badRequest("paymentId", "The payment is not from one of your accounts");
        }
        return SigningHandler.signingNeeded(ex, "Approve " + money(payment.path("amount")) + " to "
            + payment.path("creditorName").asText() + " for " + payment.path("tpp").asText(), () -> psd2Approved(ex.server, payment));
    }

    private static synchronized Exchange.Reply psd2Approved(BankServer server, ObjectNode payment) {
        if (!"PENDING".equals(payment.path("status").asText())) {
            return Exchange.Reply.badRequest("paymentId", "The payment has already been " + payment.path("status").asText().toLowerCase(Locale.ROOT));
        }
        ObjectNode creditor = BankServer.JSON.createObjectNode();
        creditor.put("paymentResourceType", "ACCOUNT");
        creditor.put("id", payment.path("creditorAccount").asText(""));
        creditor.put("message", payment.path("text").asText(""));
        String refusal = book(server, payment.path("debtorAccount").asText(), value(payment.path("amount")),
            payment.path("creditorName").asText() + " " + payment.path("text").asText(""), LocalDate.now().toString(), creditor);
        if (refusal != null) {
            return Exchange.Reply.badRequest("payment", refusal);
        }
        payment.put("status", "APPROVED");
        return Exchange.Reply.ok(statusMessage("The payment to " + payment.path("creditorName").asText() + " has been approved"));
    }

    private static Exchange.Reply cancelPsd2(Exchange ex) throws Exception {
        ObjectNode payment = psd2Payment(ex);
        if (payment == null) {
            return Exchange.Reply.badRequest("paymentId", "The payment does not exist");
        }
        if ("PENDING".equals(payment.path("status").asText())) {
            payment.put("status", "CANCELLED");
        }
        return Exchange.Reply.status(200, null);
    }

    // ---------------------------------------------------------------------------------------------
    // Accounts

    private static ObjectNode account(BankServer server, String accountId) {
        return (ObjectNode) server.find("accounts", "id", accountId);
    }

    /** The account may be paid from by the agreement the session's customer has chosen. */
    private static boolean isOwnAccount(Exchange ex, String accountId) {
        JsonNode account = account(ex.server, accountId);
        String agreementId = AccountHandler.agreementId(ex);
        return account != null && agreementId != null && agreementId.equals(account.path("agreementId").asText(null));
    }

    /**
     * Books a payment of value øre from the account: dated today or earlier it becomes a movement
     * and lowers the balance, dated later it waits among the account's future payments. Refused
     * (returns why) when the account may not be paid from or has too little available.
     */
    private static String book(BankServer server, String accountId, long value, String text, String date,
                               JsonNode creditor) {
        ObjectNode account = account(server, accountId);
        if (account == null || !account.path("debitable").asBoolean(true)) {
            return "You cannot pay from this account";
        }
        long available = account.path("balance").asLong() + account.path("creditLimit").asLong()
            - account.path("reserved").asLong();
        if (value > available) {
            return "There is not enough money on the account";
        }
        String id = "p" + System.nanoTime();
        if (LocalDate.parse(date).isAfter(LocalDate.now())) {
            ObjectNode future = account.withArray("futurePayments").addObject();
            future.put("id", id);
            future.put("date", date);
            future.put("text", text);
            future.put("amount", value);
            future.put("creditorType", creditor.path("paymentResourceType").asText("PAYMENT_CARD"));
            future.put("creditorId", creditor.path("id").asText(""));
            future.put("message", creditor.path("message").asText(""));
            future.put("stopped", false);
            return null;
        }
        ObjectNode movement = account.withArray("movements").addObject();
        movement.put("id", id);
        movement.put("date", LocalDate.now().toString());
        movement.put("text", text);
        movement.put("amount", -value);
        account.put("balance", account.path("balance").asLong() - value);
        BankServer.log("paid " + localized(value) + " from " + accountId + ": " + text);
        return null;
    }

    /** The node (a saved creditor or an e-payment) belongs to the session's agreement. */
    private static boolean isOwn(Exchange ex, JsonNode node) {
        String agreementId = AccountHandler.agreementId(ex);
        return agreementId != null && agreementId.equals(node.path("agreementId").asText(null));
    }

    /** The node as the app reads it: without the agreement it is kept under. */
    private static ObjectNode withoutAgreement(JsonNode node) {
        ObjectNode copy = node.deepCopy();
        copy.remove("agreementId");
        return copy;
    }

    /**
     * Turns the seed's "daysAhead" of e-payments, e-faktura and e-invoices into a paymentDate
     * counted from today.
     */
    private static void resolveSeedDates(BankServer server) {
        java.util.List<JsonNode> dated = new java.util.ArrayList<>();
        server.data.withArray(EPAYMENTS).forEach(dated::add);
        server.data.withArray(EFAKTURAS).forEach(dated::add);
        for (JsonNode group : server.data.with(EINVOICES_SE)) {
            group.forEach(dated::add);
        }
        for (JsonNode node : dated) {
            if (node.has("daysAhead")) {
                ((ObjectNode) node).put("paymentDate", LocalDate.now().plusDays(((ObjectNode) node).remove("daysAhead").asLong()).toString());
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // JSON helpers

    /** An amount's value in øre (Amount JSON: value with scale). */
    static long value(JsonNode amount) {
        if (amount == null || amount.isMissingNode() || amount.isNull()) {
            return 0;
        }
        int scale = amount.path("scale").asInt(2);
        return BigDecimal.valueOf(amount.path("value").asLong(), scale).movePointRight(2).longValue();
    }

    /** Danish notation of an amount in øre, e.g. 123450 gives "1.234,50". */
    static String localized(long value) {
        DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(new Locale("da", "DK")));
        return format.format(BigDecimal.valueOf(value, 2));
    }

    /** An amount as the customer reads it, e.g. "1.234,50 DKK". */
    private static String money(JsonNode amount) {
        return localized(value(amount)) + " " + amount.path("currency").asText("DKK");
    }

    /** A date the app sent ([y, m, d] or "yyyy-MM-dd"); today when it is missing. */
    static String date(JsonNode date) {
        if (date != null && date.isArray() && date.size() >= 3) {
            return LocalDate.of(date.get(0).asInt(), date.get(1).asInt(), date.get(2).asInt()).toString();
        }
        if (date != null && date.isTextual() && !date.asText().isEmpty()) {
            return date.asText().substring(0, Math.min(10, date.asText().length()));
        }
        return LocalDate.now().toString();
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

    private static boolean contains(String[] values, String value) {
        for (String candidate : values) {
            if (candidate.equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The app's modulo 10 check (ModuloCalculator): the last digit checks the weighted sum. */
    static boolean checkModuloTen(String number) {
        if (number == null || !number.matches("[0-9]+")) {
            return false;
        }
        int check = number.charAt(number.length() - 1) - '0';
        int sum = 0;
        int weight = 2;
        for (int i = number.length() - 2; i >= 0; i--) {
            int product = (number.charAt(i) - '0') * weight;
            sum += product > 9 ? product % 10 + 1 : product;
            weight = weight == 2 ? 1 : 2;
        }
        return check == 0 ? sum % 10 == 0 : check == 10 - sum % 10;
    }

    /** The app's modulo 11 check (ModuloCalculator): weights 2 to 7 from the right. */
    static boolean checkModuloEleven(String number) {
        if (number == null || !number.matches("[0-9]+")) {
            return false;
        }
        int check = number.charAt(number.length() - 1) - '0';
        int sum = 0;
        int cnt = 0;
        for (int i = number.length() - 2; i >= 0; i--) {
            sum += (number.charAt(i) - '0') * (cnt % 6 + 2);
            cnt++;
        }
        return (sum % 11 == 0 && check == 0) || check == 11 - sum % 11;
    }
}
