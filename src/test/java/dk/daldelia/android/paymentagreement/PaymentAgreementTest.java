/*
 * The tests log in to the Payments dashboard and drive the payment-agreement widget, the grouped
 * list, the details sheet and the create and edit forms. After each save they check the agreement
 * in `server.data` under its entity key; PA1008 is the key the server gives every agreement
 * created here. Expected dates are derived from the server data or from today, so the assertions
 * hold on any day. Amounts are entered in hundredths through the app's numeric keyboard by `keys`,
 * and `sign` adds the PIN and one-time code for the forms that need a signature.
 */
package dk.daldelia.android.paymentagreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import dk.daldelia.android.paymentagreement.betalingsservice.BetalingsserviceFormActivity;
import dk.daldelia.android.paymentagreement.regulartransfer.RegularTransferFormActivity;
import bankserver.BankServer;
import bankserver.Exchange;
import host.BankAppTest;

/**
 * Payment agreements from the dashboard: the widget, the list grouped by type with its create
 * menu, the details sheet and its actions, and the forms that create and change agreements.
 */
public class PaymentAgreementTest extends BankAppTest {
    /**
     * Dates as the app shows them: two-digit day, two-digit month and four-digit year, joined by
     * dashes.
     */
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    @Test
    public void theWidgetShowsThreeAgreementsAndTheCreateActionsTheBankOffers() {
        // every AvtaleGiro offer is taken: the bank offers no new AvtaleGiro agreement
        for (JsonNode offer : server.data.withArray("avtaleGiroOffers")) {
            ((ObjectNode) offer).put("taken", true);
        }
        // The offers are marked taken before the login, so the first load of the dashboard already
        // sees them.
        logInToPayments();

        ViewGroup list = (ViewGroup) phone.find("paymentAgreementWidgetList");
        assertEquals(3, list.getChildCount());
        // Each row reads name | amount | frequency | next date; the date is taken from the
        // server's record, not fixed, so the check holds on any day.
        assertEquals("Monthly savings | 1.000,00 | Monthly | " + nextDate("PA1001"), row(list.getChildAt(0)));
        assertEquals("Rent | 7.500,00 | Monthly | " + nextDate("PA1002"), row(list.getChildAt(1)));
        assertEquals("Nordvand A/S | 412,50 | Monthly | " + nextDate("PA1003"), row(list.getChildAt(2)));
        Menu footer = footer();
        assertTrue(footer.findItem(R.id.payment_agreement_widget_action_new_regulartransfer).isVisible());
        assertTrue(footer.findItem(R.id.payment_agreement_widget_action_new_regular_payments).isVisible());
        assertTrue(footer.findItem(R.id.payment_agreement_widget_action_new_betalingsservice).isVisible());
        assertTrue(footer.findItem(R.id.payment_agreement_widget_action_new_einvoicemaster).isVisible());
        // With every AvtaleGiro offer taken its create action is hidden, and the e-faktura action
        // is hidden as well.
        assertFalse(footer.findItem(R.id.payment_agreement_widget_action_new_avtale_giro).isVisible());
        assertFalse(footer.findItem(R.id.payment_agreement_widget_action_new_efaktura_se).isVisible());

        // a row opens its details over the dashboard, with a way to log out
        phone.tap("Rent");
        assertTrue(phone.activity() instanceof PaymentAgreementWidgetStartActivity);
        assertEquals("1551 3456789", value("To account"));
        // The details opened from the widget keep a logout action on their top toolbar.
        assertTrue(menu("topToolbar").findItem(R.id.action_logout).isVisible());
        phone.back();

        phone.menu("payment_agreement_widget_action_view_all");
        assertTrue(phone.activity() instanceof PaymentAgreementListActivity);
    }

