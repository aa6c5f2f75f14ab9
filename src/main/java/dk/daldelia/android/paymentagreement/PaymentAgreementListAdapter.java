/*
 * Turns sections of payment agreements into an expandable list, where each section becomes a group
 * and its agreements become the child rows under it. setPaymentAgreementSectionList rebuilds mData
 * from the sections. An empty section gets a single null child, which getChildType detects so that
 * getChildView draws a type-specific "no items" row and isChildSelectable ignores taps on it.
 * getChildView reuses a recycled view only when its tag matches the child type, then fills in the
 * description, amount, status or frequency, the next-payment label and the date. The widget state
 * read in the constructor supplies the next-payment label.
 */
package dk.daldelia.android.paymentagreement;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.paymentagreement.model.PaymentAgreement;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementSection;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter to show the list of payment agreements.
 */
public class PaymentAgreementListAdapter extends BaseExpandableListAdapter {

    /**
     * Passed as the view type of every real agreement row built in setPaymentAgreementSectionList.
     */
    private static final int VIEW_TYPE_AGREEMENT = 1;

    private static final int VIEW_TYPE_EMPTY_LIST = 0;
    
    /**
     * Status identifier of an active agreement; for the status-showing types, a row with this
     * status gets blank status text.
     */
    private static final String TAG_ACTIVE = "ACTIVE";

    /**
     * The child type for an agreement that holds a list of items.
     */
    private static final int CHILD_TYPE_ITEM = 1;

    /**
     * The child type for an agreement that does not hold items.
     */
    private static final int CHILD_TYPE_EMPTY_LIST = 0;

    /**
     * The data of this adapter.
     */
    private List<Pair<GroupData, List<PaymentAgreementItemViewModel>>> mData = new ArrayList<>();

    /**
     * The Context of this adapter.
     */
    private Context mContext;

    /**
     * The LayoutInflater for this instance.
     */
    private LayoutInflater mLayoutInflater;

    /**
     * The state which indicates which field the payment agreement should show.
     */
    private PaymentAgreementWidget.State mState;

    /**
     * Constructor.
     * @param context context
     */
    public PaymentAgreementListAdapter(Context context) {
        // The context is kept for string lookups, the accessibility text of icons and the
        // next-payment label.
        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The state is read once here, so every row drawn by this adapter uses the label of this
        // one state.
        mState = PaymentAgreementsConfigurationProvider.getPaymentAgreementsConfiguration().getPaymentAgreementState();
    }

    /**
     * Setter for the data.
     * @param data data sections of payment agreements
     */
    public void setPaymentAgreementSectionList(List<PaymentAgreementSection> data) {
        // Clearing first makes each call replace the groups rather than append to them. Observers
        // are not notified here, so refreshing the list view is left to the caller.
        mData.clear();
        for (int i = 0; i < data.size(); i++) {
            PaymentAgreementSection paymentAgreementSection = data.get(i);
            
            List<PaymentAgreement> paymentAgreements = paymentAgreementSection.getPaymentAgreements();
            List<PaymentAgreementItemViewModel> items = new ArrayList<>(paymentAgreements.size());

            // A section with no agreements becomes the child list [null], so getChildrenCount
            // returns 1 and getChildType returns CHILD_TYPE_EMPTY_LIST for it.
            if (paymentAgreements.size() == 0) {
                // Add a 'fake' item so we can show the 'There are no items' -layout.
                items.add(null);
            } else {
                for (PaymentAgreement paymentAgreement : paymentAgreements) {
                    // The fourth argument is null for every real row.
                    items.add(new PaymentAgreementItemViewModel(VIEW_TYPE_AGREEMENT, paymentAgreement.getType(),
                            paymentAgreement.getDescription(), null, paymentAgreement));
                }
            }

            // The section type identifies the group; getGroupView uses it to pick the icon and
            // getChildView uses it to pick the empty-row text.
            GroupData groupData = new GroupData(paymentAgreementSection.getTitle(), paymentAgreementSection.getType());
            this.mData.add(new Pair<>(groupData, items));
        }
    }
    
    /**
     * Expands groups 0 to mData.size() - 1 without animation; call it after setting the data,
     * because it only covers the groups that exist at call time.
     */
    public void expandAllGroups(ExpandableListView expandableListView) {
    	for (int i=0; i<mData.size(); i++) {
    		expandableListView.expandGroup(i, false);
    	}   	
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mData.get(groupPosition).second.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group and child ids are plain positions, so they change whenever the data changes;
        // hasStableIds reports false for that reason.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public GroupData getGroup(int groupPosition) {
        return mData.get(groupPosition).first;
    }

