/*
 * Shows at most three outbox payments on a dashboard card, fetched through OutboxService. When
 * there are none, it shows an empty view and hides the view-all menu item. Attaching registers for
 * outbox-change, successful-OTP and transfer-created events, and onDestroy unregisters them. Each
 * event posts a reload to the handler, which clears the list and fetches again. The loaded model
 * is saved in instance state, so a recreated widget rebuilds its rows without fetching, while the
 * counter badge always comes from the overview's outbox count.
 */
package dk.daldelia.android.sharedpayment.outbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.IDashboardWidget;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OTPService;
import dk.daldelia.android.integration.OnOutboxChanged;
import dk.daldelia.android.integration.OnTransferCreatedListener;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.TransferType;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.sharedpayment.OutboxService;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.sharedpayment.SharedPaymentConfigurationProvider;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.android.widget.AbstractWidgetListAdapter;
import dk.daldelia.android.widget.WidgetList;
import dk.daldelia.android.widget.WidgetListAdapterTwoRows;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dashboard Outbox widget.
 */
public class OutboxWidget extends AbstractWidget implements OnOutboxChanged, OTPService.OnSuccessfulOTPListener,
		OnTransferCreatedListener {

	/**
	 * Caps the rows built in success(): with five results, counter reaches 4 on the fourth item
	 * and the loop breaks, leaving three rows.
	 */
	private static final int MAX_ITEMS = 3;
	/**
	 * Prefixing with the class name keeps this key apart from keys that other classes, such as the
	 * superclass, put into the same Bundle.
	 */
	private static final String DATA_OUTBOX_LIST_ITEMS = OutboxWidget.class.getName() + ".DATA_OUTBOX_LIST_ITEMS";

	private WidgetList mOutboxList;
	private View mEmptyView;
	/**
	 * Null means not loaded yet or cleared by reload(); setupOutboxList treats null the same as an
	 * empty list.
	 */
	private OutboxWidgetModel mOutboxWidgetModel;
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the widget, so
	 * posted reloads run on that thread whatever thread delivered the event.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Resolved in onWidgetCreated and read by the row click listener to build the details intent,
	 * so it must be set before setupOutboxList runs.
	 */
	private OutboxActivity.State mOutboxState;

	public OutboxWidget(String id, boolean orderable, Map<String, Object> communicationsIdentifier) {
		super(id, orderable, communicationsIdentifier);
	}

	@Override
	public void onAttached(IDashboardWidget.WidgetContainer widgetContainer) {
		super.onAttached(widgetContainer);
		// Each registration here is paired with an unregister in onDestroy; without it the
		// services would keep calling a destroyed widget.
		OutboxService.registerOnOutboxChanged(this);
		OTPService.registerSuccessfulOTPListener(this);
		GenericListener.registerListener(this, OnTransferCreatedListener.class);
	}

	@Override
	protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
		return LayoutInflater.from(getContext()).inflate(R.layout.outbox_widget, getWidgetContainerView(), false);
	}

	@Override
	public void onWidgetCreated(Bundle savedInstanceState) {
		super.onWidgetCreated(savedInstanceState);
		mOutboxState = SharedPaymentConfigurationProvider.getSharedPaymentConfiguration().getOutboxState();
		mOutboxList = (WidgetList) findViewById(R.id.outboxWidgetList);
		mEmptyView = findViewById(android.R.id.empty);

		if (savedInstanceState != null) {
			// A model restored here lets the widget skip the network fetch below; if the saved
			// value was null, loadOutboxItems runs instead.
			mOutboxWidgetModel = (OutboxWidgetModel) savedInstanceState.getSerializable(DATA_OUTBOX_LIST_ITEMS);
		}

		if (mOutboxWidgetModel != null) {
			setupOutboxList();
		} else {
			loadOutboxItems();
		}
		// The overview loads on both paths because the counter badge comes from it, not from the
		// capped list.
		loadOverView();
	}

	@Override
	protected void onOverViewLoaded(Overview overview) {
		super.onOverViewLoaded(overview);
		onCounterBatchChanged(overview.getOutBoxCount());
	}

	@Override
	public void onSaveWidgetInstanceState(Bundle outState) {
		super.onSaveWidgetInstanceState(outState);
		// May write null if the fetch had not finished or a reload had just cleared the model;
		// restoring then falls back to a fresh fetch.
		outState.putSerializable(DATA_OUTBOX_LIST_ITEMS, mOutboxWidgetModel);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		OutboxService.unregisterOnOutboxChanged(this);
		OTPService.unregisterSuccessfulOTPListener(this);
		GenericListener.unregisterListener(this, OnTransferCreatedListener.class);
	}

	private void onOutboxListLoaded(OutboxWidgetModel outboxWidgetModel) {
		mOutboxWidgetModel = outboxWidgetModel;
		setupOutboxList();
	}

	private void setupOutboxList() {
		// A null model, a null array and a zero-length array all take the empty branch.
		if (mOutboxWidgetModel == null || mOutboxWidgetModel.getOutboxListItems() == null || mOutboxWidgetModel.getOutboxListItems().length == 0) {
			mOutboxList.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
			// View all is hidden when there is nothing to list, and showToolBar is only called on
			// the non-empty path.
			getWidgetToolbar().getMenu().findItem(R.id.outbox_widget_action_view_all).setVisible(false);
			return;
		}
		getWidgetToolbar().getMenu().findItem(R.id.outbox_widget_action_view_all).setVisible(true);
		showToolBar();
		mOutboxList.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
		// A new adapter is built on every call, replacing the one a previous load set.
		WidgetListAdapterTwoRows outboxListAdapter = new WidgetListAdapterTwoRows(getContext(), mOutboxWidgetModel.outboxListItems);
		outboxListAdapter.setOnItemSelectedListener(new AbstractWidgetListAdapter.OnItemSelectedListener<OutboxListItem>() {
			@Override
			public void onItemSelected(View view, OutboxListItem item) {
				// Details open for a one-element array holding only the tapped payment, keyed by
				// its entity key.
				Intent intent = mOutboxState.getDetailsIntent(getContext(), new OutboxPaymentListItem[]{item.domainModel},
						item.domainModel.getEntityKey());
				startActivity(intent);
			}
		});
		mOutboxList.setWidgetListAdapter(outboxListAdapter);
	}

	private void loadOutboxItems() {
		// Only one fetch runs at a time: running() sets the flag and done() below clears it, so a
		// call made while a fetch is in flight returns at once.
		if (isRunning()) {
			return;
		}
		running();
		// The click listener given to WidgetResponseListener calls loadOutboxItems again, acting
		// as a retry.
		OutboxService.getOutbox(new WidgetResponseListener<OutboxPaymentListItem[]>(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadOutboxItems();
			}
		}) {
			@Override
			public void success(OutboxPaymentListItem[] result) {
				int counter = 0;
				OutboxListItem[] outboxListItems = null;

				// A null result leaves the array null, which setupOutboxList shows as the empty
				// view.
				if (result != null) {
					List<OutboxListItem> items = new ArrayList<>();
					for (OutboxPaymentListItem item : result) {
						if (++counter > MAX_ITEMS) {
							break;
						}
						items.add(OutboxListItem.createOutboxListItem(item, getContext()));
					}
					outboxListItems = items.toArray(new OutboxListItem[items.size()]);
				}
				// The total amount is always Amount.NULL_VALUE on this path; only the items come
				// from the response.
				onOutboxListLoaded(new OutboxWidgetModel(Amount.NULL_VALUE, outboxListItems));
			}

			@Override
			public void done() {
				super.done();
				// Clears the running flag after the listener's own completion handling, so later
				// reloads are not blocked by the guard.
				OutboxWidget.this.done();
			}
		});
	}

	private void reload() {
		// Clearing the model first means a save before the new result arrives stores null rather
		// than stale rows.
		mOutboxWidgetModel = null;
		if (mOutboxList != null) {
			// the field might be null when the event arrives before the widget has been created
			mOutboxList.removeAllViews(); // clear
			loadOutboxItems(); // reload after clearing
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void outboxDeleted() {
		// Posting defers the reload to the handler's thread, and all four event callbacks below
		// follow the same pattern.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				reload();
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void outboxChanged() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				reload();
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void successfulOTP(OtpListenerNotificationDomainState notificationDomainState) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				reload();
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void transferCreated(TransferType targetType) {
		// Only transfers whose target is the outtray affect the outbox, so all other types are
		// ignored.
		if (targetType == TransferType.outtray) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					reload();
				}
			});
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void giroCreated(TransferType targetType) {
		// Same outtray filter as transferCreated, applied to giro payments.
		if (targetType == TransferType.outtray) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					reload();
				}
			});
		}
	}

	@Override
	protected CharSequence getTitle() {
		return getResources().getString(getTitleResourceId());
	}

	private int getTitleResourceId() {
		return R.string.outbox_title;
	}

	@Override
	public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
		// Both availability checks read the same outbox flag, one from the login service
		// configuration and one from the widget configuration model.
		return serviceConfiguration.isOutbox();
	}

	@Override
	public boolean isWidgetAvailable(WidgetServiceConfigurationModel serviceConfigurationModel) {
		return serviceConfigurationModel.isOutbox();
	}

	@Override
	protected int getWidgetFooterMenuResourceId() {
		return R.menu.outbox_widget_menu;
	}

	@Override
	protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
		return new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Each branch returns true so the toolbar treats the click as consumed; unknown
				// items return false.
				if (item.getItemId() == R.id.outbox_widget_action_view_all) {
					startActivity(OutboxActivity.getLauncherIntent(getContext()));
					return true;
				} else if (item.getItemId() == R.id.outbox_widget_action_receipts) {
					startActivity(OutboxReceiptListActivity.getLauncherIntent(getContext()));
					return true;
				}
				return false;
			}
		};
	}

	@Override
	public ArrayList<WidgetAction> getWidgetActions(final Context context) {
		// Two actions are built: the outbox action takes its count from the overview, and the
		// receipts action returns -1 instead of a count.
		ArrayList<WidgetAction> result = new ArrayList<>();
		result.add(new WidgetAction() {
			@Override
			public int getOverviewCount(Overview overview) {
				return overview.getOutBoxCount();
			}

			@Override
			public Intent getAction() {
				return OutboxActivity.getLauncherIntent(context);
			}

			@Override
			public CharSequence getlabel() {
				return context.getResources().getString(R.string.outbox_title);
			}
		});
		result.add(new WidgetAction() {
			@Override
			public Intent getAction() {
				return OutboxReceiptListActivity.getLauncherIntent(context);
			}

			@Override
			public CharSequence getlabel() {
				return context.getResources().getString(R.string.outbox_receipts_list_label);
			}

			@Override
			public int getOverviewCount(Overview overview) {
				return -1;
			}
		});
		return result;
	}

	/**
	 * The widget listens for overview changes so its counter is kept up to date.
	 */
	@Override
	public boolean isOverviewChangedListener() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isSecure() {
		return true;
	}

	/**
	 * Serializable so it can be stored with putSerializable; its fields must be serializable too
	 * for that write to succeed.
	 */
	private static class OutboxWidgetModel implements Serializable {
		private final Amount totalAmount;
		private final OutboxListItem[] outboxListItems;

		private OutboxWidgetModel(Amount totalAmount, OutboxListItem[] outboxListItems) {
			// The array is stored as passed, so callers should not change it afterwards.
			this.totalAmount = totalAmount;
			this.outboxListItems = outboxListItems;
		}

		public Amount getTotalAmount() {
			return totalAmount;
		}

		public OutboxListItem[] getOutboxListItems() {
			return outboxListItems;
		}
	}
}
