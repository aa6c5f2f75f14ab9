/*
 * Shows a pull-to-refresh list of the user's custody assets, grouped per custody, and hands the
 * tapped asset and its custody to the hosting activity through Callback. The list can be limited
 * to one custody passed in the arguments; without it, every custody in the response is shown.
 * onActivityCreated reads that custody, wires the click and refresh listeners, and starts the
 * first load only when no adapter exists yet. loadCustodies asks CustodyService for all custody
 * asset groups, and the success result fills the shared mAdapter through onCustodiesLoaded. While
 * a load runs, the refresh gesture stays disabled; it is enabled again in done.
 */
package dk.daldelia.android.investment.trade;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TimelinessHelper;
import dk.daldelia.android.investment.integration.CustodyService;
import dk.daldelia.android.investment.model.CustodyAsset;
import dk.daldelia.android.investment.model.CustodyAssetGroup;
import dk.daldelia.android.investment.model.CustodyContentGroup;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.ui.AbstractGroupListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Security sell overview fragment, shows list of custody assets to sell and calls the callback
 * when an asset is selected
 */
public class SecuritySellOverviewFragment extends AbstractTaskFragment
{
    /** Arguments Investment Custody Key */
    private static final String DATA_INVESTMENT_CUSTODY = SecuritySellOverviewFragment.class.getName()
            + "DATA_INVESTMENT_CUSTODY";

    /**
     * Implemented by the hosting activity; onAttach refuses any host that does not implement it.
     */
    interface Callback
    {
        void onCustodyAssetSelected(CustodyDetailsModel depositDetailsModel, CustodyAsset custodyAsset);
    }

    /**
     * Passes a null custody, which onCustodiesLoaded reads as "show every custody".
     */
    static SecuritySellOverviewFragment newInstance()
    {
        return newInstance(null);
    }

