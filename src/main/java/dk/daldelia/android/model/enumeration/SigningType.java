package dk.daldelia.android.model.enumeration;

/**
 * How the bank asks for a transaction to be signed (SigningDetail.signingType): with the PIN and
 * a one-time code, or with the biometric key registered on the device.
 */
public enum SigningType {
    OTP,
    BIOMETRIC_TOKEN
}
