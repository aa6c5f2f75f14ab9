/*
 * Opens cards from the Day to day account or from the card list, then checks both the screen and
 * the server's "cards" JSON, which card() looks up by card id. Two tests write to that JSON
 * between screens so that the server already holds a card as blocked when the app's next request
 * arrives. A card's row in the list is found by walking up from its label to the RecyclerView's
 * direct child.
 */
package dk.daldelia.android.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;

import dk.daldelia.android.wallet.addtowallet.AddToWalletActivity;
import dk.daldelia.android.wallet.blockcard.BlockCardOfflineActivity;
import dk.daldelia.android.wallet.carddetails.CardDetailsActivity;
import host.BankAppTest;

/**
 * Cards from the dashboard's Cards widget: a card's details, blocking it (the card list shows it
 * blocked), a block the bank refuses, deleting a virtual card, unblocking a card; adding a card
 * to Google Pay (a blocked one refused); the block-card numbers to call.
 */
public class WalletTest extends BankAppTest {

    @Test
    public void aBlockedCardShowsAsBlockedInTheList() {
        logInToDayToDay();
        phone.tap("Visa/Dankort");
        assertTrue(phone.activity() instanceof CardDetailsActivity);
        phone.menu("action_block");
        phone.tap("android:button1");
        signWithPin("1234");
        // The block reached the server before the details screen showed Blocked.
        assertTrue(card("4571-1001").path("blocked").asBoolean());
        assertTrue(phone.find("Blocked").isShown());

        phone.back();
        openCardList();
        View visa = phone.find("Visa/Dankort");
        // Climbs from the label to the list's direct child, so the blocked icon is looked up
        // inside the Visa row and not in another card's row.
        while (!(visa.getParent() instanceof RecyclerView)) {
            visa = (View) visa.getParent();
        }
        assertTrue(visa.findViewById(dk.daldelia.android.wallet.R.id.physical_card_blocked_image).isShown());
    }

    @Test
    public void aVirtualCardIsDeletedAndABlockedCardUnblocked() {
        logInToDayToDay();
        phone.tap("Visa/Dankort");
        phone.tap("action_delete");
        phone.tap("android:button1");
        signWithPin("1234");
        // The card's only virtual card is gone from the server, and its Garmin Pay entry is gone
        // from the screen.
        assertEquals(0, card("4571-1001").path("virtualCards").size());
        assertNull(phone.find("Garmin Pay"));

        phone.back();
        openCardList();
        phone.tap("Dankort");
        // unblocked once the user says nobody else has had the card
        phone.menu("action_unblock");
        // button2, the dialog's negative answer, is the reply that lets the unblock go ahead.
        phone.tap("android:button2");
        signWithPin("1234");
        assertFalse(card("5019-1003").path("blocked").asBoolean());
    }

    @Test
    public void aBlockTheBankRefusesOffersToCallTheBank() {
        logInToDayToDay();
        phone.tap("Mastercard");
        // blocked meanwhile by the bank
        ((ObjectNode) card("5413-1002")).put("blocked", true);
        phone.menu("action_block");
        phone.tap("android:button1");
        signWithPin("1234");
        assertTrue(phone.find("The card could not be blocked. Call the bank to block it.").isShown());
        phone.tap("android:button1");
        // OK on the refusal places a call; tel: in the output is that outgoing intent.
        assertTrue(phoneOutput().contains("tel:"));
    }

    @Test
    public void aCardIsAddedToGooglePayAndABlockedOneRefused() {
        logInToDayToDay();
        phone.menu("action_add_to_wallet");
        assertTrue(phone.activity() instanceof AddToWalletActivity);
        ((ObjectNode) card("5413-1002")).put("blocked", true);
        phone.tap("addToGooglePayButton#2");
        assertEquals("[A blocked card cannot be added to Google Pay]\n", ((TextView) phone.find("android:message")).getText().toString());
        phone.tap("android:button1");
        phone.tap("addToGooglePayButton");
        assertTrue(phoneOutput().contains("The card has been added to Google Pay."));
        // The new token is the card's second virtual card, after the one it starts with.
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
        // The second phone icon dials the second number.
        phone.tap("blockCard_phone_image#2");
        assertTrue(phoneOutput().contains("tel:+45 44 20 30 40"));

        phone.menu("Settings");
        phone.tap("Simple menu");
        phone.tap("Block card");
        assertTrue(phone.activity() instanceof BlockCardOfflineActivity);
        assertTrue(phone.find("+45 70 20 30 40").isShown());
    }

    private void openCardList() {
        phone.menu("Settings");
        phone.tap("Simple menu");
        phone.tap("Cards");
        assertTrue(phone.activity() instanceof WalletActivity);
    }

    private void logInToDayToDay() {
        logIn("11223344", "1234");
        phone.tap("Later");
        phone.tap("Day to day");
    }

    private JsonNode card(String id) {
        // Linear search of the server's "cards" array by id; returns null when no card has that
        // id.
        for (JsonNode card : server.data.path("cards")) {
            if (card.path("id").asText().equals(id)) {
                return card;
            }
        }
        return null;
    }
}
