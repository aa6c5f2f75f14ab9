/*
 * Lists the creditor payment kinds and passes one through an Intent or a Bundle as its ordinal,
 * stored under the key held in name. Reading it back indexes values() with that int, so reordering
 * or inserting constants changes which type a stored number decodes to.
 */
package dk.daldelia.android.account.model;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public enum CreditorPaymentType {

    TRANSFER_DK,
    PAYMENTCARD,
    KID;
    
    public static final String name = CreditorType.class.getName();

    public void addTo(Intent intent) {
        intent.putExtra(name, ordinal());
    }

    public void addTo(Bundle bundle) {
        bundle.putInt(name, ordinal());
    }

    public static CreditorPaymentType getFrom(Intent intent) {
        // A missing key, or for the Bundle variant a null bundle, is logged and returns null
        // before the -1 default could reach values().
        if (!intent.hasExtra(name)) {
            Log.e("CreditorPaymentType","CreditorPaymentType is null in Intent!");
            return null;
        }
        return CreditorPaymentType.values()[intent.getIntExtra(name, -1)];
    }

    public static CreditorPaymentType getFrom(Bundle bundle) {
        if (bundle == null || !bundle.containsKey(name)) {
            Log.e("CreditorPaymentType","CreditorPaymentType is null in Bundle!");
            return null;
        }
        return CreditorPaymentType.values()[bundle.getInt(name, -1)];
    }
}
