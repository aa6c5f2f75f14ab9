package dk.daldelia.mobilebank.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.WebViewActivity;
import host.BankAppTest;

/**
 * The bank's web pages in the app: the dashboard's web widgets of the banks that have them, which
 * load their page with the shared session, a link opened in WebViewActivity, and a PDF handed to
 * a viewer.
 */
public class WebWidgetTest extends BankAppTest {

    @Test
    public void theWebWidgetsShowTheBanksPagesWithTheSharedSession() {
        startAsBank("9217");
        phone.tap("Day to day");
        String screen = phone.screen();
        assertTrue(screen, screen.contains("Hello Jens. Your accounts and cards are up to date."));
        assertTrue(screen, screen.contains("New: pay with your phone in shops."));

        // a link in a widget's page opens in the app's web view, still with the shared session
        phone.tap("See your offers");
        assertTrue(phone.activity() instanceof WebViewActivity);
        assertEquals("Offers for you", phone.activity().getTitle().toString());
        assertTrue(phone.screen().contains("Hello Jens. Save more with a fixed-rate savings account"));
        phone.back();
        assertFalse(phone.activity() instanceof WebViewActivity);
    }

    @Test
    public void theContactWidgetOpensTheBanksAppWithTheSharedSession() throws Exception {
        startAsBank("0400");
        phone.tap("Day to day");
        // the contact widget starts collapsed here
        phone.tap("widgetExpandCollapseCheckbox");
        String screen = phone.screen();
        assertTrue(screen, screen.contains("Call us on +45 12 34 56 78"));

        phone.menu("laanOgSpar_widget_action_open_app");
        Matcher token = Pattern.compile("https://www\\.bank\\.example/zapp\\?ssToken=(\\S+)").matcher(phoneOutput());
        assertTrue(phoneOutput(), token.find());
        String key = new String(Base64.decode(Uri.parse(token.group()).getQueryParameter("ssToken"), Base64.DEFAULT), StandardCharsets.UTF_8);
        // the key joins the bank's pages to the customer's session
        HttpURLConnection page = (HttpURLConnection) new URL(server.rootUrl() + "/web/widget/offers").openConnection();
        page.setRequestProperty("Cookie", "SDCSHAREDSESSION=" + key);
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Hello Jens."));
        }
    }

    @Test
    public void aPdfIsHandedToAViewer() throws Exception {
        phone.activity().startActivity(WebViewActivity.getLauncherIntent(phone.activity(),
            WebViewActivity.WebViewConfiguration.getNormalConfiguration(server.rootUrl() + "/web/widget/prices.pdf", "Prices", "t1")));
        phone.settle();

        assertTrue(phoneOutput(), phoneOutput().contains("act=android.intent.action.VIEW dat=content://"));
        assertTrue(phoneOutput(), phoneOutput().contains("typ=application/pdf"));
        File pdf = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "prices.pdf");
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        // nothing is left to show, so the web view closes
        assertFalse(phone.activity() instanceof WebViewActivity);
    }

    /** The app started again as the bank with this id (the environment switch's app id), logged in. */
    private void startAsBank(String appId) {
        PreferenceUtils.editPreferences(editor -> editor.putString(PreferenceUtils.PreferenceKeys.appIdOverwrite.name(), appId));
        phone.restart();
        logIn("11223344", "1234");
        if (phone.find("No thanks") != null) {
            phone.tap("No thanks");
        }
    }
}
