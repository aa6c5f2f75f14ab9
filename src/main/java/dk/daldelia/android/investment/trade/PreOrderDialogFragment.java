/*
 * Builds the confirmation dialog shown before an order is placed, using the PreOrderDetails passed
 * in the fragment arguments. newInstance stores the details in a Bundle, and onCreateDialog reads
 * them back and takes the nested security model from them. It then wires the confirm and cancel
 * buttons to the listener, passing back the request code held in the arguments, and fills the view
 * before creating the dialog. displaySecurityDetails writes the name, ISIN, price, intraday change
 * and timeliness into the header, and displayDetails adds one label and value row per detail
 * entry. setText finds a TextView by id and logs instead of throwing when it cannot.
 */
package dk.daldelia.android.investment.trade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TextSwitcherHelper;
import dk.daldelia.android.investment.helper.TimelinessHelper;
import dk.daldelia.android.investment.model.Factor;
import dk.daldelia.android.investment.model.PreOrderDetails;
import dk.daldelia.android.investment.model.SecurityDetailsModel;
import dk.daldelia.android.model.LabelValuePair;

public class PreOrderDialogFragment extends GenericDialog {

    private static final String TAG = PreOrderDialogFragment.class.getSimpleName();

    /**
     * Prefixed with the full class name, which keeps it distinct from the other argument keys in
     * the same Bundle.
     */
    private static final String TAG_INVESTMENT_PREORDER_DETAILS = PreOrderDialogFragment.class.getName() + "TAG_INVESTMENT_PREORDER_DETAILS";

    private PreOrderDetails mPreOrderDetails;

    private SecurityDetailsModel mSecurityDetails;

    public static GenericDialog newInstance(PreOrderDetails preOrderDetails) {

        Bundle args = new Bundle();
        // PreOrderDetails is Serializable, so the arguments can be restored when the fragment is
        // recreated.
        args.putSerializable(TAG_INVESTMENT_PREORDER_DETAILS, preOrderDetails);

        GenericDialog fragment = new PreOrderDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.investment_trade_confirm);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the AlertDialog supplies its own container through
        // setView.
        View view = inflater.inflate(R.layout.pre_order_fragment, null);
        builder.setView(view);

        // Sets up the TextSwitcher's child views before displaySecurityDetails puts any text into
        // it.
        TextSwitcherHelper.configureSubViews(view.findViewById(R.id.factor), R.style.ListText_MultiLine_Secondary, 14);

        // Without the key, mPreOrderDetails keeps its earlier value, and displayDetails returns
        // early when that value is null.
        if (getArguments().containsKey(TAG_INVESTMENT_PREORDER_DETAILS)) {
            mPreOrderDetails = (PreOrderDetails) getArguments().getSerializable(TAG_INVESTMENT_PREORDER_DETAILS);
        }

        if (mPreOrderDetails != null) {
            mSecurityDetails = mPreOrderDetails.getSecurityDetailsModel();
        }

        builder.setPositiveButton(R.string.investment_trade_confirm
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // listener and DATA_REQUEST_CODE come from GenericDialog; the request code
                        // stored in the arguments is passed back unchanged so the caller can match
                        // the answer to its request.
                        listener.questionOk(getArguments().getInt(DATA_REQUEST_CODE));
                    }
                }
        );

        builder.setNegativeButton(R.string.app_cancel_action
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        listener.questionCancelled(getArguments().getInt(DATA_REQUEST_CODE));
                    }
                }
        );

        // Both fill the inflated view before create, so the dialog opens with its content already
        // in place.
        displaySecurityDetails(view);
        displayDetails(view);

        return builder.create();

    }

    private void displayDetails(View view) {
        if (mPreOrderDetails == null) {
            return;
        }

        LinearLayout tableContainer = (LinearLayout) view.findViewById(R.id.detailsContainer);
        // Removes any rows already present so that only the current details are listed.
        tableContainer.removeAllViews();

        for (LabelValuePair labelValuePair : mPreOrderDetails.getDetails()) {
            // Each pair gets its own row inflated from a label and value layout and appended in
            // the order getDetails returns.
            LinearLayout tableRow = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.custody_movement_details_item, null);

            TextView label = (TextView) tableRow.findViewById(R.id.movement_detail_row_label);
            label.setText(labelValuePair.getLabel());

            TextView value = (TextView) tableRow.findViewById(R.id.movement_detail_row_value);
            value.setText(labelValuePair.getValue());

            tableContainer.addView(tableRow);
        }
    }

    private void displaySecurityDetails(View view) {
        setText(view, R.id.securityName, mSecurityDetails.getName());
        setText(view, R.id.isin, mSecurityDetails.getIsin());

        TextView latestLabel = (TextView) view.findViewById(R.id.latestLabel);
        // The latest-price label is hidden in this dialog, and the null check allows a layout that
        // lacks it.
        if (latestLabel != null) {
            latestLabel.setVisibility(View.GONE);
        }

        // With no value, the price view keeps whatever the layout defines.
        if(mSecurityDetails.getValue() != null) {
            setText(view, R.id.price, mSecurityDetails.getValue().getLocalizedValueWithCurrency());
        }

        // The timeliness icon uses the neutral colour unless an intraday change is present, in
        // which case the factor colour replaces it below.
        Integer iconColor = ColorHelper.getNeutralAmountColor(getContext());

        TextSwitcher factor = (TextSwitcher) view.findViewById(R.id.factor);
        if (factor != null) {
            if (mSecurityDetails.getIntradayChange() != null) {
                Factor factorValue = mSecurityDetails.getIntradayChange().getFactor();
                factor.setText(factorValue.getLocalizedWithPercentAndPlus());
                // The text colour is chosen from the raw factor number, while the shown text uses
                // the localized form with a percent sign and a plus sign.
                ColorHelper.setTextColor(getActivity(), factor, factorValue.getFactor());

                iconColor = ColorHelper.getFactorColor(getActivity(), factorValue);
            } else {
                // INVISIBLE rather than GONE keeps the switcher's space, so the surrounding layout
                // does not shift.
                factor.setVisibility(View.INVISIBLE);
            }
        }

        ImageView timelinessIndicator = (ImageView) view.findViewById(R.id.timelinessIndicator);
        if (timelinessIndicator != null) {
            // The icon is built from the security's delay and drawn in the colour chosen above.
            timelinessIndicator.setImageDrawable(TimelinessHelper.getTimelinessDrawable(getContext(), mSecurityDetails.getDelay(), iconColor));
        }

        setText(view, R.id.timeliness, TimelinessHelper.getTimelinessText(getContext(), mSecurityDetails.getDelay())) ;

        if (mSecurityDetails.getLastTraded() != null) {
            setText(view, R.id.updated, mSecurityDetails.getLastTraded().getDisplayValue());
        }
    }

    /**
     * Returns the TextView that received the text, or null after logging when the parent is null,
     * the id is not found, or the view is not a TextView, so a missing view in the layout does not
     * throw.
     */
    protected TextView setText(View parent, int textViewResourceId, String text) {

        if (parent == null) {
            Log.e(getClass().getSimpleName(), "RootView is null, Cannot set value '" + text + "' in view");
            return null;
        }

        View view = parent.findViewById(textViewResourceId);
        if (view == null) {
            Log.e(getClass().getSimpleName(), "Cannot find view, Cannot set value '" + text + "' in view");
            return null;
        }

        if (!(view instanceof TextView)) {
            Log.e(getClass().getSimpleName(), "View is not a textview, Cannot set value '" + text + "' in view");
            return null;
        }

        final TextView textView = ((TextView) view);
        textView.setText(text);
        return textView;
    }
}
