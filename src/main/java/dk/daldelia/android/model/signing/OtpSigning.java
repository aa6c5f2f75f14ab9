package dk.daldelia.android.model.signing;

/**
 * Signs a transaction with the customer's PIN and the one-time code sent by SMS.
 */
public class OtpSigning extends SigningBase {
    private static final long serialVersionUID = 1L;

    private String otp;
    private String pin;

    public static OtpSigning createOtpSigningObject(String transId, String otp, String pin) {
        OtpSigning otpSigning = new OtpSigning();
        otpSigning.setTransId(transId);
        otpSigning.otp = otp;
        otpSigning.pin = pin;
        return otpSigning;
    }

    public String getOtp() {
        return otp;
    }

    public String getPin() {
        return pin;
    }
}
