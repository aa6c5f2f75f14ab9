/*
 * Shows one payment agreement's details in a bottom sheet dialog with a back arrow in the toolbar,
 * reusing the sheet screen of PaymentAgreementSheetDetailsFragment. Both the system back key in
 * the dialog and the toolbar arrow go to the host activity's onBackPressed, which decides what
 * happens next.
 */
package dk.daldelia.android.paymentagreement;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import dk.daldelia.android.paymentagreement.model.PaymentAgreement;

public class PaymentAgreementDetailsFragment extends PaymentAgreementSheetDetailsFragment {

    /**
     * The host must implement this wider callback, since onAttach casts the context to it.
     */
    interface Callback extends PaymentAgreementSheetDetailsFragment.Callback {
        void onBackPressed();
    }

    private Callback mListener;

    public static PaymentAgreementDetailsFragment newInstance(final PaymentAgreement paymentAgreement) {
        final PaymentAgreementDetailsFragment fragment = new PaymentAgreementDetailsFragment();
        final Bundle args = new Bundle();
        // Uses the base class's argument key, so the base class finds the agreement.
        args.putSerializable(DATA_PAYMENT_AGREEMENT, paymentAgreement);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        mListener = (Callback) context;
    }

    @Override
    protected Dialog createSheetDialog() {
        return new BottomSheetDialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // Overriding without calling super stops back from cancelling the dialog itself;
                // the host handles it instead.
                mListener.onBackPressed();
            }
        };
    }

    @Override
    protected boolean isSheetEffectEnabled() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Not in use
    }

    @Override
    public void onStart() {
        super.onStart();

        // Relies on mView being set by the base class before onStart; the listener is attached
        // again each time the fragment starts.
        final Toolbar toolbar = (Toolbar) mView.findViewById(R.id.topToolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mListener.onBackPressed();
            }
        });
    }

    @Override
    protected boolean enableLogoutMenuItem() {
        return true;
    }
}
