/*
 * Drives the app's investment screens through the shared phone helper and checks both what is
 * shown and the bank server's JSON records. Every screen test begins with openInvestment or
 * openSecurity, so customer 11223344 is logged in, the prompt after login is dismissed and the
 * Investment tab is open before anything else. Money on the server is kept in hundredths (687100
 * stands for 6,871.00 DKK), while screens show formatted amounts. The last test builds a
 * ServerPoller on its own, with no screen, to check when it calls its callback again.
 */
package dk.daldelia.android.investment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;

import dk.daldelia.android.investment.custody.CustodyActivity;
import dk.daldelia.android.investment.custody.CustodyMovementDetailsActivity;
import dk.daldelia.android.investment.custody.CustodyOverviewActivity;
import dk.daldelia.android.investment.integration.FavoritesArchive;
import dk.daldelia.android.investment.integration.ServerPoller;
import dk.daldelia.android.investment.market.MarketOverviewActivity;
import dk.daldelia.android.investment.market.MarketsActivity;
import dk.daldelia.android.investment.trade.OrderDetailsActivity;
import dk.daldelia.android.investment.trade.OrdersActivity;
import dk.daldelia.android.investment.trade.SecurityTradeActivity;
import host.BankAppTest;

/**
 * The investment jobs from the dashboard's Investment tab (customer 11223344): custodies, security
 * search and details, buying and selling with signing, orders, markets and favourite securities;
 * then the rules they rest on: what the trade form and the bank refuse, and the poller that
 * refreshes the markets.
 */
public class InvestmentTest extends BankAppTest {
    /**
     * The savings account's id, used to look up its balance and reserved amount in the server data
     * after a trade.
     */
    private static final String SAVINGS = "9090.2345678";