    /**
     * The custody goes into the argument bundle as a Serializable, so onActivityCreated can read
     * it back after the fragment is recreated; null is allowed.
     */
    static SecuritySellOverviewFragment newInstance(final CustodyDetailsModel custodyDetailsModel)
    {
        SecuritySellOverviewFragment fragment = new SecuritySellOverviewFragment();
        Bundle args = new Bundle();
        args.putSerializable(DATA_INVESTMENT_CUSTODY, custodyDetailsModel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host activity, cast in onAttach.
     */
    private Callback mCallback;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Shared by the click listener, the refresh listener and onCustodiesLoaded; because
     * onActivityCreated loads only while this is null, an adapter that still exists is reused
     * without a new load.
     */
    private CustodyAssetGroupAdapter mAdapter;

    /**
     * Custody filter read from the arguments; null means no filter.
     */
    private CustodyDetailsModel mCustody;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Failing early here means mCallback is never null once the fragment is attached.
        if (!(context instanceof Callback))
        {
            throw new IllegalStateException("context must implement Callback interface");
        }
        mCallback = (Callback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.security_sell_overview_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // newInstance always sets an argument bundle, so getArguments() is non-null when the
        // fragment is created through it.
        mCustody = (CustodyDetailsModel) getArguments().getSerializable(DATA_INVESTMENT_CUSTODY);

        final ListView listView = (ListView) findViewById(R.id.investment_sell_overview_list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // For rows built by createDividerItem, createNoContentItem or LOADER_ITEM, both
                // getters return null, because those constructors pass null for the asset and the
                // custody.
                SellOverviewListItem item = mAdapter.getItem(position);
                mCallback.onCustodyAssetSelected(item.getCustodyDetailsModel(), item.getCustodyAsset());
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            /**
             * Refresh content
             */
            @Override
            public void onRefresh()
            {
                // Reload into a fresh adapter and stop the refresh animation
                mAdapter = new CustodyAssetGroupAdapter();
                // true asks the service to bypass its cache. The fresh adapter set below only gets
                // its groups when the response reaches onCustodiesLoaded.
                loadCustodies(true);
                listView.setAdapter(mAdapter);
                // Only the swipe animation is stopped here; loadCustodies shows its own progress
                // indicator while the request runs.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        // Null only on the first pass, so a recreated view keeps the groups already loaded.
        if (mAdapter == null)
        {
            mAdapter = new CustodyAssetGroupAdapter();

            // Execute content loading
            loadCustodies(false);
        }
        listView.setAdapter(mAdapter);

        // Keeps pull-to-refresh disabled if a load task is still running when the view is rebuilt.
        mSwipeRefreshLayout.setEnabled(!isRunning());
    }

    /**
     * Load custody securities
     */
    private void loadCustodies(boolean cleanCache)
    {
        // Prevents two loads at once; a call made while a task runs does nothing at all.
        if (isRunning())
        {
            return;
        }

        // Show progress dialog
        runAndShowProgressIndicator();

        // Disable refresh layout
        mSwipeRefreshLayout.setEnabled(false);

        // Create load service
        CustodyService.getAllCustodySecurities(new AbstractResponseListener<CustodyAssetGroup[]>(this)
        {
            @Override
            public void success(CustodyAssetGroup[] response)
            {
                // Runs onCustodiesLoaded against whatever mAdapter is current when the response
                // arrives.
                onCustodiesLoaded(response);
            }

            @Override
            public void done()
            {
                // Undoes the progress indicator and the refresh lock set at the start of
                // loadCustodies.
                stopAndHideProgressIndicator();
                mSwipeRefreshLayout.setEnabled(true);
            }
        }, cleanCache);
    }

    /**
     * Populate the adapter with one group per matching custody
     *
     * @param response
     *            list of custody asset groups
     */
    private void onCustodiesLoaded(CustodyAssetGroup[] response)
    {
        // Counts only the groups that are added, so the keys are consecutive. For example, if only
        // the second of three custodies matches the filter, its key is GROUP0.
        int groupIndex = 0;
        for (CustodyAssetGroup custodyAssetGroup : response)
        {
            // With a filter, a custody is kept only when its id equals the filter's id; a filter
            // whose id is null matches no custody.
            if (mCustody == null
                    || (mCustody.getId() != null && (mCustody.getId().equals(custodyAssetGroup.getDeposit().getId()))))
            {
                // Flattens the assets of every content group of this custody into one list, in
                // response order.
                List<SellOverviewListItem> items = new ArrayList<SellOverviewListItem>();
                for (CustodyContentGroup group : custodyAssetGroup.getDepositContentGroups())
                {
                    for (CustodyAsset asset : group.getDepositAssets())
                    {
                        items.add(new SellOverviewListItem(asset, custodyAssetGroup.getDeposit()));
                    }
                }

                final String key = "GROUP" + groupIndex;
                // The group header reads "name - displayId", and its extra data is an empty
                // string.
                mAdapter.addGroup(key, new SellOverviewGroupItem(custodyAssetGroup.getDeposit().getName() + " - "
                        + custodyAssetGroup.getDeposit().getDisplayId(), ""));
                mAdapter.addData(key, items);
                groupIndex++;
            }
        }
    }

    /**
     * Internal list structure holding SellOverviewListItem
     */
    private static class SellOverviewListItem extends AbstractGroupListAdapter.ListItem
    {
        /** Normal line data item type */
        public static final int TYPE_CUSTODY_ASSET = 0x03;

        /** Loader list item, used while loading */
        public static final SellOverviewListItem LOADER_ITEM = new SellOverviewListItem((String) null, TYPE_LOADER);

        /**
         * Null for loader, divider and no-content rows.
         */
        private final CustodyAsset custodyAsset;

        /**
         * The custody the asset belongs to; it is passed back with the asset on a click.
         */
        private final CustodyDetailsModel custodyDetailsModel;

        /**
         * Builds a non-asset row with only a title and a row type.
         */
        public SellOverviewListItem(final String title, final int type)
        {
            this(title, type, null, null);
        }

        public SellOverviewListItem(final String title, final int type, final CustodyAsset custodyAsset,
                final CustodyDetailsModel custodyDetailsModel)
        {
            super(title, type);
            this.custodyAsset = custodyAsset;
            this.custodyDetailsModel = custodyDetailsModel;
        }

        /**
         * Builds an asset row. The title is null; getDataView reads the asset itself.
         */
        public SellOverviewListItem(final CustodyAsset custodyAsset, final CustodyDetailsModel custodyDetailsModel)
        {
            this(null, TYPE_CUSTODY_ASSET, custodyAsset, custodyDetailsModel);
        }

        public static SellOverviewListItem createDividerItem(final String title)
        {
            return new SellOverviewListItem(title, TYPE_DIVIDER);
        }

        public static SellOverviewListItem createNoContentItem(final String title)
        {
            return new SellOverviewListItem(title, TYPE_NO_CONTENT);
        }

        public CustodyAsset getCustodyAsset()
        {
            return custodyAsset;
        }

        public CustodyDetailsModel getCustodyDetailsModel()
        {
            return custodyDetailsModel;
        }
    }

    /**
     * Supplies the base adapter with this list's own loader, no-content and divider rows.
     */
    private static class SellOverviewGroupItem extends AbstractGroupListAdapter.ListGroup<SellOverviewListItem>
    {
        public SellOverviewGroupItem(String title, String extraData)
        {
            super(title, extraData);
        }

        @Override
        protected SellOverviewListItem getLoaderListItem()
        {
            // Returns the same shared LOADER_ITEM instance for every group.
            return SellOverviewListItem.LOADER_ITEM;
        }

        @Override
        protected SellOverviewListItem getNoContentListItem(String title)
        {
            return SellOverviewListItem.createNoContentItem(title);
        }

        @Override
        protected SellOverviewListItem getHeaderDividerListItem(String title)
        {
            return SellOverviewListItem.createDividerItem(title);
        }
    }

    /**
     * List adapter for groups of custody asset items
     */
    private static class CustodyAssetGroupAdapter extends AbstractGroupListAdapter<SellOverviewListItem, SellOverviewGroupItem>
    {
        /**
         * Builds asset rows only. A passed-in view is reused as is, and each field below is
         * cleared when its source value is missing.
         */
        @Override
        public View getDataView(int position, View view, ViewGroup parent)
        {
            Context context = parent.getContext();

            // Inflates only when no recycled view is passed in; a recycled view is refilled field
            // by field below.
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.custody_content_group_item, parent, false);
            }

            SellOverviewListItem item = getItem(position);
            CustodyAsset custodyAsset = item.getCustodyAsset();

            // Name and quantity are filled only when the asset has a security; this branch expects
            // getQuantity() to be non-null.
            if (custodyAsset.getSecurity() != null)
            {
                // Title
                TextView textView = ViewHolder.getTextView(view, R.id.custody_content_group_item_name);
                textView.setText(custodyAsset.getSecurity().getName());

                String numberStr = context.getString(R.string.investment_number_label);
                textView = ViewHolder.getTextView(view, R.id.custody_content_group_item_quantity);
                // Produces the number label, then ": ", then the localized quantity.
                textView.setText(numberStr + ": " + custodyAsset.getQuantity().getLocalizedQuantity());
            }
            else
            {
                ViewHolder.getTextView(view, R.id.custody_content_group_item_name).setText("");
                ViewHolder.getTextView(view, R.id.custody_content_group_item_quantity).setText("");
            }

            // The holding's value in the default currency, with its currency shown.
            if (custodyAsset.getValueDefaultCurrency() != null)
            {
                // Value text
                ViewHolder.getTextView(view, R.id.custody_content_group_item_value).setText(
                        custodyAsset.getValueDefaultCurrency().getLocalizedValueWithCurrency());
            }
            else
            {
                ViewHolder.getTextView(view, R.id.custody_content_group_item_value).setText("");
            }

            // The security's price, shown only when both the security and its value are present.
            if (custodyAsset.getSecurity() != null && custodyAsset.getSecurity().getValue() != null)
            {
                ViewHolder.getTextView(view, R.id.custody_content_group_item_price).setText(
                        custodyAsset.getSecurity().getValue().getLocalizedValueWithCurrency());
            }
            else
            {
                ViewHolder.getTextView(view, R.id.custody_content_group_item_price).setText("");
            }
            // Intraday change text
            TextView valueChangeText = ViewHolder.getTextView(view, R.id.custody_content_group_item_change);
            // Both the percentage text and its colour come from the intraday change factor; the
            // colour is set only in this branch.
            if (custodyAsset.getSecurity() != null && custodyAsset.getSecurity().getIntradayChange() != null
                    && custodyAsset.getSecurity().getIntradayChange().getFactor() != null)
            {
                valueChangeText.setText(custodyAsset.getSecurity().getIntradayChange().getFactor()
                        .getLocalizedWithPercent());
                ColorHelper.setTextColor(context, valueChangeText, custodyAsset.getSecurity().getIntradayChange()
                        .getFactor().getFactor());
            }
            else
            {
                valueChangeText.setText("");
            }

            // Used for the timeliness icon when there is no security or no intraday change.
            final Integer defaultColor = ContextCompat.getColor(context, R.color.color_number_zero);
            final Integer priceColor = custodyAsset.getSecurity() != null
                    && custodyAsset.getSecurity().getIntradayChange() != null ? ColorHelper
                    .getFactorColor(context, custodyAsset.getSecurity().getIntradayChange().getFactor()) : defaultColor;
            ImageView imageView = (ImageView) view.findViewById(R.id.timelinessIndicator);
            // With no security the drawable is null, which clears any icon left on a recycled
            // view.
            Drawable drawable = custodyAsset.getSecurity() != null ? TimelinessHelper.getTimelinessDrawable(context,
                    custodyAsset.getSecurity().getDelay(), priceColor) : null;
            imageView.setImageDrawable(drawable);

            return view;
        }

        @Override
        protected int getSubViewTypeCount()
        {
            // Declares one data view type, matching the single asset row layout built in
            // getDataView.
            return 1;
        }
    }
}
