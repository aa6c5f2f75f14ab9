package dk.daldelia.android.messagethread.model;

import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dk.daldelia.android.model.RestApiModel;

/**
 * A file: an attachment the bank holds (id set, sent back to get its address) or a file on the
 * device about to be sent (fileUri set).
 */
public class FileRef implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private String id;
    private String fileName;
    private String contentType;
    private long fileSize;
    /**
     * Kept as text, since Uri is not Serializable.
     */
    private String fileUri;

    public FileRef() {
    }

    public FileRef(Uri fileUri, String fileName, String contentType, long fileSize) {
        this.fileUri = fileUri.toString();
        this.fileName = fileName;
        this.contentType = contentType;
        this.fileSize = fileSize;
    }

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public long getFileSize() {
        return fileSize;
    }

    @JsonIgnore
    public Uri getFileUri() {
        return fileUri == null ? null : Uri.parse(fileUri);
    }
}
