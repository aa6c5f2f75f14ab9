/*
 * Hosts the e-payment list screen and sends its work to a per-bank State taken from the payment
 * configuration. onCreate reads that State and, on a fresh start only, adds an
 * EPaymentListFragment. The fragment later asks the same configured State to load its rows. A row
 * click comes back here through onEditClicked, which asks the State for the Intent of the details
 * screen. Each State class bundles three choices: which details activity to open, which edit
 * activity to open, and which service call fills the list. Two states load through getEPayments
 * and three through getEFakturaList, and all of them end in setEpayments and serviceDone on the
 * fragment.
 */
package dk.daldelia.android.payment.epayment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.payment.PaymentConfigurationProvider;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.payment.epayment.model.EPayment;
import dk.daldelia.android.payment.epayment.service.EPaymentService;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;

/**
 * Shows list of epayments and opens the details
 * of the one the user picks.
 */
public class EPaymentActivity extends AbstractTaskActivity implements EPaymentListFragment.Callback {

	/**
	 * Per-bank strategy assigned in onCreate; onEditClicked dereferences it, so it must be set
	 * before any list click can arrive.
	 */
	private State state;

	/**
	 * Builds a plain explicit Intent with no extras; the list is fetched after the screen starts,
	 * so callers need to pass nothing else.
	 */
	public static Intent getLauncherIntent(Context ctx) {
		return new Intent(ctx, EPaymentActivity.class);
	}

