/*
 * A mutable bean of six string fields that describes the app and the screen; each field stays null
 * until its setter is called, and no setter checks, trims or converts the value it is given.
 */
package dk.daldelia.android.login.launch.model;

import java.io.Serializable;

/**
 * Request body of launch/launch: describes the app and the screen the pages are made for.
 */
public class LaunchParameters implements Serializable {

    /**
     * Java serialization compares this value when reading, so changing it makes earlier serialized
     * forms of the class unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String language;
    private String appVersion;
    private String platform;
    private String platformVersion;
    private String resolution;
    /**
     * Kept as a string like the other fields, so the scale is neither parsed nor range-checked
     * here.
     */
    private String scale;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    /**
     * Width x height in pixels, e.g. "1080x1920".
     */
    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }
}
