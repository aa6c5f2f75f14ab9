package bankserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The bank server stand-in's paths for the investment part: custody accounts with their holdings,
 * movements and details, security search, quotes, details and price history, market indexes,
 * and trade orders (prepare, place after signing, list, details, delete). Every answer is made
 * from server.data for the agreement the session's customer has chosen, and every change is made
 * there. Favourite securities are kept by the app itself, so no path serves them.
 *
 * <p>Seed data (stubs/bank-data.json); amounts and prices are in 1/100 of the currency:
 * <pre>
 * "securities": [ { "id", "sdcIdentifier", "isin", "name", "countryCode", "securityType"
 *     (SHARE|BOND|FUND), "source" (the quote source), "currency", "price", "previousClose",
 *     "delay" (seconds; -1: closing prices only), "tradable", "tradeOptions" ([order types], in
 *     the order the app offers them), "instant" ({buy, sell, minimum, maximum}: the instant
 *     prices and quantities), "unitType" (UNIT|PART: priced per 100 nominal), "unitSize",
 *     "risk" {description, colorCode}, "fundTypeName", "information", "keyFigures" [{label,
 *     value}], "dividends" [{date, amount}], "links" [{title, url}], "depth" [{bidQuantity, bid,
 *     ask, askQuantity}], "history" [[days ago, close], ...] (fractions of a day for today) } ]
 * "markets": [ { "id", "name", "countryCode", "value", "previousClose", "delay",
 *     "securities": [security ids] } ]
 * "custodies": [ { "id", "agreementId", "name", "displayId", "yieldAccountId" (an account under
 *     "accounts"; without it the agreement's first debitable account), "closed", "tradeOptions",
 *     "holdings": [{securityId, quantity}],
 *     "transactions": [{orderNumber, type (BUY|SELL|OTHER), typeText, securityId, quantity,
 *     price, amount, fee, daysAgo|date}] } ]
 * "orders": [ { "id", "agreementId", "depositId", "securityId", "tradeType", "orderType",
 *     "quantity", "amount" (an order for an amount of money), "price" (the limit; the traded price
 *     once completed), "expiration" (yyyy-MM-dd; "daysAhead" in the seed), "accountId",
 *     "status" (ACTIVE|COMPLETED), "traded", "created" (ms; "daysAgo" in the seed),
 *     "reserved" (what a buy order holds back on its account) } ]
 * </pre>
 * A buy order that waits in the market reserves its estimated price plus commission on its
 * account (an entry in the account's "reservations" with the order's id, and "reserved" raised);
 * deleting it releases the reservation. An instant order is traded at once: the account is
 * debited or credited, the holding changed and a movement added to the custody. Orders of the
 * other types wait, as the stand-in has no market to trade them in. A POST of an order that
 * carries the id of an active order changes that order.
 */
final class InvestmentHandler implements BankServer.Handler {

    private static final ZoneId ZONE = ZoneId.systemDefault();
    private static final DateTimeFormatter SHOWN_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter SHOWN_TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
    private static final String[] GROUPS = {"SHARE", "BOND", "FUND"};
    private static final String[] GROUP_NAMES = {"Shares", "Bonds", "Funds"};
    /** Items of each security type in the search overview; the rest come with "load more". */
    private static final int SEARCH_PAGE = 3;
    /** Commission of a trade: 0.1 % of its value, at least 29.00. */
    private static final long MIN_FEE = 2900;
    private static final int DEFAULT_VALIDITY_DAYS = 30;

    private static final Locale DANISH = new Locale("da", "DK");
    /** The number format of the request being answered. */
    private static final ThreadLocal<Locale> LOCALE = ThreadLocal.withInitial(() -> DANISH);

    private BankServer server;
    private int lastOrderNumber;

    @Override
    public void register(BankServer server) {
        this.server = server;
        resolveSeedDates();
        on("GET", "investment/deposits/overview", this::overview);
        on("GET", "investment/deposits", this::custodyList);
        on("GET", "investment/deposits/all", this::allHoldings);
        on("GET", "investment/deposits/accounts", this::accounts);
        on("GET", "investment/deposits/orders", this::orders);
        on("GET", "investment/deposits/security/{sdcIdentifier}", this::custodiesHolding);
        on("GET", "investment/deposits/{id}", this::custodyContent);
        on("GET", "investment/deposits/{id}/transactions", this::movements);
        on("GET", "investment/deposits/{id}/transactions/{orderNumber}", this::movementDetails);
        on("GET", "investment/deposits/{id}/orders", this::openOrders);
        on("GET", "investment/deposits/{id}/orders/{orderId}", this::orderDetails);
        on("POST", "investment/deposits/{id}/orders/prepare", this::prepareOrder);
        on("POST", "investment/deposits/{id}/orders", this::placeOrder);
        on("PUT", "investment/deposits/{id}/orders", this::placeOrder);
        on("DELETE", "investment/deposits/{id}/orders/{orderId}", this::deleteOrder);
        on("GET", "investment/market/indexes", this::indexes);
        on("GET", "investment/market/indexes/{id}", this::indexContent);
        on("GET", "investment/market/securities/list/{source}/{ids}", this::quotes);
        on("GET", "investment/market/securities/{sdcIdentifier}/details", this::securityDetails);
        on("GET", "investment/market/securities/{sdcIdentifier}/extra", this::extraDetails);
        on("GET", "investment/market/securities/{id}/history", this::history);
        on("GET", "investment/market/search/overview", this::searchOverview);
        on("GET", "investment/market/search/{type}", this::searchType);
        CoreHandler.overviewCounter("investmentActiveOrderCount", (s, agreementId) -> activeOrders(agreementId, null).size());
    }

    /**
     * A route whose amounts, quantities and percentages are written in the format of the language
     * the app asks for (Accept-Language: "en" English, else Danish), as the app reads them back
     * into its number fields in that language.
     */
    private void on(String method, String path, BankServer.Route route) {
        server.on(method, path, ex -> {
            String language = ex.header("Accept-Language");
            LOCALE.set(language != null && language.startsWith("en") ? Locale.UK : DANISH);
            return route.handle(ex);
        });
    }

    // ---------------------------------------------------------------------------------------
    // Lookups

    private static String segment(Exchange ex, int index) {
        return ex.servicePath.split("/")[index];
    }

    private static Exchange.Reply notLoggedIn() {
        return Exchange.Reply.error(401, "You are not logged in");
    }

    private ObjectNode security(String id) {
        return (ObjectNode) server.find("securities", "id", id);
    }

    private ObjectNode securityBySdc(String sdcIdentifier) {
        return (ObjectNode) server.find("securities", "sdcIdentifier", sdcIdentifier);
    }

    private List<ObjectNode> custodiesOf(String agreementId) {
        List<ObjectNode> result = new ArrayList<>();
        for (JsonNode custody : server.data.withArray("custodies")) {
            if (agreementId != null && agreementId.equals(custody.path("agreementId").asText(null))) {
                result.add((ObjectNode) custody);
            }
        }
        return result;
    }

    /** The custody of the path when it belongs to the session's agreement, else null. */
    private ObjectNode custody(Exchange ex, String id) {
        JsonNode custody = server.find("custodies", "id", id);
        String agreement = AccountHandler.agreementId(ex);
        return custody != null && agreement != null && agreement.equals(custody.path("agreementId").asText(null))
            ? (ObjectNode) custody : null;
    }

    private ObjectNode account(String id) {
        return (ObjectNode) server.find("accounts", "id", id);
    }

    /** The account a custody's yield goes to: its own, else the agreement's first debitable one. */
    private ObjectNode yieldAccount(JsonNode custody) {
        ObjectNode account = account(custody.path("yieldAccountId").asText(null));
        if (account != null) {
            return account;
        }
        List<ObjectNode> accounts = debitableAccounts(custody.path("agreementId").asText());
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    private List<ObjectNode> debitableAccounts(String agreementId) {
        List<ObjectNode> result = new ArrayList<>();
        for (JsonNode account : server.data.withArray("accounts")) {
            if (agreementId.equals(account.path("agreementId").asText(null)) && account.path("debitable").asBoolean()
                    && account.path("enrolled").asBoolean(true) && !account.path("creditCard").asBoolean()) {
                result.add((ObjectNode) account);
            }
        }
        result.sort(Comparator.comparingInt(a -> a.path("sortNumber").asInt()));
        return result;
    }

    private static long available(JsonNode account) {
        return account.path("balance").asLong() + account.path("creditLimit").asLong() - account.path("reserved").asLong();
    }

    private List<ObjectNode> activeOrders(String agreementId, String depositId) {
        List<ObjectNode> result = new ArrayList<>();
        for (JsonNode order : server.data.withArray("orders")) {
            if (agreementId != null && agreementId.equals(order.path("agreementId").asText(null))
                    && "ACTIVE".equals(order.path("status").asText())
                    && (depositId == null || depositId.equals(order.path("depositId").asText()))) {
                result.add((ObjectNode) order);
            }
        }
        return result;
    }

    private static ObjectNode holding(JsonNode custody, String securityId) {
        for (JsonNode holding : custody.path("holdings")) {
            if (securityId.equals(holding.path("securityId").asText())) {
                return (ObjectNode) holding;
            }
        }
        return null;
    }

    /** Bonds are priced per 100 nominal. */
    private static double unitFactor(JsonNode security) {
        return "PART".equals(security.path("unitType").asText()) ? 0.01 : 1.0;
    }

    private static long value(JsonNode security, double quantity, long price) {
        return Math.round(quantity * price * unitFactor(security));
    }

    private static long fee(long value) {
        return Math.max(MIN_FEE, Math.round(value * 0.001));
    }

    private static double change(long value, long previous) {
        return previous == 0 ? 0 : (value - previous) / (double) previous;
    }

    // ---------------------------------------------------------------------------------------
    // JSON as the app's models read it

    private static String formatted(long value) {
        return String.format(LOCALE.get(), "%,.2f", value / 100.0);
    }

    private static String formatted(double quantity) {
        return quantity == Math.rint(quantity) ? String.format(LOCALE.get(), "%,d", (long) quantity)
            : String.format(LOCALE.get(), "%,.2f", quantity);
    }

    /** An amount as Amount and BaseAmount read it; without a currency it is a number of points. */
    private static ObjectNode amount(long value, String currency) {
        ObjectNode amount = BankServer.JSON.createObjectNode();
        amount.put("value", value);
        amount.put("scale", 2);
        if (currency != null) {
            amount.put("currency", currency);
        }
        amount.put("localizedValue", formatted(value));
        amount.put("localizedValueWithCurrency", currency == null ? formatted(value) : formatted(value) + " " + currency);
        return amount;
    }

    private static ObjectNode quantity(double quantity) {
        ObjectNode json = BankServer.JSON.createObjectNode();
        json.put("quantity", quantity);
        json.put("localizedQuantity", formatted(quantity));
        return json;
    }

    private static ObjectNode factor(double factor) {
        ObjectNode json = BankServer.JSON.createObjectNode();
        String percent = String.format(LOCALE.get(), "%.2f %%", factor * 100);
        json.put("factor", factor);
        json.put("localizedWithPercent", percent);
        json.put("localizedWithPercentAndPlus", factor > 0 ? "+" + percent : percent);
        return json;
    }

    private static ObjectNode intradayChange(double factor) {
        ObjectNode json = BankServer.JSON.createObjectNode();
        json.set("factor", factor(factor));
        return json;
    }

    private static ObjectNode timestamp(long millis, boolean withTime) {
        ObjectNode json = BankServer.JSON.createObjectNode();
        json.put("timestamp", millis);
        json.put("displayValue", (withTime ? SHOWN_TIME : SHOWN_DATE).format(Instant.ofEpochMilli(millis).atZone(ZONE)));
        return json;
    }

    private static ObjectNode date(String date) {
        return timestamp(LocalDate.parse(date).atStartOfDay(ZONE).toInstant().toEpochMilli(), false);
    }

    private static ObjectNode labelValue(String label, String value) {
        ObjectNode pair = BankServer.JSON.createObjectNode();
        pair.put("label", label);
        pair.put("value", value);
        return pair;
    }

    private static ObjectNode statusMessage(String message) {
        ObjectNode status = BankServer.JSON.createObjectNode();
        status.put("statusMsg", message);
        return status;
    }

    /** A security as SecurityModel reads it, with its current quote. */
    private static ObjectNode securityJson(JsonNode security) {
        ObjectNode json = BankServer.JSON.createObjectNode();
        for (String field : new String[] {"id", "sdcIdentifier", "isin", "countryCode", "name", "securityType", "source"}) {
            json.put(field, security.path(field).asText());
        }
        json.put("delay", security.path("delay").asInt());
        long price = security.path("price").asLong();
        json.set("value", amount(price, security.path("currency").asText()));
        json.set("intradayChange", intradayChange(change(price, security.path("previousClose").asLong())));
        return json;
    }

    /** An account as AccountBase reads it. */
    private static ObjectNode accountBaseJson(JsonNode account) {
        if (account == null) {
            return null;
        }
        ObjectNode json = BankServer.JSON.createObjectNode();
        json.putObject("entityKey").put("accountId", account.path("id").asText());
        json.put("id", account.path("id").asText());
        json.put("currency", account.path("currency").asText("DKK"));
        json.put("localizedAccountId", account.path("regNo").asText() + " " + account.path("accountNo").asText());
        json.put("name", account.path("name").asText());
        return json;
    }

    /** An account as AccountImpl reads it. */
    private static ObjectNode accountJson(JsonNode account) {
        ObjectNode json = accountBaseJson(account);
        String currency = account.path("currency").asText("DKK");
        json.put("sortNumber", account.path("sortNumber").asInt());
        json.set("amount", amount(account.path("balance").asLong(), currency));
        json.set("availableAmount", amount(available(account), currency));
        json.set("reservedAmount", amount(account.path("reserved").asLong(), currency));
        ObjectNode properties = json.putObject("accountProperties");
        for (String flag : new String[] {"showAvailableAmount", "canRename", "mayQuery", "debitable", "creditable", "loan"}) {
            properties.put(flag, account.path(flag).asBoolean());
        }
        return json;
    }

    /** A custody as CustodyModel reads it. */
    private ObjectNode custodyJson(JsonNode custody) {
        ObjectNode json = BankServer.JSON.createObjectNode();
        json.put("id", custody.path("id").asText());
        json.put("name", custody.path("name").asText());
        json.put("displayId", custody.path("displayId").asText());
        json.set("yieldAccount", accountBaseJson(yieldAccount(custody)));
        ObjectNode properties = json.putObject("properties");
        properties.put("closed", custody.path("closed").asBoolean());
        properties.set("tradeOptions", custody.path("tradeOptions").deepCopy());
        return json;
    }

    /** A custody as CustodyDetailsModel reads it: with its value, cash and change of the day. */
    private ObjectNode custodyDetailsJson(JsonNode custody) {
        ObjectNode json = custodyJson(custody);
        long[] values = values(custody);
        JsonNode account = yieldAccount(custody);
        json.set("depositValue", amount(values[0], "DKK"));
        json.set("availableBalance", amount(account == null ? 0 : available(account), "DKK"));
        json.set("intradayChange", intradayChange(change(values[0], values[1])));
        return json;
    }

    /** The value of a custody's holdings now and at the previous close. */
    private long[] values(JsonNode custody) {
        long[] values = new long[2];
        for (JsonNode holding : custody.path("holdings")) {
            JsonNode security = security(holding.path("securityId").asText());
            double quantity = holding.path("quantity").asDouble();
            values[0] += value(security, quantity, security.path("price").asLong());
            values[1] += value(security, quantity, security.path("previousClose").asLong());
        }
        return values;
    }

    /** The holdings of a custody, one group per security type, as CustodyContentGroup[] reads them. */
    private ArrayNode contentGroups(JsonNode custody) {
        ArrayNode groups = BankServer.JSON.createArrayNode();
        for (int i = 0; i < GROUPS.length; i++) {
            ObjectNode group = groups.addObject();
            group.put("securityType", GROUPS[i]);
            group.put("securityTypeLocalized", GROUP_NAMES[i]);
            ArrayNode assets = group.putArray("depositAssets");
            for (JsonNode holding : custody.path("holdings")) {
                JsonNode security = security(holding.path("securityId").asText());
                if (GROUPS[i].equals(security.path("securityType").asText())) {
                    double quantity = holding.path("quantity").asDouble();
                    ObjectNode asset = assets.addObject();
                    asset.set("security", securityJson(security));
                    asset.set("quantity", quantity(quantity));
                    asset.set("valueDefaultCurrency", amount(value(security, quantity, security.path("price").asLong()), "DKK"));
                    asset.put("closingPrice", security.path("delay").asInt() < 0);
                }
            }
        }
        return groups;
    }

    // ---------------------------------------------------------------------------------------
    // Custodies

    private Exchange.Reply overview(Exchange ex) {
        String agreement = AccountHandler.agreementId(ex);
        if (agreement == null) {
            return notLoggedIn();
        }
        ArrayNode deposits = BankServer.JSON.createArrayNode();
        long total = 0;
        long previous = 0;
        List<String> cashAccounts = new ArrayList<>();
        long cash = 0;
        for (ObjectNode custody : custodiesOf(agreement)) {
            deposits.add(custodyDetailsJson(custody));
            long[] values = values(custody);
            total += values[0];
            previous += values[1];
            JsonNode account = yieldAccount(custody);
            if (account != null && !cashAccounts.contains(account.path("id").asText())) {
                cashAccounts.add(account.path("id").asText());
                cash += available(account);
            }
        }
        ObjectNode response = ex.object();
        response.set("deposits", deposits);
        response.set("totalValue", amount(total, "DKK"));
        response.set("availableBalance", amount(cash, "DKK"));
        response.set("intradayChange", intradayChange(change(total, previous)));
        return Exchange.Reply.ok(response);
    }

    private Exchange.Reply custodyList(Exchange ex) {
        String agreement = AccountHandler.agreementId(ex);
        if (agreement == null) {
            return notLoggedIn();
        }
        ArrayNode list = BankServer.JSON.createArrayNode();
        for (ObjectNode custody : custodiesOf(agreement)) {
            list.add(custodyJson(custody));
        }
        return Exchange.Reply.ok(list);
    }

    private Exchange.Reply allHoldings(Exchange ex) {
        String agreement = AccountHandler.agreementId(ex);
        if (agreement == null) {
            return notLoggedIn();
        }
        ArrayNode list = BankServer.JSON.createArrayNode();
        for (ObjectNode custody : custodiesOf(agreement)) {
            ObjectNode group = list.addObject();
            group.set("deposit", custodyDetailsJson(custody));
            group.set("depositContentGroups", contentGroups(custody));
        }
        return Exchange.Reply.ok(list);
    }

    private Exchange.Reply custodyContent(Exchange ex) {
        ObjectNode custody = custody(ex, segment(ex, 2));
        if (custody == null) {
            return Exchange.Reply.badRequest("deposit", "Unknown custody account");
        }
        ObjectNode response = ex.object();
        response.set("depositDetails", custodyDetailsJson(custody));
        response.set("depositContentGroups", contentGroups(custody));
        return Exchange.Reply.ok(response);
    }

    /** The custodies of the agreement that hold the security, with how many they hold. */
    private Exchange.Reply custodiesHolding(Exchange ex) {
        String agreement = AccountHandler.agreementId(ex);
        if (agreement == null) {
            return notLoggedIn();
        }
        JsonNode security = securityBySdc(segment(ex, 3));
        ArrayNode list = BankServer.JSON.createArrayNode();
        for (ObjectNode custody : custodiesOf(agreement)) {
            ObjectNode holding = security == null ? null : holding(custody, security.path("id").asText());
            if (holding != null && holding.path("quantity").asDouble() > 0) {
                ObjectNode entry = list.addObject();
                entry.set("deposit", custodyJson(custody));
                entry.set("quantity", quantity(holding.path("quantity").asDouble()));
            }
        }
        return Exchange.Reply.ok(list);
    }

    /** The accounts that can pay for a trade: the agreement's debitable accounts. */
    private Exchange.Reply accounts(Exchange ex) {
        String agreement = AccountHandler.agreementId(ex);
        if (agreement == null) {
            return notLoggedIn();
        }
        ArrayNode list = BankServer.JSON.createArrayNode();
        for (ObjectNode account : debitableAccounts(agreement)) {
            list.add(accountJson(account));
        }
        return Exchange.Reply.ok(list);
    }

    /** The custody's movements, newest first, from startIndex, count of them. */
    private Exchange.Reply movements(Exchange ex) {
        ObjectNode custody = custody(ex, segment(ex, 2));
        if (custody == null) {
            return Exchange.Reply.badRequest("deposit", "Unknown custody account");
        }
        // Newest first; of one day the one added last comes first.
        List<JsonNode> transactions = new ArrayList<>();
        custody.withArray("transactions").forEach(t -> transactions.add(0, t));
        transactions.sort(Comparator.comparing((JsonNode t) -> t.path("date").asText()).reversed());
        int start = Integer.parseInt(ex.params.getOrDefault("startIndex", "0"));
        int count = Integer.parseInt(ex.params.getOrDefault("count", String.valueOf(transactions.size())));
        ArrayNode list = BankServer.JSON.createArrayNode();
        for (int i = start; i < transactions.size() && i < start + count; i++) {
            JsonNode transaction = transactions.get(i);
            JsonNode security = security(transaction.path("securityId").asText());
            String currency = security.path("currency").asText();
            ObjectNode json = list.addObject();
            json.put("orderNumber", transaction.path("orderNumber").asText());
            json.put("transactionType", transaction.path("type").asText());
            json.put("transactionTypeText", typeText(transaction));
            json.put("securityName", security.path("name").asText());
            json.set("transactionPrice", amount(transaction.path("amount").asLong(), currency));
            if (transaction.has("price")) {
                json.set("stockPrice", amount(transaction.path("price").asLong(), currency));
            }
            json.set("transactionDate", date(transaction.path("date").asText()));
        }
        return Exchange.Reply.ok(list);
    }

    private static String typeText(JsonNode transaction) {
        switch (transaction.path("type").asText()) {
            case "BUY":
                return "Buy";
            case "SELL":
                return "Sell";
            default:
                return transaction.path("typeText").asText();
        }
    }

    private Exchange.Reply movementDetails(Exchange ex) {
        ObjectNode custody = custody(ex, segment(ex, 2));
        if (custody == null) {
            return Exchange.Reply.badRequest("deposit", "Unknown custody account");
        }
        String orderNumber = segment(ex, 4);
        for (JsonNode transaction : custody.withArray("transactions")) {
            if (orderNumber.equals(transaction.path("orderNumber").asText())) {
                JsonNode security = security(transaction.path("securityId").asText());
                String currency = " " + security.path("currency").asText();
                ObjectNode response = ex.object();
                response.put("header", security.path("name").asText());
                response.put("subheader", security.path("isin").asText());
                ArrayNode details = response.putArray("details");
                details.add(labelValue("Type", typeText(transaction)));
                details.add(labelValue("Trade date", LocalDate.parse(transaction.path("date").asText()).format(SHOWN_DATE)));
                details.add(labelValue("Order number", orderNumber));
                if (transaction.has("quantity")) {
                    details.add(labelValue("Quantity", formatted(transaction.path("quantity").asDouble())));
                }
                if (transaction.has("price")) {
                    details.add(labelValue("Price", formatted(transaction.path("price").asLong()) + currency));
                }
                details.add(labelValue("Amount", formatted(transaction.path("amount").asLong()) + currency));
                if (transaction.has("fee")) {
                    details.add(labelValue("Commission", formatted(transaction.path("fee").asLong()) + currency));
                }
                details.add(labelValue("Custody account", custody.path("displayId").asText()));
                return Exchange.Reply.ok(response);
            }
        }
        return Exchange.Reply.badRequest("orderNumber", "Unknown movement");
    }

    // ---------------------------------------------------------------------------------------
    // Market: indexes, quotes, details, history, search

    private ObjectNode indexJson(JsonNode market) {
        ObjectNode json = BankServer.JSON.createObjectNode();
        json.put("id", market.path("id").asText());
        json.put("name", market.path("name").asText());
        long value = market.path("value").asLong();
        json.set("value", amount(value, null));
        json.set("intradayChange", intradayChange(change(value, market.path("previousClose").asLong())));
        json.putObject("countryCode").put("isoCountryCode", market.path("countryCode").asText());
        json.put("delay", market.path("delay").asInt());
        return json;
    }

    private Exchange.Reply indexes(Exchange ex) {
        ArrayNode list = BankServer.JSON.createArrayNode();
        for (JsonNode market : server.data.withArray("markets")) {
            list.add(indexJson(market));
        }
        return Exchange.Reply.ok(list);
    }

    private Exchange.Reply indexContent(Exchange ex) {
        JsonNode market = server.find("markets", "id", segment(ex, 3));
        if (market == null) {
            return Exchange.Reply.badRequest("index", "Unknown market index");
        }
        ObjectNode response = ex.object();
        response.set("index", indexJson(market));
        ArrayNode securities = response.putArray("securities");
        for (JsonNode id : market.path("securities")) {
            securities.add(securityJson(security(id.asText())));
        }
        return Exchange.Reply.ok(response);
    }

    /** The quotes of the securities of one source, e.g. list/XCSE/S1,S2. */
    private Exchange.Reply quotes(Exchange ex) {
        String source = segment(ex, 4);
        ArrayNode list = BankServer.JSON.createArrayNode();
        for (String id : segment(ex, 5).split(",")) {
            JsonNode security = security(id);
            if (security != null && source.equals(security.path("source").asText())) {
                list.add(securityJson(security));
            }
        }
        return Exchange.Reply.ok(list);
    }

    private Exchange.Reply securityDetails(Exchange ex) {
        JsonNode security = securityBySdc(segment(ex, 3));
        if (security == null) {
            return Exchange.Reply.badRequest("security", "Unknown security");
        }
        ObjectNode json = securityJson(security);
        int delay = security.path("delay").asInt();
        long now = System.currentTimeMillis();
        long traded = delay < 0 ? LocalDate.now(ZONE).atTime(17, 0).atZone(ZONE).minusDays(1).toInstant().toEpochMilli() : now - delay * 1000L;
        json.set("lastTraded", timestamp(traded, true));
        json.set("lastUpdated", timestamp(delay < 0 ? traded : now, true));
        ObjectNode properties = json.putObject("properties");
        properties.put("autoUpdate", delay >= 0);
        properties.put("history", security.path("history").size() > 0);
        ArrayNode depth = json.putArray("orderDepth");
        String currency = security.path("currency").asText();
        for (JsonNode level : security.path("depth")) {
            ObjectNode entry = depth.addObject();
            ObjectNode bid = entry.putObject("bid");
            bid.set("quantity", quantity(level.path("bidQuantity").asDouble()));
            bid.set("price", amount(level.path("bid").asLong(), currency));
            ObjectNode ask = entry.putObject("ask");
            ask.set("quantity", quantity(level.path("askQuantity").asDouble()));
            ask.set("price", amount(level.path("ask").asLong(), currency));
        }
        return Exchange.Reply.ok(json);
    }

    private Exchange.Reply extraDetails(Exchange ex) {
        JsonNode security = securityBySdc(segment(ex, 3));
        if (security == null) {
            return Exchange.Reply.badRequest("security", "Unknown security");
        }
        String currency = security.path("currency").asText();
        ObjectNode json = ex.object();
        json.put("tradable", security.path("tradable").asBoolean());
        json.set("details", security.path("keyFigures").deepCopy());
        if (security.has("risk")) {
            json.set("risk", security.path("risk").deepCopy());
        }
        json.put("fundTypeName", security.path("fundTypeName").asText(null));
        json.put("information", security.path("information").asText(null));
        ArrayNode dividends = json.putArray("dividends");
        for (JsonNode dividend : security.path("dividends")) {
            ObjectNode entry = dividends.addObject();
            entry.set("date", date(dividend.path("date").asText()));
            entry.set("amount", amount(dividend.path("amount").asLong(), currency));
        }
        json.set("links", security.path("links").deepCopy());
        json.set("tradeOptions", security.path("tradeOptions").deepCopy());
        JsonNode instant = security.path("instant");
        if (!instant.isMissingNode()) {
            ObjectNode prices = json.putObject("instantPrice");
            for (String side : new String[] {"buy", "sell"}) {
                ObjectNode limit = prices.putObject(side);
                limit.set("value", amount(instant.path(side).asLong(), currency));
                limit.set("minimum", quantity(instant.path("minimum").asDouble()));
                limit.set("maximum", quantity(instant.path("maximum").asDouble()));
            }
        }
        json.put("unitSize", security.path("unitSize").asDouble(1));
        json.put("unitType", security.path("unitType").asText("UNIT"));
        return Exchange.Reply.ok(json);
    }

    /**
     * The closes of the last "period" days (0: today), oldest first. The seed keeps them as days
     * ago, so they move along with the date.
     */
    private Exchange.Reply history(Exchange ex) {
        JsonNode security = security(segment(ex, 3));
        if (security == null) {
            return Exchange.Reply.badRequest("security", "Unknown security");
        }
        int period = Integer.parseInt(ex.params.getOrDefault("period", "0"));
        long now = System.currentTimeMillis();
        List<JsonNode> points = new ArrayList<>();
        security.path("history").forEach(points::add);
        points.sort(Comparator.comparingDouble((JsonNode p) -> p.get(0).asDouble()).reversed());
        ArrayNode list = BankServer.JSON.createArrayNode();
        for (JsonNode point : points) {
            double daysAgo = point.get(0).asDouble();
            if (period == 0 ? daysAgo < 1 : daysAgo <= period) {
                ObjectNode json = list.addObject();
                json.put("close", point.get(1).asLong() / 100.0);
                json.put("timestamp", now - Math.round(daysAgo * 86400000L));
            }
        }
        return Exchange.Reply.ok(list);
    }

    private List<JsonNode> matches(String query, String type) {
        String wanted = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<JsonNode> result = new ArrayList<>();
        for (JsonNode security : server.data.withArray("securities")) {
            if (type.equals(security.path("securityType").asText()) && !wanted.isEmpty()
                    && (security.path("name").asText().toLowerCase(Locale.ROOT).contains(wanted)
                    || security.path("isin").asText().toLowerCase(Locale.ROOT).contains(wanted))) {
                result.add(security);
            }
        }
        return result;
    }

    /** One type's search results: the first "limit" items and the number of all of them. */
    private ObjectNode group(String query, int type, int limit) {
        List<JsonNode> found = matches(query, GROUPS[type]);
        ObjectNode group = BankServer.JSON.createObjectNode();
        group.put("type", GROUPS[type]);
        group.put("localizedType", GROUP_NAMES[type]);
        group.put("results", found.size());
        ArrayNode items = group.putArray("items");
        for (int i = 0; i < found.size() && i < limit; i++) {
            items.add(securityJson(found.get(i)));
        }
        return group;
    }

    /** The securities whose name or ISIN holds the query, the first few of each type. */
    private Exchange.Reply searchOverview(Exchange ex) {
        ArrayNode groups = BankServer.JSON.createArrayNode();
        for (int type = 0; type < GROUPS.length; type++) {
            ObjectNode group = group(ex.param("q"), type, SEARCH_PAGE);
            if (group.path("results").asInt() > 0) {
                groups.add(group);
            }
        }
        return Exchange.Reply.ok(groups);
    }

    /** All matching securities of one type ("load more"). */
    private Exchange.Reply searchType(Exchange ex) {
        for (int type = 0; type < GROUPS.length; type++) {
            if (GROUPS[type].equals(segment(ex, 3))) {
                return Exchange.Reply.ok(group(ex.param("q"), type, Integer.MAX_VALUE));
            }
        }
        return Exchange.Reply.badRequest("type", "Unknown security type");
    }

    // ---------------------------------------------------------------------------------------
    // Orders

    private ObjectNode orderAmountJson(JsonNode order, JsonNode security) {
        String currency = security.path("currency").asText();
        ObjectNode json = BankServer.JSON.createObjectNode();
        json.set("quantity", quantity(order.path("quantity").asDouble()));
        if (order.hasNonNull("amount")) {
            json.set("amount", amount(order.path("amount").asLong(), currency));
        }
        if (order.hasNonNull("price")) {
            json.set("price", amount(order.path("price").asLong(), currency));
        }
        return json;
    }

    /** An order as TradeOrderListItem reads it. */
    private ObjectNode listItemJson(JsonNode order) {
        JsonNode security = security(order.path("securityId").asText());
        ObjectNode json = BankServer.JSON.createObjectNode();
        json.put("id", order.path("id").asText());
        json.set("security", securityJson(security));
        json.set("orderAmount", orderAmountJson(order, security));
        json.put("depositId", order.path("depositId").asText());
        if (order.hasNonNull("expiration")) {
            json.set("expiration", date(order.path("expiration").asText()));
        }
        json.put("tradeType", order.path("tradeType").asText());
        json.put("orderType", order.path("orderType").asText());
        return json;
    }

    /** An order as TradeOrder reads it. */
    private ObjectNode tradeOrderJson(JsonNode order) {
        JsonNode security = security(order.path("securityId").asText());
        ObjectNode json = BankServer.JSON.createObjectNode();
        json.put("id", order.path("id").asText());
        json.set("security", securityJson(security));
        json.set("deposit", custodyJson(server.find("custodies", "id", order.path("depositId").asText())));
        json.set("orderAmount", orderAmountJson(order, security));
        json.put("orderType", order.path("orderType").asText());
        json.put("tradeType", order.path("tradeType").asText());
        json.set("account", accountBaseJson(account(order.path("accountId").asText())));
        if (order.hasNonNull("expiration")) {
            json.set("expiration", date(order.path("expiration").asText()));
        }
        return json;
    }

    private Exchange.Reply orders(Exchange ex) {
        String agreement = AccountHandler.agreementId(ex);
        if (agreement == null) {
            return notLoggedIn();
        }
        long startOfDay = LocalDate.now(ZONE).atStartOfDay(ZONE).toInstant().toEpochMilli();
        ObjectNode response = ex.object();
        ArrayNode active = response.putArray("active");
        ArrayNode completed = response.putArray("completed");
        for (JsonNode order : server.data.withArray("orders")) {
            if (agreement.equals(order.path("agreementId").asText(null))) {
                if ("ACTIVE".equals(order.path("status").asText())) {
                    active.add(listItemJson(order));
                } else if (order.path("completed").asLong() >= startOfDay) {
                    completed.add(listItemJson(order));
                }
            }
        }
        return Exchange.Reply.ok(response);
    }

    private Exchange.Reply openOrders(Exchange ex) {
        ObjectNode custody = custody(ex, segment(ex, 2));
        if (custody == null) {
            return Exchange.Reply.badRequest("deposit", "Unknown custody account");
        }
        ArrayNode list = BankServer.JSON.createArrayNode();
        for (ObjectNode order : activeOrders(custody.path("agreementId").asText(), custody.path("id").asText())) {
            list.add(listItemJson(order));
        }
        return Exchange.Reply.ok(list);
    }

    private ObjectNode order(Exchange ex, String depositId, String orderId) {
        JsonNode order = server.find("orders", "id", orderId);
        String agreement = AccountHandler.agreementId(ex);
        return order != null && agreement != null && agreement.equals(order.path("agreementId").asText(null))
            && depositId.equals(order.path("depositId").asText()) ? (ObjectNode) order : null;
    }

    private Exchange.Reply orderDetails(Exchange ex) {
        ObjectNode order = order(ex, segment(ex, 2), segment(ex, 4));
        if (order == null) {
            return Exchange.Reply.badRequest("order", "Unknown order");
        }
        JsonNode security = security(order.path("securityId").asText());
        boolean active = "ACTIVE".equals(order.path("status").asText());
        double quantity = order.path("quantity").asDouble();
        double traded = order.path("traded").asDouble();
        ObjectNode json = tradeOrderJson(order);
        ObjectNode statistics = json.putObject("tradeStatistics");
        statistics.set("traded", quantity(traded));
        statistics.set("remaining", quantity(quantity - traded));
        statistics.set("progress", factor(quantity == 0 ? 0 : traded / quantity));
        json.put("editAllowed", active && !"INSTANT".equals(order.path("orderType").asText()));
        json.put("deleteAllowed", active);
        ArrayNode details = json.putArray("details");
        details.add(labelValue("Order number", order.path("id").asText()));
        details.add(labelValue("Status", active ? "Active" : "Completed"));
        details.add(labelValue("Order type", orderTypeText(order.path("orderType").asText())));
        details.add(labelValue("Quantity", formatted(quantity)));
        if (order.hasNonNull("price")) {
            details.add(labelValue(active ? "Limit price" : "Price", formatted(order.path("price").asLong()) + " " + security.path("currency").asText()));
        }
        if (order.hasNonNull("expiration")) {
            details.add(labelValue("Expires", LocalDate.parse(order.path("expiration").asText()).format(SHOWN_DATE)));
        }
        details.add(labelValue("Custody account", server.find("custodies", "id", order.path("depositId").asText()).path("displayId").asText()));
        JsonNode account = account(order.path("accountId").asText());
        if (account != null) {
            details.add(labelValue("Account", account.path("name").asText() + " " + account.path("regNo").asText() + " " + account.path("accountNo").asText()));
        }
        details.add(labelValue("Placed", SHOWN_TIME.format(Instant.ofEpochMilli(order.path("created").asLong()).atZone(ZONE))));
        return Exchange.Reply.ok(json);
    }

    private static String orderTypeText(String orderType) {
        switch (orderType) {
            case "INSTANT":
                return "Instant";
            case "MARKET":
                return "Market";
            case "LIMITORDER":
                return "Limit";
            default:
                return "Order";
        }
    }

    /** A checked order, or the refusal to answer with. */
    private static final class Checked {
        ObjectNode order;
        JsonNode security;
        ObjectNode custody;
        ObjectNode account;
        ObjectNode replaced;
        long value;
        long fee;
        Exchange.Reply refusal;

        static Checked refused(Exchange.Reply reply) {
            Checked checked = new Checked();
            checked.refusal = reply;
            return checked;
        }
    }

    /** An amount as BaseAmount sends it (value with a scale), in 1/100. */
    private static long hundredths(JsonNode amount) {
        return Math.round(amount.path("value").asLong() * Math.pow(10, 2 - amount.path("scale").asInt()));
    }

    /** A timestamp as the app sends it: "yyyy-MM-ddTHH:mm:ss" or milliseconds. */
    private static LocalDate sentDate(JsonNode timestamp) {
        JsonNode value = timestamp.path("timestamp");
        if (value.isNumber()) {
            return Instant.ofEpochMilli(value.asLong()).atZone(ZONE).toLocalDate();
        }
        return value.isTextual() ? LocalDateTime.parse(value.asText()).toLocalDate() : null;
    }

    /**
     * Checks an order the app sends (TradeOrder) against the custody, security, account, holdings
     * and money, and works out its quantity, price, value and commission.
     */
    private Checked check(Exchange ex) throws Exception {
        String agreement = AccountHandler.agreementId(ex);
        if (agreement == null) {
            return Checked.refused(notLoggedIn());
        }
        JsonNode body = ex.json();
        Checked checked = new Checked();
        checked.custody = custody(ex, segment(ex, 2));
        if (checked.custody == null || checked.custody.path("closed").asBoolean()) {
            return Checked.refused(Exchange.Reply.badRequest("deposit", "Choose an open custody account"));
        }
        if (body.hasNonNull("id")) {
            checked.replaced = order(ex, segment(ex, 2), body.path("id").asText());
            if (checked.replaced == null || !"ACTIVE".equals(checked.replaced.path("status").asText())) {
                return Checked.refused(Exchange.Reply.badRequest("order", "The order can no longer be changed"));
            }
        }
        JsonNode security = security(body.path("security").path("id").asText());
        checked.security = security;
        String orderType = body.path("orderType").asText();
        String tradeType = body.path("tradeType").asText();
        if (security == null || !security.path("tradable").asBoolean()) {
            return Checked.refused(Exchange.Reply.badRequest("security", "The security cannot be traded"));
        }
        if (!contains(security.path("tradeOptions"), orderType) || !contains(checked.custody.path("tradeOptions"), orderType)) {
            return Checked.refused(Exchange.Reply.badRequest("orderType", "This order type is not offered for the security"));
        }
        checked.account = account(body.path("account").path("id").asText(null));
        if (checked.account == null || !agreement.equals(checked.account.path("agreementId").asText(null))
                || !checked.account.path("debitable").asBoolean()) {
            return Checked.refused(Exchange.Reply.badRequest("account", "Choose an account"));
        }

        JsonNode orderAmount = body.path("orderAmount");
        JsonNode instant = security.path("instant");
        long price;
        if ("INSTANT".equals(orderType)) {
            price = instant.path("BUY".equals(tradeType) ? "buy" : "sell").asLong();
            if (orderAmount.hasNonNull("price") && hundredths(orderAmount.path("price")) != price) {
                byte[] message = ("The price has changed to " + formatted(price) + " " + security.path("currency").asText()
                    + ". Please check your order.").getBytes(StandardCharsets.UTF_8);
                return Checked.refused(Exchange.Reply.action("PRICE_CHANGED", null, null)
                    .header("X-SDC-ERROR-MESSAGE-ENCODED", Base64.getEncoder().encodeToString(message)));
            }
        } else if ("ORDER".equals(orderType)) {
            price = security.path("price").asLong();
        } else {
            price = orderAmount.hasNonNull("price") ? hundredths(orderAmount.path("price")) : 0;
            if (price <= 0) {
                return Checked.refused(Exchange.Reply.badRequest("price", "Enter a price"));
            }
        }

        double quantity;
        Long amount = null;
        if (orderAmount.hasNonNull("amount")) {
            amount = hundredths(orderAmount.path("amount"));
            double unitSize = security.path("unitSize").asDouble(1);
            quantity = Math.floor(amount / (price * unitFactor(security)) / unitSize) * unitSize;
        } else {
            quantity = orderAmount.path("quantity").path("quantity").asDouble();
        }
        if (quantity <= 0) {
            return Checked.refused(Exchange.Reply.badRequest("quantity", "Enter a quantity"));
        }
        if ("INSTANT".equals(orderType) && (quantity < instant.path("minimum").asDouble() || quantity > instant.path("maximum").asDouble())) {
            return Checked.refused(Exchange.Reply.badRequest("quantity", "An instant order is for " + formatted(instant.path("minimum").asDouble())
                + " to " + formatted(instant.path("maximum").asDouble())));
        }

        LocalDate expiration = null;
        if ("LIMITORDER".equals(orderType) || "MARKET".equals(orderType)) {
            expiration = body.hasNonNull("expiration") ? sentDate(body.path("expiration")) : null;
            expiration = expiration == null ? LocalDate.now(ZONE).plusDays(DEFAULT_VALIDITY_DAYS) : expiration;
            if (expiration.isBefore(LocalDate.now(ZONE))) {
                return Checked.refused(Exchange.Reply.badRequest("expiration", "The expiry date has passed"));
            }
        }

        checked.value = value(security, quantity, price);
        checked.fee = fee(checked.value);
        String securityId = security.path("id").asText();
        if ("BUY".equals(tradeType)) {
            long held = checked.replaced != null && checked.account.path("id").asText().equals(checked.replaced.path("accountId").asText())
                ? checked.replaced.path("reserved").asLong() : 0;
            if (checked.value + checked.fee > available(checked.account) + held) {
                return Checked.refused(Exchange.Reply.badRequest("amount", "There is not enough money on the account"));
            }
        } else {
            ObjectNode holding = holding(checked.custody, securityId);
            double free = holding == null ? 0 : holding.path("quantity").asDouble();
            for (ObjectNode other : activeOrders(agreement, checked.custody.path("id").asText())) {
                if (other != checked.replaced && "SELL".equals(other.path("tradeType").asText()) && securityId.equals(other.path("securityId").asText())) {
                    free -= other.path("quantity").asDouble() - other.path("traded").asDouble();
                }
            }
            if (quantity > free) {
                return Checked.refused(Exchange.Reply.badRequest("quantity", "You can sell at most " + formatted(Math.max(0, free))));
            }
        }

        ObjectNode order = BankServer.JSON.createObjectNode();
        order.put("agreementId", agreement);
        order.put("depositId", checked.custody.path("id").asText());
        order.put("securityId", securityId);
        order.put("tradeType", tradeType);
        order.put("orderType", orderType);
        order.put("quantity", quantity);
        if (amount != null) {
            order.put("amount", amount);
        }
        if (!"ORDER".equals(orderType)) {
            order.put("price", price);
        }
        if (expiration != null) {
            order.put("expiration", expiration.toString());
        }
        order.put("accountId", checked.account.path("id").asText());
        checked.order = order;
        return checked;
    }

    private static boolean contains(JsonNode array, String value) {
        for (JsonNode element : array) {
            if (value.equals(element.asText())) {
                return true;
            }
        }
        return false;
    }

    /** The summary the app shows before the order is placed. */
    private Exchange.Reply prepareOrder(Exchange ex) throws Exception {
        Checked checked = check(ex);
        if (checked.refusal != null) {
            return checked.refusal;
        }
        ObjectNode order = checked.order;
        String currency = " " + checked.security.path("currency").asText();
        boolean buy = "BUY".equals(order.path("tradeType").asText());
        ArrayNode details = ex.object().putArray("details");
        details.add(labelValue("Trade", (buy ? "Buy " : "Sell ") + checked.security.path("name").asText()));
        details.add(labelValue("Order type", orderTypeText(order.path("orderType").asText())));
        details.add(labelValue("Quantity", formatted(order.path("quantity").asDouble())));
        if (order.has("price")) {
            details.add(labelValue("LIMITORDER".equals(order.path("orderType").asText()) || "MARKET".equals(order.path("orderType").asText())
                ? "Limit price" : "Price", formatted(order.path("price").asLong()) + currency));
        }
        if (order.has("expiration")) {
            details.add(labelValue("Expires", LocalDate.parse(order.path("expiration").asText()).format(SHOWN_DATE)));
        }
        details.add(labelValue("Estimated value", formatted(checked.value) + currency));
        details.add(labelValue("Commission", formatted(checked.fee) + currency));
        details.add(labelValue(buy ? "Estimated total to pay" : "Estimated amount to receive",
            formatted(buy ? checked.value + checked.fee : checked.value - checked.fee) + currency));
        details.add(labelValue("Custody account", checked.custody.path("displayId").asText()));
        details.add(labelValue("Account", checked.account.path("name").asText()));
        ObjectNode response = ex.object();
        response.set("details", details);
        return Exchange.Reply.ok(response);
    }

    /** Places (or changes) the order once the customer has signed it. */
    private Exchange.Reply placeOrder(Exchange ex) throws Exception {
        Checked checked = check(ex);
        if (checked.refusal != null) {
            return checked.refusal;
        }
        boolean buy = "BUY".equals(checked.order.path("tradeType").asText());
        String text = (buy ? "Buy " : "Sell ") + formatted(checked.order.path("quantity").asDouble()) + " " + checked.security.path("name").asText();
        Locale locale = LOCALE.get();
        return SigningHandler.signingNeeded(ex, text, () -> {
            LOCALE.set(locale);
            return placed(checked, text);
        });
    }

    private synchronized Exchange.Reply placed(Checked checked, String text) {
        ObjectNode order = checked.order;
        boolean buy = "BUY".equals(order.path("tradeType").asText());
        if (checked.replaced != null) {
            if (!"ACTIVE".equals(checked.replaced.path("status").asText())) {
                return Exchange.Reply.badRequest("order", "The order can no longer be changed");
            }
            releaseReservation(checked.replaced);
            order.put("created", checked.replaced.path("created").asLong());
            order.put("id", checked.replaced.path("id").asText());
            remove(server.data.withArray("orders"), checked.replaced);
        } else {
            order.put("id", nextOrderId());
            order.put("created", System.currentTimeMillis());
        }
        order.put("traded", 0);
        String message;
        if ("INSTANT".equals(order.path("orderType").asText())) {
            trade(checked, text);
            message = "You have " + (buy ? "bought " : "sold ") + text.substring(text.indexOf(' ') + 1);
        } else {
            order.put("status", "ACTIVE");
            if (buy) {
                reserve(checked.account, order, checked.value + checked.fee, text);
            }
            message = "Your order to " + text.toLowerCase(Locale.ROOT).charAt(0) + text.substring(1) + " has been "
                + (checked.replaced != null ? "changed" : "placed");
        }
        server.data.withArray("orders").add(order);
        ObjectNode status = statusMessage(message);
        status.putObject("executionOutputObject").set("outputObject", tradeOrderJson(order));
        return Exchange.Reply.ok(status);
    }

    /** Trades an instant order at once: money, holding and a custody movement. */
    private void trade(Checked checked, String text) {
        ObjectNode order = checked.order;
        boolean buy = "BUY".equals(order.path("tradeType").asText());
        double quantity = order.path("quantity").asDouble();
        long total = buy ? -(checked.value + checked.fee) : checked.value - checked.fee;
        book(checked.account, text, total);
        String securityId = checked.security.path("id").asText();
        ObjectNode holding = holding(checked.custody, securityId);
        if (holding == null) {
            holding = checked.custody.withArray("holdings").addObject();
            holding.put("securityId", securityId);
            holding.put("quantity", 0);
        }
        holding.put("quantity", holding.path("quantity").asDouble() + (buy ? quantity : -quantity));
        if (holding.path("quantity").asDouble() <= 0) {
            remove(checked.custody.withArray("holdings"), holding);
        }
        ObjectNode transaction = checked.custody.withArray("transactions").addObject();
        transaction.put("orderNumber", order.path("id").asText());
        transaction.put("type", order.path("tradeType").asText());
        transaction.put("securityId", securityId);
        transaction.put("quantity", quantity);
        transaction.put("price", order.path("price").asLong());
        transaction.put("amount", checked.value);
        transaction.put("fee", checked.fee);
        transaction.put("date", LocalDate.now(ZONE).toString());
        order.put("status", "COMPLETED");
        order.put("traded", quantity);
        order.put("completed", System.currentTimeMillis());
    }

    /** Books a movement dated today on the account, as AccountHandler keeps them. */
    private static void book(ObjectNode account, String text, long value) {
        ObjectNode movement = account.withArray("movements").addObject();
        movement.put("id", "m" + System.nanoTime());
        movement.put("date", LocalDate.now(ZONE).toString());
        movement.put("text", text);
        movement.put("amount", value);
        account.put("balance", account.path("balance").asLong() + value);
    }

    private static void reserve(ObjectNode account, ObjectNode order, long value, String text) {
        ObjectNode reservation = account.withArray("reservations").addObject();
        reservation.put("date", LocalDate.now(ZONE).toString());
        reservation.put("text", text);
        reservation.put("amount", -value);
        reservation.put("orderId", order.path("id").asText());
        account.put("reserved", account.path("reserved").asLong() + value);
        order.put("reserved", value);
    }

    private void releaseReservation(ObjectNode order) {
        ObjectNode account = account(order.path("accountId").asText());
        if (account == null || order.path("reserved").asLong() == 0) {
            return;
        }
        for (Iterator<JsonNode> it = account.withArray("reservations").iterator(); it.hasNext(); ) {
            if (order.path("id").asText().equals(it.next().path("orderId").asText(null))) {
                it.remove();
            }
        }
        account.put("reserved", account.path("reserved").asLong() - order.path("reserved").asLong());
        order.put("reserved", 0);
    }

    private synchronized Exchange.Reply deleteOrder(Exchange ex) {
        ObjectNode order = order(ex, segment(ex, 2), segment(ex, 4));
        if (order == null || !"ACTIVE".equals(order.path("status").asText())) {
            return Exchange.Reply.badRequest("order", "The order can no longer be deleted");
        }
        releaseReservation(order);
        remove(server.data.withArray("orders"), order);
        return Exchange.Reply.ok(statusMessage("Order " + order.path("id").asText() + " has been deleted"));
    }

    /** A new order number, above those of the seed; a deleted order's number is not used again. */
    private String nextOrderId() {
        if (lastOrderNumber == 0) {
            lastOrderNumber = 1000;
            for (JsonNode order : server.data.withArray("orders")) {
                lastOrderNumber = Math.max(lastOrderNumber, Integer.parseInt(order.path("id").asText().substring(1)));
            }
        }
        return "O" + ++lastOrderNumber;
    }

    private static void remove(ArrayNode array, JsonNode element) {
        for (Iterator<JsonNode> it = array.iterator(); it.hasNext(); ) {
            if (it.next() == element) {
                it.remove();
            }
        }
    }

    /** Seed dates given as days ago or ahead become dates (and times) when the server starts. */
    private void resolveSeedDates() {
        LocalDate today = LocalDate.now(ZONE);
        for (JsonNode custody : server.data.withArray("custodies")) {
            for (JsonNode transaction : custody.path("transactions")) {
                if (transaction.has("daysAgo")) {
                    ((ObjectNode) transaction).put("date", today.minusDays(((ObjectNode) transaction).remove("daysAgo").asLong()).toString());
                }
            }
        }
        for (JsonNode entry : server.data.withArray("orders")) {
            ObjectNode order = (ObjectNode) entry;
            if (order.has("daysAgo")) {
                order.put("created", System.currentTimeMillis() - order.remove("daysAgo").asLong() * 86400000L);
            }
            if (order.has("daysAhead")) {
                order.put("expiration", today.plusDays(order.remove("daysAhead").asLong()).toString());
            }
        }
    }
}
