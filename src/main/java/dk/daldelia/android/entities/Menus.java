package dk.daldelia.android.entities;

import java.io.Serializable;

/**
 * One third-party web link of the products tab, as customcontent/menu returns it.
 */
public class Menus implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String endpoint;
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    /**
     * The address the link opens.
     */
    public String getEndpoint() {
        return endpoint;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