    @Test
    public void theListGroupsAgreementsByTypeItsDetailsSheetChangesThemAndItOffersTheCreateMenu() {
        logInToPayments();
        phone.menu("payment_agreement_widget_action_view_all");

        // Groups appear in a fixed order, each listing its agreements; E-invoice sign-up has none,
        // so nothing follows its colon.
        assertEquals("Regular transfers: Monthly savings | Regular payments: Rent | Betalingsservice: Nordvand A/S, "
            + "Danske Forsikring | AvtaleGiro: Fjord Energi AS | E-invoices: TeleNord | E-invoice sign-up: | E-cards: Fitness Club",
            groups());

        // a new agreement on the bank's side shows after a pull
        ObjectNode added = server.data.withArray("paymentAgreements").addObject();
        // The agreement is written straight into the server data for owner a1, so only the pull
        // below can bring it to the screen.
        added.put("owner", "a1").put("entityKey", "PA1100").put("type", "ECARD").put("status", "ACTIVE").put("creditorName", "Book Club");
        phone.pull("expandableListView");
        // The pulled-in agreement is listed after the e-card that was already there.
        assertTrue(groups().endsWith("E-cards: Fitness Club, Book Club"));

        // the details sheet: the next payment rejected, blocked and unblocked, deleted
        phone.tap("Monthly savings");
        String next = agreement("PA1001").path("nextPaymentDate").asText();
        assertEquals(LocalDate.parse(next).format(SHOWN), value("Next payment"));
        phone.menu("action_reject");
        assertTrue(phoneOutput().contains("The next payment has been rejected"));
        // Rejecting the next payment moves its date exactly one month on; the shown date is
        // compared in the app's format first.
        assertEquals(LocalDate.parse(next).plusMonths(1).toString(), agreement("PA1001").path("nextPaymentDate").asText());

        phone.tap("Fjord Energi AS");
        // Unblock stays hidden while the agreement is active; after Block, the list marks it
        // Blocked and the same menu offers Unblock.
        assertFalse(menu("topToolbar").findItem(R.id.action_unblock).isVisible());
        phone.menu("action_block");
        assertEquals("BLOCKED", agreement("PA1005").path("status").asText());
        assertTrue(phone.find("Blocked").isShown());
        phone.tap("Fjord Energi AS");
        phone.menu("action_unblock");
        assertEquals("ACTIVE", agreement("PA1005").path("status").asText());

        phone.tap("Rent");
        phone.menu("action_delete");
        assertNull(agreement("PA1002"));
        // Deleting the only regular payment leaves its group in place with no names, which
        // groups() writes as "Regular payments:" followed by the separator.
        assertTrue(groups().contains("Regular payments: |"));
        assertNull(phone.find("Rent"));

        phone.tap("Create payment agreement");
        for (String action : new String[] {"New regular transfer", "New regular payment", "New Betalingsservice agreement",
            "Sign up for e-invoices", "New AvtaleGiro agreement"}) {
            assertTrue(action, phone.find(action).isShown());
        }
        phone.tap("New regular payment");
        assertTrue(phone.activity() instanceof RegularTransferFormActivity);
        // A new regular payment opens the same form class as a regular transfer, told apart only
        // by its title.
        assertEquals("Regular payments", ((AppCompatActivity) phone.activity()).getSupportActionBar().getTitle());
    }

    @Test
    public void aMonthlyRegularTransferOf500AppearsInTheWidget() {
        logInToPayments();
        phone.menu("payment_agreement_widget_action_new_regulartransfer");
        assertEquals("Budget", text("reqularTransfer_sender_accountid"));

        phone.tap("reqularTransfer_frequencyAndDates");
        phone.tap("reqularTransfer_frequency");
        // The frequency picker opens on Monthly, so confirming it unchanged gives a monthly
        // agreement.
        assertEquals("Monthly", text("android:numberpicker_input"));
        phone.tap("android:button1");
        phone.tap("reqularTransfer_nextPayment");
        phone.tap("mdtp_ok");
        phone.menu("action_ok");
        phone.tap("reqularTransfer_amount");
        // keys types digits in hundredths: 50000 is 500,00.
        keys("50000");
        phone.tap("primary");
        phone.tap("reqularTransfer_receiver_accountid");
        phone.tap("Savings");
        phone.tap("reqularTransfer_sender_msg");
        phone.type("text", "Piggy bank");
        phone.tap("primary");
        phone.menu("action_save");

        JsonNode created = agreement("PA1008");
        assertEquals("REGULAR_TRANSFER", created.path("type").asText());
        assertEquals("9090.1234567 > 9090.2345678 50000 MONTHLY", created.path("fromAccount").asText() + " > "
            + created.path("toAccount").asText() + " " + created.path("amount").asLong() + " " + created.path("frequency").asText());
        LocalDate next = LocalDate.parse(created.path("nextPaymentDate").asText());
        // The next-payment date the picker confirms without change must not lie in the past.
        assertFalse(next.isBefore(LocalDate.now()));

        phone.pull("paymentAgreementWidgetList");
        ViewGroup list = (ViewGroup) phone.find("paymentAgreementWidgetList");
        // After the pull the new transfer is the widget's second row, labelled with its message
        // Piggy bank.
        assertEquals("Piggy bank | 500,00 | Monthly | " + next.format(SHOWN), row(list.getChildAt(1)));
    }

