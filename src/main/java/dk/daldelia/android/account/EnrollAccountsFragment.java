/*
 * Shows the accounts the service reports as enrollable, each with a checkbox, and sends the entity
 * keys of the ticked ones to the service when the primary button is pressed. The view-model list
 * is state shared by the adapter, the selection collector and the button toggler, and it is saved
 * and restored across recreation. Loading and enrolling both use running()/isRunning() so a second
 * request is not started while one is in flight. The host activity must implement Callback and is
 * told of success or cancel.
 */
package dk.daldelia.android.account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.account.model.AccountBase;
import dk.daldelia.android.account.model.EnrollAccountsItemViewModel;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.keyboard.NumberKeyView;
import dk.daldelia.android.model.StatusMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class implementing the enroll accounts fragment. Lets users enroll their eligible accounts.
 */
public class EnrollAccountsFragment extends AbstractTaskFragment {
	/*
	Constants */
	protected static final String DATA_ENROLLABLE_ACCOUNTS_LIST = EnrollAccountsFragment.class.getName() + ".DATA_ENROLLABLE_ACCOUNTS_LIST";
	
	/*
	Instance Variables */
	private Callback mListener;
	/**
	 * Backing list for the adapter, holding each account and its selection flag; it stays null
	 * until the first load finishes or a saved list is restored.
	 */
	private ArrayList<EnrollAccountsItemViewModel> mEnrollableAccountsList;
	/**
	 * Raw accounts from the last successful load; a null response leaves the previous value in
	 * place.
	 */
	private AccountBase[] mAccounts;
	
	/*
	Views */
	private RecyclerView mRecyclerView;
	
