/*
 * Lets the user enter a payment receiver's account number on an on-screen numeric keyboard, choose
 * between the PG and BG account types, or pick a saved creditor from a list loaded in the
 * background through TransferService. The number lives in mAccountTextView, while the name and
 * type live in mAccountName and mGiroType. The text-change listener, the PG radio button and a
 * list tap each end by reporting the current number, name and type to the hosting activity through
 * Callback.onToAccountChanged, then refreshing the list so its radio marks follow the selection.
 * The creditor list is kept in mCreditors, which the adapter both fills and reads, and it is saved
 * with the other fields so a recreated fragment rebuilds its list without loading again.
 */
package dk.daldelia.android.payment.giro;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.EditDoneInterface;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.account.model.CreditorPayment;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.payment.PaymentConfigurationProvider;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.TransferService;
import dk.daldelia.android.sharedpayment.model.Creditor;
import dk.daldelia.android.sharedpayment.model.CreditorListPaymentCard;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.ui.AccountNumberCopyPasteTextView;
import dk.daldelia.android.ui.NumberTextView;
import dk.daldelia.android.ui.TextViewWithCopyPaste;

import java.util.ArrayList;

/**
 * When the user selects another creditor the callbacks onToAccountChanged() and onToAccountSelected() will be
 * invoked on the hosting activity, which must implement {@link Callback}.
 */
public class ReceiverAccountFragment extends TaskManagerFragment<Void, CreditorListPaymentCard[]> {
    /**
     * Bundle keys are prefixed with the fully qualified class name so they stay distinct from keys
     * other classes put in the same arguments or saved-state bundle.
     */
    private static final String DATA_ACCOUNT_NO = ReceiverAccountFragment.class.getName() + ".accountNo";
    private static final String DATA_ACCOUNT_NAME = ReceiverAccountFragment.class.getName() + ".mAccountName";
    private static final String DATA_TYPE = ReceiverAccountFragment.class.getName() + ".type";
    private static final String DATA_SHOW_KEYBOARD = ReceiverAccountFragment.class.getName() + ".showKeyboard";
    private static final String DATA_CREDITOR_LIST = ReceiverAccountFragment.class.getName() + ".creditorList";
    private String mAccountName;
    private CreditorType mGiroType;
    /**
     * Says which account types the configuration enables; the adapter constructor and
     * expandKeybord both read it.
     */
    private GiroActivity.State mGiroState;
    private CreditorAdapter mAdapter;
    private AccountNumberCopyPasteTextView mAccountTextView;
    /**
     * True while the numeric keyboard is shown; it is saved so onResume can reopen the keyboard
     * after recreation.
     */
    private boolean isShowingKeyboard = false;

    /**
     * Shared with CreditorAdapter, which fills it from loaded data and reads it for every row. It
     * stays null until data arrives or is restored, and isLoaded treats null as not loaded.
     */
    private ArrayList<CreditorPayment<PaymentResourceCreditorPaymentCard>> mCreditors;
    private Callback mCallback;

    public interface Callback extends EditDoneInterface {
        /**
         * @param accountNo   The account no
         * @param name        The account name
         * @param accountType The account type (PG/BG)
         */
        void onToAccountChanged(String accountNo, String name, CreditorType accountType);

        /**
         * When user stops to enter the account, this method will be invoked.
         */
        void onToAccountSelected();
    }