    @Test
    public void aRegularPaymentToAnotherAccountIsSignedWhenCreatedAndChanged() {
        logInToPayments();
        phone.menu("payment_agreement_widget_action_new_regular_payments");

        // monthly on the last banking day, starting next month
        phone.tap("reqularTransfer_frequencyAndDates");
        // Frequency index 3 is the monthly last-banking-day frequency, stored as MONTHLY_ULTIMO.
        phone.tap("reqularTransfer_frequency");
        ((android.widget.NumberPicker) phone.find("frequencyPicker")).setValue(3);
        phone.tap("android:button1");
        phone.tap("reqularTransfer_nextPayment");
        // The month picker counts from 0 and the year picker from this year. For example, when
        // next month is January of the coming year, the month value is 0 and the year value is 1.
        LocalDate nextMonth = LocalDate.now().plusMonths(1);
        ((android.widget.NumberPicker) phone.find("monthPicker")).setValue(nextMonth.getMonthValue() - 1);
        ((android.widget.NumberPicker) phone.find("yearPicker")).setValue(nextMonth.getYear() - LocalDate.now().getYear());
        phone.tap("android:button1");
        // With an end-of-month frequency only the month and year are chosen, shown as two-digit
        // month and four-digit year.
        assertEquals(nextMonth.format(DateTimeFormatter.ofPattern("MM-yyyy")), text("reqularTransfer_nextPayment"));
        phone.menu("action_ok");
        phone.tap("reqularTransfer_amount");
        keys("25000");
        phone.tap("primary");
        phone.tap("reqularTransfer_receiver_accountid");
        keys("15513456789");
        phone.tap("primary");
        // The eleven digits typed are shown as a four-digit registration number, a dot, then the
        // account number.
        assertEquals("1551.3456789", text("reqularTransfer_receiver_accountid"));
        phone.menu("action_save");
        sign("1234");
        JsonNode created = agreement("PA1008");
        assertEquals("REGULAR_TRANSFER_3RD_PARTY 25000 MONTHLY_ULTIMO 1551.3456789", created.path("type").asText() + " "
            + created.path("amount").asLong() + " " + created.path("frequency").asText() + " " + created.path("toAccount").asText());
        LocalDate last = nextMonth.withDayOfMonth(nextMonth.lengthOfMonth());
        // getValue() is 6 for Saturday and 7 for Sunday, so a last day that falls on a Sunday
        // steps back two days to Friday.
        while (last.getDayOfWeek().getValue() > 5) {
            last = last.minusDays(1);
        }
        assertEquals(last.toString(), created.path("nextPaymentDate").asText());

        // the rent ends a year on: changed and signed again
        phone.menu("payment_agreement_widget_action_view_all");
        phone.tap("Rent");
        phone.tap("fabButton");
        assertEquals("7,500.00", text("reqularTransfer_amount"));
        phone.tap("reqularTransfer_frequencyAndDates");
        phone.tap("reqularTransfer_setEndDate");
        phone.tap("reqularTransfer_lastPayment");
        phone.tap("mdtp_date_picker_year");
        phone.tap(String.valueOf(LocalDate.now().getYear() + 1));
        phone.tap("mdtp_ok");
        phone.menu("action_ok");
        phone.menu("action_save");
        sign("1234");
        // The rent's end date is moved to next year in the year picker, then re-signed; only the
        // year of lastPaymentDate is checked.
        assertEquals(LocalDate.now().getYear() + 1, LocalDate.parse(agreement("PA1002").path("lastPaymentDate").asText()).getYear());
        assertTrue(phoneOutput().contains("The agreement has been changed"));
    }

