package dk.daldelia.android.messagethread.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * Where an attachment can be fetched from.
 */
public class FileResource implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private String url;

    public String getUrl() {
        return url;
    }
}
