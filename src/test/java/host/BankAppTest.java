package host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import bankserver.BankServer;

/**
 * Base of the job tests: a fresh bank server stand-in on a free port (its seed data) and the app
 * started from its launcher on the phone, pointed at that server. The phone's output (toasts,
 * outside intents) is kept in {@link #phoneOutput()}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PhoneDownloads.class, PhoneWebView.class})
public abstract class BankAppTest {
    protected BankServer server;
    protected Phone phone;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    @Before
    public void startPhone() throws Exception {
        server = BankServer.start(0);
        phone = Phone.boot(server, new PrintStream(output, true));
    }

    @After
    public void stopPhone() {
        phone.end();
        server.stop();
        Phone.reset();
    }

    protected String phoneOutput() {
        return output.toString();
    }

    /**
     * From the start to the dashboard: "Log in" on the welcome pages, past the operational-status
     * notice, then the user id and PIN on the login screen.
     */
    protected void logIn(String userId, String pin) {
        phone.tap("Log in");
        if (phone.find("android:button1") != null) {
            phone.tap("android:button1");
        }
        phone.type("username", userId);
        phone.type("password", pin);
        phone.tap("loginButton");
    }

    private static final String[] KEYS = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine"};

    /** Presses digits on the app's numeric keyboard (NumericKeyboard's keys). */
    protected void press(String digits) {
        for (char digit : digits.toCharArray()) {
            phone.tap(KEYS[digit - '0']);
        }
    }

    /**
     * Signs in the one-time-code dialog: the PIN, then the code the stand-in just sent (its SMS),
     * then OK.
     */
    protected void signWithPin(String pin) {
        press(pin);
        press(BankServer.lastOneTimeCode());
        phone.tap("primary");
    }
}
