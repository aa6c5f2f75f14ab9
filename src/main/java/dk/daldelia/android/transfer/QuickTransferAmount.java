/*
 * Amount step of the quick transfer wizard, built on AbstractAmountFragment with the debtor
 * account as its argument. An amount is valid only when its numeric value is above zero, so 0
 * keeps the wizard on this page. It labels the status text as the remaining amount and uses
 * wizard-style navigation buttons.
 */
package dk.daldelia.android.transfer;

import android.os.Bundle;
import android.widget.TextView;

import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.sharedpayment.AbstractAmountFragment;
import dk.daldelia.android.wizard.NavigationButtonHandling;

public class QuickTransferAmount extends AbstractAmountFragment {

    static QuickTransferAmount newInstance(Account account) {
        QuickTransferAmount result = new QuickTransferAmount();
        result.setArguments(newArguments(account));
        return result;
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        TextView remainingAmountTextView = ((TextView) getView().findViewById(R.id.statusText));
        remainingAmountTextView.setText(R.string.transfer_wizard_remainingAmount_label);
    }

    @Override
    public boolean isValid() {
        return getNumericAmount() > 0;
    }

    @Override
    public void changed() {
    }

    @Override
    protected void initializeNavigation() {
        // Wires wizard-style navigation buttons to the activity's navigation listener.
        NavigationButtonHandling.newWizardStyle(getView(), this, getNavigationListener());
    }
}
