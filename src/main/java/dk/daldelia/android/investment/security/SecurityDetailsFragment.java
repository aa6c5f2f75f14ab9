/*
 * Shows one security's details screen and keeps it current. Loading runs as a chain: getDetails
 * fills mSecurityDetails, onDetailsLoaded starts getExtraDetails, and onExtraDetailsLoaded starts
 * getCustodySecurities, whose result decides whether selling is offered. The buy, sell and help
 * buttons hand the loaded models to the hosting activity's Callback, and the options menu toggles
 * the security in FavoritesArchive. The security and both detail models are saved in the
 * instance-state Bundle, so a recreated fragment can redraw without refetching. While the fragment
 * is resumed, a ServerPoller calls pollback, which silently refetches the basic details when the
 * server marks them as auto-updating.
 */
package dk.daldelia.android.investment.security;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TextSwitcherHelper;
import dk.daldelia.android.investment.helper.TimelinessHelper;
import dk.daldelia.android.investment.integration.CustodyService;
import dk.daldelia.android.investment.integration.FavoritesArchive;
import dk.daldelia.android.investment.integration.SecurityDetailsService;
import dk.daldelia.android.investment.integration.ServerPoller;
import dk.daldelia.android.investment.model.CustodySecurity;
import dk.daldelia.android.investment.model.DividendComparator;
import dk.daldelia.android.investment.model.Factor;
import dk.daldelia.android.investment.model.Risk;
import dk.daldelia.android.investment.model.SecurityDetailsModel;
import dk.daldelia.android.investment.model.SecurityExtraDetails;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.model.SecurityType;
import dk.daldelia.android.investment.ui.AdjustableViewPager;
import dk.daldelia.android.investment.ui.ExpandablePanel;
import dk.daldelia.android.investment.ui.LabelValueConfiguration;
import dk.daldelia.android.investment.ui.LabelValueIconItem;
import dk.daldelia.android.investment.ui.LabelValueItem;
import dk.daldelia.android.model.LabelValuePair;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.ui.CustomViewPagerIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * Hosts the security details screen and acts as the ServerPoller's callback, so the poller can ask
 * it to refresh between onResume and onPause.
 */
public class SecurityDetailsFragment extends AbstractTaskFragment implements ServerPoller.Callback {

    /**
     * Argument key under which newInstance stores the selected security; it is prefixed with the
     * class name so it cannot clash with other keys in the same Bundle.
     */
    private static final String DATA_INVESTMENT_SECURITY_SELECTED = SecurityDetailsFragment.class.getName() + "DATA_INVESTMENT_SECURITY_SELECTED";
    /**
     * Starting chart history period, assigned in onActivityCreated before any saved state can
     * overwrite it.
     */
    private static final Integer DEFAULT_HISTORY_PERIOD = 0;

    /**
     * Instance-state keys; each one pairs a field written in onSaveInstanceState with the same
     * field read back in onActivityCreated.
     */
    private static final String DATA_SECURITY = SecurityDetailsFragment.class.getName() + "DATA_SECURITY";
    private static final String DATA_SECURITY_HISTORY = SecurityDetailsFragment.class.getName() + "DATA_SECURITY_HISTORY";
    private static final String DATA_SECURITY_HISTORY_PERIOD = SecurityDetailsFragment.class.getName() + "DATA_SECURITY_HISTORY_PERIOD";
    private static final String DATA_SECURITY_DETAILS = SecurityDetailsFragment.class.getName() + "DATA_SECURITY_DETAILS";
    private static final String DATA_SECURITY_EXTRA_DETAILS = SecurityDetailsFragment.class.getName() + "DATA_SECURITY_EXTRA_DETAILS";


    private static final String TAG = SecurityDetailsFragment.class.getName();

