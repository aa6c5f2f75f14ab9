/*
 * Shows a dialog that lists the user's accounts, each with a star checkbox marking whether it
 * counts in the spending overview, and saves only the rows the user toggled. Rows are item view
 * models built from the Account array passed to newInstance. A tap flips a row's flag and adds it
 * to or removes it from tempList, which decides whether Save is enabled. Save sends tempList to
 * SpendingOverviewService with rows and buttons disabled; on success it notifies the host Activity
 * through Callback and dismisses. The fragment is retained, so tempList and the adapter outlive
 * re-creation of the dialog and its views.
 */
package dk.daldelia.android.accounttransaction.spendingoverview.availableaccounts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractDialogFragment;
import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.accounttransaction.R;
import dk.daldelia.android.accounttransaction.model.RequestSpendingAccount;
import dk.daldelia.android.accounttransaction.service.SpendingOverviewService;
import dk.daldelia.android.accounttransaction.spendingoverview.SpendingOverviewHelper;
import dk.daldelia.android.integration.NetworkError;

import java.util.ArrayList;
import java.util.List;

public class AvailableAccountListDialogFragment extends AbstractDialogFragment {

    /**
     * Bundle key, prefixed with the class name so it does not collide with other keys in the
     * arguments Bundle.
     */
    private static final String DATA_AVAILABLE_ACCOUNTS = AvailableAccountListDialogFragment.class.getName() + ".DATA_AVAILABLE_ACCOUNTS";

    /**
     * Read from the arguments when the adapter is first built; the Cancel handler checks it again
     * later.
     */
    private Account[] availableAccounts;


    private Callback listener;
    private RecyclerView mRecyclerView;

    private SpendingOverviewAvailableAccountsAdapter mAdapter;

    /**
     * Rows whose selected flag now differs from the loaded value, in tap order; this is exactly
     * what Save sends.
     */
    private List<SpendingOverviewAccountsItemViewModel> tempList;


    /**
     * The array goes into the arguments Bundle as a Serializable, so it survives fragment
     * re-creation and is read back in onCreateDialog.
     */
    public static AvailableAccountListDialogFragment newInstance(Account[] availableAccounts) {
        AvailableAccountListDialogFragment life = new AvailableAccountListDialogFragment();
        final Bundle args = new Bundle();
        args.putSerializable(DATA_AVAILABLE_ACCOUNTS, availableAccounts);
        life.setArguments(args);
        return life;
    }

    public interface Callback {
        void onAvailableAccountsDialogCancel();

        void onAvailableAccountsChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host Activity must implement Callback; any other context makes this cast throw
        // ClassCastException.
        listener = (AvailableAccountListDialogFragment.Callback) context;
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog alertDialog = (AlertDialog) getDialog();
        // AlertDialog buttons exist only once the dialog has been shown, which super.onStart()
        // does. Save is enabled only while a row has a pending toggle.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!tempList.isEmpty());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps this instance, and with it tempList and mAdapter, across configuration changes;
        // only the view and the dialog are rebuilt below.
        setRetainInstance(true);

        // Kept across dialog creation, like the retained adapter keeps its rows' selected
        // flags.
        if (tempList == null) {
            tempList = new ArrayList<>();
        }

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.spending_overview_availableaccounts_dialog,
                getTaskActivity().getMainContentFrame(), false);


        mRecyclerView = rootView.findViewById(R.id.available_accounts_recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());


        // The adapter is built once; after re-creation the retained adapter is reattached, so rows
        // keep their toggled flags.
        if (mAdapter == null) {
            availableAccounts = (Account[]) getArguments().getSerializable(DATA_AVAILABLE_ACCOUNTS);
            mAdapter = new SpendingOverviewAvailableAccountsAdapter(availableAccounts);
        }