    @Test
    public void aBetalingsserviceAgreementIsCreatedForAKnownCreditorAndMovedToAnotherAccount() {
        logInToPayments();
        phone.menu("payment_agreement_widget_action_new_betalingsservice");
        assertTrue(phone.activity() instanceof BetalingsserviceFormActivity);
        phone.tap("betalingsservice_accountid");
        phone.tap("Budget");
        phone.tap("betalingsservice_debitor_id");
        keys("07811234");
        phone.tap("primary");
        phone.tap("betalingsservice_debitor_group");
        keys("1");
        phone.tap("primary");
        phone.tap("betalingsservice_customer_id");
        phone.type("text", "K-4411");
        phone.tap("primary");
        phone.menu("action_save");
        assertEquals("Error", text("android:alertTitle"));
        // Debitor group 1 is refused by the server for this creditor, and the error is shown in an
        // alert.
        assertEquals("[Debitor group 1 is not one of Fjernvarme Syd's]", text("android:message").trim());
        phone.tap("android:button1");

        phone.tap("betalingsservice_debitor_group");
        // One delete removes the single digit, so the group typed next is exactly 00002.
        phone.tap("delete");
        keys("00002");
        phone.tap("primary");
        phone.menu("action_save");
        JsonNode created = agreement("PA1008");
        // The creditor's name is filled from the debitor id, so the stored agreement names the
        // creditor without it being typed.
        assertEquals("Fjernvarme Syd 07811234 00002 K-4411 9090.1234567", created.path("creditorName").asText() + " "
            + created.path("debitorId").asText() + " " + created.path("debitorGroup").asText() + " "
            + created.path("customerId").asText() + " " + created.path("fromAccount").asText());
        assertTrue(phoneOutput().contains("The agreement with Fjernvarme Syd has been created"));

        // an existing agreement: only the account can change
        phone.menu("payment_agreement_widget_action_view_all");
        phone.tap("Nordvand A/S");
        phone.tap("fabButton");
        // On an existing Betalingsservice agreement the debitor id is disabled; only the account
        // is changed and saved.
        assertFalse(phone.find("betalingsservice_debitor_id").isEnabled());
        phone.tap("betalingsservice_accountid");
        phone.tap("Savings");
        phone.menu("action_save");
        assertEquals("9090.2345678", agreement("PA1003").path("fromAccount").asText());
        assertTrue(phone.activity() instanceof PaymentAgreementListActivity);
    }

    @Test
    public void anAvtaleGiroIsChangedAndOneIsCreatedFromTheCreditorsOffer() {
        logInToPayments();
        phone.menu("payment_agreement_widget_action_view_all");
        phone.tap("Fjord Energi AS");
        phone.tap("fabButton");
        // The limit is shown in whole units, 2,000; the 3000 typed replaces it and is stored as
        // 300000 in hundredths.
        assertEquals("2,000", text("avtalegiro_amount_limit"));
        phone.tap("avtalegiro_amount_limit");
        phone.longTap("delete");
        keys("3000");
        phone.tap("primary");
        phone.tap("avtalegiro_collection_text");
        phone.type("text", "Power");
        phone.tap("primary");
        phone.tap("avtalegiro_notification");
        phone.menu("action_save");
        JsonNode changed = agreement("PA1005");
        // Tapping the notification switch turns it from on to off, so it is stored as false.
        assertEquals("300000 Power false", changed.path("amountLimit").asLong() + " " + changed.path("collectionText").asText()
            + " " + changed.path("notification").asBoolean());

        phone.tap("Create payment agreement");
        phone.tap("New AvtaleGiro agreement");
        phone.tap("Broadband");
        assertEquals("Bergen Bredbånd AS", text("receiverNameTextView"));
        phone.tap("amountLimitEditText");
        keys("1000");
        phone.tap("primary");
        phone.tap("debitorAccountEditText");
        phone.tap("Budget");
        phone.menu("action_save");
        phone.tap("approveButton");
        JsonNode created = agreement("PA1008");
        assertEquals("AVTALE_GIRO Bergen Bredbånd AS 100000 9090.1234567", created.path("type").asText() + " "
            + created.path("creditorName").asText() + " " + created.path("amountLimit").asLong() + " " + created.path("debtorAccount").asText());
        // Once the offer is accepted it is no longer listed as an offer, and back on the list the
        // new agreement joins the AvtaleGiro group.
        assertNull(phone.find("Broadband"));
        phone.back();
        assertTrue(groups().contains("AvtaleGiro: Fjord Energi AS, Bergen Bredbånd AS |"));
    }

