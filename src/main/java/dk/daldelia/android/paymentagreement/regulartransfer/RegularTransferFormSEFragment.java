/*
 * Supplies the regular-transfer form view from its own layout on top of
 * AbstractRegularTransferFormFragment, whose static factories store their setup in the fragment's
 * arguments bundle.
 */
package dk.daldelia.android.paymentagreement.regulartransfer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.ValueObjectRegularTransfer;

public class RegularTransferFormSEFragment extends AbstractRegularTransferFormFragment {

	/**
	 * Unlike the NO variant, the caller cannot choose editability: both factories hard-code false
	 * for the input flag.
	 */
	static RegularTransferFormSEFragment newInstance() {
		RegularTransferFormSEFragment myFragment = new RegularTransferFormSEFragment();
		myFragment.setArguments(fillWithArguments(false));
		return myFragment;
	}

	/**
	 * vObject goes into the arguments with input still disabled, so this form only shows an
	 * existing transfer.
	 */
	static RegularTransferFormSEFragment newInstance(ValueObjectRegularTransfer vObject) {
		RegularTransferFormSEFragment myFragment = new RegularTransferFormSEFragment();
		myFragment.setArguments(fillWithArguments(vObject, false));
		return myFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to container
		// itself.
		return inflater.inflate(R.layout.payment_agreement_regulartransfer_form_se_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

}
