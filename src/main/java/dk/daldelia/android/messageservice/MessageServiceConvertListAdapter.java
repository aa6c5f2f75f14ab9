/*
 * Backs the convert screen's expandable list. Subscriptions are split into at most two groups,
 * mobile first and email second, each a Pair of GroupData and the item view models whose selected
 * flag is the selection state. Row and group checkboxes write that flag and then call
 * notifyDataSetChanged, which redraws the list and informs any registered observer.
 * getSelectedEntityKeys and getConvertSubscription walk groups and children in display order to
 * read the selection back out. The adapter is Serializable so it can be stored in a Bundle.
 */
package dk.daldelia.android.messageservice;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import dk.daldelia.android.messageservice.model.Contact;
import dk.daldelia.android.messageservice.model.ContactType;
import dk.daldelia.android.messageservice.model.ConvertSubscription;
import dk.daldelia.android.messageservice.model.Convertible;
import dk.daldelia.android.messageservice.model.MessageServiceItemViewModel;
import dk.daldelia.android.messageservice.model.MessageServiceSubscription;
import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.pushmessage.service.PushService;
import dk.daldelia.android.ui.StyledText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MessageServiceConvertListAdapter extends BaseExpandableListAdapter implements Serializable {

    /**
     * Group header data; within this adapter the contact type is what getGroupView reads for the
     * title.
     */
    public class GroupData {
        private ContactType contactType;
        private String mGroupTitle;

        public GroupData(ContactType pContactType) {
            contactType = pContactType;
        }

        public String getmGroupTitle() {
            return mGroupTitle;
        }

        public void setmGroupTitle(String groupTitle) {
            mGroupTitle = groupTitle;
        }

        public ContactType getContactType() {
            return contactType;
        }

        public void setContactType(ContactType contactType) {
            this.contactType = contactType;
        }
    }

    /**
     * The index in this list is the group position; the index in the Pair's second list is the
     * child position.
     */
    private List<Pair<GroupData, List<MessageServiceItemViewModel>>> mData = new ArrayList<>();

    private Context mContext;

    private LayoutInflater mLayoutInflater;

    private final ExpandableListView mExpandableListView;

    public MessageServiceConvertListAdapter(Context pContext, ExpandableListView pExpandableListView) {
        mContext = pContext;
        mExpandableListView = pExpandableListView;
        mLayoutInflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends groups to mData without clearing it. Subscriptions whose contact type is neither
     * MOBILE nor EMAIL are skipped, and empty groups are not added; for example 3 mobile and 0
     * email subscriptions yield a single MOBILE group with 3 children at group position 0.
     */
    public void setData(ArrayList<MessageServiceSubscription> pMessageServiceSubscriptions) {

        List<MessageServiceItemViewModel> mobileMessageServiceItemViewModels = new ArrayList<>();
        List<MessageServiceItemViewModel> emailMessageServiceItemViewModels = new ArrayList<>();

        for (MessageServiceSubscription messageServiceSubscription : pMessageServiceSubscriptions) {

            if (ContactType.MOBILE.equals(messageServiceSubscription.getContact().getType())) {
                mobileMessageServiceItemViewModels.add(new MessageServiceItemViewModel(messageServiceSubscription));
            } else if (ContactType.EMAIL.equals(messageServiceSubscription.getContact().getType())) {
                emailMessageServiceItemViewModels.add(new MessageServiceItemViewModel(messageServiceSubscription));
            }
        }

        if (mobileMessageServiceItemViewModels.size() > 0) {
            mData.add(new Pair(new GroupData(ContactType.MOBILE), mobileMessageServiceItemViewModels));
        }

        if (emailMessageServiceItemViewModels.size() > 0) {
            mData.add(new Pair(new GroupData(ContactType.EMAIL), emailMessageServiceItemViewModels));
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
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
    public List<MessageServiceItemViewModel> getGroup(int groupPosition) {
        // Returns the group's child list, not its GroupData.
        return mData.get(groupPosition).second;
    }

    @Override
    public MessageServiceItemViewModel getChild(int groupPosition, int childPosition) {
        return mData.get(groupPosition).second.get(childPosition);
    }

    /**
     * Every child row is selectable, so the fragment's child-click listener receives each tap.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Ids are plain positions, so child ids repeat across groups; hasStableIds below reports
     * false.
     */
    @Override
    public long getGroupId(int groupPosition) {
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
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final View groupView;

        // Reuses a recycled header view when the list offers one.
        if (convertView == null) {
            groupView = mLayoutInflater.inflate(R.layout.message_service_convert_list_item_group_view, parent, false);
        } else {
            groupView = convertView;
        }

        CheckBox checkBox = ((CheckBox) groupView.findViewById(R.id.group_checkbox));
        checkBox.setEnabled(false);
        // Checked when at least one child is selected, e.g. 1 of 3 selected shows as checked.
        checkBox.setChecked(isAnyChildrenSelected(mData.get(groupPosition).second));
        checkBox.setEnabled(true);

        // A new listener replaces any left from a previous binding of this recycled view.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // Only react to changes made by the user, not to programmatic updates
                if (!compoundButton.isPressed()) {
                    return;
                }

                // Ticking selects every child of this group and unticking clears them all; the
                // notify below redraws the counts and lets the fragment re-check its button.
                for (MessageServiceItemViewModel messageServiceItemViewModel : getGroup(groupPosition)) {
                    messageServiceItemViewModel.setSelected(isChecked);
                }

                notifyDataSetChanged();
            }
        });

        TextView groupTitle = ((TextView) groupView.findViewById(R.id.groupTitle));
        groupTitle.setText(mData.get(groupPosition).first.getContactType().getLabel());

        TextView numSelected = ((TextView) groupView.findViewById(R.id.num_selected));
        // Shows selected over total, e.g. (2/5) when two of five children are selected.
        numSelected.setText(String.format("(%s/%s)", getNumSelected(mData.get(groupPosition).second), mData.get(groupPosition).second.size()));

        ImageView collapseIcon = ((ImageView) groupView.findViewById(R.id.collapse_icon));
        Resources resources = mContext.getResources();
        // The icon reflects whether the group is currently expanded.
        if (isExpanded) {
            collapseIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_expand_less_black_24dp));
        } else {
            collapseIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_expand_more_black_24dp));
        }

        return groupView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final View childView;

        if (convertView == null) {
            childView = mLayoutInflater.inflate(R.layout.message_service_convert_list_item_child_view, parent, false);
        } else {
            childView = convertView;
        }

        CheckBox checkBox = (CheckBox) childView.findViewById(R.id.checkbox);
        // A click listener, unlike a checked-change listener, does not fire on this programmatic
        // setChecked, so binding never writes back to the model.
        checkBox.setChecked(getChild(groupPosition, childPosition).isSelected());
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time onClick runs the checkbox has already toggled, so its new state is
                // copied to the model; notifyDataSetChanged then refreshes the group count and
                // observers.
                getChild(groupPosition, childPosition).setSelected(((CheckBox) view).isChecked());
                notifyDataSetChanged();
            }
        });

        TextView topStart = ((TextView) childView.findViewById(R.id.topStart));
        TextView topEnd = ((TextView) childView.findViewById(R.id.topEnd));

        TextView midStart = ((TextView) childView.findViewById(R.id.middleStart));
        TextView midEnd = ((TextView) childView.findViewById(R.id.middleEnd));

        TextView bottomStart = ((TextView) childView.findViewById(R.id.bottomStart));
        TextView bottomEnd = ((TextView) childView.findViewById(R.id.bottomEnd));

        // top
        topStart.setText(new StyledText(mData.get(groupPosition).second.get(childPosition).getmMessageServiceSubscription().getEventType().getLabel()).makeBold());
        // Right side of the top row; the left side above shows the event type label in bold.
        topEnd.setText(getAmountOrFrequencyText(mContext, mData.get(groupPosition).second.get(childPosition).getmMessageServiceSubscription()));

        // middle
        midStart.setText(mData.get(groupPosition).second.get(childPosition).getmMessageServiceSubscription().getContact().getValue());
        // Cleared on every bind so a recycled row shows no leftover text here.
        midEnd.setText("");

        // bottom
        bottomStart.setText(getAccountText(mContext, mData.get(groupPosition).second.get(childPosition).getmMessageServiceSubscription()));
        bottomEnd.setText("");

        return childView;
    }

    /**
     * Account name and localized id joined with " - ", or a bold, colored missing-account label
     * when the subscription has no account.
     */
    private static CharSequence getAccountText(Context context, MessageServiceSubscription pMessageServiceSubscription) {

        if (pMessageServiceSubscription.getAccount() != null) {
            return pMessageServiceSubscription.getAccount().getName() + " - " + pMessageServiceSubscription.getAccount().getLocalizedAccountId();
        } else {
            StyledText styledText = new StyledText(context.getString(R.string.notification_account_missing)).makeBold();
            return styledText.setColor(context.getResources().getColor(R.color.colorAccountMissing));
        }
    }

    /**
     * BALANCE shows the day taken from the frequency id, the four threshold types show the
     * localized amount, and any other event type yields empty bold text.
     */
    private static CharSequence getAmountOrFrequencyText(Context context, MessageServiceSubscription pMessageServiceSubscription) {

        String amountOrFrequencyText = "";

        switch (pMessageServiceSubscription.getEventType()) {
            case BALANCE:
                String day = pMessageServiceSubscription.getFrequency().getId().getDay();
                amountOrFrequencyText = day;
                break;
            case BALANCE_LESS_THAN:
            case BALANCE_GRT_THAN:
            case DEPOSIT_GRT_THAN:
            case PAYMENT_GRT_THAN:
                amountOrFrequencyText = pMessageServiceSubscription.getAmount().getLocalizedValue();
                break;
            default:
                break;
        }

        return new StyledText(amountOrFrequencyText).makeBold();
    }

    private boolean isAnyChildrenSelected(List<MessageServiceItemViewModel> children) {
        for (MessageServiceItemViewModel child : children) {
            if (child.isSelected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts selected children in one group for the header's (selected/total) text.
     */
    private short getNumSelected(List<MessageServiceItemViewModel> children) {
        short count = 0;
        for (MessageServiceItemViewModel child : children) {
            if (child.isSelected())
                count++;
        }

        return count;
    }

    /**
     * Entity keys of selected children, groups in list order; an empty result is what disables the
     * fragment's convert action.
     */
    public List<EntityKey> getSelectedEntityKeys() {
        List<EntityKey> selectedEntityKeys = new ArrayList<>();

        for (Pair<GroupData, List<MessageServiceItemViewModel>> group : mData) {
            for (MessageServiceItemViewModel child : group.second) {
                if (child.isSelected()) {
                    selectedEntityKeys.add(child.getmMessageServiceSubscription().getEntityKey());
                }
            }
        }

        return selectedEntityKeys;
    }

    /**
     * Builds the convert request from the selection. Each selected child adds a Convertible made
     * from the toString of the value under the agreementNumber key of its entity key. The returned
     * object is the one created for the last child visited; it wraps the same convertibles list,
     * so it holds every selected entry, together with an APP contact carrying the push service
     * token. With no groups at all the no-argument ConvertSubscription is returned.
     */
    public ConvertSubscription getConvertSubscription() {
        List<Convertible> convertibles = new ArrayList<>();

        ConvertSubscription convertSubscription = new ConvertSubscription();

        for (Pair<GroupData, List<MessageServiceItemViewModel>> group : mData) {
            for (MessageServiceItemViewModel child : group.second) {
                if (child.isSelected()) {
                    Object value = child.getmMessageServiceSubscription().getEntityKey().get("agreementNumber");
                    convertibles.add(new Convertible(value.toString()));
                }

                Contact contact = new Contact(ContactType.APP, PushService.getMessageServiceToken(), "MESSAGESERVICETOKEN");
                convertSubscription = new ConvertSubscription(contact, convertibles);
            }
        }

        return convertSubscription;
    }

    /**
     * Debug text listing each group's contact type name followed by every child's selected flag.
     */
    private String mDataToString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("mData:\n");

        for (Pair<GroupData, List<MessageServiceItemViewModel>> stuff : mData) {

            stringBuilder.append("\n" + stuff.first.getContactType().name() + "\n");

            for (MessageServiceItemViewModel messageServiceItemViewModel : stuff.second) {
                stringBuilder.append("selected: " + messageServiceItemViewModel.isSelected() + "\n");
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Called by the fragment's child-click listener; flips the flag and notifies, e.g. a selected
     * child becomes unselected.
     */
    public void toggleChild(int groupPosition, int childPosition) {
        MessageServiceItemViewModel messageServiceItem = getChild(groupPosition, childPosition);
        messageServiceItem.setSelected(!messageServiceItem.isSelected());
        notifyDataSetChanged();
    }
}