    @Test
    public void theEinvoiceContactChangesAndTheCustomerSignsUpForEinvoices() {
        logInToPayments();
        phone.menu("payment_agreement_widget_action_new_einvoicemaster");
        // prefilled from the bank's customer data
        assertEquals("+4520304050", text("einvoice_phone"));
        assertEquals("jens@mail.example", text("einvoice_email"));
        phone.menu("action_save");
        assertEquals("+4520304050 jens@mail.example", agreement("PA1008").path("phoneNumber").asText() + " "
            + agreement("PA1008").path("emailAddress").asText());

        phone.menu("payment_agreement_widget_action_view_all");
        phone.tap("Receive e-invoices");
        assertTrue(phone.find("einvoice_master_edit_text").isShown());
        phone.tap("fabButton");
        phone.tap("einvoice_phone");
        phone.longTap("delete");
        keys("20304050");
        phone.tap("primary");
        phone.menu("action_save");
        // The sign-up agreement created above is edited in place: the same PA1008 now holds the
        // number typed without a country code.
        assertEquals("20304050", agreement("PA1008").path("phoneNumber").asText());

        phone.tap("TeleNord");
        phone.tap("fabButton");
        phone.tap("einvoice_email");
        phone.type("text", "jens@example.net");
        phone.tap("primary");
        phone.menu("action_save");
        // The per-creditor e-invoice keeps its address in the field email, not in the emailAddress
        // field the sign-up uses.
        assertEquals("jens@example.net", agreement("PA1006").path("email").asText());
    }

    @Test
    public void theRegularTransferFormsNameWhatIsMissingOrWrong() {
        logInToPayments();
        phone.menu("payment_agreement_widget_action_new_regulartransfer");
        phone.tap("reqularTransfer_amount");
        // 20000000 in hundredths is 200,000.00, which the form rejects as too big.
        keys("20000000");
        phone.tap("primary");
        phone.menu("action_save");
        assertEquals(getString(R.string.payment_agreements_frequency_error), error("reqularTransfer_frequencyAndDates"));
        assertEquals(getString(R.string.payment_agreements_amountTooBig_error), error("reqularTransfer_amount"));
        assertEquals(getString(R.string.payment_agreements_creditAccountNotDefined_error), error("reqularTransfer_receiver_accountid"));
        // Saving with errors shows each one on its field and creates no agreement.
        assertNull(agreement("PA1008"));

        phone.tap("reqularTransfer_creditor_reference");
        phone.type("text", "ab");
        phone.tap("primary");
        phone.menu("action_save");
        // A creditor reference of two letters is refused.
        assertEquals(getString(R.string.payment_agreements_creditorReference_error), error("reqularTransfer_creditor_reference"));

        // the last payment must not come before the next
        phone.tap("reqularTransfer_frequencyAndDates");
        phone.menu("action_ok");
        // Confirming the dialog with nothing chosen flags both the frequency and the next payment.
        assertEquals(getString(R.string.payment_agreements_frequency_error), error("reqularTransfer_frequency"));
        assertEquals(getString(R.string.payment_agreements_frequency_nextPaymentDate_error), error("reqularTransfer_nextPayment"));
        phone.tap("reqularTransfer_nextPayment");
        phone.tap("mdtp_date_picker_year");
        phone.tap(String.valueOf(LocalDate.now().getYear() + 1));
        phone.tap("mdtp_ok");
        phone.tap("reqularTransfer_setEndDate");
        phone.tap("reqularTransfer_lastPayment");
        phone.tap("mdtp_ok");
        phone.menu("action_ok");
        // The last-payment picker is confirmed without change, which puts it before a next payment
        // in the following year, so the range error appears.
        assertEquals(getString(R.string.payment_agreements_regulartransfer_datepicker_negativeRange_error), error("reqularTransfer_lastPayment"));
    }

