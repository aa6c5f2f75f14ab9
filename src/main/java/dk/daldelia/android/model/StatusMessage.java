/*
 * Carries the bank's reply to a transaction as Jackson reads it, ignoring fields it does not
 * declare. Callers take the status text and, when present, the execution output.
 */
package dk.daldelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The bank's answer to a transaction: its status text and, for some, what it produced.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatusMessage implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private String statusMsg;
    /**
     * Stays null when the reply has no output object.
     */
    private ExecutionOutputObject executionOutputObject;

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

    public ExecutionOutputObject getExecutionOutputObject() {
        return executionOutputObject;
    }

    public void setExecutionOutputObject(ExecutionOutputObject executionOutputObject) {
        this.executionOutputObject = executionOutputObject;
    }

    @Override
    public String toString() {
        // Returns null when the reply had no status text.
        return statusMsg;
    }
}
