/*
 * Binds account list rows to RecyclerView views by row type. Account rows show four text fields
 * and can become drop targets, divider rows show a group header, and the loader row reflects the
 * shared-agreement load state. The fragment drives that state through loadAgreementAccounts,
 * addAgreementAccountError and addAgreementAccount, and each of these redraws the whole list.
 * addAgreementAccount also removes the loader rows and appends the new rows. Taps on account rows
 * report the row's model and its group index back through Callback.
 */
package dk.daldelia.android.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.HeaderTwoLine;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.ui.dragdrop.DropzoneRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public class AccountListRecyclerAdapter extends DropzoneRecyclerAdapter<AccountListRecyclerAdapter.ListItemTwoRowsViewHolder> {

    public interface Callback {

        Context getContext();

        void onRetry();

        void onAccountSelected(AccountImpl domainModel, int index);

    }

    /**
     * Replaced, not mutated, by addAgreementAccount; the constructor keeps the given list
     * reference as it is.
     */
    List<AccountListItem> listItemModel;
    final Callback callback;

    public AccountListRecyclerAdapter(List<AccountListItem> listItemModel, Callback callback) {
        this.listItemModel = listItemModel;
        this.callback = callback;
    }

    private static final int STATE_LOADING = 0;
    private static final int STATE_LOADED = 1;
    private static final int STATE_ERROR = 2;


    /**
     * Shared by every loader row and read in onBindViewHolder. It starts as STATE_LOADING, so a
     * fresh adapter shows the spinner.
     */
    private int sharedAgreementAccountState = STATE_LOADING;


    public void addAgreementAccount(List<AccountListItem> agreementAccounts) {

        // Builds a new list that keeps every non-loader row in order, then appends the new rows.
        // For example, [own1, own2, loader] plus [divider, shared1] gives [own1, own2, divider,
        // shared1].
        List<AccountListItem> accountListItemList = new ArrayList<>();
        for (AccountListItem item : listItemModel) {
            if (item.getType() != AccountListItem.TYPE_LOADER) {
                accountListItemList.add(item);
            }
        }

        accountListItemList.addAll(agreementAccounts);

        this.sharedAgreementAccountState = STATE_LOADED;
        listItemModel = accountListItemList;
        // Rebinds all rows, since rows are both removed and inserted.
        notifyDataSetChanged();
    }

    public void addAgreementAccountError() {
        this.sharedAgreementAccountState = STATE_ERROR;
        notifyDataSetChanged();

    }

    public void loadAgreementAccounts() {
        this.sharedAgreementAccountState = STATE_LOADING;
        notifyDataSetChanged();

    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the item's TYPE_ constant, which onCreateViewHolder and the view holder
        // constructor both switch on.
        return listItemModel.get(position).getType();
    }

    @Override
    public ListItemTwoRowsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int layoutId = R.layout.widget_listitem_two_rows;
        boolean dropzone = true;
        // TYPE_SHARED_ACCOUNT and unknown types keep the defaults: the two-row account layout and
        // drop-target registration.
        switch (viewType) {

            case AccountListItem.TYPE_ACCOUNT:
                layoutId = R.layout.widget_listitem_two_rows;
                dropzone = true;
                break;
            case AccountListItem.TYPE_LOADER:
                layoutId = R.layout.load_more_footer_with_retry;
                dropzone = false;
                break;
            case AccountListItem.TYPE_DIVIDER:
                layoutId = R.layout.account_shared_agreement_accounts_divider;
                dropzone = false;
                break;
        }

        ListItemTwoRowsViewHolder viewHolder = new ListItemTwoRowsViewHolder(
                LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false),
                viewType);

        // Only holders with the account layout are offered to the drop-target listener, and only
        // when one has been set.
        if (dropzone && mOnDropTargetViewholderCreatedListener != null) {
            mOnDropTargetViewholderCreatedListener.onDropTargetCreated(viewHolder);
        }

        return viewHolder;
    }

    protected AccountListItem getAccountListItem(int position) {
        return listItemModel.get(position);
    }

    @Override
    public void onBindViewHolder(ListItemTwoRowsViewHolder holder, int position) {

        AccountListItem accountListItem = getAccountListItem(position);


        // Switches on the type the holder was created with; it matches the item because
        // getItemViewType supplied it.
        switch (holder.viewType) {
            case AccountListItem.TYPE_ACCOUNT:
            case AccountListItem.TYPE_SHARED_ACCOUNT:
                // Each field is set only if its view was found, and its content description only
                // if the item has one.
                if (holder.startTop != null) {
                    holder.startTop.setText(accountListItem.startTop);
                    if (accountListItem.startTopDescription != null) {
                        holder.startTop.setContentDescription(accountListItem.startTopDescription);
                    }
                }
                if (holder.endTop != null) {
                    holder.endTop.setText(accountListItem.endTop);
                    if (accountListItem.endTopDescription != null) {
                        holder.endTop.setContentDescription(accountListItem.endTopDescription);
                    }
                }
                if (holder.startBottom != null) {
                    holder.startBottom.setText(accountListItem.startBottom);
                    if (accountListItem.startBottomDescription != null) {
                        holder.startBottom.setContentDescription(accountListItem.startBottomDescription);
                    }
                }
                if (holder.endBottom != null) {
                    holder.endBottom.setText(accountListItem.endBottom);
                    if (accountListItem.endBottomDescription != null) {
                        holder.endBottom.setContentDescription(accountListItem.endBottomDescription);
                    }
                }
                // Tags the row view with its item under DROP_ZONE_DATA_ID for code that reads the
                // drop-zone data.
                holder.itemView.setTag(R.id.DROP_ZONE_DATA_ID, accountListItem);
                break;

            case AccountListItem.TYPE_LOADER:
                switch (sharedAgreementAccountState) {
                    case STATE_LOADING:
                        // Visibility is set in every branch because holders are recycled and may
                        // still carry the state of an earlier bind.
                        holder.itemView.setVisibility(View.VISIBLE);
                        holder.loadMoreProgress.setVisibility(View.VISIBLE);
                        holder.loadMoreButton.setVisibility(View.GONE);
                        break;

                    case STATE_ERROR:
                        holder.itemView.setVisibility(View.VISIBLE);
                        holder.loadMoreProgress.setVisibility(View.GONE);
                        holder.loadMoreButton.setVisibility(View.VISIBLE);
                        // The retry button calls callback.onRetry, which in the fragment restarts
                        // the shared-agreement load.
                        holder.loadMoreButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                callback.onRetry();
                            }
                        });

                        break;

                    case STATE_LOADED:
                        // Hides the row; after addAgreementAccount the list no longer contains a
                        // loader item to bind.
                        holder.itemView.setVisibility(View.GONE);
                        break;
                }
            break;

            case AccountListItem.TYPE_DIVIDER:
                // Divider items carry the group label in startTop, as set by
                // AccountListItem.getDividerType.
                holder.sharedAgreementGroup.setTextFirst(accountListItem.startTop.toString());
            break;
        }
    }

    @Override
    public int getItemCount() {

        // A null list counts as empty.
        return listItemModel == null ? 0 : listItemModel.size();
    }

    /**
     * An inner, non-static class, so its click handlers can read the adapter's listItemModel and
     * callback.
     */
    class ListItemTwoRowsViewHolder extends RecyclerView.ViewHolder {

        public final View itemView;
        public final int viewType;

        private TextView startTop;
        private TextView startBottom;
        private TextView endTop;
        private TextView endBottom;

        public HeaderTwoLine sharedAgreementGroup;

        public View loadMoreProgress;

        public View loadMoreButton;

        public ListItemTwoRowsViewHolder(View itemView, int viewType) {
            super(itemView);
            this.itemView = itemView;
            this.viewType = viewType;
            // Only the views that the given type's layout holds are looked up; the rest stay null.
            switch (viewType) {

                case AccountListItem.TYPE_LOADER:
                    startTop = (TextView) itemView.findViewById(R.id.load_more_footer_text);
                    // The label is set once at creation from the callback's context, since every
                    // loader row shows the same text.
                    startTop.setText(callback.getContext().getResources().getString(R.string.account_loadSharesAgreementAccounts_label));
                    loadMoreProgress = itemView.findViewById(R.id.loadMoreProgress);
                    loadMoreButton = itemView.findViewById(R.id.retryButton);
                    break;

                case AccountListItem.TYPE_ACCOUNT:
                case AccountListItem.TYPE_SHARED_ACCOUNT:
                    startTop = (TextView) itemView.findViewById(R.id.listItemStartTop);
                    endTop = (TextView) itemView.findViewById(R.id.listItemEndTop);
                    startBottom = (TextView) itemView.findViewById(R.id.listItemStartBottom);
                    endBottom = (TextView) itemView.findViewById(R.id.listItemEndBottom);
                    itemView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // RecyclerView returns NO_POSITION when the row is being removed or
                            // the data changed before a new layout, and the tap is then ignored.
                            int position = getAdapterPosition();
                            if (position == RecyclerView.NO_POSITION) {
                                return;
                            }
                            int dividersCount = 0;

                            // Counts the divider rows above the tapped row to find its group. For
                            // example, with own1, own2, divider A, s1, divider B, s2, tapping s2
                            // at position 5 counts two dividers and gives group 1, while own2
                            // gives -1.
                            for (int i = 0; i < position; i++) {
                                int type = listItemModel.get(i).getType();
                                if (type == AccountListItem.TYPE_DIVIDER) {
                                    dividersCount++;
                                }
                            }
                            // index of the shared agreement group, -1 for own accounts
                            int groupId = dividersCount - 1;
                            callback.onAccountSelected(listItemModel.get(getAdapterPosition()).domainModel, groupId);
                        }
                    });
                    break;

                case AccountListItem.TYPE_DIVIDER:
                    sharedAgreementGroup = (HeaderTwoLine) itemView.findViewById(R.id.header);
                    break;
            }
        }

    }
}