    /**
     * Sections that are hidden together when the extra details fail to load, so no half-filled
     * panels remain on screen.
     */
    private static final int[] EXTRA_DETAILS_CONTAINER_IDS = {
            R.id.sheets_layout,
            R.id.dividends_expandable_layout,
            R.id.information_expandable_layout
    };

    /**
     * Holdings of this security found by CustodyService; it stays null until that call succeeds
     * and is passed unchanged to Callback.sell.
     */
    private CustodySecurity[] mCustodySecurities;
    /**
     * Taken from the arguments first and replaced by the saved copy on recreation; it is the key
     * for every service call and for the favorites archive.
     */
    private SecurityModel mSecurity;
    private AdjustableViewPager mChartViewPager;
    private ChartPagerAdapter mAdapterViewPager;
    /**
     * Saved and restored with the instance state; it is reset to DEFAULT_HISTORY_PERIOD first, so
     * a fresh start always begins at 0.
     */
    private int mSelectedHistoryPeriod;

    /**
     * Basic details; once non-null, onActivityCreated skips the network fetch, and the periodic
     * refresh replaces it in place.
     */
    private SecurityDetailsModel mSecurityDetails;
    /**
     * Extra details; when non-null, onDetailsLoaded reuses it instead of fetching it again.
     */
    private SecurityExtraDetails mSecurityExtraDetails;

