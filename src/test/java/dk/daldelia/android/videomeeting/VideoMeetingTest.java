package dk.daldelia.android.videomeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import host.BankAppTest;

/**
 * Video meetings: the widget's booked meetings, joining one (the user-info dialog first, until
 * the user turns it off), the full-screen list from the simple menu and the getting-started pages.
 */
public class VideoMeetingTest extends BankAppTest {
    private static final String MEETING_URL = "https://daldelia.webex.com/meet/mette.skov";

    @Test
    public void aMeetingIsJoinedFromTheWidgetAndTheListAndPagesOpen() {
        logIn("11223344", "1234");
        phone.tap("Later");
        phone.tap("Contact");

        // the meeting in ten minutes can be joined: the dialog first, then Webex opens its URL
        phone.tap("Review of your pension");
        assertTrue(phone.find("dontShowCheckbox").isShown());
        phone.tap("dontShowCheckbox");
        phone.tap("android:button1");
        assertEquals(1, joins());
        phone.tap("Join now");
        assertNull(phone.find("dontShowCheckbox"));
        assertEquals(2, joins());
        // the one in two days cannot yet
        phone.tap("Home loan offer");
        assertEquals(2, joins());

        phone.menu("videomeeting_widget_action_getting_started");
        assertTrue(phone.activity() instanceof GettingStartedPagesActivity);
        assertEquals(6, ((ViewPager) phone.find("viewPager")).getAdapter().getCount());
        assertTrue(phone.find("Video meetings with the bank").isShown());
        phone.back();

        phone.menu("Settings");
        phone.tap("Simple menu");
        View item = (View) phone.find("Video meetings").getParent();
        assertEquals("1", ((TextView) item.findViewById(dk.daldelia.android.messagethread.R.id.counterBatch)).getText().toString());
        phone.tap("Video meetings");
        assertTrue(phone.activity() instanceof VideoMeetingActivity);
        assertTrue(phone.find("Review of your pension").isShown());
        assertTrue(phone.find("Home loan offer").isShown());
    }

    private int joins() {
        return phoneOutput().split("opens outside the app: .*" + "\\Q" + MEETING_URL + "\\E", -1).length - 1;
    }
}
