package dk.daldelia.android.login.launch.model;

import java.io.Serializable;

/**
 * One page of the welcome or what's new carousel.
 */
public class LaunchPage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String description;
    private Resource resource;

    public String getTitle() {
        return title;
    }

    /**
     * The page text as HTML.
     */
    public String getDescription() {
        return description;
    }

    /**
     * The background image of the page.
     */
    public Resource getResource() {
        return resource;
    }
}
