/*
 * Shows a pick-one list of Receipt values in a wizard step and reports each pick to the host
 * activity. The current choice is kept only in the fragment's arguments bundle. newInstance seeds
 * it, a row click overwrites it, and the adapter reads it back to tick the matching radio button.
 * The host activity must implement both Callback and OnNavigationListener.
 */
package dk.daldelia.android.payment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.account.model.Receipt;
import dk.daldelia.android.wizard.NavigationButtonHandling;
import dk.daldelia.android.wizard.OnNavigationListener;

public class PaymentReceiptFragment extends AbstractTaskFragment
{

    public static interface Callback
    {
        public void onReceiptSelected(Receipt receipt);
    }

    /**
     * Argument key for the chosen Receipt, prefixed with the class name to keep it apart from
     * other keys in the bundle.
     */
    protected final static String DATA_RECEIPT = PaymentReceiptFragment.class.getName() + ".Receipt";

    private Callback callback;

    private OnNavigationListener navigationListener;

    /**
     * A null sortKey is stored as is, so no radio button is ticked until the user picks a row.
     */
    public static Bundle newBundle(Receipt sortKey)
    {
        Bundle args = new Bundle();
        args.putSerializable(DATA_RECEIPT, sortKey);
        return args;
    }

    public static PaymentReceiptFragment newInstance(Receipt sortKey)
    {
        PaymentReceiptFragment fragment = new PaymentReceiptFragment();
        fragment.setArguments(newBundle(sortKey));
        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Both casts throw ClassCastException if the activity lacks either interface.
        this.callback = (Callback) activity;
        this.navigationListener = (OnNavigationListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.default_listview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // When no view exists, neither the list nor the navigation buttons are wired.
        if (getView() != null)
        {
            ListView listView = (ListView) getView().findViewById(android.R.id.list);
            final ReceiptAdapter adapter = new ReceiptAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The row position is used as the enum index, so position 1 stores
                    // Receipt.values()[1]; the adapter uses the same mapping.
                    setCurrentReceipt(Receipt.values()[position]);
                    // Redraws the rows so the old choice's radio is cleared and the new one is
                    // ticked, because each row compares itself against the stored value.
                    adapter.notifyDataSetChanged();
                    // The callback receives the value read back from the arguments, which is the
                    // value just stored.
                    callback.onReceiptSelected(getCurrentReceipt());
                }
            });
            setNavigationButtonHandling(navigationListener);
        }
    }

    protected void setNavigationButtonHandling(OnNavigationListener navigationListener)
    {
        NavigationButtonHandling.newFormStyle(getView(), this, navigationListener);
    }

    private Receipt getCurrentReceipt()
    {
        return (Receipt) getArguments().getSerializable(DATA_RECEIPT);
    }

    private void setCurrentReceipt(Receipt currentReceipt)
    {
        getArguments().putSerializable(DATA_RECEIPT, currentReceipt);
    }

    /**
     * Lists the first three Receipt values in enum order, and ticks a row's radio when its value
     * is the same constant as the one in the arguments.
     */
    private class ReceiptAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return 3;
        }

        @Override
        public Receipt getItem(int position)
        {
            return Receipt.values()[position];
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflates only when no recycled row is offered; the label and checked state are set
            // every time, so reused rows show the right values.
            if (convertView == null)
            {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.wizard_select_item, parent, false);
            }
            ViewHolder.getTextView(convertView, android.R.id.text1).setText(getItem(position).getTextId());
            ((RadioButton) ViewHolder.get(convertView, R.id.selected)).setChecked(getCurrentReceipt() == getItem(position));

            return convertView;
        }
    }

}
