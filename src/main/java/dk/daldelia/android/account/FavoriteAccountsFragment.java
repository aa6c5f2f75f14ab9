/*
 * Lets the user mark accounts as favorites and reorder them by dragging, then saves either kind of
 * change. Accounts come from the fragment arguments and favorite flags from an asynchronous
 * service call; the two are combined into a list of item models that the inner adapter shows. Taps
 * flip an item's selected flag and drags swap list entries in place. After each one, a dirty flag
 * is recomputed against the loaded favorites or the argument order, and either flag enables the
 * save button. The hosting context must implement Callback.
 */
package dk.daldelia.android.account;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.HeaderTwoLine;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.FavoriteAccountsItemViewModel;
import dk.daldelia.android.account.model.IMobileFavorites;
import dk.daldelia.android.account.model.MobileFavoriteAccountsResponse;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.keyboard.NumberKeyView;

import java.util.ArrayList;
import java.util.Collections;

public class FavoriteAccountsFragment extends AbstractTaskFragment {

    /**
     * View type that makes the adapter inflate the header layout; each item model carries its own
     * type.
     */
    private static final int VIEW_TYPE_HEADER = 0;

    private static final int VIEW_TYPE_ACCOUNT = 1;

    /**
     * Argument key for the Account array given to newInstance.
     */
    protected static final String DATA_ACCOUNTS = FavoriteAccountsFragment.class.getName() + ".DATA_ACCOUNTS";
    protected static final String DATA_FAVORITES = FavoriteAccountsFragment.class.getName() + ".DATA_FAVORITES";
    /**
     * Instance-state key for the edited item list, so that selections and drag order can be
     * written out with the saved state.
     */
    protected static final String DATA_FAVORITE_ACCOUNTS_LIST = FavoriteAccountsFragment.class.getName() + ".DATA_FAVORITE_ACCOUNTS_LIST";

    /**
     * Stored favorites from the service. This stays null until a load succeeds, and every change
     * check and every save reads it.
     */
    private IMobileFavorites mFavorites;
    /**
     * Working list that the adapter holds by reference, so drags swap entries here and taps change
     * items here.
     */
    private ArrayList<FavoriteAccountsItemViewModel> mFavoriteAccountsList;
    private Callback mListener;
    private Account[] mAccounts;

    private ItemTouchHelper mItemTouchHelper;
    private RecyclerView mRecyclerView;
    private boolean mIntroShown;

    /**
     * Dirty flags: either one enables the save button, and save writes only the parts whose flag
     * is set.
     */
    private boolean mSaveFavoriteAccounts;
    private boolean mSaveAccountListOrder;

    /**
     * The accounts travel as a Serializable argument so they come back when the fragment is
     * recreated; their order is the baseline that isOrderChanged compares against.
     */
    public static FavoriteAccountsFragment newInstance(Account[] accounts) {
        FavoriteAccountsFragment fragment = new FavoriteAccountsFragment();
        Bundle args = new Bundle();
        args.putSerializable(DATA_ACCOUNTS, accounts);
        fragment.setArguments(args);
        return fragment;
    }

    public FavoriteAccountsFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement Callback.
        mListener = (Callback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.favoriteaccounts_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.favorite_accounts_recyclerView);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mItemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        mAccounts = getAccounts();

        // The saved list is reused only when this instance still holds mFavorites, because the
        // change checks need it. Otherwise the list is rebuilt from the service, and any saved
        // selections are not read.
        if (savedInstanceState == null || mFavorites == null) {
            loadFavouriteAccounts();
        } else {
            mFavoriteAccountsList = (ArrayList<FavoriteAccountsItemViewModel>) savedInstanceState.getSerializable(DATA_FAVORITE_ACCOUNTS_LIST);
            refreshView(mFavoriteAccountsList);
        }

        View navigationButtons = getView().findViewById(R.id.navigationButtons);
        navigationButtons.setVisibility(View.VISIBLE);

        NumberKeyView primaryButton = (NumberKeyView) getView().findViewById(R.id.primary);
        primaryButton.setText(R.string.app_save_action);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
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

        // Writes the edited list, including selections and current order.
        outState.putSerializable(DATA_FAVORITE_ACCOUNTS_LIST, mFavoriteAccountsList);

