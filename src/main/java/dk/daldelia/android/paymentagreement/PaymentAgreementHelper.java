/*
 * Maps agreement type codes to a list icon and to an accessibility label for that icon.
 */
package dk.daldelia.android.paymentagreement;

import android.content.Context;

public class PaymentAgreementHelper {
    /**
     * Unknown types give 0. ECARD, EINVOICE, EFAKTURA_SE and EINVOICE_MASTER share one icon. A
     * null type throws NullPointerException, as any switch on a null String does.
     */
    public static int getImageResource(String agreementType) {
        int resource = 0;

        switch (agreementType) {
            case "REGULAR_TRANSFER":
                resource = R.drawable.icon_paymentagreements_fast;
                break;
            case "ECARD":
                resource = R.drawable.icon_paymentagreements_ekort;
                break;
            case "REGULAR_TRANSFER_3RD_PARTY":
                resource = R.drawable.ic_regular_payments;
                break;
            case "BS":
                resource = R.drawable.icon_paymentagreements_bs;
                break;
            case "EINVOICE":
                resource = R.drawable.icon_paymentagreements_ekort;
                break;
            case "EFAKTURA_SE":
                resource = R.drawable.icon_paymentagreements_ekort;
                break;
            case "EINVOICE_MASTER":
                resource = R.drawable.icon_paymentagreements_ekort;
                break;
            case "AVTALE_GIRO":
                resource = R.drawable.icon_avtale_giro;
                break;
        }
        return resource;
    }

    /**
     * Covers six types and returns the empty string for any other, including EFAKTURA_SE and
     * EINVOICE_MASTER, which still get an icon from getImageResource. A null type throws
     * NullPointerException here as well.
     */
    public static String getImageResourceContentDescription(final Context context, final String agreementType) {
        String description = "";

        switch (agreementType) {
            case "REGULAR_TRANSFER":
                description = context.getString(R.string.payment_agreements_regulartransfer_title);
                break;
            case "ECARD":
                description = context.getString(R.string.payment_agreements_eKort_title);
                break;
            case "REGULAR_TRANSFER_3RD_PARTY":
                description = context.getString(R.string.payment_agreements_regularpayments_title);
                break;
            case "BS":
                description = context.getString(R.string.payment_agreements_betalingsService_title);
                break;
            case "EINVOICE":
                description = context.getString(R.string.payment_agreements_einvoice_title);
                break;
            case "AVTALE_GIRO":
                description = context.getString(R.string.payment_agreements_avtaleGiro_title);
                break;
        }

        return description;
    }
}