        mRecyclerView.setAdapter(mAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getTaskActivity());
        builder.setTitle(getString(R.string.spendingoverview_availableAccounts_title));
        builder.setView(rootView);
        builder.setNegativeButton(R.string.app_cancel_action, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Checks the original Account objects, which a toggle never changes, so the result
                // reflects the state loaded at open. When SpendingOverviewHelper returns no
                // accounts, the host is told through onAvailableAccountsDialogCancel.
                final List<Account> available = SpendingOverviewHelper.getAvailableAccounts(availableAccounts);
                if (available.size() == 0) {
                    listener.onAvailableAccountsDialogCancel();
                }
            }
        });

        // The listener is null here and the real handler is attached in onShow. AlertDialog's own
        // button handling dismisses after a click, but a View.OnClickListener keeps the dialog
        // open until the save succeeds.
        builder.setPositiveButton(R.string.app_save_action, null);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back cancels the dialog and consumes the key; cancelling goes through the
                // dialog's cancel path, not through the Cancel button listener above.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.cancel();
                    return true;
                }
                return false;
            }
        });

        final AlertDialog alertDialog = builder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The button exists only after show, so the listener is set here; replacing the
                // button's View listener skips the automatic dismiss.
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveAccounts();
                    }
                });
            }
        });
        return alertDialog;
    }


    private void saveAccounts() {
        // Does nothing while isRunning() returns true.
        if (isRunning()) return;

        showProgressIndicator();
        // Disables every row and both buttons while the request is pending, so tempList cannot
        // change underneath it.
        enableDialog(false);
        SpendingOverviewService.saveNewSpendingOverviewAvailableAccounts(findActivatedAvailableAccounts(), new AbstractResponseListener(this) {
            @Override
            public void success(java.lang.Object modelObject) {
                // The host is notified before the dialog is dismissed; tempList is not cleared
                // here.
                listener.onAvailableAccountsChanged();
                hideProgressIndicator();
                enableDialog(true);
                dismiss();
            }

            @Override
            public void error(NetworkError networkError, Object object) {
                // tempList is left as it was, so a retry sends the same changes.
                super.error(networkError, object);
                hideProgressIndicator();
                enableDialog(true); //Let user retry
            }
        });
    }

    /**
     * Maps each toggled row to its account key and its new flag. Example: row A is loaded selected
     * and B is not. Tapping B once gives [(B, true)]. Tapping B again empties tempList and
     * disables Save. Tapping A then gives [(A, false)].
     */
    private RequestSpendingAccount[] findActivatedAvailableAccounts() {

        final ArrayList<RequestSpendingAccount> activatedAccountsList = new ArrayList<>();
        for (SpendingOverviewAccountsItemViewModel acc : tempList) {
            activatedAccountsList.add(new RequestSpendingAccount(acc.getOriginalAccount().getEntityKey(), acc.isSelected()));
        }

        return activatedAccountsList.toArray(new RequestSpendingAccount[activatedAccountsList.size()]);
    }

    @Override
    public void onDestroyView() {
        final Dialog dialog = getDialog();
        // Keeps the retained dialog from being dismissed when the view is destroyed
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Builds one view model per account, in array order, each starting from the account's
     * includedInSpending(); an empty array gives an empty list.
     */
    private ArrayList<SpendingOverviewAccountsItemViewModel> convertToItemViewModel(Account[] availableAccounts) {
        final ArrayList<SpendingOverviewAccountsItemViewModel> availableAccountsItems = new ArrayList<>();
        for (Account acc : availableAccounts) {
            availableAccountsItems.add(new SpendingOverviewAccountsItemViewModel(acc));
        }
        return availableAccountsItems;
    }

    /**
     * Declared as an inner class so its holders can reach the fragment's mRecyclerView, tempList
     * and getDialog().
     */
    private class SpendingOverviewAvailableAccountsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerViewItemEnabler {

        private ArrayList<SpendingOverviewAccountsItemViewModel> list;

        /**
         * When false, every row is bound disabled, which stops row clicks while a save is pending.
         */
        private boolean mAllEnabled = true;

        public SpendingOverviewAvailableAccountsAdapter(Account[] availableAccounts) {
            list = convertToItemViewModel(availableAccounts);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.spending_overview_availableaccounts_item, parent, false);
            return new ViewHolderAvailableAccount(v);
        }


        public void setAllItemsEnabled(boolean mAllEnabled) {
            this.mAllEnabled = mAllEnabled;
            // Rebinds every row so that onBindViewHolder applies the new enabled state.
            notifyItemRangeChanged(0, getItemCount());
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // The bound state comes entirely from the view model, so recycled holders show the
            // correct star after scrolling.
            viewHolder.itemView.setEnabled(isAllItemsEnabled());
            SpendingOverviewAccountsItemViewModel item = list.get(i);
            ViewHolderAvailableAccount holder = ((ViewHolderAvailableAccount) viewHolder);

            final int isFavoriteDrawable = item.isSelected() ? R.drawable.ic_rating_important : R.drawable.ic_rating_not_important;
            holder.getIsFavoriteImageView().setChecked(item.isSelected());
            holder.getIsFavoriteImageView().setButtonDrawable(isFavoriteDrawable);


            holder.getAccountNameTextView().setText(item.getName());
            holder.getAccountNumberTextView().setText(item.getFormattedId());

        }
        @Override
        public int getItemCount() {
            return list == null ? 0 : list.size();
        }

        public ArrayList<SpendingOverviewAccountsItemViewModel> getList() {
            return list;
        }

        public class ViewHolderAvailableAccount extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView accountNameTextView;
            private TextView accountNumberTextView;
            private CheckBox favoriteImageView;

            public ViewHolderAvailableAccount(View view) {
                super(view);
                view.setOnClickListener(this);
                accountNumberTextView = (TextView) view.findViewById(R.id.accountNumber);
                accountNameTextView = (TextView) view.findViewById(R.id.accountName);
                favoriteImageView = (CheckBox) view.findViewById(R.id.favoriteMark);
                // The checkbox never takes input itself; the whole row is the click target, and
                // code redraws the star.
                favoriteImageView.setEnabled(false);
            }

            public CheckBox getIsFavoriteImageView() {
                return favoriteImageView;
            }

            public TextView getAccountNameTextView() {
                return accountNameTextView;
            }

            public TextView getAccountNumberTextView() {
                return accountNumberTextView;
            }


            @Override
            public void onClick(View view) {
                RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
                // The layout manager gives the row's adapter position, which is its index into
                // list.
                int pos = layoutManager.getPosition(view);
                SpendingOverviewAccountsItemViewModel access = list.get(pos);

                // The drawable is chosen for the state after the flip, but it is computed before
                // setSelected runs.
                final int isFavoriteDrawable = !access.isSelected() ? R.drawable.ic_rating_important : R.drawable.ic_rating_not_important;
                access.setSelected(!access.isSelected());
                getIsFavoriteImageView().setButtonDrawable(isFavoriteDrawable);

                getIsFavoriteImageView().setChecked(access.isSelected());

                // contains and remove compare by object identity, because the view model does not
                // override equals. A second tap on the same row removes it again, which matches
                // its restored loaded state.
                if (tempList.contains(access)) {
                    tempList.remove(access);
                } else {
                    tempList.add(access);
                }

                final Dialog dialog = getDialog();
                // Save is usable only while at least one row has a pending change.
                if (tempList.size() > 0) {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

        }

        @Override
        public boolean isAllItemsEnabled() {
            return mAllEnabled;
        }

        @Override
        public boolean getItemEnabled(int position) {
            // Every position reports enabled; only the all-items flag varies.
            return true;
        }
    }

    private void enableOrDisableRecyclerViewItems(boolean enable) {
       mAdapter.setAllItemsEnabled(enable);
    }

    /**
     * Turns the rows and both buttons on or off together; the buttons are read from the shown
     * AlertDialog.
     */
    private void enableDialog(boolean enable) {
        enableOrDisableRecyclerViewItems(enable);

        final AlertDialog alertDialog = (AlertDialog) getDialog();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(enable);

    }

    /**
     * Implemented by the adapter; isAllItemsEnabled is read when each row is bound.
     */
    interface RecyclerViewItemEnabler {
        boolean isAllItemsEnabled();

        boolean getItemEnabled(int position);
    }
}
