/*
 * Shows the pending outbox payments and lets the user tick rows, then pay or delete them as a
 * batch through OutboxService. Selection lives in a boolean array that runs parallel to the
 * payment array and is indexed by list position. The adapter, the checkbox listener and the
 * action-mode callback all read and rewrite that shared array. Ticking the first row opens a
 * contextual action mode titled with the checked count, and ending that mode clears every tick. A
 * pay or delete sets the updating flag to disable the list, runs the request, and on success
 * reloads the outbox, which resizes the array to the new row count.
 */
package dk.daldelia.android.sharedpayment.outbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.sharedpayment.OutboxService;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class OutboxFragment extends AbstractTaskFragment {
    /**
     * Must be implemented by the host activity, since onAttach casts the activity to it.
     * onShowConfirmDeletionDialog hands delete confirmation to the host, and deleteConfirmed
     * performs the delete on the current selection.
     */
    interface Callback {

        /**
         * Gets the whole current payment array together with the tapped row's entity key, not just
         * the single row.
         */
        void detailsSelected(OutboxPaymentListItem[] pPayments, Object pEntityKey);

        void onShowConfirmDeletionDialog();
        void updateOccured();
    }

    /**
     * The bundle keys carry the class name as a prefix, so they cannot clash with other keys in
     * the same saved-state bundle.
     */
    private static final String DATA_OUTBOX = OutboxFragment.class.getName() + ".Outbox";

    private static final String DATA_SELECTED_ARRAY = OutboxFragment.class.getName() + ".SelectedArray";

    private static final String DATA_UPDATING = OutboxFragment.class.getName() + ".Updating";

    static OutboxFragment newInstance() {
        return new OutboxFragment();
    }

    private Callback callback;
    private ActionMode actionMode;
    private ActionMode.Callback mActionModeCallback = new OutboxActionModeCallback();
    private OutboxPaymentListItem[] outboxPayments;
    private OutboxAdapter adapter;
    private ListView list;
    private boolean[] selectedArray;
    private boolean updating;
    /**
     * Static, so it is shared by every instance of this fragment. It is set when the action mode
     * builds its menu and cleared when the mode ends, and updateActionButtonContentDescription
     * does nothing while it is null.
     */
    private static Menu sMenu;
    private MenuItem selectAllMenuItem;
    private MenuItem selectAllContextMenuItem;
    private MenuItem deselectAllContextMenuItem;


    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity pActivity) {
        super.onAttach(pActivity);
        // Throws ClassCastException if the activity does not implement Callback.
        callback = (Callback) pActivity;
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        return pInflater.inflate(R.layout.accounts_fragment, pContainer, false);

    }


    @Override
    public void onActivityCreated(Bundle pSavedInstanceState) {
        super.onActivityCreated(pSavedInstanceState);
        View lView = getView();
        // Any action mode reference from an earlier view is dropped here; onResume reopens one if
        // a restored selection has ticks.
        actionMode = null;
        list = (ListView) lView.findViewById(android.R.id.list);
        list.setEmptyView(lView.findViewById(android.R.id.empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
                callback.detailsSelected(outboxPayments, adapter.getItem(pPosition).getOutboxPayment().getEntityKey());
            }
        });
        adapter = new OutboxAdapter();
        list.setAdapter(adapter);

        // The list must already be assigned above, because updating() calls list.setEnabled.
        if (pSavedInstanceState != null) {
            outboxPayments = MobilebankApplication.getArray(pSavedInstanceState.get(DATA_OUTBOX), OutboxPaymentListItem.class);
            selectedArray = pSavedInstanceState.getBooleanArray(DATA_SELECTED_ARRAY);
            updating(pSavedInstanceState.getBoolean(DATA_UPDATING));
            adapter.setOutbox(outboxPayments);
        }

        // Fetches only when nothing was restored, so a restored array is shown again without a
        // network call.
        if (outboxPayments == null) {
            getOutbox();
        }
        else {
            adapter.setOutbox(outboxPayments);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reopens the contextual bar after recreation when rows are still ticked, but not during a
        // pay or delete, while the list is disabled.
        if (getCheckedCount() != 0 && !isUpdating() &&  actionMode == null) {
            openContextualMenu();
        }

        if (isRunning()) {
            showProgressIndicator();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle pOutState) {
        super.onSaveInstanceState(pOutState);
        // The array is stored as a Serializable, so on restore it is read back through
        // MobilebankApplication.getArray to get a typed array.
        pOutState.putSerializable(DATA_OUTBOX, outboxPayments);
        pOutState.putBooleanArray(DATA_SELECTED_ARRAY, selectedArray);
        pOutState.putBoolean(DATA_UPDATING, isUpdating());
    }

    @Override
    public void onCreateOptionsMenu(Menu pMenu, MenuInflater pInflater) {
        pInflater.inflate(R.menu.outbox_menu, pMenu);

        // Kept so that adapter.setOutbox can hide Select all when the outbox is empty.
        selectAllMenuItem = pMenu.findItem(R.id.action_select_all);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {

        int lId = pItem.getItemId();

        if (lId == R.id.action_select_all) {
            selectAll();
            return true;
        }
        else if (lId == R.id.action_receipts) {
            Intent lIntent = OutboxReceiptListActivity.getLauncherIntent(getContext());
            startActivity(lIntent);
            return true;
        }

        return super.onOptionsItemSelected(pItem);
    }

    /**
     * Re-enables the list when the OTP step of a payment is cancelled.
     */
    void otpCancelled() {
        updating(false);
    }

    /**
     * The selection is read before actionMode.finish(), because finishing runs
     * onDestroyActionMode, which replaces selectedArray with an all-false array.
     */
    public void deleteConfirmed() {
        updating(true);

        delete(getSelectedPayments(selectedArray));
        if (actionMode  != null) {
            actionMode.finish();
        }
    }

    private void showConfirmDeletionDialog(boolean[] pSelectedArray) {
        callback.onShowConfirmDeletionDialog();
    }

    /**
     * Disables the list while a pay or delete is in progress. It is cleared by setOutbox, delete's
     * or transfer's done(), or otpCancelled().
     */
    private void updating(boolean pUpdating) {
        updating = pUpdating;
        list.setEnabled(!updating);
    }

    private boolean isUpdating() {
        return updating;
    }

    /**
     * Counts the true entries. For example, {true, false, true} gives 2.
     */
    private int getCheckedCount() {
        int lCount = 0;
        if (selectedArray == null) { // ofte ikke lavet endnu
          return 0;
        }
        int lLen = selectedArray.length;
        for (int i = 0; i < lLen; i++) {
            if(selectedArray[i]) {
                lCount++;
            }
        }
        return lCount;
    }

    /**
     * Maps ticked positions to payments through the adapter, so the array length must match the
     * adapter count. A HashSet keeps no position order.
     */
    private Set<OutboxPaymentListItem> getSelectedPayments(boolean[] pSelectedArray) {
        Set<OutboxPaymentListItem> lPaymentList = new HashSet<OutboxPaymentListItem>();

        for (int i = 0; i < pSelectedArray.length; i++) {
            if (pSelectedArray[i]) {
                lPaymentList.add(adapter.getPayment(i));
            }
        }

        return lPaymentList;
    }

    /**
     * The isRunning guard keeps a second request from starting while one is in flight. running()
     * and stopped() bracket the request.
     */
    void getOutbox() {
        if (isRunning()) {
            return;
        }
        showProgressIndicator();
        running();

        OutboxService.getOutbox(new AbstractResponseListener<OutboxPaymentListItem[]>(this) {

            @Override
            public void success(OutboxPaymentListItem[] pResult) {
                if (pResult == null) {
                    pResult = null;
                }
                // setOutbox replaces the data and resets both the selection and the updating flag.
                setOutbox(pResult);
            }

            // Clears the running state and the progress indicator whatever the outcome.
            public void done() {
                stopped();
                hideProgressIndicator();
            }
        });
    }

    /**
     * Any action mode is finished before the data is swapped. Its onDestroyActionMode sizes
     * selectedArray to the old count, and the line below resizes it to the new one. For example,
     * going from 5 rows to 3 leaves an all-false array of length 3.
     */
    private void setOutbox(OutboxPaymentListItem[] pOutbox) {
        updating(false);

        if (actionMode  != null) {
            actionMode.finish();
        }

        // The field is assigned here and again inside adapter.setOutbox, and both write the same
        // outboxPayments.
        adapter.setOutbox(outboxPayments = pOutbox);
        selectedArray = new boolean[(adapter.getCount())];
    }

    private void delete(Collection<OutboxPaymentListItem> pPayments) {
        if (isRunning()) {
            return;
        }
        showProgressIndicator();
        running();

        // getEntityKeys removes duplicate keys before the request.
        OutboxService.deletePayments(getEntityKeys(pPayments), new AbstractResponseListener<Void>(this) {
            @Override
            public void success(Void pResult) {
                // stopped() must come before getOutbox(), which returns at once while isRunning()
                // is true. Without it, the reload after the delete would be skipped.
                stopped();
                getOutbox();
                callback.updateOccured();
            }

            public void done() {
                stopped();
                // The list is re-enabled even when the delete fails.
                updating(false);
                hideProgressIndicator();
            }
        });
    }

    private void transfer(Collection<OutboxPaymentListItem> pPayments) {
        if (isRunning()) {
            return;
        }
        showProgressIndicator();
        running();

        // updating stays true while the request runs. It is cleared in done(), whether the
        // request succeeded or failed.
        OutboxService.payPayments(getEntityKeys(pPayments), new AbstractTransactionResponseListener(this) {
            @Override
            public void success(StatusMessage pResult) {
                // A null result is passed on as a null message, which transferSucceeded treats
                // like an empty one.
                String statusMsg = null;
                if (pResult != null) {
                    statusMsg = pResult.getStatusMsg();
                }
                transferSucceeded(statusMsg);
            }

            public void done() {
                stopped();
                updating(false);
                hideProgressIndicator();
            }
        });
    }

    /**
     * stopped() comes first so that getOutbox() is not blocked by its running guard. The success
     * confirmation appears only when the status message is null or empty. When touch exploration
     * is on, a modal dialog that waits for OK replaces the short toast.
     */
    void transferSucceeded(String pStatusMsg) {
        stopped();
        getOutbox();
        callback.updateOccured();

        AccessibilityManager lAccessibilityManager = (AccessibilityManager)getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

        if (TextUtils.isEmpty(pStatusMsg)) {
            if (lAccessibilityManager.isTouchExplorationEnabled()) {
                AlertDialog.Builder lBuilder = new AlertDialog.Builder(getContext());

                lBuilder.setMessage(R.string.outbox_success_label)
                        .setCancelable(false)
                        .setPositiveButton(getContext().getResources().getString(dk.daldelia.android.R.string.app_ok_action), new DialogInterface.OnClickListener() {
                            // The OK button does nothing beyond dismissing the dialog.
                            public void onClick(DialogInterface pDialog, int pId) {
                            }
                        });

                AlertDialog lOkAlert = lBuilder.create();
                lOkAlert.show();
            }
            else {
                DefaultToast.showShortToast(R.string.outbox_success_label);
            }
        }
    }

    private void openContextualMenu() {
        actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(mActionModeCallback);
        // With zero ticked rows the title is an empty string rather than "0".
        actionMode.setTitle(getCheckedCount() != 0 ? Integer.toString(getCheckedCount()) : "");
    }

    /**
     * Opens the action mode first, if needed, because the title and menu updates below use it.
     */
    private void selectAll() {

        if (actionMode == null) {
            openContextualMenu();
        }

        // Selects every row with a valid pay date and an entity key.
        selectedArray = new boolean[(adapter.getCount())];
        for (int i = 0; i < selectedArray.length; i++) {
            if (adapter.getItem(i).isPayDateValid() && adapter.getItem(i).getOutboxPayment().getEntityKey() != null) {
                selectedArray[i] = true;
            }
        }

        // The title becomes the number of selectable rows, for example "4" when 4 of 6 rows have a
        // valid date and an entity key.
        actionMode.setTitle(Integer.toString(getCheckedCount()));
        updateContextMenu();
        updateActionButtonContentDescription();
        adapter.notifyDataSetChanged();
    }

    /**
     * A new array starts all false, so every row ends unticked. The action mode stays open with
     * the title "0".
     */
    private void deselectAll() {
        if (actionMode == null) {
            openContextualMenu();
        }

        selectedArray = new boolean[(adapter.getCount())];
        for (int i = 0; i < selectedArray.length; i++) {
            if (adapter.getItem(i).isPayDateValid()) {
                selectedArray[i] = false;
            }
        }

        actionMode.setTitle(Integer.toString(getCheckedCount()));
        updateContextMenu();
        updateActionButtonContentDescription();
        adapter.notifyDataSetChanged();
    }

    /**
     * Collects the keys into a HashSet, so duplicates collapse and the returned order does not
     * follow the list.
     */
    private Object[] getEntityKeys(Collection<OutboxPaymentListItem> pPayments) {
        Set<Object> lEntityKeys = new HashSet<Object>();
        for (OutboxPaymentListItem lOutboxPayment : pPayments) {
            lEntityKeys.add(lOutboxPayment.getEntityKey());
        }
        return lEntityKeys.toArray();
    }

    /**
     * Posted to the view's message queue so the hit rect is read after layout. The rect grows by
     * pPadding on each side; a 48x48 checkbox with padding 16 becomes 80x80. A view holds one
     * TouchDelegate, so each call replaces the earlier one.
     */
    public static void expandTouchArea(final View pBigView, final View pSmallView, final int pPadding) {
        pBigView.post(new Runnable() {
            @Override
            public void run() {
                Rect lRect = new Rect();
                pSmallView.getHitRect(lRect);
                lRect.top -= pPadding;
                lRect.left -= pPadding;
                lRect.right += pPadding;
                lRect.bottom += pPadding;
                pBigView.setTouchDelegate(new TouchDelegate(lRect, pSmallView));
            }
        });
    }

    /**
     * Reads the fragment's outboxPayments and selectedArray directly rather than holding its own
     * copies.
     */
    private class OutboxAdapter extends BaseAdapter {

        /**
         * The key in the row view's ViewHolder values under which that row's single click listener
         * is stored.
         */
        private static final String SELECTED_LISTENER = "SELECTED_LISTENER";

        /**
         * Sets the empty-view label and shows Select all in the options menu only when there are
         * rows.
         */
        void setOutbox(OutboxPaymentListItem[] pPayments) {
            outboxPayments = pPayments;
            setText(android.R.id.empty, getResources().getString(R.string.outbox_empty_label));
            if(selectAllMenuItem != null) {
                selectAllMenuItem.setVisible(getCount() != 0);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null array and an empty array both give a count of 0.
            return (outboxPayments == null || outboxPayments.length == 0) ? 0 : outboxPayments.length;
        }

        @Override
        public OutboxListItem getItem(int pPosition) {
            // Builds a new wrapper on each call, so the select-all loops allocate one per row
            // check.
            return new OutboxListItem(outboxPayments[pPosition]);
        }

        public OutboxPaymentListItem getPayment(int pPosition) {
            return outboxPayments[pPosition];
        }

        @Override
        public long getItemId(int pPosition) {
            return pPosition;
        }

        @Override
        public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
            View lView = pConvertView;

            if (lView == null) {
                lView = getActivity().getLayoutInflater().inflate(R.layout.outbox_item, pParent, false);
            }

            OutboxListItem lOutboxListItem = getItem(pPosition);
            TextView lFromAccountTextView = ViewHolder.getTextView(lView, R.id.accountNumber);
            String lFromAccountName = lOutboxListItem.getListPresentationName();
            lFromAccountTextView.setText(lFromAccountName);

            String lAmountLabel = getContext().getResources().getString(R.string.outbox_amount_label);
            String lAmount = lOutboxListItem.getAmountText();
            TextView lAmountTextView = ViewHolder.getTextView(lView, R.id.amount);
            lAmountTextView.setText(lAmount);
            lAmountTextView.setContentDescription(lAmountLabel + " " + lAmount);

            ViewHolder.getTextView(lView, R.id.paydate).setText(lOutboxListItem.getPayDate().toString());
            ViewHolder.getTextView(lView, R.id.account_to_number).setText(lOutboxListItem.getSubLabel());

            CheckBox lSelectedCheckBox = (CheckBox) ViewHolder.get(lView, R.id.selected);

            // View.setAlpha exists from API 11. Rows that cannot be ticked, because their pay date
            // is invalid or they have no entity key, get a checkbox dimmed to 0.3, the same rule
            // that selectAll and the click listener use.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                float alpha;

                if (lOutboxListItem.isPayDateValid()) {
                    if(lOutboxListItem.getOutboxPayment().getEntityKey() != null) {
                        alpha = 1;
                    }
                    else {
                        alpha = (float) 0.3;
                    }
                }
                else {
                    alpha = (float) 0.3;
                }

                lSelectedCheckBox.setAlpha(alpha);
            }

            // Relies on selectedArray being as long as the adapter count, which setOutbox,
            // selectAll, deselectAll and onDestroyActionMode each keep.
            lSelectedCheckBox.setChecked(selectedArray[pPosition]);

            // Each row view gets its listener only once. On recycled views only the position and
            // checkbox below are refreshed, so a click acts on the row currently bound.
            if (!ViewHolder.getAllValues(lView).containsKey(SELECTED_LISTENER)) {
                ViewHolder.setValue(lView, SELECTED_LISTENER, new PaymentOnClickListener());
                lSelectedCheckBox.setOnClickListener((View.OnClickListener) ViewHolder.getValue(lView, SELECTED_LISTENER));
            }

            ((PaymentOnClickListener) ViewHolder.getValue(lView, SELECTED_LISTENER)).selected = lSelectedCheckBox;
            ((PaymentOnClickListener) ViewHolder.getValue(lView, SELECTED_LISTENER)).position = pPosition;

            // Runs on every bind, widening the checkbox's tap area inside checkboxLayout by the
            // right-padding dimension.
            expandTouchArea(ViewHolder.get(lView, R.id.checkboxLayout), lSelectedCheckBox, (int) getResources().getDimension(R.dimen.general_layout_padding_right));

            return lView;
        }
    }

    /**
     * A click on a row that cannot be selected resets its checkbox and shows a warning toast. Any
     * other click flips the row's entry. The first tick opens the action mode and the last untick
     * finishes it.
     */
    private class PaymentOnClickListener implements View.OnClickListener {
        int position;
        CheckBox selected;

        @Override
        public void onClick(View v) {
            boolean pPayDateValid = adapter.getItem(position).isPayDateValid();
            if (!pPayDateValid) {
                // A CheckBox toggles itself before its click listener runs, so it has to be forced
                // back to unchecked.
                selected.setChecked(false);
                DefaultToast.showShortToast(R.string.outbox_selectWarning_label);
                return;
            }

            if(adapter.getItem(position).getOutboxPayment().getEntityKey() == null) {
                selected.setChecked(false);
                DefaultToast.showShortToast(R.string.outbox_selectEpaymentWarning_label);
                return;
            }

            // The array entry is the source of truth, and the checkbox is set from it instead of
            // keeping its own toggle.
            selectedArray[position] = !selectedArray[position];
            selected.setChecked(selectedArray[position]);

            if (getCheckedCount() != 0) {
                if (actionMode == null) {
                    actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                }
            } else {
                // Finishing runs onDestroyActionMode, which replaces selectedArray and sets
                // actionMode to null.
                if (actionMode != null) {
                    actionMode.finish();
                }
            }

            if (actionMode  != null) {
                actionMode.setTitle(Integer.toString(getCheckedCount()));
            }

            updateContextMenu();
            updateActionButtonContentDescription();
        }
    }

    private class OutboxActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode pMode, Menu pMenu) {
            MenuInflater lInflater = pMode.getMenuInflater();
            lInflater.inflate(R.menu.outbox_contextual_menu, pMenu);
            // The menu is stored so that updateActionButtonContentDescription can retitle the pay
            // and delete items.
            sMenu = pMenu;
            selectAllContextMenuItem = pMenu.findItem(R.id.action_select_all);
            deselectAllContextMenuItem = pMenu.findItem(R.id.action_deselect_all);

            updateContextMenu();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode pMode, Menu pMenu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode pMode, MenuItem pItem) {
            boolean lResult = true;

            if (pItem.getItemId() == R.id.action_confirm) {
                // The list is disabled and the selection is collected before transfer starts the
                // request.
                updating(true);
                Set<OutboxPaymentListItem> lSelectedPayments = getSelectedPayments(selectedArray);

                transfer(lSelectedPayments);
            }
            else if (pItem.getItemId() == R.id.action_delete) {
                // Only asks the host for confirmation. The selection stays as it is until
                // deleteConfirmed runs.
                showConfirmDeletionDialog(selectedArray);
            }
            else if (pItem.getItemId() == R.id.action_select_all) {
                selectAll();
            }
            else if (pItem.getItemId() == R.id.action_deselect_all) {
                deselectAll();
            }
            else {
                lResult = false;
            }

            return lResult;
        }

        @Override
        public void onDestroyActionMode(ActionMode pMode) {
            // However the mode ends, every tick is cleared and the array is sized to the current
            // row count.
            selectedArray = new boolean[(adapter.getCount())];
            adapter.notifyDataSetChanged();

            actionMode = null;
            sMenu = null;
        }
    }

    /**
     * Retitles the pay and delete items as the count, the selected label and the action label, for
     * example "3 <selected> <pay>".
     */
    private void updateActionButtonContentDescription() {
        String lSelectedLabel;

        if (sMenu != null) {
            int lCheckedCount = getCheckedCount();
            lSelectedLabel = getString(R.string.outbox_selected_ContentDescription);
            MenuItem item = sMenu.findItem(R.id.action_confirm);
            if (item != null) {
                item.setTitle(lCheckedCount + " " + lSelectedLabel + " " + getString(R.string.outbox_pay_action));
            }
            item = sMenu.findItem(R.id.action_delete);
            if (item != null) {
                item.setTitle(lCheckedCount + " " + lSelectedLabel + " " + getString(R.string.outbox_deleting_label));
            }
        }
    }

    /**
     * When every selectable row is ticked, only Deselect all is shown; otherwise only Select all
     * is shown.
     */
    private void updateContextMenu() {
        if (isAllSelected()) {
            if (selectAllContextMenuItem.isVisible()) {
                selectAllContextMenuItem.setVisible(false);
            }

            if (!deselectAllContextMenuItem.isVisible()) {
                deselectAllContextMenuItem.setVisible(true);
            }
        } else {
            if (!selectAllContextMenuItem.isVisible()) {
                selectAllContextMenuItem.setVisible(true);
            }

            if (deselectAllContextMenuItem.isVisible()) {
                deselectAllContextMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Only rows with a valid pay date and an entity key count, and an empty list counts as all
     * selected.
     */
    private boolean isAllSelected() {
        // For example, rows [valid with key, ticked] and [invalid date, unticked] give true,
        // because the second row cannot be selected.
        for (int i = 0; i < selectedArray.length; i++) {
            if ((adapter.getItem(i).isPayDateValid()) == true && adapter.getItem(i).getOutboxPayment().getEntityKey() != null && (selectedArray[i] == false)) {
                return false;
            }
        }
        return true;
    }
}