	@Override
	protected int getTitleId() {
		return R.string.epayment_title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read again on every create, including recreation, because the field is not stored in the
		// saved bundle.
		state = PaymentConfigurationProvider.getPaymentConfiguration().getEPaymentState();

		// On recreation the fragment manager restores the existing list fragment itself, so adding
		// one here again would put a second list in the content frame.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(getMainContentFrameResourceId(), EPaymentListFragment
							.newInstance()).commit();
		}
	}

	@Override
	protected PagerType getPagerType() {
		return PagerType.None;
	}

	@Override
	protected boolean isSecure() {
		return true;
	}

	@Override
	protected boolean isServiceAvailable(ServiceConfiguration configuration) {
		// The screen is offered only when the login service configuration has e-payments switched
		// on.
		return configuration.isEpayment();
	}

	@Override
	protected boolean showActionbarUp() {
		return true;
	}

	@Override
	public void onEditClicked(EPaymentViewModel epayment, EPaymentViewModel[] epayments) {
		// Passes the clicked item's e-card number along with the whole array the fragment holds;
		// which details activity opens is decided by the configured State.
		Intent intent = state.getLauncherIntent(this, epayment.getEcardNumber(), epayments);
		startActivity(intent);
	}

	/**
	 * State interface to hold methods that differ for each bank.
	 */
	public interface State {
		/**
		 * Returns the Intent for the details screen of the item with the given e-card number,
		 * carrying the full list.
		 */
		Intent getLauncherIntent(Context ctx, String ecardnbr, EPaymentViewModel[] epayments);

		/**
		 * Returns the Intent for the edit screen opened on the given page of a single e-payment.
		 */
		Intent getEditLauncherIntent(Context ctx, DefaultEPaymentEditDetailsActivity.Page page,
									 EPaymentViewModel epayment);

		/**
		 * Starts an asynchronous fetch whose listener calls setEpayments on success and
		 * serviceDone when finished; serviceDone clears the fragment's running flag, which
		 * getEpayments checks before any later reload.
		 */
		void loadEPaymentsToList(EPaymentListFragment epaymentListFragment);
	}

	/**
	 * Implementation of epayment state for SE banks.
	 */
	public static class SEState implements State {
		@Override
		public Intent getLauncherIntent(Context ctx, String ecardnbr, EPaymentViewModel[] epayments) {
			return SEEPaymentDetailsActivity
					.getLauncherIntent(ctx, ecardnbr, epayments);
		}

		@Override
		public Intent getEditLauncherIntent(Context ctx, DefaultEPaymentEditDetailsActivity.Page page,
											EPaymentViewModel epayment) {
			return DefaultEPaymentEditDetailsActivity.getLauncherIntent(
					ctx, page, epayment);
		}

		@Override
		public void loadEPaymentsToList(final EPaymentListFragment epaymentListFragment) {
			// A null result becomes an empty array, so the fragment stores a non-null list and
			// shows its empty label; the trailing true is passed through to the service unchanged.
			EPaymentService.getEPayments(
					new AbstractResponseListener<EPayment[]>(epaymentListFragment) {
						@Override
						public void success(EPayment[] epayments) {
							epaymentListFragment
									.setEpayments(epayments == null ? new EPayment[] {}
											: epayments);
						}

						@Override
						public void done() {
							// serviceDone clears the running flag and hides the progress
							// indicator; if it were never reached, getEpayments would return early
							// on every later reload.
							epaymentListFragment.serviceDone();
						}
					}, true);
		}
	}

	/**
	 * Implementation of epayment state for DK banks.
	 */
	public static class DKState implements State {
		@Override
		public Intent getLauncherIntent(Context ctx, String ecardnbr, EPaymentViewModel[] epayments) {
			return DKEPaymentDetailsActivity.getLauncherIntent(ctx, ecardnbr, epayments);
		}

		@Override
		public Intent getEditLauncherIntent(Context ctx, DefaultEPaymentEditDetailsActivity.Page page,
									 EPaymentViewModel epayment) {
			return DefaultEPaymentEditDetailsActivity.getLauncherIntent(
					ctx, page, epayment);
		}


		@Override
		public void loadEPaymentsToList(final EPaymentListFragment epaymentListFragment) {
			// Same flow as the SE state: e-payments come from getEPayments with the extra true
			// flag, and a null result is mapped to an empty list.
			EPaymentService.getEPayments(
					new AbstractResponseListener<EPayment[]>(epaymentListFragment) {
						@Override
						public void success(EPayment[] epayments) {
							epaymentListFragment
									.setEpayments(epayments == null ? new EPaymentViewModel[] {}
											: epayments);
						}

						@Override
						public void done() {
							epaymentListFragment.serviceDone();
						}
					}, true);
		}
	}

	/**
	 * Implementation of epayment state for Eika banks.
	 */
	public static class EikaState implements State {
		@Override
		public Intent getLauncherIntent(Context ctx, String ecardnbr, EPaymentViewModel[] epayments) {
			// This state and the last one in this class open the same details activity and the
			// same edit activity.
			return EikaEPaymentDetailsActivity.getLauncherIntent(ctx, ecardnbr, epayments);
		}

		@Override
		public Intent getEditLauncherIntent(Context ctx, DefaultEPaymentEditDetailsActivity.Page page,
									 EPaymentViewModel epayment) {
			// This state and the two after it open edit screens through
			// NOEPaymentEditDetailsActivity instead of the default edit activity.
			return NOEPaymentEditDetailsActivity.getLauncherIntent(ctx, page, epayment);
		}

		@Override
		public void loadEPaymentsToList(final EPaymentListFragment epaymentListFragment) {
			// Loads e-faktura models instead of e-payments and passes no extra flag, unlike the
			// two states above; null still becomes an empty array.
			EPaymentService.getEFakturaList(
					new AbstractResponseListener<EFakturaModel[]>(epaymentListFragment) {
						@Override
						public void success(EFakturaModel[] eFakturaModels) {
							epaymentListFragment
									.setEpayments(eFakturaModels == null ? new EFakturaModel[] {}
											: eFakturaModels);
						}

						@Override
						public void done() {
							epaymentListFragment.serviceDone();
						}
					});
		}
	}


	/**
	 * Implementation of epayment state for NO banks.
	 */
	public static class NOState implements State {
		@Override
		public Intent getLauncherIntent(Context ctx, String ecardnbr, EPaymentViewModel[] epayments) {
			return NOEPaymentDetailsActivity.getLauncherIntent(ctx, ecardnbr, epayments);
		}

		@Override
		public Intent getEditLauncherIntent(Context ctx, DefaultEPaymentEditDetailsActivity.Page page,
									 EPaymentViewModel epayment) {
			return NOEPaymentEditDetailsActivity.getLauncherIntent(ctx, page, epayment);
		}

		@Override
		public void loadEPaymentsToList(final EPaymentListFragment epaymentListFragment) {
			// Same e-faktura loading as the state above, with null mapped to an empty array and
			// serviceDone called when finished.
			EPaymentService.getEFakturaList(
					new AbstractResponseListener<EFakturaModel[]>(epaymentListFragment) {
						@Override
						public void success(EFakturaModel[] eFakturaModels) {
							epaymentListFragment
									.setEpayments(eFakturaModels == null ? new EFakturaModel[] {}
											: eFakturaModels);
						}

						@Override
						public void done() {
							epaymentListFragment.serviceDone();
						}
					});
		}
	}

	/**
	 * Implementation of epayment state for storebrand banks.
	 */
	public static class StorebrandState implements State {
		@Override
		public Intent getLauncherIntent(Context ctx, String ecardnbr, EPaymentViewModel[] epayments) {
			// Reuses the details activity of the first e-faktura state rather than one of its own.
			return EikaEPaymentDetailsActivity.getLauncherIntent(ctx, ecardnbr, epayments);
		}

		@Override
		public Intent getEditLauncherIntent(Context ctx, DefaultEPaymentEditDetailsActivity.Page page,
											EPaymentViewModel epayment) {
			return NOEPaymentEditDetailsActivity.getLauncherIntent(ctx, page, epayment);
		}

		@Override
		public void loadEPaymentsToList(final EPaymentListFragment epaymentListFragment) {
			// Same e-faktura loading as the other two e-faktura states.
			EPaymentService.getEFakturaList(
					new AbstractResponseListener<EFakturaModel[]>(epaymentListFragment) {
						@Override
						public void success(EFakturaModel[] eFakturaModels) {
							epaymentListFragment
									.setEpayments(eFakturaModels == null ? new EFakturaModel[] {}
											: eFakturaModels);
						}

						@Override
						public void done() {
							epaymentListFragment.serviceDone();
						}
					});
		}
	}
}