    @Test
    public void withTouchExplorationTheEndDateAndThePickersStillAnswerAfterAToggleAndACancel() {
        openFrequencyAndDatesWithTouchExploration();

        // the end date is set and taken away again
        phone.tap("reqularTransfer_setEndDate");
        // Ticking the end-date switch shows the last-payment field, and unticking removes it from
        // the screen entirely.
        assertTrue(phone.find("reqularTransfer_lastPayment").isShown());
        phone.tap("reqularTransfer_setEndDate");
        assertNull(phone.find("reqularTransfer_lastPayment"));

        // a date picker cancelled, then opened again; the frequency picker closed with back
        phone.tap("reqularTransfer_nextPayment");
        phone.tap("mdtp_cancel");
        phone.tap("reqularTransfer_nextPayment");
        // A cancelled date picker must open again on the next tap, and so must the frequency
        // picker after it is closed with back.
        assertNotNull("the date picker opens again", phone.find("mdtp_ok"));
        phone.tap("mdtp_cancel");
        phone.tap("reqularTransfer_frequency");
        phone.back();
        phone.tap("reqularTransfer_frequency");
        assertNotNull("the frequency picker opens again", phone.find("frequencyPicker"));
    }

    @Test
    public void withTouchExplorationAFrequencyTapAfterAFailedLoadAsksAgain() {
        AtomicInteger asked = new AtomicInteger();
        // Every options request fails with 408, and the counter records how many requests were
        // sent.
        server.on("GET", "payment/agreements/regulartransfers/options", ex -> {
            asked.incrementAndGet();
            return Exchange.Reply.error(408, "Try again later");
        });
        openFrequencyAndDatesWithTouchExploration();
        phone.tap("reqularTransfer_frequency");
        phone.tap("android:button1");
        phone.tap("reqularTransfer_frequency");
        // The one load during opening fails, so the frequency tap shows the error; after
        // dismissing it, a second tap sends exactly one more request.
        assertEquals(2, asked.get());
    }

    @Test
    public void aDayPickedBeforeTheFrequencyBecomesEndOfMonthOpensTheMonthPickerOnItsMonth() {
        logInToPayments();
        phone.menu("payment_agreement_widget_action_new_regular_payments");
        phone.tap("reqularTransfer_frequencyAndDates");
        // The first weekday of the month two months ahead, reached by stepping forward over
        // Saturday and Sunday.
        LocalDate day = LocalDate.now().plusMonths(2).withDayOfMonth(1);
        while (day.getDayOfWeek().getValue() > 5) {
            day = day.plusDays(1);
        }
        phone.tap("reqularTransfer_nextPayment");
        phone.type("mdtp_animator", day.toString());
        phone.tap("mdtp_ok");
        phone.tap("reqularTransfer_frequency");
        phone.type("frequencyPicker", "Monthly, last banking day");
        phone.tap("android:button1");
        phone.tap("reqularTransfer_nextPayment");
        android.widget.NumberPicker month = (android.widget.NumberPicker) phone.find("monthPicker");
        android.widget.NumberPicker year = (android.widget.NumberPicker) phone.find("yearPicker");
        // The month picker's value is zero-based, and the year is read from the picker's displayed
        // value, so both must match the day typed before the frequency changed.
        assertEquals(day.getMonthValue() - 1 + " " + day.getYear(), month.getValue() + " " + year.getDisplayedValues()[year.getValue()]);
    }

    // ---- helpers -------------------------------------------------------------------------------

    private void logInToPayments() {
        // The Later prompt is dismissed only when it shows, so the helper works whether or not it
        // appears.
        logIn("11223344", "1234");
        if (phone.find("Later") != null) {
            phone.tap("Later");
        }
        phone.tap("Payments");
    }

