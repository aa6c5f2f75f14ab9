/*
 * Shows one custody: its name, value and id at the top, and a list of share, bond and fund
 * holdings under a header row with intraday change and available balance. onActivityCreated starts
 * the first load through getCustodySecurities. Its success handler, onCustodySecuritiesLoaded,
 * fills the header and lists and starts a ServerPoller. Each pollback then fetches without forcing
 * and writes into the same adapter through onCustodySecuritiesRefreshed. A swipe replaces the
 * adapter with a fresh loading one, and the poller is suspended in onPause and run again in
 * onResume. mCustody is shared by all handlers and is replaced by the deposit details of each poll
 * response.
 */
package dk.daldelia.android.investment.custody;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TextSwitcherHelper;
import dk.daldelia.android.investment.integration.CustodyService;
import dk.daldelia.android.investment.integration.ServerPoller;
import dk.daldelia.android.investment.model.CustodyAsset;
import dk.daldelia.android.investment.model.CustodyContent;
import dk.daldelia.android.investment.model.CustodyContentGroup;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.SecurityType;
import dk.daldelia.android.investment.search.SecuritySearchActivity;
import dk.daldelia.android.investment.security.SecurityDetailsActivity;
import dk.daldelia.android.investment.trade.SecuritySellOverviewActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;

import java.util.ArrayList;
import java.util.List;

public class CustodyFragment extends AbstractTaskFragment implements ServerPoller.Callback {
    private static final String TAG = CustodyFragment.class.getSimpleName();

    /**
     * Key for the serialized custody in the fragment arguments; the class-name prefix keeps it
     * apart from keys built on other class names.
     */
    private static final String TAG_INVESTMENT_CUSTODY_SELECTED = CustodyFragment.class.getName() +
            "TAG_INVESTMENT_CUSTODY_SELECTED";

    /**
     * Interval handed to ServerPoller both when it is created and when it is first run in
     * onCustodySecuritiesLoaded.
     */
    private static final int REFRESH_INTERVAL = 15000;

    /**
     * Header row for intraday change and available balance; inflated in onActivityCreated, added
     * by setupHeaderView and removed again by refresh.
     */
    private View mListViewHeader;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Custody being shown. It is taken from the arguments only while null, so a custody kept from
     * an earlier response survives a view rebuild; each poll response replaces it.
     */
    private CustodyDetailsModel mCustody;
    /**
     * Replaced by a new loading adapter on every full load; whether it is null or still loading
     * decides whether onActivityCreated fetches and whether adjustRefreshEnabled allows swiping.
     */
    private CustodyContentAdapter mCustodyContentAdapter;
    private ListView mCustodyContentListView;

    /**
     * Created only after a successful full load, so until then it is null and the lifecycle and
     * reload guards skip it; cleared in onDestroy.
     */
    private ServerPoller mPoller;

