package dk.daldelia.android.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import dk.daldelia.android.wallet.addtowallet.AddToWalletActivity;
import dk.daldelia.android.wallet.blockcard.BlockCardOfflineActivity;
import dk.daldelia.android.wallet.carddetails.CardDetailsActivity;
import host.BankAppTest;

/**
 * Cards from the dashboard's Cards widget: a card's details, blocking it and deleting its virtual
 * card, the card list showing it blocked, unblocking it; adding a card to Google Pay; the
 * block-card numbers to call.
 */
public class WalletTest extends BankAppTest {

    @Test
    public void aBlockedCardShowsAsBlockedInTheListAndIsUnblocked() {
        logInToDayToDay();
        phone.tap("Visa/Dankort");
        assertTrue(phone.activity() instanceof CardDetailsActivity);
        phone.menu("action_block");
        phone.tap("android:button1");
        signWithPin("1234");
        assertTrue(card("4571-1001").path("blocked").asBoolean());
        assertTrue(phone.find("Blocked").isShown());

        // its virtual card is deleted
        phone.tap("action_delete");
        phone.tap("android:button1");
        signWithPin("1234");
        assertEquals(0, card("4571-1001").path("virtualCards").size());
        assertTrue(phone.find("Garmin Pay") == null);

        phone.back();
        phone.menu("Settings");
        phone.tap("Simple menu");
        phone.tap("Cards");
        assertTrue(phone.activity() instanceof WalletActivity);
        assertTrue(phone.find("physical_card_blocked_image").isShown());
        // unblocked once the user says nobody else has had the card
        phone.tap("Visa/Dankort");
        phone.menu("action_unblock");
        phone.tap("android:button2");
        signWithPin("1234");
        assertFalse(card("4571-1001").path("blocked").asBoolean());
    }

    @Test
    public void aCardIsAddedToGooglePay() {
        logInToDayToDay();
        phone.menu("action_add_to_wallet");
        assertTrue(phone.activity() instanceof AddToWalletActivity);
        phone.tap("addToGooglePayButton");
        assertTrue(phoneOutput().contains("The card has been added to Google Pay."));
        JsonNode token = card("4571-1001").path("virtualCards").get(1);
        assertEquals("Google Pay", token.path("cardName").asText());
    }

    @Test
    public void theBlockCardNumbersAreCalledFromTheWidgetAndItsPage() {
        logIn("11223344", "1234");
        phone.tap("Later");
        phone.tap("Contact");
        assertTrue(phone.find("+45 70 20 30 40").isShown());
        assertTrue(phone.find("+45 44 20 30 40").isShown());
        phone.tap("blockCard_phone_image#2");
        assertTrue(phoneOutput().contains("tel:+45 44 20 30 40"));

        phone.menu("Settings");
        phone.tap("Simple menu");
        phone.tap("Block card");
        System.out.println("DEBUG7 " + phone.screen());
        assertTrue(phone.activity() instanceof BlockCardOfflineActivity);
        assertTrue(phone.find("+45 70 20 30 40").isShown());
    }

    private void logInToDayToDay() {
        logIn("11223344", "1234");
        phone.tap("Later");
        phone.tap("Day to day");
    }

    private JsonNode card(String id) {
        for (JsonNode card : server.data.path("cards")) {
            if (card.path("id").asText().equals(id)) {
                return card;
            }
        }
        return null;
    }
}
