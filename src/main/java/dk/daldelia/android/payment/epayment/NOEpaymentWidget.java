/*
 * Shows the user's e-invoices in a dashboard widget and lets them open one or drag a payable one
 * onto a debit account to pay it. Invoices are fetched first, and the debit accounts only once a
 * non-empty invoice list exists; only then is the list adapter built. Both arrays are fields that
 * are saved in and restored from the instance state. The two loads share the widget's
 * running()/done() guard, so only one runs at a time. E-payment change events and layout switches
 * re-run parts of this chain.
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

public class NOEpaymentWidget extends AbstractWidget implements OnEPaymentChanged,
        AccountListRecyclerAdapter.Callback {

    /**
     * Row limit while the widget is in its compact widget layout; the full-screen layout lists
     * every invoice.
     */
    private static final int COUNT_WIDGET_LIST = 3;
    /**
     * Bundle keys are prefixed with the class name so they cannot clash with keys the base widget
     * writes into the same Bundle.
     */
    private static final String DATA_EPAYMENT = NOEpaymentWidget.class.getName() + ".DATA_EPAYMENT";
    private static final String DATA_ACCOUNTS = NOEpaymentWidget.class.getName() + ".DATA_ACCOUNTS";

    private RecyclerView mRecyclerView;
    /**
     * Invoices from the last successful load or restore; null until then, and an empty array means
     * the empty view is shown.
     */
    private EFakturaModel[] mEFakturaModels;
    /**
     * Debit accounts offered as drop targets in the account picker; null means they still have to
     * be fetched.
     */
    private AccountImpl[] mDebetAccounts;
    private MenuItem mMenuItemFullscreen;
    private View mEmptyView;
    /**
     * Created on the thread that builds the widget; reloadEpayments posts to it to defer reloads.
     */
    private Handler mHandler = new Handler();

    public NOEpaymentWidget(String id, boolean lazy, Map<String, Object> data) {
        super(id, lazy, data);
    }

    @Override
    protected View onCreateView(ViewGroup parent, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.epayment_widget_list_no, parent, false);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);
        // Views are looked up once here and reused by every later load callback, so this must run
        // before any load starts.
        mRecyclerView = (RecyclerView) findViewById(R.id.epaymentListWidgetRecyclerView);
        mRecyclerView.addItemDecoration(new RecyclerListItemDecoration(getContext(), RecyclerListItemDecoration.VERTICAL_LIST));
        mMenuItemFullscreen = getWidgetToolbar().getMenu().findItem(R.id.action_full_screen);
        mEmptyView = findViewById(R.id.empty);
        // A restored Bundle skips the network round trip only when invoice data was saved; the
        // accounts may still be null, which onEpaymentsLoaded handles by fetching them.
        if (savedInstanceState != null && savedInstanceState.getSerializable(DATA_EPAYMENT) != null) {
            mEFakturaModels = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_EPAYMENT), EFakturaModel.class);
            mDebetAccounts = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_ACCOUNTS), AccountImpl.class);
            onEpaymentsLoaded();
        } else {
            loadEpayments();
        }
        // Registered here and removed in onDestroy, so change events only reach a live widget.
        EPaymentService.registerOnEPaymentChanged(this);
        loadOverView();
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle outState) {
        super.onSaveWidgetInstanceState(outState);
        outState.putSerializable(DATA_EPAYMENT, mEFakturaModels);
        outState.putSerializable(DATA_ACCOUNTS, mDebetAccounts);
    }

    @Override
    protected void onOverViewLoaded(Overview overview) {
        super.onOverViewLoaded(overview);
        // The e-card count from the overview feeds the widget's counter badge.
        onCounterBatchChanged(overview.geteCardCount());
    }

    @Override
    protected void onFullScreenLayout() {
        // A layout switch changes how many rows the list shows, so the adapter is rebuilt for the
        // new state.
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
     * Decides what the widget shows: with no invoices it shows the empty view, disables full
     * screen and hides the toolbar. Otherwise it makes sure the accounts are loaded before
     * building the list.
     */
    private void onEpaymentsLoaded() {
        if (mEFakturaModels == null || mEFakturaModels.length < 1) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            mMenuItemFullscreen.setEnabled(false);
            hideToolBar();
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            showToolBar();
            if (mDebetAccounts == null) {
                loadAccounts();
            } else {
                onAccountsLoaded();
            }
        }
    }

    private void onAccountsLoaded() {
        onAgreementAccountsLoaded();
    }

    /**
     * Turns each loaded debit account into a list item and opens them as a drop zone. Dropping an
     * account starts the quick-payment screen for that account and the invoice given here; drops
     * of any other object are ignored.
     */
    private void openAccountPicker(final EpaymentListModel modelObject) {
        final AccountListWidget.State accountListWidgetState = AccountConfigurationProvider.getInstance().getAccountListWidgetState();
        List<AccountListItem> accountListItems = new ArrayList<>();
        for (AccountImpl account : mDebetAccounts) {
            accountListItems.add(accountListWidgetState.getAccountListItem(this.getContext(), account));
        }

        openSelector(new AccountListRecyclerAdapter(accountListItems, this), new DropzoneDropListener() {
            @Override
            public void onDrop(Object model) {
                if (model instanceof AccountListItem) {
                    final AccountListItem accountListItem = (AccountListItem) model;
                    Intent intent = QuickEpaymentActivity.getLauncherIntent(getContext(), accountListItem.domainModel, modelObject.domainModel);
                    NOEpaymentWidget.this.startActivity(intent);
                }
            }
        }, R.string.selectAccount_title);
    }

    /**
     * Returns at once while another load holds the running state; the retry listener calls this
     * method again after an error.
     */
    private void loadAccounts() {
        if (isRunning()) {
            return;
        }
        running();
        AccountService.getAccounts(new WidgetResponseListener<AccountsResponse>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAccounts();
            }
        }) {
            // Set once success has already finished the widget's running state
            private boolean doneHandled = false;

            @Override
            public void success(AccountsResponse accountsResponse) {
                // done() is called before onAccountsLoaded so the running state is already cleared
                // when the list is rebuilt.
                mDebetAccounts = accountsResponse.getDebetAccounts();
                NOEpaymentWidget.this.done();
                doneHandled = true;
                onAccountsLoaded();
            }

            @Override
            public void done() {
                if (!doneHandled) {
                    NOEpaymentWidget.this.done();
                }
            }
        });
    }

    /**
     * Builds a fresh adapter from mEFakturaModels on every call and re-enables full screen, which
     * loadEpayments disabled while loading.
     */
    private void onAgreementAccountsLoaded() {
        mMenuItemFullscreen.setEnabled(true);
        List<EpaymentListModel> epaymentListModels = new ArrayList<>();
        int layoutState = getLayoutState();
        // The widget layout state is the one from which the menu switches to full screen; there at most
        // COUNT_WIDGET_LIST rows show, e.g. 5 invoices give 3 rows and 2 give 2. Other states list
        // every invoice.
        if (layoutState == LAYOUT_STATE_WIDGET) {
            for (int i = 0; i < COUNT_WIDGET_LIST && i < mEFakturaModels.length; i++) {
                epaymentListModels.add(EpaymentListModel.newInstance(mEFakturaModels[i]));
            }
        } else {
            for (int i = 0; i < mEFakturaModels.length; i++) {
                epaymentListModels.add(EpaymentListModel.newInstance(mEFakturaModels[i]));
            }
        }

        mRecyclerView.setAdapter(new EPaymentRecyclerAdapter(epaymentListModels.toArray(new EpaymentListModel[epaymentListModels.size()])));
    }

    /**
     * Posting defers the load until the current change callback has returned, instead of starting
     * it inside the notification.
     */
    private void reloadEpayments() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loadEpayments();
            }
        });
    }

    /**
     * Full screen stays disabled from here until the list is built again, so the layout cannot be
     * switched while the invoices are missing.
     */
    private void loadEpayments() {
        if (isRunning()) {
            return;
        }
        running();
        mMenuItemFullscreen.setEnabled(false);
        EPaymentService.getEFakturaList(new WidgetResponseListener<EFakturaModel[]>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadEpayments();
            }
        }) {
            // Once success has ended the running state itself, this flag stops the later done()
            // override from calling the widget's done() a second time. A second call could end the
            // running state that a follow-on loadAccounts, started from onEpaymentsLoaded, has
            // just set.
            private boolean success = false;

            @Override
            public void success(EFakturaModel[] eFakturaModels) {
                mEFakturaModels = eFakturaModels;
                success = true;
                // The running state is cleared before onEpaymentsLoaded, because the isRunning
                // guard in loadAccounts would otherwise return without fetching the accounts.
                NOEpaymentWidget.this.done();
                onEpaymentsLoaded();
            }

            @Override
            public void done() {
                if (!success) {
                    NOEpaymentWidget.this.done();
                }
            }
        });
    }

    private void onEPaymentSelected(EpaymentListModel model) {
        // The details screen receives the invoice's e-card number and a one-element array holding
        // just that invoice.
        Intent intent = NOEPaymentDetailsActivity.getLauncherIntent(getContext(), model.domainModel.getEcardNumber(), new EPaymentViewModel[]{model.domainModel});
        startActivity(intent);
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

    @Override
    protected boolean isSecure() {
        // Marks the widget as showing protected banking data.
        return true;
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.epayment_widget_menu_no;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        // The full-screen item toggles between the two layout states, and its title is then set to
        // the action that leads back, e.g. after going full screen it offers the widget view.
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.action_full_screen) {
                    if (getLayoutState() == LAYOUT_STATE_WIDGET) {
                        NOEpaymentWidget.this.fullScreen();
                        item.setTitle(R.string.app_showWidget_action);
                    } else {
                        NOEpaymentWidget.this.widgetScreen();
                        item.setTitle(R.string.app_showAll_action);
                    }
                }
                return false;
            }
        };
    }

    /**
     * Each of the three change events reloads the whole invoice list rather than patching the
     * existing one.
     */
    @Override
    public void onEPaymentDeleted() {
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
        ArrayList<WidgetAction> actions = new ArrayList<>();
        actions.add(new WidgetAction() {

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
        return actions;
    }

    @Override
    public boolean isOverviewChangedListener() {
        return true;
    }

    @Override
    public void onAccountSelected(AccountImpl account, int position) {
    }

    @Override
    public void onRetry() {
    }

    /**
     * Binds a fixed array of list models; a new adapter is set whenever the list changes, so no
     * item updates are signalled here.
     */
    private class EPaymentRecyclerAdapter extends RecyclerView.Adapter<EpaymentViewHolder> {

        private final EpaymentListModel[] items;

        private EPaymentRecyclerAdapter(EpaymentListModel[] items) {
            this.items = items;
        }

        @Override
        public EpaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.epayment_widget_listitem_no, parent, false);
            return new EpaymentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EpaymentViewHolder holder, int position) {
            final EpaymentListModel item = items[position];

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onEPaymentSelected(item);
                }
            });
            // Agreement-giro invoices cannot be paid by hand, so a long press only shows a toast
            // and never starts a drag.
            if (item.domainModel.isAftaleGiro()) {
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
                    public boolean onLongClick(View view) {
                        // The picker is opened before the drag starts so the account drop zones
                        // are present when the drag begins.
                        openAccountPicker(item);
                        Drawable background = view.getBackground();
                        if (background != null) {
                            // Resets the background to the enabled state alone, which drops the
                            // pressed look that the long press left behind.
                            background.setState(new int[]{android.R.attr.state_enabled});
                        }
                        Intent data = new Intent();
                        // The invoice is put in an Intent extra named "data" and carried inside
                        // the ClipData, so a drop target can read it back from the drag event.
                        data.putExtra("data", (Serializable) item.domainModel);
                        ClipDescription description = new ClipDescription("label", new String[]{"mimetype"});
                        ClipData.Item appItem = new ClipData.Item(data);
                        ClipData dragData = new ClipData(description, appItem);
                        View.DragShadowBuilder shadowBuilder = SdcDragShadowBuilder.getInstance(view);
                        // startDragAndDrop exists from API 24; older devices use the earlier
                        // startDrag, which takes the same arguments.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            view.startDragAndDrop(dragData, shadowBuilder, null, 0);
                        } else {
                            view.startDrag(dragData, shadowBuilder, null, 0);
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
            // A null array counts as an empty list instead of failing.
            return items == null ? 0 : items.length;
        }
    }

    /**
     * Holds the three text views of one row, found once per inflated view and reused each time it
     * is bound.
     */
    private static class EpaymentViewHolder extends RecyclerView.ViewHolder {

        private final TextView endTop;
        private final TextView startBottom;
        private final TextView endBottom;

        public EpaymentViewHolder(View itemView) {
            super(itemView);
            this.endTop = (TextView) itemView.findViewById(R.id.listItemEndTop);
            this.startBottom = (TextView) itemView.findViewById(R.id.listItemStartBottom);
            this.endBottom = (TextView) itemView.findViewById(R.id.listItemEndBottom);
        }
    }

    public static class EpaymentListModel extends ListItemModel<EFakturaModel> implements Serializable {

        public EpaymentListModel(CharSequence endTop, CharSequence endTopTag, CharSequence startBottom, CharSequence endBottom, EFakturaModel domainModel) {
            super(endTop, endTopTag, startBottom, endBottom, domainModel);
        }

        /**
         * Maps an invoice onto the row slots: endTop stays empty, the bold formatted amount goes
         * into endTopTag, the bold label into startBottom and the formatted payment date into
         * endBottom. The amount is formatted with the flag false, and both formats come from the
         * shared bank configuration.
         */
        public static EpaymentListModel newInstance(EFakturaModel model) {
            BankConfiguration bankConfiguration = MobilebankConfiguration.getInstance();
            return new EpaymentListModel("", new StyledText(bankConfiguration.formatAmount(model.getAmount(), false)).makeBold(),
                    new StyledText(model.getLabel()).makeBold(), new StyledText(bankConfiguration.formatDate(model.getPaymentDate())), model);
        }
    }
}
