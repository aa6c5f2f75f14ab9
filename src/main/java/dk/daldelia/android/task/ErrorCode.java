package dk.daldelia.android.task;

/**
 * The HTTP statuses of the bank's answers that callers tell apart.
 */
public enum ErrorCode {
    UNAUTHORIZED(401),
    FORBIDDEN(403);

    private final int httpStatusCode;

    ErrorCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
