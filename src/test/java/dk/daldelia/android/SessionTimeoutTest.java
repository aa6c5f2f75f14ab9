package dk.daldelia.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Field;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.login.login.LoginActivity;
import host.BankAppTest;

/**
 * The idle logout: a customer who comes back to the app after more than the session timeout
 * (R.integer.session_timeout, 10 minutes) without a request is logged out, told so, and the app
 * starts again from the login.
 */
public class SessionTimeoutTest extends BankAppTest {

    @Test
    public void anIdleSessionIsLoggedOutAndTheAppStartsAgain() throws Exception {
        logIn("11223344", "1234");
        phone.tap("No thanks");
        assertFalse(MobilebankApplication.getMobilbankApplication().isSessionTimedOut());

        idleFor(11 * 60 * 1000);
        phone.menu("Settings");

        assertTrue(phoneOutput(), phoneOutput().contains("[toast] You have been logged out because you were inactive"));
        assertFalse(MobilebankApplication.isLoggedIn());
        assertTrue(phone.activity() instanceof LoginActivity);
    }

    /** Moves the session's last request back in time, as if the phone had lain untouched. */
    private static void idleFor(long millis) throws Exception {
        SessionHandler session = AbstractService.getSessionHandler();
        Field last = SessionHandler.class.getDeclaredField("dateLastServerRequest");
        last.setAccessible(true);
        last.setLong(session, session.getDateLastServerRequest() - millis);
    }
}
