package dk.daldelia.android.login.login;

/**
 * What ChangePinFragment does: change the PIN (old and new PIN) or set a new PIN (new PIN only).
 */
public enum ChangePinType {
    CHANGE_PIN,
    SET_PIN
}
