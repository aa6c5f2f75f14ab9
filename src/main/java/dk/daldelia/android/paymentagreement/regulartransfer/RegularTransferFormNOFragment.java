/*
 * Supplies the regular-transfer form view from its own layout on top of
 * AbstractRegularTransferFormFragment, with static factories that put their setup into the
 * fragment's arguments bundle.
 */
package dk.daldelia.android.paymentagreement.regulartransfer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.ValueObjectRegularTransfer;

public class RegularTransferFormNOFragment extends AbstractRegularTransferFormFragment {

	/**
	 * Builds a form with no initial value object; fillWithArguments packs inputEnabled into the
	 * arguments, which Android keeps when it re-creates the fragment.
	 */
	static RegularTransferFormNOFragment newInstance(boolean inputEnabled) {
		RegularTransferFormNOFragment myFragment = new RegularTransferFormNOFragment();
		myFragment.setArguments(fillWithArguments(inputEnabled));
		return myFragment;
	}

	/**
	 * Also passes vObject to fillWithArguments, and the caller still decides inputEnabled.
	 */
	static RegularTransferFormNOFragment newInstance(ValueObjectRegularTransfer vObject, boolean inputEnabled) {
		RegularTransferFormNOFragment myFragment = new RegularTransferFormNOFragment();
		myFragment.setArguments(fillWithArguments(vObject, inputEnabled));
		return myFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to container
		// itself.
		return inflater.inflate(R.layout.payment_agreement_regulartransfer_form_no_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

}
