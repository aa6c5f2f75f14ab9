package dk.daldelia.android.login.launch.model;

import dk.daldelia.android.login.launch.LaunchCacheManager;

import java.io.Serializable;

/**
 * An image of a launch page: its file name, where it is downloaded from, and where it was found.
 */
public class Resource implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String url;
    private LaunchCacheManager.Location location;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public LaunchCacheManager.Location getLocation() {
        return location;
    }

    public void setLocation(LaunchCacheManager.Location location) {
        this.location = location;
    }
}
