package bankserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * The bank server stand-in's paths for the find us and wallet part: the bank's ATMs and branches,
 * and the cards of the agreement the session's customer has chosen, with block, unblock and delete
 * (signed transactions) and the push provisioning data for adding a card to Google Pay.
 *
 * <p>Seed data (stubs/bank-data.json):
 * <ul>
 * <li>"atms": [{"name", "address", "latitude", "longitude"}]</li>
 * <li>"branches": [{"name", "address", "zipcode", "city", "latitude", "longitude", "email",
 * "telephone", "telefax", "openingHours{Monday..Sunday}", "openingHours{Monday..Sunday}ForCash",
 * "openingHoursHolidayUrl"}]</li>
 * <li>"cards": [{"id", "agreementId" (LoginHandler's "agreements" id), "cardName", "number" (as
 * shown, masked), "cardType", "primaryBrand", "secondaryBrand" (the app's CardType and CardBrand
 * names), "blocked", "expires" (as shown), "accountId" (an id of "accounts"), "holder" (the card
 * holder's address, as Google Pay's UserAddress: name, address1, address2, locality,
 * administrativeArea, postalCode, countryCode, phoneNumber), "walletEnrollable" [{"walletId",
 * "tokenElementId", "tokenBrand", "cardReferenceId", "walletProvider" ("GOOGLEPAY")}] (the wallets
 * the card may be added to), "virtualCards" [{"id", "cardName", "subtitle" ("WALLET|device|model"),
 * "blocked", "tokenReferenceId", "walletId"}] (its tokens in wallets)}]</li>
 * </ul>
 * A card is answered as the app's Card reads it: its actions, status text, details and the bank's
 * telephone number (core's siteInformation) are made from its state. Blocking a card blocks its
 * virtual cards too, unblocking unblocks them; a virtual card is blocked, unblocked or deleted on
 * its own. The Google Pay path adds the virtual card for the wallet of the request at once: the
 * stand-in has no token service to report the token later; its opaque card data (Base64 JSON with
 * the token's "tokenReferenceId") is what the Google Pay stand-in reads.
 */
final class FindUsWalletHandler implements BankServer.Handler {
    private static final String CARDS = "cards";
    private static final String GOOGLE_PAY = "GOOGLEPAY";
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void register(BankServer server) {
        server.on("GET", "miscellaneous/atms", ex -> Exchange.Reply.ok(ex.server.data.withArray("atms")));
        server.on("GET", "miscellaneous/branches", ex -> Exchange.Reply.ok(ex.server.data.withArray("branches")));
        server.on("GET", "cards/", FindUsWalletHandler::cards);
        server.on("POST", "cards/{id}/block/", ex -> change(ex, "block"));
        server.on("POST", "cards/{id}/unblock/", ex -> change(ex, "unblock"));
        server.on("DELETE", "cards/{id}/", ex -> change(ex, "delete"));
        server.on("POST", "wallets/googlepay/cards", FindUsWalletHandler::pushProvisioning);
    }

    /** The cards of the session's agreement, each with its virtual cards. */
    private static Exchange.Reply cards(Exchange ex) {
        String agreementId = AccountHandler.agreementId(ex);
        if (agreementId == null) {
            return Exchange.Reply.error(401, "You are not logged in");
        }
        ArrayNode answer = BankServer.JSON.createArrayNode();
        for (JsonNode card : ex.server.data.withArray(CARDS)) {
            if (agreementId.equals(card.path("agreementId").asText(null))) {
                answer.add(physicalCard(ex.server, card));
            }
        }
        return Exchange.Reply.ok(answer);
    }

    /**
     * Blocks, unblocks or deletes a card of the session's agreement once the customer has signed:
     * the signed answer is a StatusMessage whose output object lists the card with SUCCESS, or with
     * ERROR when the card is not in a state for it.
     */
    private static Exchange.Reply change(Exchange ex, String action) {
        String agreementId = AccountHandler.agreementId(ex);
        if (agreementId == null) {
            return Exchange.Reply.error(401, "You are not logged in");
        }
        final String id = ex.servicePath.split("/")[1];
        final BankServer server = ex.server;
        ObjectNode[] found = find(server, agreementId, id);
        if (found == null) {
            return Exchange.Reply.badRequest("card", "The card does not exist");
        }
        String text = ("block".equals(action) ? "Block " : "unblock".equals(action) ? "Unblock " : "Delete ")
            + found[found.length - 1].path("cardName").asText() + " " + found[0].path("number").asText();
        return SigningHandler.signingNeeded(ex, text, () -> {
            ObjectNode[] card = find(server, agreementId, id);
            boolean done = card != null && apply(card, action);
            BankServer.log(action + " card " + id + (done ? "" : " refused"));
            ObjectNode data = BankServer.JSON.createObjectNode();
            data.put("id", id);
            data.put("status", done ? "SUCCESS" : "ERROR");
            ObjectNode message = BankServer.JSON.createObjectNode();
            message.put("statusMsg", done ? text + ": done" : text + ": not possible");
            message.putObject("executionOutputObject").putObject("outputObject").putArray("dataList").add(data);
            return message;
        });
    }

    /** Changes the card ({physical} or {physical, virtual}); false when the action does not fit its state. */
    private static boolean apply(ObjectNode[] card, String action) {
        ObjectNode physical = card[0];
        ObjectNode target = card[card.length - 1];
        boolean virtual = card.length == 2;
        boolean blocked = target.path("blocked").asBoolean();
        if ("delete".equals(action)) {
            if (!virtual) {
                return false;
            }
            ArrayNode tokens = physical.withArray("virtualCards");
            for (int i = 0; i < tokens.size(); i++) {
                if (tokens.get(i) == target) {
                    tokens.remove(i);
                    break;
                }
            }
            return true;
        }
        boolean block = "block".equals(action);
        if (blocked == block || virtual && physical.path("blocked").asBoolean()) {
            return false;
        }
        target.put("blocked", block);
        if (!virtual) {
            for (JsonNode token : physical.withArray("virtualCards")) {
                ((ObjectNode) token).put("blocked", block);
            }
        }
        return true;
    }

    /**
     * The data Google Pay needs to add a card of the session's agreement to the wallet of the
     * request (GoogleTokenizationResponse); the card must offer that wallet (its walletEnrollable).
     */
    private static Exchange.Reply pushProvisioning(Exchange ex) throws Exception {
        String agreementId = AccountHandler.agreementId(ex);
        if (agreementId == null) {
            return Exchange.Reply.error(401, "You are not logged in");
        }
        JsonNode request = ex.json();
        String cardId = request.path("cardId").asText(null);
        String walletAccountId = request.path("clientWalletAccountId").asText(null);
        String deviceId = request.path("clientDeviceId").asText(null);
        ObjectNode[] found = find(ex.server, agreementId, cardId);
        if (found == null || found.length != 1) {
            return Exchange.Reply.badRequest("cardId", "The card does not exist");
        }
        ObjectNode card = found[0];
        if (card.path("blocked").asBoolean()) {
            return Exchange.Reply.badRequest("cardId", "A blocked card cannot be added to Google Pay");
        }
        if (walletAccountId == null || deviceId == null || enrollable(card, request) == null) {
            return Exchange.Reply.badRequest("walletId", "The card cannot be added to this wallet");
        }
        String tokenReferenceId = "DNITHE" + (100000000L + RANDOM.nextInt(900000000));
        ObjectNode token = card.withArray("virtualCards").addObject();
        token.put("id", cardId + "-" + tokenReferenceId.substring(tokenReferenceId.length() - 4));
        token.put("cardName", "Google Pay");
        token.put("subtitle", "GOOGLEPAY|phone|" + deviceId.substring(0, Math.min(8, deviceId.length())));
        token.put("blocked", false);
        token.put("tokenReferenceId", tokenReferenceId);
        token.put("walletId", walletAccountId + "|" + deviceId);
        BankServer.log("card " + cardId + " pushed to Google Pay wallet " + walletAccountId + " as token " + tokenReferenceId);

        ObjectNode opc = BankServer.JSON.createObjectNode();
        opc.put("cardId", cardId);
        opc.put("tokenReferenceId", tokenReferenceId);
        opc.put("walletId", walletAccountId);
        boolean visa = "VISA".equals(card.path("primaryBrand").asText());
        String number = card.path("number").asText();
        ObjectNode answer = BankServer.JSON.createObjectNode();
        answer.put("cardId", cardId);
        answer.put("opc", Base64.getEncoder().encodeToString(BankServer.JSON.writeValueAsBytes(opc)));
        answer.put("cardNetwork", visa ? "CARD_NETWORK_VISA" : "CARD_NETWORK_MASTERCARD");
        answer.put("tokenServiceProvider", visa ? "TOKEN_PROVIDER_VISA" : "TOKEN_PROVIDER_MASTERCARD");
        answer.put("displayName", card.path("cardName").asText());
        answer.put("lastDigits", number.substring(Math.max(0, number.length() - 4)));
        answer.set("userAddress", card.path("holder").deepCopy());
        return Exchange.Reply.ok(answer);
    }

    /** The card's Google Pay entry that the request names, or null. */
    private static JsonNode enrollable(JsonNode card, JsonNode request) {
        for (JsonNode entry : card.path("walletEnrollable")) {
            if (GOOGLE_PAY.equals(entry.path("walletProvider").asText())
                && entry.path("walletId").asText().equals(request.path("walletId").asText())
                && entry.path("tokenElementId").asText().equals(request.path("tokenElementId").asText())) {
                return entry;
            }
        }
        return null;
    }

    /** {physical card} or {physical card, its virtual card} of the agreement with the id, or null. */
    private static ObjectNode[] find(BankServer server, String agreementId, String id) {
        for (JsonNode card : server.data.withArray(CARDS)) {
            if (!agreementId.equals(card.path("agreementId").asText(null)) || id == null) {
                continue;
            }
            if (id.equals(card.path("id").asText())) {
                return new ObjectNode[] {(ObjectNode) card};
            }
            for (JsonNode token : card.path("virtualCards")) {
                if (id.equals(token.path("id").asText())) {
                    return new ObjectNode[] {(ObjectNode) card, (ObjectNode) token};
                }
            }
        }
        return null;
    }

    /** A physical card as the app's Card reads it, with its virtual cards. */
    private static ObjectNode physicalCard(BankServer server, JsonNode card) {
        boolean blocked = card.path("blocked").asBoolean();
        ObjectNode answer = BankServer.JSON.createObjectNode();
        answer.put("id", card.path("id").asText());
        answer.put("cardName", card.path("cardName").asText());
        answer.put("subtitle", card.path("number").asText());
        answer.put("cardType", card.path("cardType").asText());
        answer.set("primaryBrand", card.get("primaryBrand"));
        answer.set("secondaryBrand", card.get("secondaryBrand"));
        answer.put("blocked", blocked);
        answer.putObject("expiresDate").put("displayValue", card.path("expires").asText());
        answer.put("cardStatusLocalized", blocked ? "Blocked" : "Active");
        answer.put("phoneNumberDefault", server.data.path("core").path("siteInformation")
            .path("bankConfiguration").path("telephone").asText(null));
        ObjectNode actions = answer.putObject("actions");
        actions.put("block", !blocked);
        actions.put("unblock", blocked);
        actions.put("delete", false);
        answer.set("walletEnrollable", card.get("walletEnrollable"));
        ArrayNode details = answer.putArray("labelValuePairs");
        details.addObject().put("label", "Card number").put("value", card.path("number").asText());
        details.addObject().put("label", "Card holder").put("value", card.path("holder").path("name").asText());
        JsonNode account = server.find("accounts", "id", card.path("accountId").asText(null));
        if (account != null) {
            details.addObject().put("label", "Account").put("value", account.path("name").asText()
                + " " + account.path("regNo").asText() + "-" + account.path("accountNo").asText());
        }
        details.addObject().put("label", "Expires").put("value", card.path("expires").asText());
        details.addObject().put("label", "Status").put("value", blocked ? "Blocked" : "Active");
        ArrayNode virtualCards = answer.putArray("virtualCards");
        for (JsonNode token : card.path("virtualCards")) {
            boolean tokenBlocked = token.path("blocked").asBoolean();
            ObjectNode virtual = virtualCards.addObject();
            virtual.put("id", token.path("id").asText());
            virtual.put("cardName", token.path("cardName").asText());
            virtual.put("subtitle", token.path("subtitle").asText());
            virtual.put("cardType", "TOKENIZED_CARD");
            virtual.put("blocked", tokenBlocked);
            virtual.put("physicalCardId", card.path("id").asText());
            virtual.set("expiresDate", answer.path("expiresDate"));
            virtual.put("cardStatusLocalized", tokenBlocked ? "Blocked" : "Active");
            virtual.put("tokenReferenceId", token.path("tokenReferenceId").asText());
            virtual.put("walletId", token.path("walletId").asText());
            ObjectNode tokenActions = virtual.putObject("actions");
            tokenActions.put("block", !tokenBlocked && !blocked);
            tokenActions.put("unblock", tokenBlocked && !blocked);
            tokenActions.put("delete", true);
        }
        return answer;
    }
}
