/*
 * Lists e-payments and reloads them whenever the service reports a change. It registers with
 * EPaymentService in onCreate and unregisters in onDestroy. Loading goes through getEpayments,
 * which uses the running flag to keep to one fetch at a time and passes the work to the configured
 * State; that State later calls setEpayments and serviceDone. A click passes the tapped item and
 * the whole array to the host activity, which must implement Callback.
 */
package dk.daldelia.android.payment.epayment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.integration.OnEPaymentChanged;
import dk.daldelia.android.payment.PaymentConfigurationProvider;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.service.EPaymentService;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;

/**
 * Lists existing epayments
 * and reports the one the user picks.
 */
public class EPaymentListFragment extends AbstractTaskFragment implements OnEPaymentChanged {

	private EPaymentAdapter adapter;

	interface Callback {
		void onEditClicked(EPaymentViewModel epayment, EPaymentViewModel[] epayments);
	}

	private Callback callback;
	/**
	 * Backing array for the adapter; null until the first load returns, which the adapter counts
	 * as zero rows.
	 */
	private EPaymentViewModel[] ePaymentViewModels;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EPaymentService.registerOnEPaymentChanged(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Unchecked cast: a host that does not implement Callback fails here with a
		// ClassCastException.
		callback = (Callback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.accounts_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final ListView listView = (ListView) getView()
				.findViewById(android.R.id.list);
		TextView emptyView = (TextView) getView().findViewById(android.R.id.empty);
		// The empty view stays blank while the first load runs; setEpayments sets the empty label
		// only once a load returns no rows.
		emptyView.setText("");
		listView.setEmptyView(emptyView);
		adapter = new EPaymentAdapter();
		listView.setAdapter(adapter);
		listView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
											View view, int position, long id) {
						callback.onEditClicked(adapter.getItem(position), ePaymentViewModels);
					}
				});

		// onResume also calls getEpayments right after this; the running flag makes that second
		// call return while this fetch is still pending.
		getEpayments();
	}

	@Override
	public void onResume() {
		super.onResume();

		// When a fetch is still pending as the screen returns, the progress indicator is shown
		// again.
		if (isRunning())
			showProgressIndicator();

		getEpayments();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EPaymentService.unregisterOnEPaymentChanged(this);
	}

	public static EPaymentListFragment newInstance() {
		return new EPaymentListFragment();
	}

	void setEpayments(EPaymentViewModel[] epayments) {
		ePaymentViewModels = epayments;
		// Only the empty label is set here; the adapter reads the new array when it is notified
		// below.
		if (ePaymentViewModels == null || ePaymentViewModels.length == 0) {
			((TextView) getView().findViewById(android.R.id.empty)).setText(R.string.epayment_empty_label);
		}

		adapter.notifyDataSetChanged();
	}

	void getEpayments() {
		if (isRunning())
			return;

		// Marked running before posting, so any call made in the meantime returns at the check
		// above.
		running();
		// runOnUiThread runs the Runnable at once when already on the UI thread, and otherwise
		// posts it there, so the progress indicator is always touched from the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProgressIndicator();
				PaymentConfigurationProvider
						.getPaymentConfiguration().getEPaymentState().loadEPaymentsToList(EPaymentListFragment.this);
			}
		});
	}

	public void serviceDone() {
		stopped();
		hideProgressIndicator();
	}

	@Override
	public void onEPaymentDeleted() {
		getEpayments();
	}

	@Override
	public void onEPaymentPayed() {
		getEpayments();
	}

	@Override
	public void onEPaymentOutboxed() {
		getEpayments();
	}

	private class EPaymentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return ePaymentViewModels == null ? 0 : ePaymentViewModels.length;
		}

		@Override
		public EPaymentViewModel getItem(int i) {
			// Relies on i being below getCount, so the array is non-null whenever rows exist.
			return ePaymentViewModels[i];
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				// Recycled row views are reused; only new rows are inflated.
				view = getActivity().getLayoutInflater().inflate(R.layout.two_line_list_amount_item, viewGroup, false);
			}

			EPaymentViewModel item = getItem(i);

			ViewHolder.<TextView>getTextView(view, R.id.text1).setText(
					item.getLabel()
			);

			// Amount, date and currency go through the bank configuration's formatters, so row
			// text follows that bank's formats.
			ViewHolder.<TextView>getTextView(view, R.id.amount).setText(
					getBankConfiguration().formatAmount(item.getAmount(), false)
			);

			ViewHolder.<TextView>getTextView(view, R.id.text2).setText(
					getBankConfiguration().formatDate(item.getPaymentDate())
			);

			ViewHolder.<TextView>getTextView(view, R.id.currency).setText(
					getBankConfiguration().formatAmountCurrency(item.getCurrency())
			);

			return view;
		}
	}
}
