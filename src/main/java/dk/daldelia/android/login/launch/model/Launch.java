package dk.daldelia.android.login.launch.model;

import java.io.Serializable;

/**
 * Launch data from launch/launch (or the assets file): the welcome pages and the what's new pages.
 */
public class Launch implements Serializable {

    private static final long serialVersionUID = 1L;

    private LaunchPage[] welcomePageList;
    private LaunchPage[] whatsNewPageList;

    public LaunchPage[] getWelcomePageList() {
        return welcomePageList;
    }

    public LaunchPage[] getWhatsNewPageList() {
        return whatsNewPageList;
    }
}