    /**
     * Touch exploration is turned on before the log-in (the app starts again on the switch, with
     * its simple menu), then a new regular transfer's frequency and dates are opened.
     */
    private void openFrequencyAndDatesWithTouchExploration() {
        AccessibilityManager accessibility = (AccessibilityManager) phone.activity().getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(accessibility).setEnabled(true);
        shadowOf(accessibility).setTouchExplorationEnabled(true);
        phone.settle();
        logIn("11223344", "1234");
        phone.tap("Later");
        phone.tap("Payment agreements");
        phone.tap("Create payment agreement");
        phone.tap("New regular transfer");
        phone.tap("reqularTransfer_frequencyAndDates");
    }

    /**
     * The view names of the numeric keyboard's keys, indexed by digit.
     */
    private static final String[] KEYS = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine"};

    /** Presses digits on the app's numeric keyboard one after the other, then lets the app work. */
    private void keys(String digits) {
        for (char digit : digits.toCharArray()) {
            // digit - '0' turns '0' to '9' into 0 to 9; any other character falls outside the
            // array and throws.
            phone.find(KEYS[digit - '0']).performClick();
        }
        phone.settle();
    }

    /** Signs in the one-time-code dialog: the PIN, the code the stand-in just sent, OK. */
    private void sign(String pin) {
        // The one-time code is read only after the PIN keys, which let the app settle first.
        keys(pin);
        keys(BankServer.lastOneTimeCode());
        phone.tap("primary");
    }

    /** The list's sections and their agreements: "Title: a, b | Title: ...". */
    private String groups() {
        ExpandableListView list = (ExpandableListView) phone.find("expandableListView");
        PaymentAgreementListAdapter adapter = (PaymentAgreementListAdapter) list.getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            List<String> names = new ArrayList<>();
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Null children are skipped, so a group whose only entries are null is written as
                // an empty group.
                if (adapter.getChild(g, c) != null) {
                    names.add(adapter.getChild(g, c).getPaymentAgreement().getDescription());
                }
            }
            // An empty group becomes "Title:", and one with agreements becomes "Title: a, b".
            groups.add(adapter.getGroup(g).getGroupTitle() + ":" + (names.isEmpty() ? "" : " " + String.join(", ", names)));
        }
        return String.join(" | ", groups);
    }

    private JsonNode agreement(String entityKey) {
        for (JsonNode agreement : server.data.withArray("paymentAgreements")) {
            if (entityKey.equals(agreement.path("entityKey").asText())) {
                return agreement;
            }
        }
        return null;
    }

    private String nextDate(String entityKey) {
        return LocalDate.parse(agreement(entityKey).path("nextPaymentDate").asText()).format(SHOWN);
    }

    /** The texts of a row's text views: "a | b | c". */
    private static String row(View row) {
        List<String> texts = new ArrayList<>();
        collect(row, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        // Only visible TextViews count; the walk is depth first, so texts come in layout order,
        // and a hidden TextView contributes nothing.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The value next to a label in the details sheet. */
    private String value(String label) {
        View labelView = phone.find(label);
        // The value is the rowValue view in the same parent as the label view.
        return ((TextView) ((ViewGroup) labelView.getParent()).findViewById(R.id.rowValue)).getText().toString();
    }

    private Menu footer() {
        View item = phone.find("payment_agreement_widget_action_view_all");
        // Climbs the parents from the view-all item until it reaches the toolbar that holds the
        // widget's footer menu.
        while (!(item instanceof Toolbar)) {
            item = (View) item.getParent();
        }
        return ((Toolbar) item).getMenu();
    }

    private Menu menu(String toolbar) {
        return ((Toolbar) phone.find(toolbar)).getMenu();
    }

    private String text(String what) {
        return ((TextView) phone.find(what)).getText().toString();
    }

    private String error(String what) {
        CharSequence error = ((TextView) phone.find(what)).getError();
        // null when the field has no error, so assertNull can check it directly.
        return error == null ? null : error.toString();
    }

    private String getString(int id) {
        return phone.activity().getString(id);
    }
}
