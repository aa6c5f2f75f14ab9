/*
 * Shows the user's e-payments (EFakturaModel) in a dashboard widget, together with the debit
 * accounts used to pay them. On creation it either restores both arrays from saved state or
 * fetches the e-payments through EPaymentService. Once the e-payments are known, it fetches
 * accounts if it has none and then binds the list in onAgreementAccountsLoaded. Loads go through
 * the base widget's running()/done() state, so a load started while another is running is dropped.
 * Change callbacks from EPaymentService post a reload on the Handler until onDestroy unregisters
 * the widget. Long-pressing a payable row opens an account selector and starts a drag, and
 * dropping an account launches a quick payment.
 */
package dk.daldelia.android.payment.epayment;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.account.AccountConfigurationProvider;
import dk.daldelia.android.account.AccountListItem;
import dk.daldelia.android.account.AccountListRecyclerAdapter;
import dk.daldelia.android.account.AccountListWidget;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.integration.OnEPaymentChanged;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.payment.epayment.service.EPaymentService;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.ui.ListItemModel;
import dk.daldelia.android.ui.RecyclerListItemDecoration;
import dk.daldelia.android.ui.StyledText;
import dk.daldelia.android.ui.dragdrop.DropzoneDropListener;
import dk.daldelia.android.ui.dragdrop.SdcDragShadowBuilder;
import dk.daldelia.android.widget.AbstractWidget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EikaEpaymentWidget extends AbstractWidget implements OnEPaymentChanged, AccountListRecyclerAdapter.Callback {
    /**
     * Bundle keys for the two arrays written in onSaveWidgetInstanceState; the class-name prefix
     * keeps them distinct from plain keys in the same Bundle.
     */
    private static final String DATA_EPAYMENT = EikaEpaymentWidget.class.getName() + ".DATA_EPAYMENT";
    private static final String DATA_ACCOUNTS = EikaEpaymentWidget.class.getName() + ".DATA_ACCOUNTS";

    /**
     * Row limit for the compact widget layout; with 5 e-payments only the first 3 are shown, while
     * full screen shows all 5.
     */
    private static final int COUNT_WIDGET_LIST = 3;

    private RecyclerView mRecyclerView;
    private View mEmptyView;
    /**
     * Accounts offered in the account picker; null until fetched or restored, and a null here
     * makes onEpaymentsLoaded call loadAccounts.
     */
    private AccountImpl[] mDebetAccounts;
    /**
     * Result of the last successful e-payment fetch; null means not loaded yet, while an empty
     * array shows the empty view.
     */
    private EFakturaModel[] mEFakturaModels;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the widget, and
     * reloadEpayments posts to it.
     */
    private Handler mHandler = new Handler();
    /**
     * Disabled while e-payments load or when the list is empty, and enabled again once the list is
     * bound.
     */
    private MenuItem mMenuItemFullscreen;

    public EikaEpaymentWidget(String id, boolean collapsed, Map<String, Object> args) {
        super(id, collapsed, args);
    }

    @Override
    protected View onCreateView(ViewGroup widgetLayout, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.epayment_widget_list_no, widgetLayout, false);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);

        // These views and the menu item must be looked up before the loads below, because
        // onEpaymentsLoaded and loadEpayments touch them.
        mRecyclerView = (RecyclerView) findViewById(R.id.epaymentListWidgetRecyclerView);
        mRecyclerView.addItemDecoration(new RecyclerListItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        mMenuItemFullscreen = getWidgetToolbar().getMenu().findItem(R.id.action_full_screen);
        mEmptyView = findViewById(R.id.empty);

        // Restoring from saved state skips the network call. If the saved e-payments are null,
        // they are fetched again.
        if (savedInstanceState != null) {
            // Either array can come back null if it was null when saved; a null e-payment array
            // forces a refetch below.
            mEFakturaModels = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_EPAYMENT), EFakturaModel.class);
            mDebetAccounts = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_ACCOUNTS), AccountImpl.class);
            if (mEFakturaModels == null) {
                loadEpayments();
            } else {
                onEpaymentsLoaded();
            }
        } else {
            loadEpayments();
        }

        // Registered after the first load has started; each change callback then reloads the whole
        // list.
        EPaymentService.registerOnEPaymentChanged(this);

        // The overview arrives in onOverViewLoaded, which updates the counter badge.
        loadOverView();
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle outState) {
        super.onSaveWidgetInstanceState(outState);
        // Null arrays are stored as null, so a restore after an unfinished load starts the fetch
        // again.
        outState.putSerializable(DATA_EPAYMENT, mEFakturaModels);
        outState.putSerializable(DATA_ACCOUNTS, mDebetAccounts);
    }

    @Override
    protected void onOverViewLoaded(Overview overview) {
        super.onOverViewLoaded(overview);
        // The same eCardCount value also drives the count of the widget action in
        // getWidgetActions.
        onCounterBatchChanged(overview.geteCardCount());
    }

    @Override
    protected void onFullScreenLayout() {
        // Rebuilds the list so the row count matches the new layout state: all rows here, up to
        // three in onWidgetLayout.
        onAccountsLoaded();
    }

    @Override
    protected void onWidgetLayout() {
        onAccountsLoaded();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EPaymentService.unregisterOnEPaymentChanged(this);
    }

    /**
     * Chooses between the empty view and the list, and makes sure accounts are known before the
     * list is bound.
     */
    private void onEpaymentsLoaded() {
        // Null and zero-length both count as empty; the full-screen item is disabled and the
        // toolbar hidden, so the layout cannot be toggled.
        if (mEFakturaModels == null || mEFakturaModels.length < 1) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            mMenuItemFullscreen.setEnabled(false);
            hideToolBar();
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            showToolBar();

            // Accounts are fetched only once; later e-payment reloads reuse the cached array.
            if (mDebetAccounts == null) {
                loadAccounts();
            } else {
                onAccountsLoaded();
            }
        }
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(getTitleResourceId());
    }


    private int getTitleResourceId() {
        return R.string.epayment_title;
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.isEpayment();
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel widgetServiceConfigurationModel) {
        return widgetServiceConfigurationModel.isEPayments();
    }


    private void onAccountsLoaded() {
        onAgreementAccountsLoaded();
    }

    /**
     * Builds selector rows from mDebetAccounts through the shared account list state and opens
     * them in a selector. When an AccountListItem is dropped, QuickEpaymentEikaActivity starts
     * with that account and the row's e-payment; any other dropped data is ignored.
     */
    private void openAccountPicker(final EpaymentListModel model) {

        AccountListWidget.State state = AccountConfigurationProvider.getInstance().getAccountListWidgetState();
        List<AccountListItem> accountListItems = new ArrayList<>();
        for(AccountImpl account : mDebetAccounts){
            accountListItems.add(state.getAccountListItem(getContext(), account));
        }

        AccountListRecyclerAdapter adapter = new AccountListRecyclerAdapter(accountListItems, this);
        DropzoneDropListener dropListener = new DropzoneDropListener() {
            @Override
            public void onDrop(Object data) {
                if (data instanceof AccountListItem){
                    AccountImpl account = ((AccountListItem)data).domainModel;
                    Intent intent = QuickEpaymentEikaActivity.getLauncherIntent(getContext(), account,model.domainModel);
                    EikaEpaymentWidget.this.startActivity(intent);
                }
            }
        };

        openSelector(adapter, dropListener, R.string.selectAccount_title);
    }


    /**
     * Returns without queuing when a load is already running, so callers must clear the running
     * state first.
     */
    private void loadAccounts() {
        if (isRunning()) {
            return;
        }

        running();
        // The click listener passed to WidgetResponseListener starts the same fetch again.
        AccountService.getAccounts(new WidgetResponseListener<AccountsResponse>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAccounts();
            }
        }) {
            // Set in success after the widget's done() has already run, so a later done() call on
            // this listener does not run it a second time.
            boolean doneHandled = false;
            @Override
            public void success(AccountsResponse response) {
                mDebetAccounts = response.getDebetAccounts();

                // done() must come before onAccountsLoaded so the running state is already cleared
                // when the list is built.
                done();
                doneHandled = true;

                onAccountsLoaded();
            }

            @Override
            public void done() {
                if(!doneHandled){
                    EikaEpaymentWidget.this.done();
                }
            }
        });
    }

    private void onAgreementAccountsLoaded() {

        // Enabled here because the list is about to be bound with at least one e-payment.
        mMenuItemFullscreen.setEnabled(true);

        List<EpaymentListModel> models = new ArrayList<>();
        // the widget layout is the compact one, which only shows the first entries
        if (getLayoutState() == LAYOUT_STATE_WIDGET) {
            // Both bounds stop the loop: with 2 e-payments it ends at i = 2 on the length check,
            // and with 7 it ends at i = 3 on COUNT_WIDGET_LIST.
            for (int i = 0; i < COUNT_WIDGET_LIST && i < mEFakturaModels.length; i++) {
                models.add(EpaymentListModel.newInstance(mEFakturaModels[i]));
            }
        } else {
            for (EFakturaModel model : mEFakturaModels) {
                models.add(EpaymentListModel.newInstance(model));
            }
        }
        // Each call installs a fresh adapter, which replaces the previous rows as a whole.
        mRecyclerView.setAdapter(new EPaymentRecyclerAdapter(models.toArray(new EpaymentListModel[models.size()])));
    }

    /**
     * Posting defers the load to the Handler's looper instead of running it inside the service
     * callback that reported the change.
     */
    private void reloadEpayments() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loadEpayments();
            }
        });
    }

    private void loadEpayments() {
        // A reload requested while any load is running is dropped, not queued.
        if (isRunning()) {
            return;
        }

        running();
        // Stays disabled during the fetch; onAgreementAccountsLoaded or an empty result sets its
        // final state.
        mMenuItemFullscreen.setEnabled(false);
        EPaymentService.getEFakturaList(new WidgetResponseListener<EFakturaModel[]>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadEpayments();
            }
        }) {
            // Records that success already ended the running state, so this listener's done()
            // skips the widget's done().
            boolean success = false;
            @Override
            public void success(EFakturaModel[] response) {
                mEFakturaModels = response;
                success = true;

                // Must run before onEpaymentsLoaded: otherwise isRunning() would still be true and
                // the loadAccounts call reached from there would return at once, leaving the list
                // unbound.
                EikaEpaymentWidget.this.done();

                onEpaymentsLoaded();
            }

            @Override
            public void done() {
                if(!success){
                    EikaEpaymentWidget.this.done();
                }
            }
        });
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.epayment_widget_menu_no;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Switches the layout state and relabels the item with the action for the other
                // state, so it reads "show widget" while full screen.
                if (item.getItemId() == R.id.action_full_screen) {
                    if (getLayoutState() == LAYOUT_STATE_WIDGET) {
                        fullScreen();
                        item.setTitle(R.string.app_showWidget_action);
                    } else {
                        widgetScreen();
                        item.setTitle(R.string.app_showAll_action);
                    }
                }

                return false;
            }
        };
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    public void onEPaymentDeleted() {
        // Each of the three change events reloads the full list rather than editing rows in place.
        reloadEpayments();
    }

    @Override
    public void onEPaymentPayed() {
        reloadEpayments();
    }

    @Override
    public void onEPaymentOutboxed() {
        reloadEpayments();
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {

        ArrayList<WidgetAction> widgetActions = new ArrayList<>();
        // The single action uses the overview's eCardCount as its count and opens
        // EPaymentActivity, labelled with the widget's title string.
        widgetActions.add(new WidgetAction() {
            @Override
            public int getOverviewCount(Overview overview) {
                return overview.geteCardCount();
            }

            @Override
            public Intent getAction() {
                return EPaymentActivity.getLauncherIntent(context);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(getTitleResourceId());
            }
                });
        return widgetActions;
    }

    @Override
    public boolean isOverviewChangedListener() {
        return true;
    }
    @Override
    public void onAccountSelected(AccountImpl account, int requestCode) {

    }

    @Override
    public void onRetry() {

    }

    /**
     * Details open with a single-element array built from this row's model, together with the
     * row's ecard number.
     */
    private void onEPaymentSelected(EpaymentListModel epaymentListModel){
        EFakturaModel model = new EFakturaModel(epaymentListModel.domainModel);
        Intent intent = EikaEPaymentDetailsActivity.getLauncherIntent(getContext(), epaymentListModel.domainModel.getEcardNumber(), new EPaymentViewModel[]{model});
        startActivity(intent);
    }

    /**
     * Caches the three text views a row fills; the model's startTop is not shown.
     */
    private static class EpaymentViewHolder extends RecyclerView.ViewHolder {

        private final TextView endTop;
        private final TextView startBottom;
        private final TextView endBottom;

        public EpaymentViewHolder(View itemView) {
            super(itemView);

            endTop = (TextView) itemView.findViewById(R.id.listItemEndTop);
            startBottom = (TextView) itemView.findViewById(R.id.listItemStartBottom);
            endBottom = (TextView) itemView.findViewById(R.id.listItemEndBottom);
        }
    }

    public static class EpaymentListModel extends ListItemModel<EFakturaModel> implements Serializable {

        public EpaymentListModel(CharSequence startTop, CharSequence endTop, CharSequence startBottom, CharSequence endBottom, EFakturaModel domainModel) {
            super(startTop, endTop, startBottom, endBottom, domainModel);
        }

        /**
         * Maps an e-payment to row texts: bold formatted amount at end-top, bold label at
         * start-bottom, formatted payment date at end-bottom, and an empty start-top.
         */
        public static EpaymentListModel newInstance(EFakturaModel epayment) {
            BankConfiguration conf = MobilebankConfiguration.getInstance();

            StyledText amount = new StyledText(conf.formatAmount(epayment.getAmount(), false)).makeBold();
            StyledText label = new StyledText(epayment.getLabel()).makeBold();
            StyledText date = new StyledText(conf.formatDate(epayment.getPaymentDate()));

            return new EpaymentListModel("", amount, label, date, epayment);
        }
    }

    private class EPaymentRecyclerAdapter extends RecyclerView.Adapter<EpaymentViewHolder> {

        private final EpaymentListModel[] items;

        private EPaymentRecyclerAdapter(EpaymentListModel[] items) {
            this.items = items;
        }

        @Override
        public EpaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EpaymentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.epayment_widget_listitem_no, parent, false));
        }

        @Override
        public void onBindViewHolder(EpaymentViewHolder holder, int position) {
            final EpaymentListModel item = items[position];
            // Holders are recycled, so every bind sets both click handlers again; both branches
            // set a long-click handler so a reused view never keeps the previous row's behaviour.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEPaymentSelected(item);
                }
            });
            // Rows whose model reports isAftaleGiro are not paid by drag: a long press only shows
            // the not-payable toast.
            if(item.domainModel.isAftaleGiro()){
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        DefaultToast.makeText(getContext(), R.string.epayment_notPayable_label, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
            } else {
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The account selector is opened before the drag starts from this row.
                        openAccountPicker(item);
                        Drawable background = v.getBackground();
                        if(background != null) {
                            // Replaces the drawable state with enabled only, dropping pressed or
                            // focused so the row does not stay highlighted while dragged.
                            background.setState(new int[]{android.R.attr.state_enabled});
                        }

                        Intent intent = new Intent();
                        // The drag clip carries the e-payment as the "data" extra of an Intent;
                        // the cast throws ClassCastException unless the domain model is
                        // Serializable.
                        intent.putExtra("data", (Serializable) item.domainModel);
                        ClipDescription clipDescription = new ClipDescription("label", new String[]{"mimetype"});
                        ClipData.Item clipItem = new ClipData.Item(intent);

                        ClipData data = new ClipData(clipDescription, clipItem);
                        SdcDragShadowBuilder dragShadowBuilder = SdcDragShadowBuilder.getInstance(v);
                        // startDragAndDrop exists from API 24 (N), and older devices fall back to
                        // startDrag with the same arguments.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            v.startDragAndDrop(data, dragShadowBuilder, null, 0);
                        } else {
                            v.startDrag(data, dragShadowBuilder, null, 0);
                        }

                        return true;
                    }
                });
            }
            holder.endTop.setText(item.endTop);
            holder.startBottom.setText(item.startBottom);
            holder.endBottom.setText(item.endBottom);
        }

        @Override
        public int getItemCount() {
            // A null array is treated as an empty list.
            return items == null ? 0 : items.length;
        }
    }

}