	public static EnrollAccountsFragment newInstance() {
		return new EnrollAccountsFragment();
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException if the host activity does not implement Callback.
		mListener = (Callback) context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.enrollaccounts_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mRecyclerView = (RecyclerView) getView().findViewById(R.id.enroll_accounts_recyclerView);
		
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
		
		// disable the Enroll button until a selection occurs by actual interaction
		getView().findViewById(R.id.primary).setEnabled(false);
		// show the navigation buttons
		getView().findViewById(R.id.navigationButtons).setVisibility(View.VISIBLE);
		
		// A fresh start, or a recreation before any list was loaded, loads from the service, while
		// recreation with a saved list restores it with its selections and does not reload.
		if (savedInstanceState == null || savedInstanceState.getSerializable(DATA_ENROLLABLE_ACCOUNTS_LIST) == null) {
			// A fresh start, or recreation before a list existed, fetches from the service.
			loadEnrollableAccountsAndRefreshView();
		} else {
			mEnrollableAccountsList = (ArrayList<EnrollAccountsItemViewModel>) savedInstanceState.getSerializable(DATA_ENROLLABLE_ACCOUNTS_LIST);
			// refreshView then finds this adapter already set and only swaps in the same list and
			// notifies it.
			mRecyclerView.setAdapter(new EnrollAccountsAdapter(mEnrollableAccountsList));
			// Through toggleEnrollButton this re-enables the primary button when the restored list
			// has a ticked account, overriding the disable done above.
			refreshView(mEnrollableAccountsList);
		}
		
		NumberKeyView primaryButton = (NumberKeyView) getView().findViewById(R.id.primary);
		primaryButton.setText(R.string.account_enroll_action);
		primaryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selection is read at click time, so it reflects every toggle made up to the
				// press.
				enrollAccounts(
						getSelectedAccounts()
				);
			}
		});
		
		NumberKeyView secondaryButton = (NumberKeyView) getView().findViewById(R.id.secondary);
		secondaryButton.setText(R.string.app_cancel_action);
		secondaryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onCancel();
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// May store null when nothing has loaded yet; the restore path then falls back to loading.
		outState.putSerializable(DATA_ENROLLABLE_ACCOUNTS_LIST, mEnrollableAccountsList);
		super.onSaveInstanceState(outState);
	}
	
	private void loadEnrollableAccountsAndRefreshView() {
		// If awakening while running a task, skip loading again
		if (isRunning()) {
			return;
		}
		
		showProgressIndicator();
		running();
		
		// The list is rebuilt in done rather than success, so it is built from whatever mAccounts
		// holds, and an empty list shows the empty view.
		AccountService.getEnrollableAccounts(new AbstractResponseListener<AccountBase[]>(this) {
			@Override
			public void success(AccountBase[] data) {
				if (data != null) {
					mAccounts = data;
				}
			}
			
			@Override
			public void done() {
				stopped();
				hideProgressIndicator();
				
				// Replaces the shared list with fresh unselected items, so any earlier ticks are
				// dropped.
				refreshView(getEnrollableAccountsItemList());
			}
		});
	}
	
	private List<Map<String, Object>> getSelectedAccounts() {
		List<Map<String, Object>> list = new ArrayList<>();
		// Keeps list order: with three items and the first and third ticked, two entity keys are
		// sent, first before third.
		for (EnrollAccountsItemViewModel viewModel : mEnrollableAccountsList) {
			if (viewModel.isSelected()) {
				list.add(
						viewModel.getAccount().getEntityKey()
				);
			}
		}
		
		return list;
	}
	
	private void enrollAccounts(List<Map<String, Object>> selectedAccounts) {
		// Avoid enrolling accounts when already running a task
		if (isRunning()) {
			return;
		}
		
		showProgressIndicator();
		running();
		
		AccountService.enrollAccounts(new AbstractTransactionResponseListener(this) {
			@Override
			public void success(StatusMessage result) {
				// The host is told first; in the enroll activity this finishes it. The TalkBack
				// toast follows.
				mListener.onAccountsEnrolled();
				
				// if talk back is enabled, show a toast confirming enrollment
				AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
				// Touch exploration is used as the signal that a screen reader like TalkBack is
				// active.
				boolean isTalkBackEnabled = am.isTouchExplorationEnabled();
				if (isTalkBackEnabled) {
					DefaultToast.showShortToast(R.string.account_enrolled_label);
				}
			}
			
			@Override
			public void done() {
				stopped();
				hideProgressIndicator();
			}
		}, selectedAccounts);
	}
	
	private void refreshView(ArrayList<EnrollAccountsItemViewModel> list) {
		// A null or empty list shows the empty view instead of the recycler.
		if (list == null || list.size() == 0) {
			findViewById(R.id.empty).setVisibility(View.VISIBLE);
			mRecyclerView.setVisibility(View.GONE);
		} else {
			findViewById(R.id.empty).setVisibility(View.GONE);
			mRecyclerView.setVisibility(View.VISIBLE);
			// The adapter is reused when present, so the recycler keeps its layout manager and
			// decoration.
			EnrollAccountsAdapter adapter = (EnrollAccountsAdapter) mRecyclerView.getAdapter();
			if (adapter == null) {
				mRecyclerView.setAdapter(new EnrollAccountsAdapter(list));
			} else {
				adapter.list = list;
				adapter.notifyDataSetChanged();
			}
		}
		// The button state is computed from mEnrollableAccountsList, not from the parameter; both
		// callers pass that same list.
		toggleEnrollButton();
	}
	
	private void toggleEnrollButton() {
		ArrayList<EnrollAccountsItemViewModel> list = mEnrollableAccountsList;
		boolean enrollButtonEnabled = false;
		// Scans the whole list without stopping early; any single ticked item enables the button,
		// none disables it.
		for (EnrollAccountsItemViewModel item : list) {
			// if any accounts are selected in the current list, enable the button
			if (item.isSelected()) {
				enrollButtonEnabled = true;
			}
		}
		
		// toggle the state of the button
		getView().findViewById(R.id.primary).setEnabled(enrollButtonEnabled);
	}
	
	private ArrayList<EnrollAccountsItemViewModel> getEnrollableAccountsItemList() {
		// Always assigns a new list, even when mAccounts is null, so later readers never see null
		// after a load.
		mEnrollableAccountsList = new ArrayList<>();
		if (mAccounts != null) {
			for (AccountBase entry : mAccounts) {
				// Every loaded account starts unticked.
				mEnrollableAccountsList.add(new EnrollAccountsItemViewModel(entry, false));
			}
		}
		
		return mEnrollableAccountsList;
	}
	
	@Override
	public AbstractTaskActivity getTaskActivity() {
		return (AbstractTaskActivity) getActivity();
	}
	
	/**
	 * Interface implemented by containing activities
	 */
	public interface Callback {
		void onAccountsEnrolled();
		
		void onCancel();
	}
	
	/**
	 * RecyclerView.Adapter for all Accounts
	 */
	private class EnrollAccountsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/**
		 * This is the same instance as mEnrollableAccountsList, so toggles made in the holders are
		 * seen by getSelectedAccounts and toggleEnrollButton.
		 */
		private ArrayList<EnrollAccountsItemViewModel> list;
		
		EnrollAccountsAdapter(ArrayList<EnrollAccountsItemViewModel> list) {
			this.list = list;
			notifyDataSetChanged();
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.enrollaccounts_item, parent, false);
			
			return new ViewHolderEnrollableAccount(itemView);
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			EnrollAccountsItemViewModel item = list.get(position);
			
			ViewHolderEnrollableAccount vh = (ViewHolderEnrollableAccount) holder;
			// The icon is set from the model on each bind, because recycled holders would
			// otherwise keep a previous row's mark.
			int imageResourceId = item.isSelected() ? R.drawable.ic_check_box_black : R.drawable.ic_check_box_outline_blank_black;
			vh.getCheckboxImageView().setImageResource(imageResourceId);
			
			vh.getAccountNumberTextView().setText(item.getAccount().getLocalizedAccountId());
		}
		
		@Override
		public int getItemCount() {
			// Reports zero for a null list instead of throwing.
			return list == null ? 0 : list.size();
		}
		
		public ArrayList<EnrollAccountsItemViewModel> getList() {
			return list;
		}
		
		/**
		 * ViewHolder for account items
		 */
		public class ViewHolderEnrollableAccount extends RecyclerView.ViewHolder implements View.OnClickListener {
			private TextView accountNumberTextView;
			private ImageView checkboxImageView;
			
			public ViewHolderEnrollableAccount(View view) {
				super(view);
				// The whole row is the click target, not only the checkbox image.
				view.setOnClickListener(this);
				accountNumberTextView = (TextView) view.findViewById(R.id.accountNumber);
				checkboxImageView = (ImageView) view.findViewById(R.id.checkboxMark);
			}
			
			@Override
			public void onClick(View view) {
				// First, locate the ViewModel
				RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
				// The position is resolved at click time, so it stays correct after rows are
				// recycled or rebound.
				int position = layoutManager.getPosition(view);
				final EnrollAccountsItemViewModel item = list.get(position);
				
				/*
				 * Then update the selection status of the model.
				 * The checkbox icon for the new state is picked before toggling.
				 */
				int nextCheckboxMarkImageResource = (item.isSelected()
						? R.drawable.ic_check_box_outline_blank_black
						: R.drawable.ic_check_box_black);
				// The model is flipped after the icon choice, so the icon and the announcement
				// both describe the new state.
				item.setSelected(!item.isSelected());
				
				// Then update the current checkbox image to the new state
				getCheckboxImageView().setImageResource(nextCheckboxMarkImageResource);
				
				// Then announce the change for TalkBack
				String announceText = item.isSelected()
						? getString(R.string.app_selected_contentDescription)
						: getString(R.string.app_unselected_contentDescription);
				// Announces the selection change so TalkBack users hear it.
				getCheckboxImageView().announceForAccessibility(announceText);
				
				// And finally, toggle the button in case it should be enabled after the selection
				toggleEnrollButton();
			}
			
			public ImageView getCheckboxImageView() {
				return checkboxImageView;
			}
			
			public TextView getAccountNumberTextView() {
				return accountNumberTextView;
			}
		}
	}
}
