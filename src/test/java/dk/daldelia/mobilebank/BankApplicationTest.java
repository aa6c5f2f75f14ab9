/*
 * Boots only the application under Robolectric, without the phone helpers or a login, and checks
 * that the manifest's application class and the Danish configuration are active and that the
 * selected API service points at localhost under /restapi/9090/.
 */
package dk.daldelia.mobilebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.mobilebank.configuration.DanishBaseConfiguration;
import host.Phone;

@RunWith(RobolectricTestRunner.class)
public class BankApplicationTest {
    @After
    public void reset() {
        // This class does not extend BankAppTest, so it runs the same Phone.reset itself.
        Phone.reset();
    }

    @Test
    public void startsFromTheManifestWithTheDanishConfigurationOnThisMachine() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BankApplication);
        assertTrue(MobilebankConfiguration.getInstance() instanceof DanishBaseConfiguration);
        // Parsed as a URL so the host and the path are compared apart from the port.
        URL base = new URL(MobilebankConfiguration.getInstance().getSelectedApiService().getServiceBaseUrl());
        assertEquals("localhost", base.getHost());
        assertEquals("/restapi/9090/", base.getPath());
    }
}
