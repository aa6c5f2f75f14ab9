package dk.daldelia.android.configuration;

/**
 * One API environment: the root URL of a server and the bank id (name) that the service base URL
 * is built from, with the app's URL pattern (R.string.sdcMobileBankUrlPattern, %1$s = root URL,
 * %2$s = name).
 */
public class ApiServiceEnvironment {
    private final String urlPattern;
    public String rootUrl;
    public String name;

    public ApiServiceEnvironment(String urlPattern, String rootUrl, String name) {
        this.urlPattern = urlPattern;
        this.rootUrl = rootUrl;
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServiceBaseUrl() {
        return String.format(urlPattern, rootUrl, name);
    }
}
