/*
 * Declares one getter for each payment agreement screen, the agreement widget and six form
 * activities. Each getter returns the State type nested in that screen's class. Each screen reads
 * its country variant from this single configuration instead of choosing one itself.
 */
package dk.daldelia.android.paymentagreement;

import dk.daldelia.android.paymentagreement.avtalegiro.AvtaleGiroFormActivity;
import dk.daldelia.android.paymentagreement.avtalegiro.NewAvtaleGiroFormActivity;
import dk.daldelia.android.paymentagreement.betalingsservice.BetalingsserviceFormActivity;
import dk.daldelia.android.paymentagreement.einvoice.EinvoiceFormActivity;
import dk.daldelia.android.paymentagreement.einvoicemaster.EinvoiceMasterFormActivity;
import dk.daldelia.android.paymentagreement.regulartransfer.RegularTransferFormActivity;

/**
 * The country variants of the payment agreement screens, set once through
 * PaymentAgreementsConfigurationProvider.
 */
public interface PaymentAgreementsConfiguration {

    /**
     * Each return type is the State class nested in the named screen, so the compiler ties every
     * screen to its own variant.
     */
    PaymentAgreementWidget.State getPaymentAgreementState();

    RegularTransferFormActivity.State getRegularTransferFormState();

    BetalingsserviceFormActivity.State getBetalingsserviceFormState();

    AvtaleGiroFormActivity.State getAvtaleGiroFormState();

    EinvoiceFormActivity.State getEinvoiceFormState();

    EinvoiceMasterFormActivity.State getEinvoiceMasterFormState();

    NewAvtaleGiroFormActivity.State getNewAvtaleGiroFormState();
}