    /**
     * Stores the custody in the arguments so it can be read back in onActivityCreated, also after
     * the system recreates the fragment.
     */
    static CustodyFragment newInstance(CustodyDetailsModel custody) {
        CustodyFragment custodyFragment = new CustodyFragment();
        Bundle arguments = new Bundle();

        arguments.putSerializable(TAG_INVESTMENT_CUSTODY_SELECTED, custody);
        custodyFragment.setArguments(arguments);

        return custodyFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.custody_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // The arguments are read only when no custody is held yet, so a custody updated by polling
        // is not overwritten by the one first passed in.
        if (mCustody == null) {
            mCustody = (CustodyDetailsModel) getArguments().getSerializable(TAG_INVESTMENT_CUSTODY_SELECTED);
        }

        // Without a custody nothing else is set up: no listeners, no header and no load.
        if (mCustody == null) {
            return;
        }

        setCustodyData(mCustody);

        mCustodyContentListView = findViewById(R.id.investment_custody_content_list);
        mCustodyContentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header is added as non-selectable, so clicks never land on it. The resolved
                // row is assumed to be an asset item.
                final CustodyAsset custodyAsset = mCustodyContentAdapter.getSelectedItem(mCustodyContentListView, position).getCustodyAsset();
                // Uses mCustody at click time, which may already hold the details from a later
                // poll response.
                startActivity(SecurityDetailsActivity.getLauncherIntent(getActivity(), custodyAsset.getSecurity(), mCustody));
            }
        });

        mSwipeRefreshLayout = findViewById(R.id.investement_swipe_to_refesh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // Swiping stays off until an adapter exists and has finished loading.
        adjustRefreshEnabled();

        // The list is passed only for layout parameters; with attachToRoot false the header is
        // attached later by setupHeaderView.
        mListViewHeader = LayoutInflater.from(getContext()).inflate(R.layout.custody_fragment_details, mCustodyContentListView, false);

        View change = mListViewHeader.findViewById(R.id.investment_custody_details_change);
        TextSwitcherHelper.setupChangeView(change, 60);

        ServiceConfiguration serviceConfiguration = MobilebankConfiguration.getInstance().getServiceConfiguration();

        // The buy and sell buttons get listeners only when trading is enabled; their containers'
        // visibility is set separately once data has loaded.
        if (serviceConfiguration != null && serviceConfiguration.getInvestment() != null && serviceConfiguration.getInvestment().isTrade()) {
            FloatingActionButton sellButton = findViewById(R.id.investment_custodies_sell);
            sellButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(SecuritySellOverviewActivity.getLauncherIntent(getContext(), mCustody));
                }
            });

            FloatingActionButton buyButton = findViewById(R.id.investment_custodies_buy);
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(SecuritySearchActivity.getLauncherIntent(getContext(), mCustody));
                }
            });
        }

        // A null adapter means nothing was loaded yet, so a non-forced load starts. An adapter
        // that has finished loading means the view was rebuilt with data kept, so only the header
        // is put back and filled from mCustody. An adapter still loading gets its header when its
        // load succeeds.
        if (mCustodyContentAdapter == null) {
            getCustodySecurities(false);
        } else if (!mCustodyContentAdapter.isLoading()) {
            setupHeaderView(mCustody);
        }

        // Runs after getCustodySecurities so the list receives the newly created adapter.
        mCustodyContentListView.setAdapter(mCustodyContentAdapter);
       }

    /**
     * Suspends polling and starts a forced load with a new adapter; a new poller is created when
     * that load succeeds. The header is removed because onCustodySecuritiesLoaded adds it again,
     * and the swipe spinner stops at once because loading shows the fragment's own progress
     * indicator.
     */
    private void refresh() {
        if (mPoller != null) {
            mPoller.suspend();
        }

        getCustodySecurities(true);

        mCustodyContentListView.setAdapter(mCustodyContentAdapter);
        mCustodyContentListView.removeHeaderView(mListViewHeader);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void adjustRefreshEnabled() {
        // For example, from getCustodySecurities until its done() runs, the adapter is loading and
        // swiping is off.
        mSwipeRefreshLayout.setEnabled((mCustodyContentAdapter != null && !mCustodyContentAdapter.isLoading()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.custody_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The movements item opens the movement list for the current custody.
        if (menuItem.getItemId() == R.id.custody_menu_movements) {
            startActivity(CustodyMovementActivity.getLauncherIntent(getContext(), mCustody));
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /*
        Callback interface method
     */
    @Override
    public void pollback(int receivers) {
        // Called by the poller. It fetches the custody again and then resets the custody overview
        // cache in CustodyService.
        Log.d(TAG, "pollback: responsecode: " + receivers);
        reloadCustodySecurities();
        CustodyService.resetCustodyOverviewCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A poller exists only after a successful load, so resuming before that does nothing.
        if (mPoller != null) {
            mPoller.run();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling pauses while the fragment is not resumed.
        if (mPoller != null) {
            mPoller.suspend();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the poller gone, the lifecycle and reload guards do nothing more.
        mPoller = null;
    }

    private void reloadCustodySecurities() {
        // Fetches only when a poller exists and reports that it is not running. The result goes
        // into the current adapter without replacing it, errors are ignored, and done() reports
        // back to the poller.
        if (mPoller != null && !mPoller.isRunning()) {
            CustodyService.getCustodyContent(new AbstractResponseListener<CustodyContent>(this) {
                @Override
                public void success(CustodyContent response) {
                    onCustodySecuritiesRefreshed(response);
                }

                @Override
                public void error(NetworkError error, CustodyContent t) {
                }

                @Override
                public void done() {
                    mPoller.done();
                }

            }, mCustody, false);
        }
    }

    /**
     * Full load: a fresh adapter in loading state, swiping disabled, and the progress indicator
     * shown. forceRefresh is passed on to CustodyService; refresh passes true and the first load
     * passes false. done() hides the progress, shows the details layout, ends the adapter's
     * loading state and re-evaluates swiping.
     */
    private void getCustodySecurities(final boolean forceRefresh) {
        mCustodyContentAdapter = new CustodyContentAdapter();
        mCustodyContentAdapter.loading();
        adjustRefreshEnabled();

        runAndShowProgressIndicator();
        CustodyService.getCustodyContent(new AbstractResponseListener<CustodyContent>(this) {

            @Override
            public void success(CustodyContent response) {
                onCustodySecuritiesLoaded(response);
            }

            @Override
            public void done() {
                stopAndHideProgressIndicator();
                findViewById(R.id.investment_custody_details_layout).setVisibility(View.VISIBLE);
                mCustodyContentAdapter.done();
                adjustRefreshEnabled();
            }
        }, mCustody, forceRefresh);
    }

    private void setupHeaderView(CustodyDetailsModel custody) {
        // Added as non-selectable with no data, so list clicks never resolve to the header.
        mCustodyContentListView.addHeaderView(mListViewHeader, null, false);
        setCustodyDetailsData(custody);
    }

    private void onCustodySecuritiesRefreshed(CustodyContent custodyContent) {
        // A null poll response changes nothing. Otherwise its deposit details replace mCustody and
        // update the top views and the header, and its groups are written into the existing
        // adapter.
        if (custodyContent == null) {
            return;
        }

        mCustody = custodyContent.getDepositDetails();

        setCustodyData(mCustody);

        setCustodyDetailsData(mCustody);

        setCustodyLists(custodyContent);
     }

    private void setCustodyLists(CustodyContent custodyContent) {
        // Adds one adapter group per content group, keyed by the security type name, with the
        // localized title and a type-specific empty label, then sets its rows. Only SHARE, BOND
        // and FUND are handled, so a group of any other type is left out. Because the keys are the
        // same on every call, a poll addresses the same groups as the first load.
        for (CustodyContentGroup custodyContentGroup : custodyContent.getDepositContentGroups()) {
            switch (custodyContentGroup.getSecurityType()) {
                case SHARE:
                    mCustodyContentAdapter.addGroup(SecurityType.SHARE.name(), new CustodyAssetGroupItem(custodyContentGroup.getSecurityTypeLocalized(), getString(R.string.investment_custody_content_shares_empty_label)));
                    mCustodyContentAdapter.setData(SecurityType.SHARE.name(), getCustodyAssetAsListItem(custodyContentGroup.getDepositAssets()));
                    break;
                case BOND:
                    mCustodyContentAdapter.addGroup(SecurityType.BOND.name(), new CustodyAssetGroupItem(custodyContentGroup.getSecurityTypeLocalized(), getString(R.string.investment_custody_content_bonds_empty_label)));
                    mCustodyContentAdapter.setData(SecurityType.BOND.name(), getCustodyAssetAsListItem(custodyContentGroup.getDepositAssets()));
                    break;
                case FUND:
                    mCustodyContentAdapter.addGroup(SecurityType.FUND.name(), new CustodyAssetGroupItem(custodyContentGroup.getSecurityTypeLocalized(), getString(R.string.investment_custody_content_funds_empty_label)));
                    mCustodyContentAdapter.setData(SecurityType.FUND.name(), getCustodyAssetAsListItem(custodyContentGroup.getDepositAssets()));
                    break;
            }
        }
    }

    private void onCustodySecuritiesLoaded(CustodyContent custodyContent) {
        // A null response returns before the poller is created, so polling never starts for that
        // load.
        if (custodyContent == null) {
            return;
        }

        CustodyService.resetCustodyOverviewCache();

        // Each successful full load creates a new poller and replaces the previous reference.
        mPoller = new ServerPoller(this, REFRESH_INTERVAL);
        mPoller.run(REFRESH_INTERVAL);

        setupHeaderView(custodyContent.getDepositDetails());

        setCustodyLists(custodyContent);

        ServiceConfiguration serviceConfiguration = MobilebankConfiguration.getInstance().getServiceConfiguration();

        boolean serviceEnabled = false;
        if (serviceConfiguration != null && serviceConfiguration.getInvestment() != null) {
            serviceEnabled = serviceConfiguration.getInvestment().isTrade();
        }

        // The sell container is shown only when trading is enabled and at least one group holds
        // assets. If every group is empty, its visibility is left as the layout sets it.
        for (CustodyContentGroup custodyContentGroup : custodyContent.getDepositContentGroups()) {
            if (custodyContentGroup.getDepositAssets().length > 0) {
                findViewById(R.id.investment_custodies_sell_container).setVisibility(serviceEnabled ? View.VISIBLE : View.GONE);
                break;
            }
        }

        // The buy container depends on the trade flag alone.
        findViewById(R.id.investment_custodies_buy_container).setVisibility(!serviceEnabled ? View.GONE : View.VISIBLE);

        setCustodyData(custodyContent.getDepositDetails());
    }

    /**
     * Wraps each asset in a list item, keeping the order. A null array gives null rather than an
     * empty list, while an empty array gives an empty list.
     */
    private List<CustodyAssetListItem> getCustodyAssetAsListItem(CustodyAsset[] custodyAssets) {
        if (custodyAssets == null) {
            return null;
        }
        List<CustodyAssetListItem> custodyAssetListItems = new ArrayList<>(custodyAssets.length);
        for (CustodyAsset custodyAsset : custodyAssets) {
            custodyAssetListItems.add(new CustodyAssetListItem(custodyAsset));
        }
        return custodyAssetListItems;
    }

    /*
        SETUP CUSTODY
     */

    private void setCustodyData(CustodyDetailsModel custody) {
        // A null custody is ignored. Each field is written only when its value is present, so a
        // missing name, value or id keeps the text already shown.
        if (custody == null) {
            return;
        }

        mCustody = custody;

        TextView name = findViewById(R.id.investment_custody_details_name);
        if (!TextUtils.isEmpty(mCustody.getName())) {
            name.setText(mCustody.getName());
        }

        TextView marketvalue = findViewById(R.id.investment_custody_details_marketvalue);
        if (mCustody.getDepositValue() != null) {
            marketvalue.setText(mCustody.getDepositValue().getLocalizedValueWithCurrency());
        }

        TextView custodyId = findViewById(R.id.investment_custody_details_id);
        if (!TextUtils.isEmpty(mCustody.getDisplayId())) {
            custodyId.setText(mCustody.getDisplayId());
        }
    }

    private void setCustodyDetailsData(CustodyDetailsModel model) {
        // Writes intraday change and available balance into the header. A positive factor such as
        // 1.2 gets "+" before its localized percent text, while zero or a negative factor shows
        // the text alone. The text colour is chosen from the same factor, and either view keeps
        // its text when its value is missing.
        TextSwitcher change = mListViewHeader.findViewById(R.id.investment_custody_details_change);
        if (model.getIntradayChange() != null && model.getIntradayChange().getFactor() != null) {
            if (model.getIntradayChange().getFactor().getFactor() <= 0.0d) {
                change.setText(model.getIntradayChange().getFactor().getLocalizedWithPercent());
            } else {
                change.setText("+" + model.getIntradayChange().getFactor().getLocalizedWithPercent());
            }
            ColorHelper.setTextColor(getActivity(), change, model.getIntradayChange().getFactor().getFactor());
        }

        TextView availableBalance = mListViewHeader.findViewById(R.id.investment_custody_details_available);
        if (model.getAvailableBalance() != null && model.getAvailableBalance() != null) {
            availableBalance.setText(model.getAvailableBalance().getLocalizedValueWithCurrency());
        }
    }
}
