/*
 * Lists credit card accounts in a ListView and passes the tapped account to the hosting activity.
 * newInstance puts the account array into the fragment arguments. onAttach takes the activity as
 * the Callback. onActivityCreated builds the adapter from the arguments, binds it to the list and
 * routes row clicks to the callback. Each row shows a heading and subheading built from the card's
 * own name and formatted id. It also shows two amounts, each coloured by whether AmountPreferences
 * reports it as positive.
 */
package dk.daldelia.mobilebank.creditcard;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.account.AccountConfigurationProvider;
import dk.daldelia.android.account.AmountPreferences;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.mobilebank.R;

/**
 * Creditcard listing
 */
public class CreditcardListFragment extends AbstractTaskFragment {

    /**
     * The hosting activity must implement this; onAttach casts the activity to it, so an activity
     * without it fails with a ClassCastException when the fragment attaches.
     */
    interface Callback {
        /**
         * After a creditcard has been selected.
         *
         * @param account - selected item
         */
        void onCreditCardSelected(Account account);
    }

    private static final String DATA_CREDITCARD_LIST = CreditcardListFragment.class.getName() + ".creditcardList";

    private Callback listener;
    private CreditCardAdapter adapter;

    /**
     * Instantiate the creditcard listing
     *
     * @param creditcards - available creditcards
     * @return the instance
     */
    public static AbstractTaskFragment newInstance(final Account[] creditcards) {
        final AbstractTaskFragment fragment = new CreditcardListFragment();
        // The array goes into the arguments Bundle instead of a field because arguments are kept
        // when the fragment is recreated, and getCreditcards reads them back from there.
        fragment.setArguments(new Bundle());
        fragment.getArguments().putSerializable(DATA_CREDITCARD_LIST, creditcards);
        return fragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        listener = (Callback) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The inflated layout must contain a ListView with id android.R.id.list, because
        // onActivityCreated looks the list up by that id and casts it.
        return inflater.inflate(R.layout.fragmentlistview, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created once per fragment instance; if the view is rebuilt for the same
        // instance, the existing adapter is bound to the new ListView instead of building a new
        // one.
        if (adapter == null) {
            adapter = new CreditCardAdapter(getCreditcards());
        }

        // Finally, subscribe to onCreditCardSelected events
        final ListView content = (ListView) getView().findViewById(android.R.id.list);
        content.setAdapter(adapter);
        content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                // The row position i is used directly as the index into the adapter's array.
                listener.onCreditCardSelected(adapter.getItem(i));
            }
        });
    }

    private Account[] getCreditcards() {
        return MobilebankApplication.getArray(getArguments().getSerializable(DATA_CREDITCARD_LIST),
                Account.class);
    }

    private class CreditCardAdapter extends BaseAdapter {
        /**
         * A null array is treated as an empty list: getCount then returns 0 and no row is ever
         * requested.
         */
        private Account[] creditCards = null;
        private AmountPreferences amountPreferences;

        public CreditCardAdapter(final Account[] creditCards) {
            amountPreferences = AccountConfigurationProvider.getInstance().getAmountPreferences();
            this.creditCards = creditCards;
        }

        @Override
        public int getCount() {
            return creditCards == null ? 0 : creditCards.length;
        }

        @Override
        public Account getItem(final int i) {
            // No bounds check; it relies on the list only asking for positions below getCount.
            return creditCards[i];
        }

        @Override
        public long getItemId(final int i) {
            // Row ids are just positions, for example the third card has id 2.
            return i;
        }

        @Override
        public View getView(final int i, View view, final ViewGroup viewGroup) {
            // A recycled row is refilled in place; a new one is inflated only when the list offers
            // none.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.two_line_list_amount_item, viewGroup, false);
            }

            final Account creditCardDetails = getItem(i);
            final TextView heading = ViewHolder.getTextView(view, R.id.text1);
            final TextView subHeading = ViewHolder.getTextView(view, R.id.text2);
            // With own name "Travel" the heading shows "Travel" and the subheading the formatted
            // id; with no own name the heading shows the formatted id and the subheading is
            // blanked, which also clears text left over from a recycled row.
            if (!TextUtils.isEmpty(creditCardDetails.getOwnName())) {
                heading.setText(creditCardDetails.getOwnName());
                subHeading.setText(creditCardDetails.getFormattedId());
            } else {
                subHeading.setText("");
                heading.setText(creditCardDetails.getFormattedId());
            }

            final TextView currency = ViewHolder.getTextView(view, R.id.currency);
            // The secondary amount goes into the currency view, drawn in the primary text colour
            // when positive and in the error colour otherwise; the primary amount below follows
            // the same colour rule.
            currency.setText(amountPreferences.getSecondaryAmountText(creditCardDetails));
            currency.setTextColor(
                    amountPreferences.isSecondaryAmountPositive(creditCardDetails) ?
                            getPrimaryTextColor() :
                            getErrorTextColor());

            final TextView amount = (TextView) ViewHolder.get(view, R.id.amount);
            amount.setTextColor(
                    amountPreferences.isPrimaryAmountPositive(creditCardDetails) ?
                            getPrimaryTextColor() :
                            getErrorTextColor());
            amount.setText(amountPreferences.getPrimaryAmountText(creditCardDetails));

            return view;
        }
    }
}