    @Test
    public void custodiesShowTheirValuesHoldingsAndMovementsWithDetails() {
        openInvestment();
        // The tab's summary is the total over all custodies: 111,056.50 from the Investment
        // account below plus 80,482.00 held elsewhere.
        assertEquals("191,538.50 DKK", text("summaryValue"));

        phone.tap("action_show_all");
        assertTrue(phone.activity() instanceof CustodyOverviewActivity);
        assertEquals("191,538.50 DKK", text("investment_custodies_marketvalue"));
        assertEquals("102,500.00 DKK", text("investment_custodies_available"));
        assertNotNull(phone.find("+0.26 %"));

        phone.tap("Investment account");
        assertTrue(phone.activity() instanceof CustodyActivity);
        assertEquals("111,056.50 DKK", text("investment_custody_details_marketvalue"));
        for (String shown : new String[] {"Shares", "Number: 40", "Bonds", "4% Nykredit Realkredit 2053", "Funds", "Danske Invest Global Indeks"}) {
            assertNotNull(shown, phone.find(shown));
        }

        // the open order first, then the history five at a time
        phone.menu("custody_menu_movements");
        assertNotNull(phone.find("Active orders"));
        // the seeded order expires 20 days from today
        assertNotNull(phone.find("Expires: " + LocalDate.now().plusDays(20).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))));
        assertNotNull(phone.find("Custody fee"));
        // The bond movement lies beyond the first page, so it is absent until Load more fetches
        // the next one.
        assertNull(phone.find("4% Nykredit Realkredit 2053"));
        phone.tap("Load more");
        assertNotNull(phone.find("4% Nykredit Realkredit 2053"));

        phone.tap("Carlsberg B");
        assertTrue(phone.activity() instanceof CustodyMovementDetailsActivity);
        assertEquals("DK0010181759", text("movement_details_isin"));
        assertNotNull(phone.find("T10017"));
        assertNotNull(phone.find("8,532.00 DKK"));
    }

    @Test
    public void theMovementsPulledToRefreshStillLoadTheNextPage() {
        openInvestment();
        phone.tap("action_show_all");
        phone.tap("Investment account");
        phone.menu("custody_menu_movements");
        // Refreshing first must not lose the paging: Load more still reaches the bond movement
        // afterwards.
        phone.pull("investment_custody_movement_list");
        phone.tap("Load more");
        assertNotNull(phone.find("4% Nykredit Realkredit 2053"));
    }

    @Test
    public void searchFindsSecuritiesByNameOrIsinAndLoadsMoreOfOneType() {
        openInvestment();
        phone.tap("Find securities");
        // A two-letter query leaves the favourites in place; the four-letter ISIN prefix below
        // lists results grouped by type.
        phone.type("investment_search_query", "no");
        assertNotNull(phone.find("Favourite securities"));

        phone.type("investment_search_query", "dk00");
        // The headers give the totals per type, while the list first shows only part of the eight
        // shares, so Rockwool B appears only after Load more.
        assertNotNull(phone.find("Shares (8)"));
        assertNotNull(phone.find("Bonds (2)"));
        assertNotNull(phone.find("Funds (2)"));
        assertEquals("684.20 DKK", text("investment_search_list_item_value"));
        assertNull(phone.find("Rockwool B"));
        phone.tap("Load more");
        assertNotNull(phone.find("Rockwool B"));

        // a new search shows the quotes of the rows it binds again
        phone.type("investment_search_query", "novo");
        assertNotNull(phone.find("Shares (1)"));
        assertEquals("684.20 DKK", text("investment_search_list_item_value"));
    }

    @Test
    public void securityDetailsShowKeyFiguresTheChartPerPeriodTheDepthAndDividends() {
        openSecurity("novo", "Novo Nordisk B");
        assertEquals("684.20 DKK", text("price"));
        assertEquals("Delayed 15 minutes", text("timeliness"));
        for (String shown : new String[] {"P/E", "34,8", "High risk (class 6 of 7)", "16-08-2024", "3.40 DKK", "Annual report"}) {
            assertNotNull(shown, phone.find(shown));
        }

        // today's prices, then a year's
        LineChart chart = (LineChart) phone.find("chart");
        // The one-day chart tops out at the current price of 684.20; the one-year period reaches a
        // higher 712.98.
        assertEquals(684.20, chart.getData().getYMax(), 0.001);
        phone.tap("1Y");
        assertEquals(712.98, chart.getData().getYMax(), 0.001);

        ((ViewPager) phone.find("chartViewPager")).setCurrentItem(1);
        // The pager's second page holds the market depth; settle lets it lay out before its views
        // are read, and the bid sits below the offer.
        phone.settle();
        assertEquals("682.50", text("depth_graph_bid_price"));
        assertEquals("685.90", text("depth_graph_offer_price"));
    }

    @Test
    public void aBuyOrderForTenOfASearchedSecurityIsSignedAndShowsInTheOrders() {
        openSecurity("novo", "Novo Nordisk B");
        phone.tap("Buy");
        phone.tap("custody");
        phone.tap("Investment account");
        // Choosing the custody fills in its linked cash account without another tap.
        assertEquals("Savings", text("account"));
        phone.type("quantity", "10");
        // The estimate is quantity times price: 10 × 684.20 = 6,842.00.
        assertEquals("6,842.00", text("estimatedTotalAmount"));
        phone.tap("action_placeOrder");
        assertNotNull(phone.find("Confirm order"));
        // The confirmed total is 29.00 above the estimate; button1 is the dialog's positive
        // button, and the PIN signing follows.
        assertNotNull(phone.find("6,871.00 DKK"));
        phone.tap("android:button1");
        signWithPin("1234");
        phone.settle();

        assertTrue(phone.activity() instanceof OrderDetailsActivity);
        JsonNode order = server.find("orders", "id", "O1002");
        assertEquals("BUY", order.path("tradeType").asText());
        assertEquals(10, order.path("quantity").asInt());
        // The whole confirmed total, 6,871.00 DKK in hundredths, is reserved on the savings
        // account once the order is placed.
        assertEquals(687100, server.find("accounts", "id", SAVINGS).path("reserved").asLong());
        assertNotNull(phone.find("Active"));

        // Backs out however many screens deep the flow went until the Investment tab's orders
        // button is visible again.
        while (phone.find("buttonOrders") == null) {
            phone.back();
        }
        phone.tap("buttonOrders");
        assertTrue(phone.activity() instanceof OrdersActivity);
        assertNotNull(phone.find("Number: 10"));
    }

    @Test
    public void aSecurityBoughtFromACustodyAfterTheSearchWasMadeAgainKeepsThatCustody() {
        openInvestment();
        phone.tap("action_show_all");
        phone.tap("Investment account");
        phone.tap("investment_custodies_buy");
        phone.type("investment_search_query", "novo");
        // The activity is rebuilt after the search, as on a configuration change, to check that
        // the custody the search was started from survives it.
        phone.recreate();
        phone.tap("Novo Nordisk B");
        phone.tap("Buy");
        assertEquals("Investment account", text("custody"));
    }

    @Test
    public void sellingFromACustodyAtTheInstantPriceTradesAtOnce() {
        openInvestment();
        phone.tap("Sell");
        phone.tap("Danske Bank");
        assertTrue(phone.activity() instanceof SecurityTradeActivity);
        assertEquals("Investment account", text("custody"));
        assertEquals("150", text("available"));
        phone.tap("Instant");
        // An instant order is capped at 1,000, the same limit the refusal test hits with 2000.
        assertEquals("1,000", text("quantityMax"));
        phone.type("quantity", "10");
        phone.tap("action_placeOrder");
        phone.tap("android:button1");
        signWithPin("1234");

        assertTrue(phone.activity() instanceof OrderDetailsActivity);
        JsonNode custody = server.find("custodies", "id", "1001");
        // The second holding (index 1) drops from the 150 shown as available to 140 after selling
        // 10.
        assertEquals(140, custody.at("/holdings/1/quantity").asInt());
        JsonNode savings = server.find("accounts", "id", SAVINGS);
        // The 102,500.00 balance plus proceeds of 2,029.00 for ten shares, minus 29.00, the same
        // amount the buy's confirmed total carries above its estimate.
        assertEquals(10250000 + 202900 - 2900, savings.path("balance").asLong());
    }

    @Test
    public void anOpenOrderIsShownInTheOrdersAndDeleted() {
        openInvestment();
        phone.tap("buttonOrders");
        phone.tap("Novo Nordisk B");
        assertTrue(phone.activity() instanceof OrderDetailsActivity);
        assertNotNull(phone.find("720.00 DKK"));
        assertNotNull(phone.find("Active"));

        phone.menu("action_delete_order");
        assertEquals("Do you want to delete order O1001?", text("android:message"));
        phone.tap("android:button1");
        assertTrue(phoneOutput().contains("[toast] Order O1001 has been deleted"));
        assertTrue(phone.activity() instanceof OrdersActivity);
        // The deletion reaches the server: the order record is gone, and after a refresh the list
        // is empty.
        assertNull(server.find("orders", "id", "O1001"));
        phone.pull("investment_orders_list");
        assertNotNull(phone.find("No active orders"));
    }

    @Test
    public void marketsShowTheIndicesAndTheSecuritiesOfOne() {
        openInvestment();
        assertNotNull(phone.find("OMX Stockholm 30"));
        // The tab shows only some indices; the full list opens from its show-all action.
        assertNull(phone.find("Oslo Børs OBX"));

        phone.tap("action_show_all#2");
        assertTrue(phone.activity() instanceof MarketsActivity);
        assertNotNull(phone.find("Oslo Børs OBX"));

        phone.tap("OMX Copenhagen 25");
        assertTrue(phone.activity() instanceof MarketOverviewActivity);
        assertEquals("OMX Copenhagen 25", phone.activity().getTitle().toString());
        assertEquals("1,785.30", text("investment_market_overview_securities_value"));
        assertNotNull(phone.find("Rockwool B"));
        // The overview lists only the chosen index's securities, so a Swedish share is absent.
        assertNull(phone.find("Volvo B"));
    }

    @Test
    public void aFavouriteIsAddedFromTheDetailsAndRemovedBySwiping() {
        openSecurity("novo", "Novo Nordisk B");
        phone.menu("action_favorite");
        assertTrue(phoneOutput().contains("[toast] Added to favourites"));
        while (phone.find("buttonOrders") == null) {
            phone.back();
        }
        // The new favourite appears on the Investment tab by its ISIN.
        assertNotNull(phone.find("DK0062498333"));

        phone.tap("action_full_screen");
        phone.swipe("Novo Nordisk B", true);
        phone.tap("Remove");
        assertNotNull(phone.find("No favourite securities yet. Open a security and tap the star."));
        // Checks the stored favourites as well as the screen, so the swipe removal is not only
        // visual.
        assertTrue(FavoritesArchive.getInstance().getFavorites().isEmpty());
    }

    @Test
    public void theTradeFormAndTheBankRefuseWhatCannotBeTraded() {
        openSecurity("novo", "Novo Nordisk B");
        phone.tap("Buy");

        // no custody account, no quantity
        phone.tap("action_placeOrder");
        // Both missing fields are flagged on one attempt rather than one at a time.
        assertEquals("Choose custody account", ((EditText) phone.find("custody")).getError().toString());
        assertEquals("Enter a quantity", ((EditText) phone.find("quantity")).getError().toString());

        // an instant order is for at most 1,000
        phone.tap("custody");
        phone.tap("Investment account");
        phone.tap("Instant");
        phone.type("quantity", "2000");
        phone.tap("action_placeOrder");
        assertEquals("The quantity is too high", ((EditText) phone.find("quantity")).getError().toString());

        // a limit order for more than the account holds: the bank's answer
        phone.tap("Limit");
        phone.type("quantity", "1000");
        phone.tap("action_placeOrder");
        // The client lets a limit order through; the refusal is the server's message, shown in the
        // dialog.
        assertEquals("[There is not enough money on the account]\n", text("android:message"));
        phone.tap("android:button1");
        // No order is created: O1002 is the id the buy test's new order gets.
        assertNull(server.find("orders", "id", "O1002"));
    }

    @Test
    public void thePollerCallsAgainOnlyWhenThePreviousPollIsDone() throws Exception {
        AtomicInteger polls = new AtomicInteger();
        ServerPoller poller = new ServerPoller(code -> polls.incrementAndGet(), 50);
        // Each callback only counts; 300 ms gives the poller time to call again, so a count still
        // at 1 shows it waits for done() before the next poll.
        poller.run(0);
        Thread.sleep(300);
        assertEquals(1, polls.get());
        assertTrue(poller.isRunning());

        poller.done();
        Thread.sleep(300);
        assertEquals(2, polls.get());

        // After suspend the poller reports not running and the count stays at 2 through another
        // wait.
        poller.suspend();
        assertFalse(poller.isRunning());
        Thread.sleep(300);
        assertEquals(2, polls.get());
    }

    /**
     * Logs in customer 11223344, dismisses the prompt that follows login with Later, and opens the
     * Investment tab.
     */
    private void openInvestment() {
        logIn("11223344", "1234");
        phone.tap("Later");
        phone.tap("Investment");
    }

    /**
     * Searches for the query and opens the named row, which must be on the first page of results.
     */
    private void openSecurity(String query, String name) {
        openInvestment();
        phone.tap("Find securities");
        phone.type("investment_search_query", query);
        phone.tap(name);
    }

    /**
     * Reads a view's text; a view that is not a TextView ends the test with a cast error.
     */
    private String text(String what) {
        return ((TextView) phone.find(what)).getText().toString();
    }
}
