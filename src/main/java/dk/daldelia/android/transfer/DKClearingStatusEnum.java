/*
 * Three constants, each holding a fixed integer status code, 100, 101 or 102, returned by
 * getStatus.
 */
package dk.daldelia.android.transfer;

public enum DKClearingStatusEnum {
    IntradagOgStandard(100),
    IntradagStandardOgStraks(101),
    StandardOgStraks(102);

    private final int status;

    DKClearingStatusEnum(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
