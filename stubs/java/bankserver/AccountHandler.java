package bankserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The bank server stand-in's paths for the accounts part: account lists, favourites of other
 * agreements, enrolment, renaming, terms, movements with details, own texts and categories,
 * reservations, future payments, spending overview, deposits, Totalkredit mortgage loans, credit
 * cards, bank and creditor names. Every answer is made from server.data and every change is made
 * there, for the agreement the session's customer has chosen (see {@link #agreementId}).
 *
 * <p>State under "accounts" (one array; other parts move money by changing it):
 * <pre>
 * { "id": "9090.1234567",            the account id (reg no "." account no); its entity key is
 *                                    {"accountId": id}; see also {@link #ownAccount}
 *   "agreementId": "a1",             the agreement (LoginHandler's "agreements" id) whose lists
 *                                    show the account
 *   "regNo": "9090", "accountNo": "1234567",
 *   "name": "Budget",                own name, changed by POST accounts/names
 *   "currency": "DKK",
 *   "balance": 1234550,              booked balance in 1/100 of the currency (scale 2)
 *   "reserved": 0,                   sum of the reservations, kept by the seed
 *   "creditLimit": 0,                available amount = balance + creditLimit - reserved
 *   "enrolled": true,                false: offered by GET accounts/enrollable until enrolled
 *   "creditCard": false,             true: a card account, listed only by creditcardprovider/*
 *   "sortNumber": 1,
 *   "canRename", "showAvailableAmount", "debitable", "creditable", "loan", "mayQuery",
 *   "liquidityZone", "includedInSpending": booleans (AccountProperties),
 *   "terms": [ {"headerText": "…", "rows": [ {"label": "…", "value": "…"} ]} ],
 *   "movements": [ {"id": "m1", "date": "2024-05-01", "text": "Netto", "ownText": null,
 *                   "amount": -12345, "categoryId": 3, "subCategoryId": 31,
 *                   "details": [ {"label", "value"} ]} ],
 *   "reservations": [ {"date": "…", "text": "…", "amount": -5000} ],
 *   "futurePayments": [ {"id": "f1", "date": "…", "text": "…", "amount": 100000 (positive),
 *                        "creditorType": "ACCOUNT"|"PAYMENT_CARD", "creditorId": "…",
 *                        "message": "…", "stopped": false} ] }
 * </pre>
 * A movement is booked by appending {"id", "date" (yyyy-MM-dd), "text", "amount"} to
 * "movements" and adding the amount to "balance"; the running balance shown per movement is
 * worked out from "balance" (later movements are taken off), so nothing else needs updating.
 * Movement ids only have to be unique within their account. In the seed a date may be given as
 * "daysAgo" (or "daysAhead" for future payments) instead; it becomes a date when the server starts.
 *
 * <p>Other keys: "spendingCategories" [{id, label, icon{name, color}, recurringExpenses,
 * subcategories[{id, label}]}]; "mortgageLoans" [{agreementId, title, description, amount,
 * currency, details[{label, value}]}]; "deposits" [{agreementId, id, label, number, holdings[{label,
 * kind, marketValue, tradeAmount, details[{label, value}]}], info[{label, value}]}]; "banks" [{regNo,
 * name}]; "creditorNumbers" [{number, name}].
 */
final class AccountHandler implements BankServer.Handler {

    private static final ZoneId ZONE = ZoneId.systemDefault();
    private static final DateTimeFormatter SHOWN_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    /** How many months the spending overview offers, the current one last. */
    private static final int SPENDING_MONTHS = 6;

    private BankServer server;

    @Override
    public void register(BankServer server) {
        this.server = server;
        resolveSeedDates();
        server.on("POST", "accounts/list/filter", this::accountList);
        server.on("GET", "accounts/sharedfavouriteaccounts/list", this::sharedAgreementAccounts);
        server.on("GET", "accounts/enrollable", this::enrollableAccounts);
        server.on("POST", "accounts/enrollable", this::enrollAccounts);
        server.on("POST", "accounts/names", this::renameAccounts);
        server.on("POST", "accounts/terms", this::accountTerms);
        server.on("POST", "accounts/transactions/search", this::searchMovements);
        server.on("POST", "creditcardprovider/transactions/search", this::searchMovements);
        server.on("POST", "accounts/transactions/details", this::movementDetails);
        server.on("POST", "accounts/transactions/edittransactiontext", this::editMovementText);
        server.on("POST", "accounts/transactions/category", this::recategorizeMovement);
        server.on("POST", "futurepayment/list", this::futurePayments);
        server.on("POST", "futurepayment/transferDetails", this::futurePaymentDetails);
        server.on("POST", "futurepayment/paymentCardDetails", this::futurePaymentDetails);
        server.on("POST", "futurepayment/deactivate", ex -> changeFuturePayment(ex, "deactivate"));
        server.on("POST", "futurepayment/reactivate", ex -> changeFuturePayment(ex, "reactivate"));
        server.on("POST", "futurepayment/delete", ex -> changeFuturePayment(ex, "delete"));
        server.on("POST", "futurepayment/pay", this::payFuturePayment);
        server.on("GET", "payment/clearingChoices", this::clearingChoices);
        server.on("POST", "accounts/spendingoverview", this::spendingOverview);
        server.on("POST", "accounts/spendingoverview/transactionsByCategory", this::movementsByCategory);
        server.on("GET", "spending/categories", this::spendingCategories);
        server.on("GET", "accounts", this::spendingAccounts);
        server.on("POST", "accounts", this::saveSpendingAccounts);
        server.on("GET", "deposit/list", this::deposits);
        server.on("POST", "deposit/depositcontent", this::depositContent);
        server.on("POST", "deposit/group", this::depositGroups);
        server.on("GET", "totalkredit/effectivemortgageloans", this::mortgageLoans);
        server.on("GET", "creditcardprovider/account/list", this::creditCards);
        server.on("GET", "banks/{regNo}", this::bankName);
        server.on("GET", "miscellaneous/creditor/{number}", this::creditorName);
        server.on("GET", "miscellaneous/creditor/{number}/{giroType}", this::creditorName);
    }

    // ---------------------------------------------------------------------------------------
    // Session and lookups

    /**
     * The agreement the session's customer has chosen; LoginHandler keeps it in the session
     * under "agreementId" when the agreement is selected.
     */
    static String agreementId(Exchange ex) {
        BankServer.Session session = ex.existingSession();
        Object agreement = session == null ? null : session.get("agreementId");
        return agreement == null ? null : String.valueOf(agreement);
    }

    /** The number of the agreement's accounts that can still be enrolled (Overview's counter). */
    static int enrollableCount(BankServer server, String agreementId) {
        int count = 0;
        for (JsonNode account : server.data.withArray("accounts")) {
            if (agreementId != null && agreementId.equals(account.path("agreementId").asText(null))
                    && !account.path("enrolled").asBoolean(true)) {
                count++;
            }
        }
        return count;
    }

    private static Exchange.Reply notLoggedIn() {
        return Exchange.Reply.error(401, "You are not logged in");
    }

    private List<ObjectNode> accountsOf(String agreementId, boolean creditCards) {
        List<ObjectNode> result = new ArrayList<>();
        for (JsonNode account : server.data.withArray("accounts")) {
            if (agreementId.equals(account.path("agreementId").asText(null))
                    && account.path("enrolled").asBoolean(true)
                    && account.path("creditCard").asBoolean(false) == creditCards) {
                result.add((ObjectNode) account);
            }
        }
        result.sort(Comparator.comparingInt(a -> a.path("sortNumber").asInt()));
        return result;
    }

    private ObjectNode account(String id) {
        return (ObjectNode) server.find("accounts", "id", id);
    }

    /** The account of an entity key ({"accountId": …}) when the agreement may see it. */
    private ObjectNode accountOfKey(Exchange ex, JsonNode entityKey) {
        ObjectNode account = account(entityKey.path("accountId").asText(null));
        return account != null && visibleTo(account, agreementId(ex)) ? account : null;
    }

    /** Own accounts and the accounts of the customer's other agreements (shared favourites). */
    private boolean visibleTo(JsonNode account, String agreementId) {
        String owner = account.path("agreementId").asText(null);
        return agreementId != null && (agreementId.equals(owner) || sharedAgreements(agreementId).containsKey(owner));
    }

    /**
     * The other agreements of the customer who holds the agreement (LoginHandler's "agreements":
     * "id", "customer", "name"), by id with their names.
     */
    private Map<String, String> sharedAgreements(String agreementId) {
        Map<String, String> shared = new LinkedHashMap<>();
        JsonNode own = server.find("agreements", "id", agreementId);
        String customer = own == null ? null : own.path("customer").asText(null);
        for (JsonNode agreement : server.data.withArray("agreements")) {
            String id = agreement.path("id").asText(null);
            if (customer != null && customer.equals(agreement.path("customer").asText(null)) && !agreementId.equals(id)) {
                shared.put(id, agreement.path("name").asText(id));
            }
        }
        return shared;
    }

    /**
     * The account of the session's agreement whose reg no and account no are accountId, written
     * with or without a separator and with or without the account no's leading zeros
     * ("9090.1234567", "9090 0001234567", "90901234567"); null when there is none. Its own name is
     * "name".
     */
    static JsonNode ownAccount(Exchange ex, String accountId) {
        String agreementId = agreementId(ex);
        String wanted = accountKey(accountId);
        for (JsonNode account : ex.server.data.withArray("accounts")) {
            if (agreementId != null && agreementId.equals(account.path("agreementId").asText(null))
                    && account.path("enrolled").asBoolean(true)
                    && wanted.equals(accountKey(account.path("regNo").asText() + account.path("accountNo").asText()))) {
                return account;
            }
        }
        return null;
    }

    /** Reg no (the first 4 digits) and account no without leading zeros, e.g. "90901234567". */
    private static String accountKey(String accountId) {
        String digits = accountId == null ? "" : accountId.replaceAll("[^0-9]", "");
        return digits.length() <= 4 ? digits : digits.substring(0, 4) + digits.substring(4).replaceFirst("^0+", "");
    }

    private static ObjectNode movement(ObjectNode account, String movementId) {
        for (JsonNode movement : account.withArray("movements")) {
            if (movementId != null && movementId.equals(movement.path("id").asText(null))) {
                return (ObjectNode) movement;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Accounts

    private Exchange.Reply accountList(Exchange ex) throws Exception {
        String agreement = agreementId(ex);
        if (agreement == null) {
            return notLoggedIn();
        }
        JsonNode filter = ex.json();
        ArrayNode list = ex.object().arrayNode();
        for (ObjectNode account : accountsOf(agreement, false)) {
            boolean loan = account.path("loan").asBoolean();
            boolean credit = account.path("creditable").asBoolean();
            boolean debit = account.path("debitable").asBoolean();
            boolean wanted = (loan && filter.path("includeLoans").asBoolean(true))
                    || (credit && filter.path("includeCreditAccounts").asBoolean(true))
                    || (debit && filter.path("includeDebitAccounts").asBoolean(true));
            if (wanted && (!filter.path("onlyQueryable").asBoolean() || account.path("mayQuery").asBoolean())) {
                list.add(accountJson(account));
            }
        }
        return Exchange.Reply.ok(list);
    }

    /** An account as AccountImpl reads it. */
    private ObjectNode accountJson(ObjectNode account) {
        ObjectNode json = BankServer.JSON.createObjectNode();
        json.putObject("entityKey").put("accountId", account.path("id").asText());
        json.put("id", account.path("id").asText());
        json.put("currency", account.path("currency").asText("DKK"));
        json.put("localizedAccountId", account.path("regNo").asText() + " " + account.path("accountNo").asText());
        json.put("name", account.path("name").asText());
        json.put("sortNumber", account.path("sortNumber").asInt());
        String currency = account.path("currency").asText("DKK");
        long balance = account.path("balance").asLong();
        long reserved = account.path("reserved").asLong();
        json.set("amount", amount(balance, currency));
        json.set("availableAmount", amount(balance + account.path("creditLimit").asLong() - reserved, currency));
        json.set("reservedAmount", amount(reserved, currency));
        ObjectNode properties = json.putObject("accountProperties");
        properties.put("showAvailableAmount", account.path("showAvailableAmount").asBoolean());
        properties.put("canRename", account.path("canRename").asBoolean());
        properties.put("mayQuery", account.path("mayQuery").asBoolean());
        properties.put("debitable", account.path("debitable").asBoolean());
        properties.put("creditable", account.path("creditable").asBoolean());
        properties.put("loan", account.path("loan").asBoolean());
        properties.put("likvidityZone", account.path("liquidityZone").asBoolean());
        properties.put("includedInSpending", account.path("includedInSpending").asBoolean());
        return json;
    }

    private Exchange.Reply sharedAgreementAccounts(Exchange ex) {
        String agreement = agreementId(ex);
        if (agreement == null) {
            return notLoggedIn();
        }
        ObjectNode response = ex.object();
        ArrayNode groups = response.putArray("sharedAgreementGroupList");
        for (Map.Entry<String, String> shared : sharedAgreements(agreement).entrySet()) {
            List<ObjectNode> accounts = accountsOf(shared.getKey(), false);
            if (accounts.isEmpty()) {
                continue;
            }
            ObjectNode group = groups.addObject();
            group.put("label", shared.getValue());
            ArrayNode list = group.putArray("accountModelList");
            for (ObjectNode account : accounts) {
                ObjectNode json = accountJson(account);
                json.put("agreementId", shared.getKey());
                json.put("accountNumberQuery", account.path("id").asText());
                list.add(json);
            }
        }
        return Exchange.Reply.ok(response);
    }

    private Exchange.Reply enrollableAccounts(Exchange ex) {
        String agreement = agreementId(ex);
        if (agreement == null) {
            return notLoggedIn();
        }
        ArrayNode list = ex.object().arrayNode();
        for (JsonNode account : server.data.withArray("accounts")) {
            if (agreement.equals(account.path("agreementId").asText(null)) && !account.path("enrolled").asBoolean(true)) {
                ObjectNode json = list.addObject();
                json.putObject("entityKey").put("accountId", account.path("id").asText());
                json.put("id", account.path("id").asText());
                json.put("currency", account.path("currency").asText("DKK"));
                json.put("localizedAccountId", account.path("regNo").asText() + " " + account.path("accountNo").asText());
                json.put("name", account.path("name").asText());
            }
        }
        return Exchange.Reply.ok(list);
    }

    private Exchange.Reply enrollAccounts(Exchange ex) throws Exception {
        String agreement = agreementId(ex);
        if (agreement == null) {
            return notLoggedIn();
        }
        int enrolled = 0;
        for (JsonNode entityKey : ex.json()) {
            ObjectNode account = account(entityKey.path("accountId").asText(null));
            if (account == null || !agreement.equals(account.path("agreementId").asText(null))) {
                return Exchange.Reply.badRequest("accountId", "The account cannot be enrolled");
            }
            if (!account.path("enrolled").asBoolean(true)) {
                account.put("enrolled", true);
                account.put("sortNumber", accountsOf(agreement, false).size() + 1);
                enrolled++;
            }
        }
        return Exchange.Reply.ok(status(enrolled + " account(s) enrolled"));
    }

    private Exchange.Reply renameAccounts(Exchange ex) throws Exception {
        if (agreementId(ex) == null) {
            return notLoggedIn();
        }
        for (JsonNode request : ex.json()) {
            ObjectNode account = accountOfKey(ex, request.path("entityKey"));
            if (account == null || !account.path("canRename").asBoolean()) {
                return Exchange.Reply.badRequest("name", "The account cannot be renamed");
            }
            String name = request.path("name").asText("").trim();
            if (name.isEmpty()) {
                return Exchange.Reply.badRequest("name", "The name cannot be empty");
            }
            account.put("name", name);
        }
        return Exchange.Reply.ok(null);
    }

    private Exchange.Reply accountTerms(Exchange ex) throws Exception {
        if (agreementId(ex) == null) {
            return notLoggedIn();
        }
        ObjectNode account = accountOfKey(ex, ex.json());
        if (account == null) {
            return Exchange.Reply.badRequest("accountId", "Unknown account");
        }
        ObjectNode response = ex.object();
        ArrayNode models = response.putArray("accountTermsPresentationModels");
        for (JsonNode section : account.withArray("terms")) {
            ObjectNode model = models.addObject();
            model.put("headerText", section.path("headerText").asText());
            ArrayNode rows = model.putArray("accountTermsContextModels");
            for (JsonNode row : section.path("rows")) {
                rows.addObject().set("labelValuePair", labelValue(row.path("label").asText(), row.path("value").asText()));
            }
        }
        return Exchange.Reply.ok(response);
    }

    // ---------------------------------------------------------------------------------------
    // Movements

    /** The movements booked between transactionsFrom and transactionsTo, newest first. */
    private Exchange.Reply searchMovements(Exchange ex) throws Exception {
        if (agreementId(ex) == null) {
            return notLoggedIn();
        }
        JsonNode request = ex.json();
        ObjectNode account = accountOfKey(ex, request);
        if (account == null) {
            return Exchange.Reply.badRequest("accountId", "Unknown account");
        }
        LocalDate from = date(request.path("transactionsFrom"));
        LocalDate to = date(request.path("transactionsTo"));
        ObjectNode response = ex.object();
        ArrayNode transactions = response.putArray("transactions");
        for (Booked booked : booked(account)) {
            LocalDate date = date(booked.movement.path("date"));
            if ((from == null || !date.isBefore(from)) && (to == null || !date.isAfter(to))) {
                transactions.add(movementJson(account, booked));
            }
        }
        response.put("totalTransactions", transactions.size());
        String currency = account.path("currency").asText("DKK");
        if (request.path("includeReservations").asBoolean()) {
            long total = 0;
            ArrayNode reservations = response.putArray("reservations");
            for (JsonNode reservation : account.withArray("reservations")) {
                long value = reservation.path("amount").asLong();
                total += value;
                ObjectNode json = reservations.addObject();
                json.set("amount", amount(value, currency));
                json.set("calculatedAmount", amount(value, currency));
                json.put("description", reservation.path("text").asText());
                json.put("createDate", date(reservation.path("date")).atStartOfDay(ZONE).toInstant().toEpochMilli());
                ArrayNode rows = json.putArray("labelValuePair");
                rows.add(labelValue("Date", date(reservation.path("date")).format(SHOWN_DATE)));
                rows.add(labelValue("Text", reservation.path("text").asText()));
                rows.add(labelValue("Amount", formatted(value, currency)));
            }
            response.set("totalReservationsAmount", amount(total, currency));
        }
        return Exchange.Reply.ok(response);
    }

    /** A movement with the account's balance right after it was booked. */
    private static final class Booked {
        final ObjectNode movement;
        final long balance;

        Booked(ObjectNode movement, long balance) {
            this.movement = movement;
            this.balance = balance;
        }
    }

    /**
     * The account's movements, newest first, each with its running balance: the account's balance
     * less every movement booked after it.
     */
    private static List<Booked> booked(ObjectNode account) {
        List<ObjectNode> movements = new ArrayList<>();
        for (JsonNode movement : account.withArray("movements")) {
            movements.add((ObjectNode) movement);
        }
        List<ObjectNode> ordered = new ArrayList<>(movements);
        // by date, and by order of booking within a date; newest first
        ordered.sort(Comparator.comparing((ObjectNode m) -> date(m.path("date"))).thenComparing(movements::indexOf).reversed());
        List<Booked> result = new ArrayList<>();
        long balance = account.path("balance").asLong();
        for (ObjectNode movement : ordered) {
            result.add(new Booked(movement, balance));
            balance -= movement.path("amount").asLong();
        }
        return result;
    }

    /** A movement as TransactionImpl reads it. */
    private ObjectNode movementJson(ObjectNode account, Booked booked) {
        ObjectNode movement = booked.movement;
        String currency = account.path("currency").asText("DKK");
        ObjectNode json = BankServer.JSON.createObjectNode();
        json.set("amount", amount(movement.path("amount").asLong(), currency));
        json.set("balance", amount(booked.balance, currency));
        ObjectNode entityKey = json.putObject("entityKey");
        entityKey.put("accountId", account.path("id").asText());
        entityKey.put("transactionId", movement.path("id").asText());
        json.put("paymentDate", date(movement.path("date")).toString());
        String ownText = movement.path("ownText").asText("");
        json.put("label", ownText.isEmpty() ? movement.path("text").asText() : ownText);
        json.put("originalText", movement.path("text").asText());
        JsonNode[] category = category(movement);
        if (category != null) {
            json.set("icon", category[0].path("icon"));
            json.put("categoryLabel", category[0].path("label").asText());
            json.put("subCategoryLabel", category[1].path("label").asText());
        }
        return json;
    }

    /** The movement's category and sub-category, or null when it has none. */
    private JsonNode[] category(JsonNode movement) {
        int categoryId = movement.path("categoryId").asInt(-1);
        int subCategoryId = movement.path("subCategoryId").asInt(-1);
        for (JsonNode category : server.data.withArray("spendingCategories")) {
            if (category.path("id").asInt() == categoryId) {
                for (JsonNode sub : category.path("subcategories")) {
                    if (sub.path("id").asInt() == subCategoryId) {
                        return new JsonNode[] {category, sub};
                    }
                }
            }
        }
        return null;
    }

    /** An account and one of its booked movements. */
    private static final class Found {
        final ObjectNode account;
        final Booked booked;

        Found(ObjectNode account, Booked booked) {
            this.account = account;
            this.booked = booked;
        }
    }

    /** The movement of a transaction entity key ({"accountId", "transactionId"}) with its account. */
    private Found findMovement(Exchange ex, JsonNode entityKey) {
        ObjectNode account = accountOfKey(ex, entityKey);
        if (account == null) {
            return null;
        }
        for (Booked booked : booked(account)) {
            if (booked.movement.path("id").asText().equals(entityKey.path("transactionId").asText())) {
                return new Found(account, booked);
            }
        }
        return null;
    }

    private ObjectNode movementDetailsJson(ObjectNode account, Booked booked) {
        ObjectNode movement = booked.movement;
        String currency = account.path("currency").asText("DKK");
        ObjectNode json = movementJson(account, booked);
        ArrayNode rows = json.putArray("labelValuePair");
        rows.add(labelValue("Date", date(movement.path("date")).format(SHOWN_DATE)));
        rows.add(labelValue("Text", movement.path("text").asText()));
        rows.add(labelValue("Amount", formatted(movement.path("amount").asLong(), currency)));
        rows.add(labelValue("Balance", formatted(booked.balance, currency)));
        rows.add(labelValue("Account", account.path("regNo").asText() + " " + account.path("accountNo").asText()));
        for (JsonNode row : movement.path("details")) {
            rows.add(labelValue(row.path("label").asText(), row.path("value").asText()));
        }
        return json;
    }

    private Exchange.Reply movementDetails(Exchange ex) throws Exception {
        if (agreementId(ex) == null) {
            return notLoggedIn();
        }
        Found found = findMovement(ex, ex.json());
        if (found == null) {
            return Exchange.Reply.badRequest("transactionId", "Unknown movement");
        }
        return Exchange.Reply.ok(movementDetailsJson(found.account, found.booked));
    }

    /** Sets the movement's own text; an empty text brings the bank's text back. */
    private Exchange.Reply editMovementText(Exchange ex) throws Exception {
        if (agreementId(ex) == null) {
            return notLoggedIn();
        }
        JsonNode request = ex.json();
        Found found = findMovement(ex, request.path("entityKey"));
        if (found == null) {
            return Exchange.Reply.badRequest("transactionId", "Unknown movement");
        }
        String text = request.path("newOwnText").asText("").trim();
        if (text.isEmpty()) {
            found.booked.movement.remove("ownText");
        } else {
            found.booked.movement.put("ownText", text);
        }
        ObjectNode response = ex.object();
        response.set("details", movementDetailsJson(found.account, found.booked));
        response.set("transaction", movementJson(found.account, found.booked));
        return Exchange.Reply.ok(response);
    }

    private Exchange.Reply recategorizeMovement(Exchange ex) throws Exception {
        if (agreementId(ex) == null) {
            return notLoggedIn();
        }
        JsonNode request = ex.json();
        Found found = findMovement(ex, request.path("transactionEntityKey"));
        if (found == null) {
            return Exchange.Reply.badRequest("transactionId", "Unknown movement");
        }
        JsonNode key = request.path("subCategoryEntityKey");
        ObjectNode target = BankServer.JSON.createObjectNode();
        target.put("categoryId", key.path("categoryId").asInt(-1));
        target.put("subCategoryId", key.path("subCategoryId").asInt(-1));
        if (category(target) == null) {
            return Exchange.Reply.badRequest("subCategoryId", "Unknown category");
        }
        found.booked.movement.put("categoryId", target.path("categoryId").asInt());
        found.booked.movement.put("subCategoryId", target.path("subCategoryId").asInt());
        ObjectNode response = ex.object();
        response.put("subCategoryId", target.path("subCategoryId").asInt());
        return Exchange.Reply.ok(response);
    }

    // ---------------------------------------------------------------------------------------
    // Future payments

    private Exchange.Reply futurePayments(Exchange ex) throws Exception {
        String agreement = agreementId(ex);
        if (agreement == null) {
            return notLoggedIn();
        }
        ObjectNode account = account(ex.json().path("accountId").asText(null));
        if (account == null || !visibleTo(account, agreement)) {
            return Exchange.Reply.badRequest("accountId", "Unknown account");
        }
        String currency = account.path("currency").asText("DKK");
        List<JsonNode> payments = new ArrayList<>();
        account.withArray("futurePayments").forEach(payments::add);
        payments.sort(Comparator.comparing(p -> date(p.path("date"))));
        ObjectNode response = ex.object();
        ArrayNode list = response.putArray("payments");
        long total = 0;
        for (JsonNode payment : payments) {
            list.add(futurePaymentJson(account, payment, false));
            if (!payment.path("stopped").asBoolean()) {
                total -= payment.path("amount").asLong();
            }
        }
        response.put("count", list.size());
        response.set("amountTotal", amount(total, currency));
        if (!payments.isEmpty()) {
            response.put("startDate", date(payments.get(0).path("date")).toString());
            response.put("endDate", date(payments.get(payments.size() - 1).path("date")).toString());
        }
        return Exchange.Reply.ok(response);
    }

    /** A future payment as FuturePaymentListItem (or, with the details, FuturePaymentDetails) reads it. */
    private ObjectNode futurePaymentJson(ObjectNode account, JsonNode payment, boolean details) {
        String currency = account.path("currency").asText("DKK");
        boolean stopped = payment.path("stopped").asBoolean();
        long value = -payment.path("amount").asLong();
        ObjectNode json = BankServer.JSON.createObjectNode();
        json.set("amount", amount(value, currency));
        json.set("calculatedAmount", amount(value, currency));
        json.put("paymentDate", date(payment.path("date")).toString());
        ObjectNode creditor = json.putObject("creditorResource");
        creditor.put("id", payment.path("creditorId").asText());
        if (payment.hasNonNull("message")) {
            creditor.put("message", payment.path("message").asText());
        }
        creditor.put("paymentResourceType", payment.path("creditorType").asText("ACCOUNT"));
        ObjectNode debtor = json.putObject("debtorResource");
        debtor.put("id", account.path("id").asText());
        debtor.put("paymentResourceType", "ACCOUNT");
        ObjectNode entityKey = json.putObject("entityKey");
        entityKey.put("accountId", account.path("id").asText());
        entityKey.put("paymentId", payment.path("id").asText());
        json.put("stoppable", !stopped);
        json.put("resumable", stopped);
        json.put("deletable", true);
        json.put("payNowAvailable", !stopped);
        String text = payment.path("text").asText();
        json.put("label", details || !stopped ? text : "Stopped: " + text);
        if (details) {
            ArrayNode rows = json.putArray("labelValuePair");
            rows.add(labelValue("Payment date", date(payment.path("date")).format(SHOWN_DATE)));
            rows.add(labelValue("Amount", formatted(value, currency)));
            rows.add(labelValue("From account", account.path("regNo").asText() + " " + account.path("accountNo").asText()));
            rows.add(labelValue("To", payment.path("creditorId").asText()));
            if (payment.hasNonNull("message")) {
                rows.add(labelValue("Message", payment.path("message").asText()));
            }
            rows.add(labelValue("Status", stopped ? "Stopped" : "Active"));
        }
        return json;
    }

    /** The future payment of an entity key ({"accountId", "paymentId"}) with its account. */
    private ObjectNode[] findFuturePayment(Exchange ex, JsonNode entityKey) {
        ObjectNode account = accountOfKey(ex, entityKey);
        if (account == null) {
            return null;
        }
        for (JsonNode payment : account.withArray("futurePayments")) {
            if (payment.path("id").asText().equals(entityKey.path("paymentId").asText())) {
                return new ObjectNode[] {account, (ObjectNode) payment};
            }
        }
        return null;
    }

    private Exchange.Reply futurePaymentDetails(Exchange ex) throws Exception {
        if (agreementId(ex) == null) {
            return notLoggedIn();
        }
        ObjectNode[] found = findFuturePayment(ex, ex.json());
        if (found == null) {
            return Exchange.Reply.badRequest("paymentId", "Unknown future payment");
        }
        return Exchange.Reply.ok(futurePaymentJson(found[0], found[1], true));
    }

    private Exchange.Reply changeFuturePayment(Exchange ex, String action) throws Exception {
        if (agreementId(ex) == null) {
            return notLoggedIn();
        }
        ObjectNode[] found = findFuturePayment(ex, ex.json());
        if (found == null) {
            return Exchange.Reply.badRequest("paymentId", "Unknown future payment");
        }
        ObjectNode payment = found[1];
        switch (action) {
            case "deactivate":
                if (payment.path("stopped").asBoolean()) {
                    return Exchange.Reply.badRequest("paymentId", "The payment is already stopped");
                }
                payment.put("stopped", true);
                return Exchange.Reply.ok(status("The payment has been stopped"));
            case "reactivate":
                if (!payment.path("stopped").asBoolean()) {
                    return Exchange.Reply.badRequest("paymentId", "The payment is not stopped");
                }
                payment.put("stopped", false);
                return Exchange.Reply.ok(status("The payment has been restored"));
            default:
                remove(found[0].withArray("futurePayments"), payment);
                return Exchange.Reply.ok(status("The payment has been deleted"));
        }
    }

    /**
     * Pays a future payment today: it leaves the list, the account is charged and, when the
     * creditor is an account of this bank, that account is credited.
     */
    private Exchange.Reply payFuturePayment(Exchange ex) throws Exception {
        if (agreementId(ex) == null) {
            return notLoggedIn();
        }
        JsonNode request = ex.json();
        ObjectNode[] found = findFuturePayment(ex, request.path("paymentIdentification"));
        if (found == null) {
            return Exchange.Reply.badRequest("paymentId", "Unknown future payment");
        }
        ObjectNode account = found[0];
        ObjectNode payment = found[1];
        if (payment.path("stopped").asBoolean()) {
            return Exchange.Reply.badRequest("paymentId", "A stopped payment cannot be paid");
        }
        long value = payment.path("amount").asLong();
        long available = account.path("balance").asLong() + account.path("creditLimit").asLong() - account.path("reserved").asLong();
        if (value > available) {
            return Exchange.Reply.badRequest("amount", "There is not enough money on the account");
        }
        String text = payment.path("text").asText();
        book(account, text, -value);
        ObjectNode creditor = account(payment.path("creditorId").asText(null));
        if ("ACCOUNT".equals(payment.path("creditorType").asText("ACCOUNT")) && creditor != null) {
            book(creditor, text, value);
        }
        remove(account.withArray("futurePayments"), payment);
        String clearing = request.path("clearingChoice").asText("Standard");
        return Exchange.Reply.ok(status("The payment has been paid (" + clearing + ")"));
    }

    /** Books a movement dated today and moves the balance; see the comment at the top. */
    private static void book(ObjectNode account, String text, long value) {
        ArrayNode movements = account.withArray("movements");
        ObjectNode movement = movements.addObject();
        movement.put("id", "m" + System.nanoTime());
        movement.put("date", LocalDate.now(ZONE).toString());
        movement.put("text", text);
        movement.put("amount", value);
        account.put("balance", account.path("balance").asLong() + value);
    }

    private Exchange.Reply clearingChoices(Exchange ex) {
        ObjectNode response = ex.object();
        response.put("straks", true);
        response.put("sameDay", true);
        return Exchange.Reply.ok(response);
    }

    // ---------------------------------------------------------------------------------------
    // Spending overview

    /** The month intervals offered, oldest first; the current month is the default. */
    private static List<LocalDate> spendingMonths() {
        List<LocalDate> months = new ArrayList<>();
        LocalDate first = LocalDate.now(ZONE).withDayOfMonth(1);
        for (int i = SPENDING_MONTHS - 1; i >= 0; i--) {
            months.add(first.minusMonths(i));
        }
        return months;
    }

    private static LocalDate month(JsonNode intervalKey) {
        String interval = intervalKey.path("interval").asText(null);
        return interval == null ? null : LocalDate.parse(interval + "-01");
    }

    /** The expenses of the accounts in the overview booked in the month, with their categories. */
    private List<Found> expenses(String agreement, LocalDate month) {
        List<Found> result = new ArrayList<>();
        for (ObjectNode account : accountsOf(agreement, false)) {
            if (!account.path("includedInSpending").asBoolean()) {
                continue;
            }
            for (Booked booked : booked(account)) {
                LocalDate date = date(booked.movement.path("date"));
                if (booked.movement.path("amount").asLong() < 0 && category(booked.movement) != null
                        && date.getYear() == month.getYear() && date.getMonth() == month.getMonth()) {
                    result.add(new Found(account, booked));
                }
            }
        }
        return result;
    }

    private Exchange.Reply spendingOverview(Exchange ex) throws Exception {
        String agreement = agreementId(ex);
        if (agreement == null) {
            return notLoggedIn();
        }
        List<LocalDate> months = spendingMonths();
        LocalDate month = month(ex.json());
        if (month == null) {
            month = months.get(months.size() - 1);
        }
        String intervalLabel = month.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + month.getYear();
        List<Found> expenses = expenses(agreement, month);
        ObjectNode response = ex.object();
        ArrayNode perspectives = response.putArray("perspectives");
        perspectives.add(perspective("Recurring expenses", intervalLabel, expenses, Boolean.TRUE));
        perspectives.add(perspective("All expenses", intervalLabel, expenses, null));
        perspectives.add(perspective("Variable expenses", intervalLabel, expenses, Boolean.FALSE));
        ArrayNode intervals = response.putArray("intervalPickerActions");
        for (LocalDate offered : months) {
            ObjectNode action = intervals.addObject();
            action.putObject("entityKey").put("interval", offered.toString().substring(0, 7));
            action.put("label", offered.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + offered.getYear());
        }
        response.put("indexOfDefaultInterval", months.size() - 1);
        return Exchange.Reply.ok(response);
    }

    /**
     * One page of the overview: the categories (all, or only the recurring or variable ones) with
     * their share of the spending, largest first.
     */
    private ObjectNode perspective(String label, String intervalLabel, List<Found> expenses, Boolean recurring) {
        Map<Integer, Long> byCategory = new LinkedHashMap<>();
        Map<String, Long> bySubCategory = new LinkedHashMap<>();
        long total = 0;
        for (Found expense : expenses) {
            JsonNode[] category = category(expense.booked.movement);
            if (recurring != null && category[0].path("recurringExpenses").asBoolean() != recurring) {
                continue;
            }
            long spent = -expense.booked.movement.path("amount").asLong();
            byCategory.merge(category[0].path("id").asInt(), spent, Long::sum);
            bySubCategory.merge(category[0].path("id").asInt() + "/" + category[1].path("id").asInt(), spent, Long::sum);
            total += spent;
        }
        long largest = byCategory.values().stream().mapToLong(Long::longValue).max().orElse(1);
        ObjectNode perspective = BankServer.JSON.createObjectNode();
        ObjectNode pieChart = perspective.putObject("pieChart");
        pieChart.put("perspectiveLabel", label);
        pieChart.put("intervalLabel", intervalLabel);
        perspective.set("amount", amount(total, "DKK"));
        ArrayNode categories = perspective.putArray("categories");
        List<Map.Entry<Integer, Long>> sorted = new ArrayList<>(byCategory.entrySet());
        sorted.sort(Map.Entry.<Integer, Long>comparingByValue().reversed());
        for (Map.Entry<Integer, Long> entry : sorted) {
            JsonNode definition = spendingCategory(entry.getKey());
            String color = definition.path("icon").path("color").asText("9E9E9E");
            ObjectNode category = categories.addObject();
            category.put("categoryId", entry.getKey());
            category.put("label", definition.path("label").asText());
            category.set("icon", definition.path("icon"));
            category.set("amount", amount(entry.getValue(), "DKK"));
            category.set("barometer", barometer(entry.getValue(), largest, color));
            ObjectNode slice = category.putObject("pieSlice");
            float share = total == 0 ? 0 : 100f * entry.getValue() / total;
            slice.put("outerColor", color);
            slice.put("innerColor", lighter(color));
            slice.put("percentage", share);
            slice.put("percentageLabel", Math.round(share) + "%");
            ArrayNode subCategories = category.putArray("subCategories");
            for (JsonNode sub : definition.path("subcategories")) {
                Long spent = bySubCategory.get(entry.getKey() + "/" + sub.path("id").asInt());
                if (spent == null) {
                    continue;
                }
                ObjectNode subCategory = subCategories.addObject();
                subCategory.set("amount", amount(spent, "DKK"));
                subCategory.set("barometer", barometer(spent, largest, color));
                subCategory.put("categoryId", sub.path("id").asInt());
                subCategory.set("icon", definition.path("icon"));
                subCategory.put("label", sub.path("label").asText());
                ObjectNode key = subCategory.putObject("entityKey");
                key.put("categoryId", entry.getKey());
                key.put("subCategoryId", sub.path("id").asInt());
            }
        }
        return perspective;
    }

    private JsonNode spendingCategory(int id) {
        for (JsonNode category : server.data.withArray("spendingCategories")) {
            if (category.path("id").asInt() == id) {
                return category;
            }
        }
        return BankServer.JSON.createObjectNode();
    }

    private static ObjectNode barometer(long value, long largest, String color) {
        ObjectNode barometer = BankServer.JSON.createObjectNode();
        barometer.put("percentage", (int) (100 * value / Math.max(1, largest)));
        barometer.put("color", color);
        return barometer;
    }

    /** The colour halfway to white, for the inner ring of a slice. */
    private static String lighter(String color) {
        int rgb = Integer.parseInt(color, 16);
        int r = ((rgb >> 16 & 0xFF) + 0xFF) / 2;
        int g = ((rgb >> 8 & 0xFF) + 0xFF) / 2;
        int b = ((rgb & 0xFF) + 0xFF) / 2;
        return String.format("%02X%02X%02X", r, g, b);
    }

    private Exchange.Reply movementsByCategory(Exchange ex) throws Exception {
        String agreement = agreementId(ex);
        if (agreement == null) {
            return notLoggedIn();
        }
        JsonNode request = ex.json();
        LocalDate month = month(request.path("intervalEntityKey"));
        if (month == null) {
            List<LocalDate> months = spendingMonths();
            month = months.get(months.size() - 1);
        }
        JsonNode key = request.path("subCategoryEntityKey");
        ArrayNode list = ex.object().arrayNode();
        for (Found expense : expenses(agreement, month)) {
            if (expense.booked.movement.path("categoryId").asInt() == key.path("categoryId").asInt(-2)
                    && expense.booked.movement.path("subCategoryId").asInt() == key.path("subCategoryId").asInt(-2)) {
                list.add(movementJson(expense.account, expense.booked));
            }
        }
        return Exchange.Reply.ok(list);
    }

    private Exchange.Reply spendingCategories(Exchange ex) {
        if (agreementId(ex) == null) {
            return notLoggedIn();
        }
        return Exchange.Reply.ok(server.data.withArray("spendingCategories"));
    }

    /** GET accounts?eligibleForSpendingOverview=true: the accounts that may be in the overview. */
    private Exchange.Reply spendingAccounts(Exchange ex) {
        String agreement = agreementId(ex);
        if (agreement == null) {
            return notLoggedIn();
        }
        boolean eligibleOnly = Boolean.parseBoolean(ex.param("eligibleForSpendingOverview"));
        ArrayNode list = ex.object().arrayNode();
        for (ObjectNode account : accountsOf(agreement, false)) {
            if (!eligibleOnly || (account.path("debitable").asBoolean() && !account.path("loan").asBoolean())) {
                list.add(accountJson(account));
            }
        }
        return Exchange.Reply.ok(list);
    }

    /** POST accounts: which accounts are in the spending overview. */
    private Exchange.Reply saveSpendingAccounts(Exchange ex) throws Exception {
        if (agreementId(ex) == null) {
            return notLoggedIn();
        }
        JsonNode request = ex.json();
        for (JsonNode choice : request) {
            if (accountOfKey(ex, choice.path("accountKey")) == null) {
                return Exchange.Reply.badRequest("accountKey", "Unknown account");
            }
        }
        for (JsonNode choice : request) {
            accountOfKey(ex, choice.path("accountKey")).put("includedInSpending", choice.path("includedInSpending").asBoolean());
        }
        return Exchange.Reply.ok(status("The accounts have been saved"));
    }

    // ---------------------------------------------------------------------------------------
    // Deposits, mortgage loans, credit cards, bank and creditor names

    private List<JsonNode> ownDeposits(String agreement) {
        List<JsonNode> deposits = new ArrayList<>();
        for (JsonNode deposit : server.data.withArray("deposits")) {
            if (agreement.equals(deposit.path("agreementId").asText(null))) {
                deposits.add(deposit);
            }
        }
        return deposits;
    }

    private JsonNode deposit(Exchange ex, JsonNode entityKey) {
        for (JsonNode deposit : ownDeposits(agreementId(ex))) {
            if (deposit.path("id").asText().equals(entityKey.path("depositId").asText())) {
                return deposit;
            }
        }
        return null;
    }

    private Exchange.Reply deposits(Exchange ex) {
        String agreement = agreementId(ex);
        if (agreement == null) {
            return notLoggedIn();
        }
        ArrayNode list = ex.object().arrayNode();
        for (JsonNode deposit : ownDeposits(agreement)) {
            ObjectNode item = list.addObject();
            item.put("label", deposit.path("label").asText());
            item.put("secondaryLabel", deposit.path("number").asText());
            item.put("group", deposit.path("group").asBoolean());
            item.putObject("entityKey").put("depositId", deposit.path("id").asText());
        }
        return Exchange.Reply.ok(list);
    }

    private Exchange.Reply depositContent(Exchange ex) throws Exception {
        if (agreementId(ex) == null) {
            return notLoggedIn();
        }
        JsonNode deposit = deposit(ex, ex.json());
        if (deposit == null) {
            return Exchange.Reply.badRequest("depositId", "Unknown custody account");
        }
        long total = 0;
        long trade = 0;
        ObjectNode response = ex.object();
        response.put("title", deposit.path("label").asText());
        response.put("label", deposit.path("number").asText());
        ArrayNode contents = response.putArray("depositContent");
        for (JsonNode holding : deposit.path("holdings")) {
            long value = holding.path("marketValue").asLong();
            total += value;
            trade += holding.path("tradeAmount").asLong();
            ObjectNode content = contents.addObject();
            content.put("label", holding.path("label").asText());
            content.set("marketValue", amount(value, "DKK"));
            ObjectNode details = content.putObject("depositDetailsModel");
            details.put("label", holding.path("label").asText());
            details.set("marketValue", amount(value, "DKK"));
            ArrayNode rows = details.putArray("labelValuePairs");
            rows.add(labelValue("Market value", formatted(value, "DKK")));
            for (JsonNode row : holding.path("details")) {
                rows.add(labelValue(row.path("label").asText(), row.path("value").asText()));
            }
        }
        response.set("totalMarketValue", amount(total, "DKK"));
        response.set("tradeAmount", amount(trade, "DKK"));
        ArrayNode info = response.putArray("labelValuePairs");
        info.add(labelValue("Custody account", deposit.path("number").asText()));
        for (JsonNode row : deposit.path("info")) {
            info.add(labelValue(row.path("label").asText(), row.path("value").asText()));
        }
        return Exchange.Reply.ok(response);
    }

    /** The holdings of a custody account summed per kind (shares, bonds, funds). */
    private Exchange.Reply depositGroups(Exchange ex) throws Exception {
        if (agreementId(ex) == null) {
            return notLoggedIn();
        }
        JsonNode deposit = deposit(ex, ex.json());
        if (deposit == null) {
            return Exchange.Reply.badRequest("depositId", "Unknown custody account");
        }
        Map<String, long[]> kinds = new LinkedHashMap<>();
        long total = 0;
        long trade = 0;
        for (JsonNode holding : deposit.path("holdings")) {
            long[] sums = kinds.computeIfAbsent(holding.path("kind").asText("Other"), k -> new long[2]);
            sums[0] += holding.path("marketValue").asLong();
            sums[1] += holding.path("tradeAmount").asLong();
            total += holding.path("marketValue").asLong();
            trade += holding.path("tradeAmount").asLong();
        }
        ObjectNode response = ex.object();
        response.put("label", deposit.path("label").asText());
        response.set("totalMarketValue", amount(total, "DKK"));
        response.set("totalTradeAmount", amount(trade, "DKK"));
        ArrayNode groups = response.putArray("depositGroups");
        for (Map.Entry<String, long[]> kind : kinds.entrySet()) {
            ObjectNode group = groups.addObject();
            ObjectNode key = group.putObject("entityKey");
            key.put("depositId", deposit.path("id").asText());
            key.put("kind", kind.getKey());
            group.put("label", kind.getKey());
            group.set("totalMarketValue", amount(kind.getValue()[0], "DKK"));
            group.set("totalTradeAmount", amount(kind.getValue()[1], "DKK"));
        }
        return Exchange.Reply.ok(response);
    }

    private Exchange.Reply mortgageLoans(Exchange ex) {
        String agreement = agreementId(ex);
        if (agreement == null) {
            return notLoggedIn();
        }
        ArrayNode list = ex.object().arrayNode();
        for (JsonNode loan : server.data.withArray("mortgageLoans")) {
            if (agreement.equals(loan.path("agreementId").asText(null))) {
                ObjectNode json = list.addObject();
                json.put("title", loan.path("title").asText());
                json.put("description", loan.path("description").asText());
                json.set("amount", amount(loan.path("amount").asLong(), loan.path("currency").asText("DKK")));
                ArrayNode rows = json.putArray("details");
                for (JsonNode row : loan.path("details")) {
                    rows.add(labelValue(row.path("label").asText(), row.path("value").asText()));
                }
            }
        }
        return Exchange.Reply.ok(list);
    }

    private Exchange.Reply creditCards(Exchange ex) {
        String agreement = agreementId(ex);
        if (agreement == null) {
            return notLoggedIn();
        }
        ArrayNode list = ex.object().arrayNode();
        for (ObjectNode account : accountsOf(agreement, true)) {
            list.add(accountJson(account));
        }
        return Exchange.Reply.ok(list);
    }

    /** GET banks/{regNo}: the name of the bank with the registration number. */
    private Exchange.Reply bankName(Exchange ex) {
        String regNo = ex.servicePath.substring("banks/".length());
        JsonNode bank = server.find("banks", "regNo", regNo);
        if (bank == null) {
            return Exchange.Reply.badRequest("regNo", "Unknown registration number " + regNo);
        }
        ObjectNode response = ex.object();
        response.put("name", bank.path("name").asText());
        return Exchange.Reply.ok(response);
    }

    /** GET miscellaneous/creditor/{number}[/{giro type}]: the name of the creditor. */
    private Exchange.Reply creditorName(Exchange ex) {
        String number = ex.servicePath.split("/")[2].replaceAll("[^0-9]", "");
        for (JsonNode creditor : server.data.withArray("creditorNumbers")) {
            if (number.equals(creditor.path("number").asText().replaceAll("[^0-9]", ""))) {
                ObjectNode response = ex.object();
                response.put("name", creditor.path("name").asText());
                return Exchange.Reply.ok(response);
            }
        }
        return Exchange.Reply.badRequest("creditor", "Unknown creditor number " + number);
    }

    // ---------------------------------------------------------------------------------------
    // JSON pieces

    /** An amount in 1/100 as the app's Amount reads it, formatted the Danish way. */
    static ObjectNode amount(long value, String currency) {
        ObjectNode amount = BankServer.JSON.createObjectNode();
        amount.put("value", value);
        amount.put("scale", 2);
        amount.put("currency", currency);
        amount.put("localizedValue", formatted(value));
        amount.put("localizedValueWithCurrency", formatted(value) + " " + currency);
        long rounded = Math.round(value / 100.0);
        amount.put("roundedAmountWithCurrencySymbol", String.format(Locale.GERMANY, "%,d", rounded) + " kr.");
        return amount;
    }

    /** 1234550 gives "12.345,50". */
    static String formatted(long value) {
        return String.format(Locale.GERMANY, "%,.2f", value / 100.0);
    }

    private static String formatted(long value, String currency) {
        return formatted(value) + " " + currency;
    }

    private static ObjectNode labelValue(String label, String value) {
        ObjectNode pair = BankServer.JSON.createObjectNode();
        pair.put("label", label);
        pair.put("value", value);
        return pair;
    }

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

    /** A date sent as "yyyy-MM-dd", as [year, month, day] or as milliseconds; null when absent. */
    static LocalDate date(JsonNode node) {
        if (node == null || node.isMissingNode() || node.isNull()) {
            return null;
        }
        if (node.isArray()) {
            return LocalDate.of(node.get(0).asInt(), node.get(1).asInt(), node.get(2).asInt());
        }
        if (node.isNumber()) {
            return Instant.ofEpochMilli(node.asLong()).atZone(ZONE).toLocalDate();
        }
        return LocalDate.parse(node.asText().substring(0, 10));
    }

    /** Turns the seed's "daysAgo" and "daysAhead" into dates counted from today. */
    private void resolveSeedDates() {
        LocalDate today = LocalDate.now(ZONE);
        for (JsonNode account : server.data.withArray("accounts")) {
            for (String list : new String[] {"movements", "reservations", "futurePayments"}) {
                for (JsonNode entry : account.path(list)) {
                    ObjectNode item = (ObjectNode) entry;
                    if (item.has("daysAgo")) {
                        item.put("date", today.minusDays(item.remove("daysAgo").asLong()).toString());
                    }
                    if (item.has("daysAhead")) {
                        item.put("date", today.plusDays(item.remove("daysAhead").asLong()).toString());
                    }
                }
            }
        }
    }
}
