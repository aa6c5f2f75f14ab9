package dk.daldelia.android.model.miscellanious;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import dk.daldelia.android.model.RestApiModel;

/**
 * A notice from the bank shown once on the login screen, part of the app configuration. The MD5
 * hash tells a new notice from one the user has already seen.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BankMarketing implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private boolean active;
    private String marketing;
    private String md5HashValue;

    public boolean isActive() {
        return active;
    }

    /**
     * The text of the notice.
     */
    public String getMarketing() {
        return marketing;
    }

    public String getMd5HashValue() {
        return md5HashValue;
    }
}
