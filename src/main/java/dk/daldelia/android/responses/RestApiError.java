package dk.daldelia.android.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body of the bank's 401, 403 and 408 answers: the message to show.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RestApiError {
    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