        super.onSaveInstanceState(outState);
    }

    /**
     * Reuses the existing adapter by swapping in the new list, or creates one on first use. Only
     * the favorites flag is recomputed here, not the order flag.
     */
    private void refreshView(ArrayList<FavoriteAccountsItemViewModel> list) {
        mFavoriteAccountsList = list;
        FavoriteAccountsAdapter accountsAdapter = (FavoriteAccountsAdapter) mRecyclerView.getAdapter();
        if (accountsAdapter == null) {
            mRecyclerView.setAdapter(new FavoriteAccountsAdapter(list));
        } else {
            accountsAdapter.list = list;
            accountsAdapter.notifyDataSetChanged();
        }
        // After a fresh load this is false, because every selection was copied from mFavorites.
        mSaveFavoriteAccounts = this.isFavoritesChanged();
        toggleSaveButton();
    }

    /**
     * Guarded by isRunning so that a second call does not start a parallel request while one is in
     * flight; running() and stopped() bracket the request.
     */
    void loadFavouriteAccounts() {
        if (isRunning()) {
            return;
        }
        showProgressIndicator();
        running();

        String entityId = AccountConfigurationProvider.getInstance().getPreferredAgreementEntityKey();

        // success only stores the result. The view is refreshed in done, and only when mFavorites
        // is set, so if no favorites arrive the list keeps its old contents.
        AccountService.getMobileFavoriteAccounts(entityId, new AbstractResponseListener<MobileFavoriteAccountsResponse>(this) {

            @Override
            public void success(MobileFavoriteAccountsResponse response) {
                mFavorites = response.getMobileFavorites();
            }

            @Override
            public void done() {
                stopped();
                hideProgressIndicator();
                if (mFavorites != null) {
                    refreshView(getFavoriteAccountsItemList());
                }
            }
        });
    }

    /**
     * Each part is written only when its flag is set, and the listener is told afterwards in
     * either case.
     */
    private void save() {
        if (mSaveFavoriteAccounts) saveFavoriteAccounts();
        if (mSaveAccountListOrder) saveAccountListOrder();
        mListener.onChanged();
    }

    /**
     * Writes only the items whose selection differs from the stored flag. For example, an account
     * that is stored as a favorite but is now unselected gets setFavorite(false). The service is
     * notified once, after the loop.
     */
    private void saveFavoriteAccounts() {
        for (FavoriteAccountsItemViewModel s : mFavoriteAccountsList) {
            if (mFavorites.isFavorite(s.getAccount()) && s.isSelected() == false) {
                mFavorites.setFavorite(s.getAccount(), false);
            } else if (mFavorites.isFavorite(s.getAccount()) == false && s.isSelected()) {
                mFavorites.setFavorite(s.getAccount(), true);
            }
        }
        AccountService.notifyFavoritesChanged();
    }

    /**
     * Sends account ids in the adapter's current order. That order already reflects drags, because
     * onMove swaps entries in the shared list.
     */
    private void saveAccountListOrder() {
        ArrayList<String> res = new ArrayList<>();
        FavoriteAccountsAdapter adapter = (FavoriteAccountsAdapter) mRecyclerView.getAdapter();

        for(int i=0; i < adapter.getItemCount(); i++) {
            res.add(adapter.getItem(i).getAccount().getId());
        }

        AccountService.updateAccountListOrder(res);
    }

    /**
     * Builds one account row per argument account, selected when it is already a favorite, and
     * also replaces mFavoriteAccountsList. If there are no accounts, the list is empty.
     */
    private ArrayList<FavoriteAccountsItemViewModel> getFavoriteAccountsItemList() {
        mFavoriteAccountsList = new ArrayList<>();
        if (mAccounts != null) {
            for (Account a : mAccounts) {
                mFavoriteAccountsList.add(new FavoriteAccountsItemViewModel(VIEW_TYPE_ACCOUNT, null, a, mFavorites.isFavorite(a)));
            }
        }
        return mFavoriteAccountsList;
    }

    /**
     * The save button is enabled while either dirty flag is set.
     */
    private void toggleSaveButton() {
        View saveButton = getView().findViewById(R.id.primary);
        saveButton.setEnabled(mSaveFavoriteAccounts || mSaveAccountListOrder);
    }

    private Account[] getAccounts() {
        return (Account[]) getArguments().getSerializable(DATA_ACCOUNTS);
    }

    @Override
    public AbstractTaskActivity getTaskActivity() {
        return (AbstractTaskActivity) getActivity();
    }

    /**
     * Returns true at the first item whose selection differs from its stored flag. If a star is
     * tapped twice it matches again, so the result goes back to false and the save button turns
     * off.
     */
    private boolean isFavoritesChanged() {
        for (FavoriteAccountsItemViewModel s : mFavoriteAccountsList) {
            if (s.isSelected() && !mFavorites.isFavorite(s.getAccount()) ||
                    s.isSelected() == false && mFavorites.isFavorite(s.getAccount())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the argument order with the adapter's list by id, index by index, so the adapter
     * list must be at least as long as mAccounts. For example, A,B,C dragged to B,A,C differs at
     * index 0 and returns true; dragging it back returns false.
     */
    private boolean isOrderChanged(RecyclerView rView) {
        FavoriteAccountsAdapter adapter = (FavoriteAccountsAdapter) rView.getAdapter();

        if(mAccounts != null) {
            for(int i = 0; i < mAccounts.length; i ++) {
                if(mAccounts[i].getId().equals(adapter.getList().get(i).getAccount().getId()) == false) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Drag-to-reorder handling. Swipe is never granted.
     */
    ItemTouchHelper.Callback itemTouchHelperCallback = new ItemTouchHelper.Callback() {

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Swaps the backing list entries first and then reports the move. ItemTouchHelper
            // calls this each time the dragged row passes a target, so a long drag moves the item
            // one swap at a time.
            Collections.swap(mFavoriteAccountsList, viewHolder.getAdapterPosition(), target.getAdapterPosition());
            recyclerView.getAdapter().notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
            super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Allows dragging in all four directions and grants no swipe directions.
            return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN
                    | ItemTouchHelper.START | ItemTouchHelper.END);
        }

        // Runs when a drag ends. The order flag is recomputed only then, not on every intermediate
        // move.
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            mSaveAccountListOrder = isOrderChanged(recyclerView);
            toggleSaveButton();
            super.clearView(recyclerView, viewHolder);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // A long press on a row starts a drag. Touching the drag icon also starts one, without
            // waiting.
            return true;
        }
    };

    private class FavoriteAccountsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<FavoriteAccountsItemViewModel> list;

        public FavoriteAccountsAdapter(ArrayList<FavoriteAccountsItemViewModel> list) {
            this.list = list;
            this.notifyDataSetChanged();
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            switch (viewType) {
                case VIEW_TYPE_HEADER: {
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.favoriteaccounts_item_header, parent, false);
                    v.setTag("no_divider");
                    return new ViewHolderHeader(v);
                }
                case VIEW_TYPE_ACCOUNT: {
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.favoriteaccounts_item, parent, false);
                    return new ViewHolderAccount(v);
                }
                default: {
                    break;
                }
            }
            // Any view type other than the two above yields null.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {
            // Binds by item type; for account rows the star image reflects the selected flag.
            FavoriteAccountsItemViewModel item = list.get(position);
            switch (item.getType()) {
                case VIEW_TYPE_ACCOUNT: {
                    ViewHolderAccount holder = (ViewHolderAccount) _holder;
                    int imageRes = item.isSelected() ? R.drawable.ic_rating_important : R.drawable.ic_rating_not_important;
                    holder.getIsFavoriteImageView().setImageResource(imageRes);
                    holder.getAccountNameTextView().setText(item.getAccount().getOwnName());
                    holder.getAccountNumberTextView().setText(item.getAccount().getFormattedId());
                    break;
                }
                case VIEW_TYPE_HEADER: {
                    ViewHolderHeader holder = (ViewHolderHeader) _holder;
                    holder.getHeader().setTextFirst(item.getText());
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null list shows no rows.
            return list == null ? 0 : list.size();
        }

        @Override
        public int getItemViewType(int position) {
            return this.list.get(position).getType();
        }

        public FavoriteAccountsItemViewModel getItem(int position) {
            return list.get(position);
        }

        public ArrayList<FavoriteAccountsItemViewModel> getList() {
            return list;
        }

        /**
         * Tapping anywhere on the row toggles the favorite; the drag icon starts a drag.
         */
        public class ViewHolderAccount extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            private final TextView accountNumberTextView;
            private final TextView accountNameTextView;
            private final View drag;

            private final ImageView favoriteImageView;

            public ViewHolderAccount(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
                accountNumberTextView = (TextView) itemView.findViewById(R.id.accountNumber);
                accountNameTextView = (TextView) itemView.findViewById(R.id.accountName);
                drag = itemView.findViewById(R.id.dragIcon);
                favoriteImageView = (ImageView) itemView.findViewById(R.id.favoriteMark);
                favoriteImageView.setEnabled(false);
                drag.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // On ACTION_DOWN the drag starts at once. The method returns false so the
                        // event is not consumed.
                        if (MotionEventCompat.getActionMasked(event) ==
                                MotionEvent.ACTION_DOWN) {

                            if (mItemTouchHelper != null) {
                                mItemTouchHelper.startDrag(ViewHolderAccount.this);
                            }
                        }
                        return false;
                    }
                });
            }

            @Override
            public void onClick(View view) {
                // Finds the position from the clicked view and picks the image for the state after
                // the toggle. For example, a selected item gets the not-important image and then
                // becomes unselected.
                FavoriteAccountsItemViewModel item = list.get(mRecyclerView.getLayoutManager().getPosition(view));
                int imageRes = item.isSelected() ? R.drawable.ic_rating_not_important : R.drawable.ic_rating_important;
                item.setSelected(!item.isSelected());
                getIsFavoriteImageView().setImageResource(imageRes);
                mSaveFavoriteAccounts = isFavoritesChanged();
                toggleSaveButton();
            }

            @Override
            public boolean onLongClick(View view) {
                Vibrator vib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrates for 50 ms as feedback. Returning false leaves the long click
                // unconsumed.
                vib.vibrate(50);
                return false;
            }

            public ImageView getIsFavoriteImageView() {
                return favoriteImageView;
            }

            public TextView getAccountNameTextView() {
                return accountNameTextView;
            }

            public TextView getAccountNumberTextView() {
                return accountNumberTextView;
            }
        }

        public class ViewHolderHeader extends RecyclerView.ViewHolder {

            private HeaderTwoLine headerTwoLine;

            public ViewHolderHeader(View itemView) {
                super(itemView);
                headerTwoLine = (HeaderTwoLine) itemView.findViewById(R.id.itemHeader);
            }

            public HeaderTwoLine getHeader() {
                return headerTwoLine;
            }
        }
    }

    /**
     * Implemented by the host: onChanged follows a save, and onCancel follows cancel or the end of
     * the intro.
     */
    public interface Callback {
        void onChanged();

        void onCancel();
    }

    /**
     * Waits 500 ms so that rows are laid out. It then highlights, in order, the star and drag icon
     * of a row and then the save button. Finishing the sequence also calls onCancel, while
     * cancelling it only marks the intro as shown.
     */
    private void showIntro() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                View v = layoutManager.getChildAt(layoutManager.findFirstVisibleItemPosition());

                // Nothing is shown when no row view is found.
                if(v != null) {
                    new TapTargetSequence(getActivity())
                        .targets(
                                TapTarget.forView(v.findViewById(R.id.favoriteMark), getString(R.string.highlight_newfeature_favourites_title_step3), getString(R.string.highlight_newfeature_favourites_body_step3))
                                        .outerCircleAlpha(0.90f)
                                        .textColor(R.color.colorComplementaryPrimary)
                                        .descriptionTextAlpha(1f),
                                TapTarget.forView(v.findViewById(R.id.dragIcon), getString(R.string.highlight_newfeature_favourites_title_step4), getString(R.string.highlight_newfeature_favourites_body_step4))
                                        .outerCircleAlpha(0.90f)
                                        .textColor(R.color.colorComplementaryPrimary)
                                        .descriptionTextAlpha(1f),
                                TapTarget.forView(getView().findViewById(R.id.primary), getString(R.string.highlight_newfeature_favourites_title_step5), getString(R.string.highlight_newfeature_favourites_body_step5))
                                        .outerCircleAlpha(0.90f)
                                        .textColor(R.color.colorComplementaryPrimary)
                                        .descriptionTextAlpha(1f)
                        )
                        .listener(new TapTargetSequence.Listener() {
                            @Override
                            public void onSequenceFinish() {
                                setFeatureIntroductionShown();
                                mListener.onCancel();
                            }

                            @Override
                            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                            }

                            @Override
                            public void onSequenceCanceled(TapTarget lastTarget) {
                                setFeatureIntroductionShown();
                            }
                        })
                    .start();
                }
            }
        }, 500);
    }

    private void setFeatureIntroductionShown() {
    }

}