    private View mProgressIndicator;
    private View mExtraDetailsError;
    /**
     * Created at the end of onActivityCreated, started in onResume, suspended in onPause and
     * dropped in onDestroy; the null checks cover calls made before creation or after destruction.
     */
    private ServerPoller poller;
    /**
     * Handler bound to the thread that creates the fragment; pollback posts its refresh here so
     * the views are updated on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Builds the fragment with the chosen security stored in its arguments, which
     * onActivityCreated reads back; the security must be Serializable to fit in the Bundle.
     */
    static SecurityDetailsFragment newInstance(SecurityModel security) {
        SecurityDetailsFragment fragment = new SecurityDetailsFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(DATA_INVESTMENT_SECURITY_SELECTED, security);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Implemented by the hosting activity, which performs the actual buy, sell and help actions
     * with the data this screen has loaded.
     */
    interface Callback {
        void buy(SecurityDetailsModel security, SecurityExtraDetails securityExtraDetails, boolean showPrintedInformation);

        void sell(SecurityDetailsModel security, SecurityExtraDetails securityExtraDetails, CustodySecurity[] custodySecurities);

        void info();
    }

    private Callback listener;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The cast throws a ClassCastException if the host does not implement Callback, so an
        // unsuitable host fails as soon as it attaches.
        listener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.security_details_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        mSelectedHistoryPeriod = DEFAULT_HISTORY_PERIOD;

        mSecurity = (SecurityModel) getArguments().getSerializable(DATA_INVESTMENT_SECURITY_SELECTED);

        mExtraDetailsError = findViewById(R.id.extraDetailsError);

        mProgressIndicator = findViewById(R.id.progress_loader_layout);
        // The overlay loader starts hidden and is shown only by showProgressIndicator; the circle
        // inside it is made visible so it spins whenever the overlay appears.
        mProgressIndicator.setVisibility(View.GONE);
        findViewById(R.id.progressBarCircle).setVisibility(View.VISIBLE);

        findViewById(R.id.extraDetailsRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The retry button reruns only the extra-details request, because the basic
                // details are already on screen when that error view is visible.
                getExtraDetails();
            }
        });

        // Prepares both child views of the factor TextSwitcher with the same style and a text size
        // of 14, so switching text keeps one look.
        TextSwitcherHelper.configureSubViews(findViewById(R.id.factor), R.style.ListText_MultiLine_Secondary, 14);

        View buyButton = findViewById(R.id.investment_security_details_buy);
        // The buy and sell buttons are null-checked because the inflated layout may lack them; the
        // help icon below is used without a check.
        if (buyButton != null) {
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.buy(mSecurityDetails, mSecurityExtraDetails, true);
                }
            });
        }

        View sellButton = findViewById(R.id.investment_security_details_sell);
        if (sellButton != null) {
            sellButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.sell(mSecurityDetails, mSecurityExtraDetails, mCustodySecurities);
                }
            });
        }

        ImageView helpButton = (ImageView) findViewById(R.id.helpIcon);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.info();
            }
        });

        // Tapping anywhere on the dividends section opens or closes its expandable panel; the
        // information section below works the same way.
        final ViewGroup dividendsLayout = (ViewGroup) findViewById(R.id.dividends_expandable_layout);
        if (dividendsLayout != null) {
            dividendsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExpandablePanel panel = (ExpandablePanel) dividendsLayout.findViewById(R.id.expandablePanel);
                    panel.togglePanel();
                }
            });
        }

        final ViewGroup informationLayout = (ViewGroup) findViewById(R.id.information_expandable_layout);
        if (informationLayout != null) {
            informationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExpandablePanel panel = (ExpandablePanel) informationLayout.findViewById(R.id.expandablePanel);
                    panel.togglePanel();
                }
            });
        }

        // Saved values take precedence over the arguments, so after recreation the restored
        // security and models are used.
        if (savedInstanceState != null) {
            mSecurity = (SecurityModel) savedInstanceState.getSerializable(DATA_SECURITY);
            mSelectedHistoryPeriod = savedInstanceState.getInt(DATA_SECURITY_HISTORY_PERIOD);
            mSecurityDetails = (SecurityDetailsModel) savedInstanceState.getSerializable(DATA_SECURITY_DETAILS);
            mSecurityExtraDetails = (SecurityExtraDetails) savedInstanceState.getSerializable(DATA_SECURITY_EXTRA_DETAILS);
        }

        // Without saved details the chain starts with a network fetch; with them, onDetailsLoaded
        // redraws from memory and fetches extra details only if they are missing too.
        if (mSecurityDetails == null) {
            getDetails();
        } else {
            onDetailsLoaded();
        }
        // The poller is created after the first load is triggered but before onResume, which is
        // where it is started.
        poller = new ServerPoller(this, 15000);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_SECURITY, mSecurity);
        outState.putSerializable(DATA_SECURITY_DETAILS, mSecurityDetails);
        outState.putInt(DATA_SECURITY_HISTORY_PERIOD, mSelectedHistoryPeriod);
        outState.putSerializable(DATA_SECURITY_EXTRA_DETAILS, mSecurityExtraDetails);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        final MenuItem favoriteMenuItem = menu.findItem(R.id.action_favorite);
        if (mSecurity != null && FavoritesArchive.getInstance().isFavorite(mSecurity.getId())) {
            favoriteMenuItem.setIcon(getRatingOnDrawable());
            favoriteMenuItem.setTitle(R.string.investment_favorite_remove_contentDescription);
        } else {
            favoriteMenuItem.setIcon(getRatingOffDrawable());
            favoriteMenuItem.setTitle(R.string.investment_favorite_add_contentDescription);
        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_favorite) {
            // Adds the security if it is not a favorite and removes it otherwise, then updates the
            // icon and title to match and confirms the change with a short toast.
            if (mSecurity != null && !FavoritesArchive.getInstance().isFavorite(mSecurity.getId())) {
                FavoritesArchive.getInstance().addFavorite(mSecurity);
                item.setIcon(getRatingOnDrawable());
                item.setTitle(R.string.investment_favorite_remove_contentDescription);
                Toast.makeText(getActivity(), R.string.investment_favorite_added, Toast.LENGTH_SHORT).show();
            } else {
                FavoritesArchive.getInstance().deleteFavorite(mSecurity.getId());
                item.setIcon(getRatingOffDrawable());
                item.setTitle(R.string.investment_favorite_add_contentDescription);
                Toast.makeText(getActivity(), R.string.investment_favorite_removed, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the filled star tinted white; SRC_ATOP keeps the icon's shape and replaces its color.
     */
    private Drawable getRatingOnDrawable() {
        Drawable drawable = getResources().getDrawable(R.drawable.ic_star_black_24dp);
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    /**
     * Loads the outlined star with the same white tint, shown when the security is not a favorite.
     */
    private Drawable getRatingOffDrawable() {
        Drawable drawable = getResources().getDrawable(R.drawable.ic_star_border_black_24dp);
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    @Override
    public void pollback(int bookmark) {
        if (shouldPoll()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the handler's thread, so updateDetails and the view changes in
                    // displayDetails happen there and not on the poller's caller.
                    updateDetails();
                }
            });
        }
    }

    @Override
    public void onResume() {
        // Starts or resumes polling each time the screen becomes visible; onPause suspends it.
        super.onResume();
        if (poller != null) {
            poller.run();
        }
    }

    private boolean shouldPoll() {
        // Polling refreshes only when the loaded details have properties and those properties have
        // auto-update set; before the first load it returns false.
        return mSecurityDetails != null && mSecurityDetails.getProperties() != null && mSecurityDetails.getProperties().getAutoUpdate();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (poller != null) {
            poller.suspend();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        poller = null;
    }

    /**
     * Background refresh of the basic details, using true as the last argument where the initial
     * load passes false; it never touches the progress overlay and redraws only the basic details.
     */
    private void updateDetails() {
        SecurityDetailsService.getDetails(new AbstractResponseListener<SecurityDetailsModel>(this) {
            @Override
            public void success(SecurityDetailsModel result) {
                mSecurityDetails = result;
                displayDetails();
            }

            @Override
            public void done() {
                // Reports the end of each refresh round to the poller, whether the request
                // succeeded or failed.
                poller.done();
            }
        }, mSecurity, true);
    }

    /**
     * Initial load; returns at once while another task is running, so repeated calls do not stack
     * requests.
     */
    private void getDetails() {
        if (isRunning()) {
            return;
        }

        runAndShowProgressIndicator();

        SecurityDetailsService.getDetails(new AbstractResponseListener<SecurityDetailsModel>(this) {

            // Set on success so that done does not stop the progress a second time after success
            // has already stopped it.
            boolean stopHandled = false;

            @Override
            public void success(SecurityDetailsModel result) {
                stopHandled = true;
                // Progress is stopped before onDetailsLoaded runs, ahead of the isRunning() check
                // in getExtraDetails that the chained request must pass.
                stopAndHideProgressIndicator();
                mSecurityDetails = result;
                onDetailsLoaded();
            }

            @Override
            public void done() {
                if (!stopHandled) {
                    stopAndHideProgressIndicator();
                }
            }
        }, mSecurity, false);
    }

    /**
     * Extra details are fetched or reused before the basic details are drawn; both paths end in
     * displayDetails, so the name, price and charts appear even while extra details are still
     * loading.
     */
    private void onDetailsLoaded() {
        if (mSecurityExtraDetails == null) {
            getExtraDetails();
        } else {
            onExtraDetailsLoaded();
        }
        displayDetails();
    }

    /**
     * The scroll area becomes visible only from onExtraDetailsLoaded or onExtraDetailsError, so
     * the page appears only after extra details either arrive or fail.
     */
    private void showUi() {
        findViewById(R.id.details_scroller).setVisibility(View.VISIBLE);
    }

    @Override
    protected void showProgressIndicator() {
        mProgressIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideProgressIndicator() {
        mProgressIndicator.setVisibility(View.GONE);
    }

    /**
     * Hides any earlier error view before retrying; it returns early, leaving the error view as it
     * was, if a task is still running.
     */
    private void getExtraDetails() {
        if (isRunning()) {
            return;
        }

        runAndShowProgressIndicator();

        mExtraDetailsError.setVisibility(View.GONE);
        SecurityDetailsService.getExtraDetails(new AbstractResponseListener<SecurityExtraDetails>(this) {

            private boolean stopHandled = false;

            @Override
            public void success(SecurityExtraDetails result) {
                mSecurityExtraDetails = result;
                stopHandled = true;
                stopAndHideProgressIndicator();
                onExtraDetailsLoaded();
            }

            @Override
            public void error(NetworkError error, SecurityExtraDetails result) {
                onExtraDetailsError();
            }

            @Override
            public void done() {
                if (!stopHandled) {
                    stopAndHideProgressIndicator();
                }
            }
        }, mSecurity, false);
    }

    /**
     * Starts the custody lookup, then decides trading. Trading requires the service configuration
     * to enable investment trade; if extra details exist, their tradable flag also has to be true.
     * For example, with trade enabled and a security that is not tradable, an alert is shown and
     * the buy and sell buttons stay hidden.
     */
    private void onExtraDetailsLoaded() {
        getCustodySecurities();
        ServiceConfiguration serviceConfiguration = MobilebankConfiguration.getInstance().getServiceConfiguration();
        boolean isTrade = serviceConfiguration != null && serviceConfiguration.getInvestment() != null && serviceConfiguration.getInvestment().isTrade();
        if (isTrade && mSecurityExtraDetails != null) {
            if (!mSecurityExtraDetails.isTradable()) {
                showAlertDialog(R.string.investment_security_not_tradable_title, R.string.investment_security_not_tradable_information);
            }
            isTrade = mSecurityExtraDetails.isTradable();
        }
        mExtraDetailsError.setVisibility(View.GONE);
        findViewById(R.id.investment_security_details_buy_sell_container).setVisibility(isTrade ? View.VISIBLE : View.GONE);
        findViewById(R.id.investment_security_details_buy_button_container).setVisibility(isTrade ? View.VISIBLE : View.GONE);
        // Sell is always hidden at this point; only onCustodySecuritiesLoaded makes it visible
        // again, once holdings are found.
        findViewById(R.id.investment_security_details_sell_button_container).setVisibility(View.GONE);
        displayExtraDetails();
        showUi();
    }

    /**
     * Hides the sheets, dividends and information sections and shows the retry view, while still
     * showing the basic details.
     */
    private void onExtraDetailsError() {
        for (int containerId : EXTRA_DETAILS_CONTAINER_IDS) {
            findViewById(containerId).setVisibility(View.GONE);
        }
        mExtraDetailsError.setVisibility(View.VISIBLE);
        showUi();
    }

    /**
     * Asks CustodyService for holdings of this security; like the other loaders, it does nothing
     * if a task is already running.
     */
    private void getCustodySecurities() {
        if (isRunning()) {
            return;
        }

        runAndShowProgressIndicator();

        CustodyService.hasSecurity(new AbstractResponseListener<CustodySecurity[]>(this) {

            private boolean stopHandled = false;

            @Override
            public void success(CustodySecurity[] result) {
                mCustodySecurities = result;
                stopHandled = true;
                stopAndHideProgressIndicator();
                onCustodySecuritiesLoaded();
            }

            @Override
            public void done() {
                if (!stopHandled) {
                    stopAndHideProgressIndicator();
                }
            }
        }, mSecurity);
    }

    /**
     * Reveals sell only when at least one holding came back; a null or empty result leaves it
     * hidden. It does not check the trade decision made in onExtraDetailsLoaded.
     */
    private void onCustodySecuritiesLoaded() {
        if (mCustodySecurities != null && mCustodySecurities.length > 0) {
            findViewById(R.id.investment_security_details_sell_button_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the basic details; it is called both after the first load and after each poll, so
     * every step must be safe to repeat.
     */
    private void displayDetails() {
        setText(R.id.securityName, mSecurityDetails.getName());
        setText(R.id.isin, mSecurityDetails.getIsin());

        if (mSecurityDetails.getValue() != null) {
            setText(R.id.price, mSecurityDetails.getValue().getLocalizedValueWithCurrency());
        }

        // The timeliness icon uses a neutral color unless there is an intraday change, in which
        // case it takes the factor's color, matching the text color of the change.
        Integer timelinessColor = ColorHelper.getNeutralAmountColor(getContext());
        TextSwitcher factorRate = (TextSwitcher) findViewById(R.id.factor);
        if (factorRate != null) {
            if (mSecurityDetails.getIntradayChange() != null) {
                Factor factor = mSecurityDetails.getIntradayChange().getFactor();
                factorRate.setVisibility(View.VISIBLE);
                factorRate.setText(factor.getLocalizedWithPercentAndPlus());
                ColorHelper.setTextColor(getActivity(), factorRate, factor.getFactor());
                timelinessColor = ColorHelper.getFactorColor(getActivity(), factor);
            } else {
                // INVISIBLE rather than GONE keeps the factor's space in the layout, so the
                // neighbouring views do not shift when a change appears later.
                factorRate.setVisibility(View.INVISIBLE);
            }
        }
        ImageView timelinessIndicator = (ImageView) findViewById(R.id.timelinessIndicator);
        if (timelinessIndicator != null) {
            timelinessIndicator.setImageDrawable(TimelinessHelper.getTimelinessDrawable(getContext(), mSecurityDetails.getDelay(), timelinessColor));
        }
        setText(R.id.timeliness, TimelinessHelper.getTimelinessText(getContext(), mSecurityDetails.getDelay()));

        if (mSecurityDetails.getLastTraded() != null) {
            setText(R.id.updated, mSecurityDetails.getLastTraded().getDisplayValue());
        }

        // Charts are shown only when the details' properties allow history; otherwise the whole
        // charts container is removed from the layout.
        if (hasHistory()) {
            setUpChartViewPager();
            // Resets the container to full width and content height each time charts are shown.
            findViewById(R.id.chartsContainer).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            displayMarketDepth(mSecurityDetails);
        } else {
            View chartsContainer = findViewById(R.id.chartsContainer);
            if (chartsContainer != null) {
                chartsContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the three extra-detail sections; each section returns early when its data is missing,
     * so the order here does not matter.
     */
    private void displayExtraDetails() {
        displayInformation();
        displayDividends();
        displaySheetLinks();
    }

    /**
     * Reads the history flag from the details' properties; false while no details are loaded.
     */
    private boolean hasHistory() {
        return mSecurityDetails != null && mSecurityDetails.getProperties().getHistory();
    }

    /**
     * Builds the information grid: plain label/value pairs become short fields set two per row,
     * while risk, fund type and free-text information become long fields with one row each. For
     * example, 5 details give 3 short rows, the last holding a single field, followed by up to 3
     * long rows.
     */
    private void displayInformation() {
        if (mSecurityExtraDetails == null) {
            return;
        }

        findViewById(R.id.information_expandable_layout).setVisibility(View.VISIBLE);
        List<LabelValuePair> details = mSecurityExtraDetails.getDetails();
        List<LabelValueConfiguration> longFields = new ArrayList<LabelValueConfiguration>();
        List<LabelValueConfiguration> shortFields = new ArrayList<LabelValueConfiguration>();
        for (LabelValuePair detail : details) {
            shortFields.add(new LabelValueConfiguration(detail.getLabel(), detail.getValue()));
        }
        if (mSecurityExtraDetails.getRisk() != null) {
            Risk risk = mSecurityExtraDetails.getRisk();
            // Risk is the only field given a tint color, which makes addField render it as an icon
            // item.
            longFields.add(new LabelValueConfiguration(getString(R.string.investment_securitydetails_risk_label), risk.getDescription(), ColorHelper.convertRiskColorToColor(risk.getColorCode())));
        }
        if (StringUtils.hasText(mSecurityExtraDetails.getFundTypeName())) {
            longFields.add(new LabelValueConfiguration(getString(R.string.investment_securitydetails_fundtype_label), mSecurityExtraDetails.getFundTypeName()));
        }
        if (StringUtils.hasText(mSecurityExtraDetails.getInformation())) {
            longFields.add(new LabelValueConfiguration(getString(R.string.investment_securitydetails_information), mSecurityExtraDetails.getInformation()));
        }
        LinearLayout infors = (LinearLayout) findViewById(R.id.information);
        if (infors != null) {
            // Clears earlier rows so that a repeated call rebuilds the grid instead of appending
            // to it.
            infors.removeAllViews();
            layoutFields(infors, shortFields, 2);
            layoutFields(infors, longFields, 1);
        }
    }

    /**
     * A numberOfFieldsPerRow of 1 gives one field per row; any other value pairs fields two per
     * row, and an odd final field sits alone.
     */
    private void layoutFields(ViewGroup parent, List<LabelValueConfiguration> fields, int numberOfFieldsPerRow) {
        if (numberOfFieldsPerRow == 1) {
            for (int i = 0; i < fields.size(); i++) {
                LinearLayout fieldsRow = new LinearLayout(getActivity());
                fieldsRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                addField(fields.get(i), fieldsRow);
                parent.addView(fieldsRow);
            }
        } else {
            for (int i = 0; i < fields.size(); i += 2) {
                LinearLayout fieldsRow = new LinearLayout(getActivity());
                fieldsRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                addField(fields.get(i), fieldsRow);
                if ((i + 1) < fields.size()) {
                    addField(fields.get(i + 1), fieldsRow);
                }
                parent.addView(fieldsRow);
            }
        }
    }

    /**
     * Trims the label and value, then picks the icon item when an image resource id or a tint
     * color is non-zero; only the tint is passed on, and the image resource id is not.
     */
    private void addField(LabelValueConfiguration field, LinearLayout addToView) {
        String label = field.getLabel().trim();
        String value = field.getValue().trim();
        if (field.getImageResourceId() != 0 || field.getTintColor() != 0) {
            LabelValueIconItem labelValueItem = new LabelValueIconItem(getActivity(), label, value, field.getTintColor());
            addLabelValueView(labelValueItem, addToView);
        } else {
            LabelValueItem labelValueItem = new LabelValueItem(getActivity(), label, value);
            addLabelValueView(labelValueItem, addToView);
        }
    }

    /**
     * Wraps each item in a cell of zero width and weight 1, so the cells in a row share its width
     * equally: two fields each take half, and a single field fills the row.
     */
    private void addLabelValueView(LinearLayout labelValueItem, LinearLayout addToView) {
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        linearLayout.addView(labelValueItem);
        addToView.addView(linearLayout);
    }

    /**
     * Returns early without showing the section when there is no extra data, no dividends view, or
     * an empty or null dividend list.
     */
    private void displayDividends() {
        if (mSecurityExtraDetails == null) {
            return;
        }

        ViewGroup dividendsList = (ViewGroup) findViewById(R.id.dividends);
        if (dividendsList == null) {
            return;
        }

        if (mSecurityExtraDetails.getDividends() == null || mSecurityExtraDetails.getDividends().size() == 0) {
            return;
        }

        ViewGroup dividendsLayout = (ViewGroup) findViewById(R.id.dividends_expandable_layout);

        // Only shares and funds reveal the dividends section; for other types the rows are still
        // built but stay hidden.
        if (mSecurityDetails.getSecurityType().equals(SecurityType.SHARE) || mSecurityDetails.getSecurityType().equals(SecurityType.FUND)) {
            dividendsLayout.setVisibility(View.VISIBLE);
        }

        // Clears the list before adding the header and rows, so a repeat call does not duplicate
        // them.
        dividendsList.removeAllViews();

        // Add header
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.dividends_header, dividendsList, false);
        dividendsList.addView(header);

        // Sorts the model's own list in place, so the stored extra details keep this order
        // afterwards.
        Collections.sort(mSecurityExtraDetails.getDividends(), new DividendComparator());
        DividendsAdapter adapter = new DividendsAdapter(getActivity(), mSecurityExtraDetails.getDividends());
        int numberOfItems = mSecurityExtraDetails.getDividends().size();
        for (int i = 0; i < numberOfItems; i++) {
            // Each row is created fresh, with no view to reuse and no parent, and added straight
            // into the layout, since this is a plain layout and not a recycling list.
            dividendsList.addView(adapter.getView(i, null, null));
        }
    }

    /**
     * Fills the sheet-link list; the same early returns and the same share and fund visibility
     * rule apply as for dividends.
     */
    private void displaySheetLinks() {
        if (mSecurityExtraDetails == null) {
            return;
        }

        ViewGroup sheetsList = (ViewGroup) findViewById(R.id.sheets_list);
        if (sheetsList == null) {
            return;
        }

        if (mSecurityExtraDetails.getLinks() == null || mSecurityExtraDetails.getLinks().size() == 0) {
            return;
        }

        ViewGroup sheetsLayout = (ViewGroup) findViewById(R.id.sheets_layout);
        if (mSecurityDetails.getSecurityType().equals(SecurityType.SHARE) || mSecurityDetails.getSecurityType().equals(SecurityType.FUND)) {
            sheetsLayout.setVisibility(View.VISIBLE);
        }

        sheetsList.removeAllViews();
        SheetAdapter adapter = new SheetAdapter(getActivity(), mSecurityExtraDetails.getLinks());
        int numberOfItems = mSecurityExtraDetails.getLinks().size();
        for (int i = 0; i < numberOfItems; i++) {
            sheetsList.addView(adapter.getView(i, null, null));
        }
    }

    /**
     * Builds the chart pager only once per pager view: a later poll that finds the same pager with
     * an adapter already set returns early, so the pages and their state survive refreshes.
     */
    private void setUpChartViewPager() {
        AdjustableViewPager chartViewPager = (AdjustableViewPager) findViewById(R.id.chartViewPager);
        if (chartViewPager == mChartViewPager && mAdapterViewPager != null) {
            return;
        }
        mChartViewPager = chartViewPager;
        mChartViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Re-measures the newly selected page so the pager can adjust its height to that
                // page's content.
                mChartViewPager.reMeasureCurrentPage(mChartViewPager.getCurrentItem());
            }
        });
        // Child fragment manager, because the chart pages are fragments nested inside this
        // fragment.
        mAdapterViewPager = new ChartPagerAdapter(getChildFragmentManager(), mSecurityDetails, mSecurity);
        mChartViewPager.setAdapter(mAdapterViewPager);
        // Keeps up to three pages on each side of the current one alive, so swiping does not
        // recreate the chart pages.
        mChartViewPager.setOffscreenPageLimit(3);

        CustomViewPagerIndicator indicator = (CustomViewPagerIndicator) findViewById(R.id.viewPagerIndicator);
        indicator.setViewPager(mChartViewPager);
        mChartViewPager.setContentDescription(getString(R.string.investment_charts_contentDescription));
    }

    /**
     * The parameter shadows the field of the same name; the caller passes that field. The
     * adapter's page at index 1 is updated only if it is a SecurityMarketDepthFragment, so a
     * different page type there is ignored.
     */
    private void displayMarketDepth(SecurityDetailsModel mSecurityDetails) {
        if (mSecurityDetails == null) {
            return;
        }

        Fragment marketDepthFragment = mAdapterViewPager.getItem(1);

        if (marketDepthFragment instanceof SecurityMarketDepthFragment) {
            ((SecurityMarketDepthFragment) marketDepthFragment).updateChart(mSecurityDetails);
        }
    }

}
