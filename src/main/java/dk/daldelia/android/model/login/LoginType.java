/*
 * Lists login methods; valueOfNullSafe returns null rather than throwing for null or unmatched
 * names.
 */
package dk.daldelia.android.model.login;

public enum LoginType {
    SSN, BANKID_NO, BANKID2_NO, BANKID_SE;

    public static LoginType valueOfNullSafe(String value) {
        for (LoginType type : LoginType.values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