    /**
     * A null number or name becomes an empty string and a null type becomes the configured
     * default, so onActivityCreated reads non-null values on first creation.
     */
    public static ReceiverAccountFragment newInstance(final String accountNo, final String accountName, final CreditorType type) {
        final Bundle bundle = new Bundle();
        bundle.putString(DATA_ACCOUNT_NO, accountNo != null ? accountNo : "");
        bundle.putString(DATA_ACCOUNT_NAME, accountName != null ? accountName : "");
        bundle.putSerializable(DATA_TYPE, type != null ? type : getDefaultCreditorType());
        final ReceiverAccountFragment instance = new ReceiverAccountFragment();
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Returns BG only when PG is disabled and BG is enabled; every other combination yields PG,
     * including both disabled. Example: with PG off and BG on, the first check fails and the
     * second returns BG.
     */
    private static CreditorType getDefaultCreditorType() {
        final GiroActivity.State state = PaymentConfigurationProvider.getPaymentConfiguration().getGiroState();
        if (!state.isPgEnabled() && !state.isBgEnabled()) {
            return CreditorType.PG;
        }
        if (!state.isPgEnabled()) {
            return CreditorType.BG;
        }
        if (!state.isBgEnabled()) {
            return CreditorType.PG;
        }
        return CreditorType.PG;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Throws a ClassCastException if the activity does not implement Callback; every later
        // report goes through this reference.
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_giro_account_se, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        {
            // This must be set before the adapter is built or the keyboard expanded.
            mGiroState = PaymentConfigurationProvider.getPaymentConfiguration().getGiroState();
        }

        // In NumericPadListener the primary button moves on through onToAccountSelected, and the
        // secondary button finishes editing through onEditDoneOrNext.
        final NumericKeyboard keyboard = ((NumericKeyboard) getView().findViewById(R.id.numericKeyboard));
        keyboard.getPrimaryButton().setText(R.string.keyboard_next_action);
        keyboard.getPrimaryButton().setEnabled(true);
        keyboard.getSecondaryButton().setText(R.string.keyboard_done_action);
        keyboard.getSecondaryButton().setEnabled(true);
        ((NumericKeyboard) getView().findViewById(R.id.numericKeyboard)).setListener(new NumericPadListener());
        mAccountTextView = (AccountNumberCopyPasteTextView) findViewById(dk.daldelia.android.sharedpayment.R.id.account);
        mAccountTextView.setOnInnerTextChangedListener(mOnInnerTextChangedListener);
        // Tapping the number toggles the keyboard.
        mAccountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (keyboard.getVisibility() == View.VISIBLE) {
                    hideKeyboard();
                } else {
                    expandKeybord();
                }
            }
        });
        // Long-pressing the number opens the copy/paste menu built in onCreateContextMenu.
        registerForContextMenu(mAccountTextView);

        // mAccountName is null only when this instance has not yet been populated, so a new view
        // on a fragment that kept its fields skips reading the bundles.
        if (mAccountName == null) {
            // Saved state takes precedence over the arguments. Arguments built by newInstance hold
            // no keyboard flag and no list, so a first creation starts with the keyboard hidden
            // and no creditors.
            final Bundle bundle = savedInstanceState == null ? getArguments() : savedInstanceState;
            mAccountName = (String) getSerializable(DATA_ACCOUNT_NAME, bundle);
            setGiroType((CreditorType) getSerializable(DATA_TYPE, bundle));
            mAccountTextView.updateInnerText((String) getSerializable(DATA_ACCOUNT_NO, bundle));
            mAccountTextView.updateTextView();
            isShowingKeyboard = bundle.getBoolean(DATA_SHOW_KEYBOARD, false);
            mCreditors = (ArrayList<CreditorPayment<PaymentResourceCreditorPaymentCard>>) bundle.getSerializable(DATA_CREDITOR_LIST);
            // After recreation the list comes from saved state, so an adapter is built over the
            // restored mCreditors with no new load. On first creation the adapter waits for
            // dataLoaded.
            if (savedInstanceState != null) {
                mAdapter = new CreditorAdapter();
            }
        }

        // Applied even when nothing was restored, because the formatter and radio check must be
        // bound to the newly inflated views.
        setGiroType(mGiroType);

        ((ListView) getView().findViewById(android.R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Copies the tapped row's name, type and number into the fragment, then reports both
            // the change and the finished selection. If setGiroType changes the PG button's
            // checked state, the button's listener fires and reports through accountInfoChanged
            // before the number is updated below.
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                mAccountName = mAdapter.getAccountName(position);
                setGiroType(mAdapter.getGiroType(position));
                mAccountTextView.updateInnerText(mAdapter.getAccountNumber(position));
                mAccountTextView.updateTextView();

                mCallback.onToAccountChanged(mAdapter.getAccountNumber(position), mAdapter.getAccountName(position),
                        mAdapter.getGiroType(position));
                mCallback.onToAccountSelected();

                changed();
            }
        });

        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onDeletedClicked();
            }
        });
        findViewById(R.id.expand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onExpandClicked();
            }
        });

        ((RadioButton) findViewById(R.id.giro_pg)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                // Only the PG button has a listener, so its checked state alone decides the type:
                // checked means PG and unchecked means BG.
                setGiroType(b ? CreditorType.PG : CreditorType.BG);
                accountInfoChanged();
            }
        });

        // The adapter is non-null here only when restored or kept from an earlier view; this
        // reattaches it to the new ListView.
        if (mAdapter != null) {
            setAdapter(mAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A load still running from before the pause gets its progress indicator back.
        if (isRunning()) {
            showProgressIndicator();
        }
        if (isShowingKeyboard) {
            expandKeybord();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Together with the type, keyboard flag and list, these let onActivityCreated rebuild the
        // screen without the arguments.
        savedInstanceState.putString(DATA_ACCOUNT_NAME, mAccountName);
        savedInstanceState.putString(DATA_ACCOUNT_NO, mAccountTextView.getInnerText());
        savedInstanceState.putSerializable(DATA_TYPE, getGiroType());
        savedInstanceState.putBoolean(DATA_SHOW_KEYBOARD, isShowingKeyboard);
        savedInstanceState.putSerializable(DATA_CREDITOR_LIST, mCreditors);
    }

    /**
     * If the stored name, number and type still match a list row, that name is reported. Otherwise
     * the name comes from the first row with the same type and number, or an empty name is
     * reported while mAccountName keeps its old value. Example: after picking Acme/PG/1234,
     * switching to BG reports BG 1234 with the BG row's name if one exists, else "".
     */
    private void accountInfoChanged() {
        final CreditorType giroType = getGiroType();
        final String accountNo = mAccountTextView.getInnerText();
        if (!TextUtils.isEmpty(mAccountName) && mAdapter != null && mAdapter.hasCreditor(getSelectedCreditor())) {
            mCallback.onToAccountChanged(accountNo, mAccountName, giroType);
            changed();
            return;
        }

        String name = mAdapter != null ? mAdapter.getCreditorName(giroType, accountNo) : null;

        if (name != null) {
            mAccountName = name;
        } else {
            name = "";
        }

        mCallback.onToAccountChanged(accountNo, name, giroType);
        changed();
    }

    /**
     * Identity of the current selection, built like getCreditorId so it can be compared with row
     * ids. Example: number 1234, name Acme and type PG give "1234AcmePG".
     */
    private String getSelectedCreditor() {
        return mAccountTextView.getInnerText() + mAccountName + getGiroType().toString();
    }

    /**
     * Row identity used by CreditorAdapter.getId: number, name and the type's toString,
     * concatenated with no separator.
     */
    private String getCreditorId(String accountNo, String accountName, CreditorType giroType) {
        return accountNo + accountName + giroType.toString();
    }

    /**
     * The formatter captures this call's giroType, so the number is redisplayed in the new type's
     * format. Checking the matching radio button fires the PG listener whenever it changes that
     * button's state.
     */
    private void setGiroType(final CreditorType giroType) {
        mGiroType = giroType;

        mAccountTextView.setNumberFormatter(new NumberTextView.NumberFormatter() {
            @Override
            public String getFormatedText(final String text) {
                return giroType.formatAccount(text);
            }
        });

        if (giroType == CreditorType.PG) {
            ((RadioButton) findViewById(R.id.giro_pg)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.giro_bg)).setChecked(true);
        }
    }

    private CreditorType getGiroType() {
        return mGiroType;
    }

    /**
     * Number keys append the key's int value as text; both long-press callbacks do nothing.
     */
    private class NumericPadListener implements NumericKeyboard.OnNumberPressedListener {
        @Override
        public void onNumericPressed(final int key, final String keyText, final String keyValue) {
            mAccountTextView.addText(String.valueOf(key));
        }

        @Override
        public void onNumericLongPressed(final int key, final String keyText, final String keyValue) {
        }

        @Override
        public void onPrimaryPressed() {
            mCallback.onToAccountSelected();
        }

        @Override
        public void onSecondaryPressed() {
            mCallback.onEditDoneOrNext();
        }

        @Override
        public void onSecondaryLongPressed() {
        }
    }

    private void onDeletedClicked() {
        mAccountTextView.deleteChar();
    }

    /**
     * Acts as a toggle: expandKeybord returns false only when the keyboard is already visible, and
     * only then is the keyboard hidden.
     */
    private void onExpandClicked() {
        if (expandKeybord()) return;
        hideKeyboard();
    }

    /**
     * Shows the keyboard and the PG/BG chooser, hides the radio button of any type the
     * configuration disables, and swaps the arrow icon. Setting the long-click listener makes the
     * expand button long-clickable again, so a long press clears the whole number only while the
     * keyboard is open.
     */
    private boolean expandKeybord() {
        if (findViewById(R.id.numericKeyboard).getVisibility() == View.VISIBLE) return false;

        isShowingKeyboard = true;
        findViewById(R.id.numericKeyboard).setVisibility(View.VISIBLE);
        findViewById(R.id.giro_pgbg_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.giro_bg).setVisibility(mGiroState.isBgEnabled() ? View.VISIBLE : View.GONE);
        findViewById(R.id.giro_pg).setVisibility(mGiroState.isPgEnabled() ? View.VISIBLE : View.GONE);

        ((ImageButton) getView().findViewById(R.id.expand)).setImageResource(R.drawable.ic_navigation_expand);

        findViewById(R.id.expand).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                mAccountTextView.deleteAll();
                return true;
            }
        });

        return true;
    }

    /**
     * Counterpart of expandKeybord that returns false if the keyboard is already hidden. The
     * long-click listener stays attached, but turning long-clicking off stops a long press from
     * clearing the number.
     */
    private boolean hideKeyboard() {
        if (findViewById(R.id.numericKeyboard).getVisibility() != View.VISIBLE) return false;

        isShowingKeyboard = false;
        findViewById(R.id.numericKeyboard).setVisibility(View.GONE);
        findViewById(R.id.giro_pgbg_layout).setVisibility(View.GONE);
        ((ImageButton) getView().findViewById(R.id.expand)).setImageResource(R.drawable.ic_navigation_collapse);
        findViewById(R.id.expand).setLongClickable(false);

        return true;
    }

    /**
     * Rebinds the visible rows so their radio marks follow the new selection.
     */
    private void changed() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void setAdapter(final CreditorAdapter adapter) {
        ((ListView) getView().findViewById(android.R.id.list)).setAdapter(adapter);
    }

    /**
     * Loads the creditor card lists through TransferService. dataLoaded builds the adapter, which
     * also fills mCreditors, so isLoaded becomes true afterwards.
     */
    @Override
    protected TaskProvider<Void, CreditorListPaymentCard[]> getTaskProvider() {
        return new TaskProvider<Void, CreditorListPaymentCard[]>() {
            @Override
            public AbstractAsync.AsyncTaskWrapper<Void, CreditorListPaymentCard[]> loadData(final AbstractResponseListener<CreditorListPaymentCard[]> listener) {
                return TransferService.getCreditorPaymentCardList(listener);
            }

            @Override
            public void dataLoaded(final CreditorListPaymentCard[] result) {
                mAdapter = new CreditorAdapter(result);
                setAdapter(mAdapter);
            }
        };
    }

    /**
     * True once a list exists, whether it was built from loaded data or restored from saved state.
     */
    @Override
    protected boolean isLoaded() {
        return mCreditors != null;
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Records which copy/paste view opened the menu, so onContextItemSelected can tell whether
        // the chosen item belongs to this fragment.
        sObjectWithCopyPaste = mAccountTextView;
        menu.add(1, dk.daldelia.android.sharedpayment.R.id.action_copy, 0, dk.daldelia.android.sharedpayment.R.string.app_copy_action);
        menu.add(1, dk.daldelia.android.sharedpayment.R.id.action_paste, 0, dk.daldelia.android.sharedpayment.R.string.app_paste_action);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Items from a menu opened by another view fall through to the default handling.
        if (sObjectWithCopyPaste != null && mAccountTextView != null && sObjectWithCopyPaste.hashCode() == mAccountTextView.hashCode()) {
            if (mAccountTextView != null) {
                return mAccountTextView.handleAction(item.getItemId());
            }

        }
        return super.onContextItemSelected(item);
    }

    /**
     * Works over the outer mCreditors and keeps no list of its own, so the no-argument constructor
     * shows whatever list was restored.
     */
    private class CreditorAdapter extends BaseAdapter {

        /**
         * A linear scan that compares each row's concatenated id with the given one.
         */
        private boolean hasCreditor(String creditor) {
            if (mCreditors == null) return false;
            for (int i = 0; i < mCreditors.size(); i++) {
                if (getId(i).equals(creditor)) return true;
            }
            return false;
        }

        /**
         * Returns the display name of the first row whose type and number both match; returns null
         * when no row matches or any input is null.
         */
        private String getCreditorName(CreditorType giroType, String accountNo) {
            if (mCreditors == null || giroType == null || accountNo == null) return null;
            for (int i = 0; i < mCreditors.size(); i++) {
                final CreditorType g = getGiroType(i);
                final String no = getAccountNumber(i);
                if (g != null && g == giroType && no != null && no.equals(accountNo)) return getAccountName(i);
            }
            return null;
        }

        /**
         * Flattens each creditor's payments into one list, skips types the configuration disables,
         * and replaces mCreditors outright. Each kept payment gets its creditor's name, which
         * getAccountName then prefers.
         */
        CreditorAdapter(Creditor<PaymentResourceCreditorPaymentCard>[] creditorList) {
            mCreditors = new ArrayList<CreditorPayment<PaymentResourceCreditorPaymentCard>>();
            for (final Creditor<PaymentResourceCreditorPaymentCard> creditors : creditorList) {
                for (final CreditorPayment<PaymentResourceCreditorPaymentCard> creditor : creditors.getPayments()) {
                    if (!mGiroState.isBgEnabled() && creditor.getCreditorResource().getCreditorType().name().equals(CreditorType.BG.name())) {
                        continue;
                    }
                    if (!mGiroState.isPgEnabled() && creditor.getCreditorResource().getCreditorType().name().equals(CreditorType.PG.name())) {
                        continue;
                    }
                    creditor.setCreditorName(creditors.getName());
                    mCreditors.add(creditor);
                }
            }
        }

        public CreditorAdapter() {
        }

        @Override
        public int getCount() {
            return mCreditors == null ? 0 : mCreditors.size();
        }

        @Override
        public CreditorPayment<PaymentResourceCreditorPaymentCard> getItem(int i) {
            return mCreditors.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; rows are told apart by getId instead.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row view is reused when the list passes one in. Only the row matching the
            // current selection gets a checked radio button.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.wizard_select_two_lines_item, viewGroup, false);
            }
            ((RadioButton) ViewHolder.get(view, R.id.selected)).setChecked(getId(i).equals(getSelectedCreditor()));
            ViewHolder.getTextView(view, R.id.primaryLeft).setText(getAccountName(i));
            ViewHolder.getTextView(view, R.id.primaryRight).setText(R.string.giro_creditors_action);

            ViewHolder.getTextView(view, R.id.secondaryLeft).setText(getGiroType(i).formatAccount(getAccountNumber(i)));
            return view;
        }

        private String getId(int i) {
            return getCreditorId(getAccountNumber(i), getAccountName(i), getGiroType(i));
        }

        private String getAccountNumber(int i) {
            return getItem(i).getCreditorResource().getId();
        }

        /**
         * Example: name Acme with description Rent shows "Acme (Rent)". An empty description, or
         * one equal to the name, leaves the name unchanged, and a null name is returned as null.
         */
        private String getAccountName(int i) {
            String author = getItem(i).getCreditorName() != null ? getItem(i).getCreditorName() : getItem(i).getCreditorResource().getCreditorName();
            String description = getItem(i).getDescription();

            if (author != null && !TextUtils.isEmpty(description) && !description.equals(author)) {
                author = String.format("%s (%s)", author, description);
            }

            return author;
        }

        private CreditorType getGiroType(int i) {
            return getItem(i).getCreditorResource().getCreditorType();
        }
    }


    /**
     * Cuts the new text to the configured account length, writes it back and redisplays it before
     * reporting the change. Example: with a length of 10, an 11-digit input keeps its first 10
     * digits. Pasted text triggers nothing here.
     */
    private final TextViewWithCopyPaste.OnInnerTextChangedListener mOnInnerTextChangedListener =
            new TextViewWithCopyPaste.OnInnerTextChangedListener() {

                @Override
                public void textChanged(String text) {
                    String text1 = text.length() > getMaxLength() ? text.substring(0, getMaxLength()) : text;
                    mAccountTextView.updateInnerText(text1);
                    mAccountTextView.updateTextView();
                    accountInfoChanged();
                }

                @Override
                public void textPasted(String text) {
                }
            };

    /**
     * The account id length from the bank configuration's formatter, used to cap the number in
     * textChanged.
     */
    private int getMaxLength() {
        return getBankConfiguration().getAccountIdFormatter().getLength();
    }

}
