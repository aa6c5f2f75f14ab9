/*
 * Shows the offline block-card screen: a list of phone rows, each with a button that opens the
 * number, and a body text, all chosen by the BlockCardState held in
 * BlockcardConfigurationProvider. When the user is logged in, the app configuration comes from the
 * session. Otherwise it is fetched through CoreService and cached on disc on success; on failure
 * it is read back from that cache, and an alert appears only when no cache exists. onCreateView
 * must run before onActivityCreated, because the rows are added to the container it finds.
 */
package dk.daldelia.android.wallet.blockcard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.CoreService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;
import dk.daldelia.android.wallet.R;
import dk.daldelia.android.wallet.model.CallHolder;

import org.springframework.util.StringUtils;

/**
 * Blockcard offline Fragment
 */
public class BlockCardOfflineFragment extends AbstractTaskFragment {

    /**
     * Source of the phone numbers and body text, set from the session, the network reply or the
     * disc cache; it has to be set before createOfflineView reads it.
     */
    private AppConfigurationModel mAppConfigurationModel;

    // View on which to add items
    private ViewGroup mBlockCardContainer;

    public static BlockCardOfflineFragment newInstance() {
        return new BlockCardOfflineFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // The layout differs per state, for example DKState and NOState inflate different layouts.
        // Every such layout must contain blockcard_listview, and the provider must have been given
        // a configuration before this runs, or these chained calls fail on null.
        int widgetOfflineLayout = BlockcardConfigurationProvider.getBlockcardConfiguration().getBlockCardState().getWidgetOfflineLayout();

        View content = LayoutInflater.from(getContext()).inflate(widgetOfflineLayout, container, false);

        mBlockCardContainer = (ViewGroup) content.findViewById(R.id.blockcard_listview);

        // Set padding
        int padding = (int)
                ((getResources().getDimension(dk.daldelia.android.account.R.dimen.padding) +
                        getResources().getDimension(dk.daldelia.android.account.R.dimen.listview_item_padding))
                        / getResources().getDisplayMetrics().density);

        // Both dimensions are read in pixels, summed and divided by the density, and the result is
        // applied as pixel padding on all four sides. For example, 16px + 8px on a density-2
        // screen gives (int) 12.0 = 12.
        mBlockCardContainer.setPadding(padding, padding, padding, padding);

        return content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When logged in, the session already holds the configuration, so no request is made and
        // the view is built right away.
        if (MobilebankApplication.isLoggedIn()) {
            // Use data from session
            mAppConfigurationModel = AbstractService.getSessionHandler()
                    .getAppConfiguration();
            createOfflineView();
        }
        else {
        	// Load data from network
            loadAppConfiguration();
        }
    }

    /**
     * Generates the view from the app configuration
     */
    private void createOfflineView() {

    	BlockCardState blockCardState = BlockcardConfigurationProvider.getBlockcardConfiguration().getBlockCardState();
        // StringUtils.hasText rejects null, empty and whitespace-only numbers, so call holders
        // without a usable number get no row.
        for (CallHolder callHolder : blockCardState.getCallHolderList(getContext(), mAppConfigurationModel)) {
        	if(StringUtils.hasText(callHolder.getNumber())) {
        		mBlockCardContainer.addView(createCallHolderView(callHolder));
        	}
        }
        // FOState fills the label's format placeholder with its bank-service number; DKState,
        // NOState, SEState and EikaState leave the text as laid out.
        blockCardState.formatMessage(findViewById(R.id.blockcard_offline_bodytext), R.string.blockCard_info_offline_label_android, mAppConfigurationModel);
    }

    /**
     * Generate the callholder view
     * @param callHolder the data
     * @return view representing data
     */
	private View createCallHolderView(final CallHolder callHolder) {
		// Inflated against mBlockCardContainer without attaching, so the row takes that parent's
		// layout params; createOfflineView adds it afterwards.
		View callview = LayoutInflater.from(getContext()).inflate(R.layout.blockcard_call_item, mBlockCardContainer, false);

		ViewHolder.getTextView(callview, R.id.blockcard_call_item_text).setText(callHolder.getNumber());
		ViewHolder.getTextView(callview, R.id.blockcard_call_item_hint).setText(callHolder.getName());
		// The tap hands a tel: URI, built from the number exactly as stored, to whichever app
		// handles ACTION_VIEW for it.
		ViewHolder.get(callview, R.id.blockCard_phone_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
		                Uri.parse("tel:" + callHolder.getNumber()));
		        startActivity(intent);
			}
		});
		return callview;
	}

    /**
     * Loads the data from network and generates view
     */
    private void loadAppConfiguration() {

        // A second call while a request is in flight returns here, so only one request and one set
        // of rows come from it.
        if (isRunning()) {
            return;
        }

        running();

        CoreService.getAppConfiguration(new AbstractResponseListener<AppConfigurationModel>(this) {

            @Override
            public void success(AppConfigurationModel appConfigurationModel) {

                // A fresh reply replaces any earlier value and is then written to the same cache
                // file the widget reads, so both screens share the last configuration that loaded.
                mAppConfigurationModel = appConfigurationModel;
                createOfflineView();
                
                // Cache data
                BlockCardWidget.saveAppConfigurationToDisc(appConfigurationModel);
            }

            @Override
            public void error(NetworkError networkError,
                    AppConfigurationModel appConfigurationModel) {

            	// Try and load old cached view from disc
            	mAppConfigurationModel = BlockCardWidget.loadAppConfigurationFromDisc();
            	// Null means the cache file is missing or could not be read; only then does the
            	// network error reach the user.
            	if (mAppConfigurationModel != null) {
            		createOfflineView();
            	}
            	else {
            		showAlertDialog(getString(R.string.app_noNetwork_title_error), networkError.getMessage());
            	}
            }

            @Override
            public void done() {
                super.done();
                // stopped() runs after super.done() on both success and error, ending the run that
                // running() began before the request.
                stopped();
            }
        });
    }
}