    @Override
    public PaymentAgreementItemViewModel getChild(int groupPosition, int childPosition) {
        return mData.get(groupPosition).second.get(childPosition);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view;
        // Inflates only when there is no recycled view; all group rows share one layout, so a
        // recycled view can always be reused as is.
        if (convertView == null) {
            view = mLayoutInflater.inflate(R.layout.payment_agreement_list_item_group_view, parent, false);
        } else {
            view = convertView;
        }

        GroupData data = getGroup(groupPosition);
        ImageView iconImageView = ViewHolder.get(view, R.id.icon);
        // The icon, the title and the row itself are hidden from accessibility, so a screen reader
        // announces the group only through the content description set on the container below.
        iconImageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        String paymentAgreementType = data.getPaymentAgreementType();
        // The icon and its description are set only when the section has a type.
        if (paymentAgreementType != null) {
            iconImageView.setImageResource(PaymentAgreementHelper.getImageResource(paymentAgreementType));
            iconImageView.setContentDescription(PaymentAgreementHelper.getImageResourceContentDescription(mContext, paymentAgreementType));
        }

        TextView titleTextView = ViewHolder.getTextView(view, R.id.groupTitle);
        titleTextView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        titleTextView.setText(data.getGroupTitle());
        
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ViewHolder.get(view, R.id.iconAndGroupTitleLayout).setContentDescription(data.getGroupTitle());

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        PaymentAgreementItemViewModel model = getChild(groupPosition, childPosition);
        final int type = getChildType(groupPosition, childPosition);

        // The tag holds the Integer child type set when the view was inflated. For example, a
        // recycled empty-row view (tag 0) offered for an agreement child (type 1) fails this
        // check, so the child layout is inflated instead.
        if (view == null || ((Integer) view.getTag()) != type) {
            switch (type) {
                case CHILD_TYPE_EMPTY_LIST:
                    view = mLayoutInflater.inflate(R.layout.payment_agreement_empty_list, parent, false);
                    view.setTag(type);
                    break;
                case CHILD_TYPE_ITEM:
                    view = mLayoutInflater.inflate(R.layout.payment_agreement_list_item_child_view, parent, false);
                    view.setTag(type);
                    break;
                default:
                    break;
            }
        }
        switch (type) {
            case CHILD_TYPE_EMPTY_LIST:
                TextView labelTextView = (TextView) view.findViewById(R.id.label);
                String paymentAgreementType = getGroup(groupPosition).getPaymentAgreementType();
                // -1 means no text matched; the label then keeps the text it already has.
                int emptyStringResourceId = -1;
                // A null type is switched as "", because a string switch on null throws a
                // NullPointerException; "" falls through to default.
                switch (paymentAgreementType != null ? paymentAgreementType : "") {
                    case "ECARD":
                        emptyStringResourceId = R.string.payment_agreements_list_eKort_empty_label;
                        break;
                    case "BS":
                        emptyStringResourceId = R.string.payment_agreements_list_betalingsService_empty_label;
                        break;
                    case "AVTALE_GIRO":
                        emptyStringResourceId = R.string.payment_agreements_list_avtaleGiro_empty_label;
                        break;
                    // EINVOICE_MASTER, EINVOICE and EFAKTURA_SE all share the e-invoice empty
                    // text.
                    case "EINVOICE_MASTER":
                        emptyStringResourceId = R.string.payment_agreements_list_eInvoice_empty_label;
                        break;
                    case "EINVOICE":
                        emptyStringResourceId = R.string.payment_agreements_list_eInvoice_empty_label;
                        break;
                    case "EFAKTURA_SE":
                        emptyStringResourceId = R.string.payment_agreements_list_eInvoice_empty_label;
                        break;
                    case "REGULAR_TRANSFER":
                        emptyStringResourceId = R.string.payment_agreements_list_transfer_empty_label;
                        break;
                    case "REGULAR_TRANSFER_3RD_PARTY":
                        emptyStringResourceId = R.string.payment_agreements_list_payment_empty_label;
                        break;
                    default:
                        break;
                }

                if (emptyStringResourceId != -1) {
                    labelTextView.setText(emptyStringResourceId);
                }

                break;
            case CHILD_TYPE_ITEM:
                PaymentAgreement paymentAgreement = model.getPaymentAgreement();
                TextView descriptionTextView = (TextView) view.findViewById(R.id.description);
                // Each text is cleared when its value is missing, so a recycled row never shows
                // data from another agreement.
                if (paymentAgreement != null && paymentAgreement.getDescription() != null) {
                    descriptionTextView.setText(paymentAgreement.getDescription());
                } else {
                    descriptionTextView.setText("");
                }

                TextView amountTextView = (TextView) view.findViewById(R.id.amount);
                // The amount is shown only when the agreement, its amount and the localized value
                // all exist. The content description puts the amount label before the value so a
                // screen reader says what the number is. Otherwise the view is set to GONE so it
                // takes no space.
                if (paymentAgreement != null && paymentAgreement.getAmount() != null && paymentAgreement.getAmount().getLocalizedValue() != null) {
                    String textForAccessibility = mContext.getResources().getString(R.string.payment_agreements_amount_label);
                    String amountText = model.getPaymentAgreement().getAmount().getLocalizedValue();
                    amountTextView.setText(amountText);
                    amountTextView.setContentDescription(textForAccessibility + " " + amountText);
                    amountTextView.setVisibility(View.VISIBLE);
                } else {
                    amountTextView.setText("");
                    amountTextView.setContentDescription("");
                    amountTextView.setVisibility(View.GONE);
                }

                TextView paymentFrequencyOrStatusTextView = (TextView) view.findViewById(R.id.paymentFrequencyOrStatusText);
                // These five types, matched ignoring case, show a status in this field instead of
                // a payment frequency.
                if (paymentAgreement.getType().equalsIgnoreCase("BS")
                        || paymentAgreement.getType().equalsIgnoreCase("ECARD")
                        || paymentAgreement.getType().equalsIgnoreCase("AVTALE_GIRO")
                        || paymentAgreement.getType().equalsIgnoreCase("EFAKTURA_SE")
                        || paymentAgreement.getType().equalsIgnoreCase("EINVOICE"))
                {
                    // Status text appears only when an identifier exists and differs from ACTIVE,
                    // so active agreements show an empty field.
                    if (paymentAgreement.getStatus() != null && paymentAgreement.getStatus().getIdentifier() != null
                    		&& !paymentAgreement.getStatus().getIdentifier().equals(TAG_ACTIVE)) {
                    	paymentFrequencyOrStatusTextView.setText(paymentAgreement.getStatus().getLabel());	
                    } else {
                    	paymentFrequencyOrStatusTextView.setText("");
                    }           
                } else {
                    // All other types, such as REGULAR_TRANSFER, show their payment frequency text
                    // here.
                    paymentFrequencyOrStatusTextView.setText(paymentAgreement.getPaymentFrequencyText());
                }

                TextView labelTextview = (TextView) view.findViewById(R.id.next);
                // The label comes from the state read in the constructor. It is shown with a
                // trailing colon only when it is not empty and the agreement has a payment date;
                // otherwise it is set to GONE.
                String nextPaymentTimeLabel = mState.getNextLabel(mContext);
                if (paymentAgreement != null && !TextUtils.isEmpty(nextPaymentTimeLabel)
                        && paymentAgreement.getPaymentDate() != null) {
                    labelTextview.setText(nextPaymentTimeLabel + ":");
                    labelTextview.setVisibility(View.VISIBLE);
                } else {
                    labelTextview.setVisibility(View.GONE);
                }

                TextView dateTextView = (TextView) view.findViewById(R.id.date);
                // Next payment date for this payment agreements.
                if (paymentAgreement != null && paymentAgreement.getPaymentDate() != null) {
                    // The date is formatted by the shared MobilebankConfiguration instance.
                    dateTextView.setText(MobilebankConfiguration
                            .getInstance()
                            .formatDate(paymentAgreement.getPaymentDate()));
                } else {
                    dateTextView.setText("");
                }
                break;
            default:
                break;
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Only the placeholder row of an empty section is not selectable; every real agreement row
        // is.
        final int type = getChildType(groupPosition, childPosition);
        return type != CHILD_TYPE_EMPTY_LIST;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // A group counts as empty only when its single child is null, which matches the
        // placeholder made in setPaymentAgreementSectionList; a section with one real agreement is
        // still CHILD_TYPE_ITEM.
        if (mData.get(groupPosition).second.size() == 1 && mData.get(groupPosition).second.get(0) == null) {
            return CHILD_TYPE_EMPTY_LIST;
        } else {
            return CHILD_TYPE_ITEM;
        }
    }

    @Override
    public int getChildTypeCount() {
        // The list view expects getChildType to return values from 0 to this count minus 1; the
        // two child types 0 and 1 fill that range.
        return 2;
    }

    /**
     * The data for a group.
     */
    public class GroupData {

        /**
         * The group title.
         */
        private String mGroupTitle;

        /**
         * The payment agreement type which identifies the group.
         */
        private String mPaymentAgreementType;

        /**
         * Constructor.
         * @param groupTitle        group title
         * @param paymentAgreementType payment agreement type
         */
        public GroupData(String groupTitle, String paymentAgreementType) {
            // Both values come straight from the section and may be null; getGroupView only skips
            // the icon on a null type, while the title is passed to setText as is.
            this.mGroupTitle = groupTitle;
            this.mPaymentAgreementType = paymentAgreementType;
        }

        /**
         * Getter for the group title.
         * @return group title
         */
        public String getGroupTitle() {
            return mGroupTitle;
        }

        /**
         * Getter for the payment agreement type which identifies the group.
         * @return payment agreement type which identifies the group
         */
        public String getPaymentAgreementType() {
            return mPaymentAgreementType;
        }
    }

}
