package dk.daldelia.android.paymentagreement;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.paymentagreement.avtalegiro.AvtaleGiroSuggestionListActivity;
import dk.daldelia.android.paymentagreement.model.PaymentAgreement;

/**
 * PaymentAgreementListFragment and PaymentAgreementSheetListFragment are
 * collaborating with its parent activity,PaymentAgreementListActivity. In order
 * to do that, implement PaymentAgreementListFragment.Callback and
 * PaymentAgreementSheetListFragment.Callback.
 * 
 */
public class PaymentAgreementListActivity extends AbstractSignActivity implements
		PaymentAgreementListFragment.Callback,
		PaymentAgreementSheetListFragment.Callback,
		PaymentAgreementSheetDetailsFragment.Callback {
	
	/**
	 * Fragment tags are prefixed with the class name. The refresh callbacks below find fragments
	 * only through these tags, so each tag must match the one used when its fragment was added.
	 */
	private static final String TAG_PAYMENT_AGREEMENTS_FRAGMENT = PaymentAgreementListActivity.class
			.getName() + "TAG_PAYMENT_AGREEMENTS_FRAGMENT";

	private static final String TAG_PAYMENT_AGREEMENTS_SPECIFIC_LIST_FRAGMENT = PaymentAgreementListActivity.class
			.getName() + "TAG_PAYMENT_AGREEMENTS_SPECIFIC_LIST_FRAGMENT";

	private static final String TAG_PAYMENT_AGREEMENTS_DETAILS_FRAGMENT = PaymentAgreementListActivity.class
			.getName() + "TAG_PAYMENT_AGREEMENTS_DETAILS_FRAGMENT";

	/**
	 * Intent extra key for the agreement given to getLauncherIntent. It is read back by
	 * getCurrentAgreement, so both must use this same key.
	 */
	private static final String DATA_PAYMENT_AGREEMENT = PaymentAgreementListActivity.class
			.getName() + "TAG_PAYMENT_AGREEMENTS_DETAILS_FRAGMENT";

	/**
	 * Data key for the payment agreement type that has been chosen to delete/
	 * edit.
	 */
	public static final String DATA_AGREEMENTTYPE = PaymentAgreementListActivity.class.getName() + "DATA_AGREEMENTTYPE";

	/**
	 * Tag for logging purposes.
	 */
    private static final String TAG = PaymentAgreementListActivity.class.getName() + ".TAG";

    /**
     * Returns a launcher intent for this activity that opens the list of payment agreements.
     *
     * @param context
     *            the context that requests the intent.
     * @return a launcher intent for this activity that opens the list of payment agreements
     */
    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, PaymentAgreementListActivity.class);
    }

    /**
     * Returns a launcher intent for this activity that opens the list of payment agreements
     * for the given selected payment agreement.
     *
     * @param context
     *            the context that requests the intent.
     * @param selectedPaymentAgreement
     *            the payment agreement that has been selected
     * @return a launcher intent for this activity that opens the list of payment agreements
     * for the given selected payment agreement.
     */
    public static Intent getLauncherIntent(Context context, PaymentAgreement selectedPaymentAgreement) {
        Intent intent = new Intent(context, PaymentAgreementListActivity.class);
        // Stored as an extra so that onCreate reopens this agreement through getCurrentAgreement.
        intent.putExtra(DATA_PAYMENT_AGREEMENT, selectedPaymentAgreement);
        return intent;
    }

    @Override
	protected boolean isSecure() {
		return true;
	}

	@Override
	protected boolean showActionbarUp() {
		return true;
	}

	@Override
	protected boolean isServiceAvailable(ServiceConfiguration configuration) {
		// TODO What should this return?
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The list fragment is added only on first creation. After recreation the fragment manager
		// restores it under the same tag, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(getMainContentFrameResourceId(),
							PaymentAgreementListFragment.newInstance(),
							TAG_PAYMENT_AGREEMENTS_FRAGMENT).commit();
		}

		// This runs only on first creation. After recreation the fragment manager restores the
		// details sheet, although the launching intent still carries the extra.
		if (savedInstanceState == null && getCurrentAgreement() != null) {
			onPaymentAgreementSelected(getCurrentAgreement());
		}
	}

	@Override
	protected int getTitleId() {
		return R.string.payment_agreements_title;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results lead to a refresh. A null success message is passed, so no toast
		// is shown.
		if (resultCode == RESULT_OK) {
			if (requestCode == AvtaleGiroSuggestionListActivity.REQUEST_CODE_AVTALE_GIRO_SUGGESTION_LIST) {
				if (data.getExtras().getBoolean(AvtaleGiroSuggestionListActivity.DATA_AVTALE_GIRO_SAVED)) {
					// AvtaleGiro lists are reloaded only when the suggestion list reports that
					// something was saved.
					onPaymentAgreementChanged("AVTALE_GIRO", null);
				}
			} else {
				// The details fragment is closed before the lists reload, so it does not stay over
				// the refreshed data.
				closeFragment(TAG_PAYMENT_AGREEMENTS_DETAILS_FRAGMENT);
				onPaymentAgreementChanged(data.getExtras().getString(DATA_AGREEMENTTYPE), null);
			}
		}
	}

	@Override
	public void onPaymentAgreementSelected(PaymentAgreement paymentAgreement) {
		// EFAKTURA_SE agreements open their details URL in an external viewer instead of the
		// in-app details. An empty URL does nothing, and if no app can handle the URL a toast is
		// shown and a warning is logged.
		if (paymentAgreement.getType().equalsIgnoreCase("EFAKTURA_SE")) {
			if (!TextUtils.isEmpty(paymentAgreement.getDetailsUrl())) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(paymentAgreement.getDetailsUrl())));
				} catch (ActivityNotFoundException e) {
					DefaultToast.showLongToast(R.string.einvoice_link_error);
					Log.w(TAG, "activity not found for url ["
                            + paymentAgreement.getDetailsUrl() + "]");
				}
			}
		} else {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			Fragment fragment = PaymentAgreementSheetDetailsFragment
					.newInstance(paymentAgreement);

			// The fragment is added without a container view and is found later by its tag in
			// closeFragment.
			fragmentTransaction.add(fragment,
					TAG_PAYMENT_AGREEMENTS_DETAILS_FRAGMENT);

			fragmentTransaction.commit();
		}
	}

	/**
	 * The main list is always reloaded when present. The type-specific list is reloaded only when
	 * it exists and a type is given.
	 */
	@Override
	public void onPaymentAgreementChanged(String paymentAgreementType,
			String successMessage) {
		if (successMessage != null) {
			DefaultToast.showLongToast(successMessage);
		}

		Fragment paymentAgreementsFragment = getSupportFragmentManager()
				.findFragmentByTag(TAG_PAYMENT_AGREEMENTS_FRAGMENT);
		PaymentAgreementSheetListFragment specificPaymentAgreementFragment = (PaymentAgreementSheetListFragment) getSupportFragmentManager()
				.findFragmentByTag(
						TAG_PAYMENT_AGREEMENTS_SPECIFIC_LIST_FRAGMENT);

		if (paymentAgreementsFragment != null) {
			((PaymentAgreementListFragment) paymentAgreementsFragment)
					.loadPaymentAgreementsAndRefreshView();
		}

		if (specificPaymentAgreementFragment != null
				&& paymentAgreementType != null) {
			specificPaymentAgreementFragment
					.loadPaymentAgreementsAndRefreshView(paymentAgreementType);
		}
	}

	@Override
	public void onPaymentAgreementDeleted(String paymentAgreementType,
			String successMessage) {
		if (successMessage != null) {
			DefaultToast.showLongToast(successMessage);
		}

		Fragment paymentAgreementsFragment = getSupportFragmentManager()
				.findFragmentByTag(TAG_PAYMENT_AGREEMENTS_FRAGMENT);
		PaymentAgreementSheetListFragment specificPaymentAgreementFragment = (PaymentAgreementSheetListFragment) getSupportFragmentManager()
				.findFragmentByTag(
						TAG_PAYMENT_AGREEMENTS_SPECIFIC_LIST_FRAGMENT);

		if (paymentAgreementsFragment != null) {
			((PaymentAgreementListFragment) paymentAgreementsFragment)
					.loadPaymentAgreementsAndRefreshView();
		}

		if (specificPaymentAgreementFragment != null
				&& paymentAgreementType != null) {
			// After an EINVOICE_MASTER agreement is deleted, the type-specific sheet is dismissed
			// instead of reloaded.
			if (paymentAgreementType.equals("EINVOICE_MASTER")) {
				specificPaymentAgreementFragment.dismiss();
			} else {
				specificPaymentAgreementFragment
						.loadPaymentAgreementsAndRefreshView(paymentAgreementType);
			}
		}

	}

	private void closeFragment(String name) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(name);
		// An unknown tag or a fragment that is no longer in the manager leaves everything
		// unchanged.
		if (fragment != null
				&& getSupportFragmentManager().getFragments().contains(fragment)) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.remove(fragment);
			fragmentTransaction.commit();
		}
	}

	/**
	 * Returns null when the activity was started through the single-argument getLauncherIntent.
	 */
	private PaymentAgreement getCurrentAgreement() {
		return (PaymentAgreement) getIntent().getSerializableExtra(
				DATA_PAYMENT_AGREEMENT);
	}
}
