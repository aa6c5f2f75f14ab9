/*
 * A widget that shows the same block-card phone rows as the offline fragment, and offers one
 * action that opens BlockCardOfflineActivity. onWidgetCreated takes the app configuration from the
 * session when logged in and otherwise requests it. createOfflineView turns the configuration into
 * rows, body text and card images chosen by the configured BlockCardState. The static
 * loadAppConfigurationFromDisc and saveAppConfigurationToDisc share one private cache file with
 * BlockCardOfflineFragment, so a configuration fetched by either screen can serve the other when
 * the network fails. A failed request with no cache shows a message whose click retries.
 */
package dk.daldelia.android.wallet.blockcard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.CoreService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.util.ObjectMapperUtils;
import dk.daldelia.android.wallet.R;
import dk.daldelia.android.wallet.model.CallHolder;
import dk.daldelia.android.widget.AbstractWidget;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.springframework.util.StringUtils;

public class BlockCardWidget extends AbstractWidget {

    /**
     * One file in the app's private storage; each save replaces it and each load reads it whole,
     * so it holds only the latest configuration.
     */
    private static final String APP_CONFIGURATION_FILE_NAME = "AppConfigurationCache.data";
    private static final String TAG = BlockCardWidget.class.getSimpleName() + ".TAG";

    /**
     * Null until the session, a network reply or the cache supplies it; createOfflineView tries
     * the cache itself while it is still null.
     */
    private AppConfigurationModel mAppConfigurationModel;

    // View on which to add items
    private ViewGroup mBlockCardContainer;
    
    public BlockCardWidget(String contentId,
            boolean requiredLogin,
            Map<String, Object> properties) {
        super(contentId, requiredLogin, properties);
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return 0;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return null;
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {

    	// The layout comes from the configured state and must contain blockcard_listview. The
    	// provider must already hold a configuration, or this chain fails on null.
    	int widgetOfflineLayout = BlockcardConfigurationProvider.getBlockcardConfiguration().getBlockCardState().getWidgetOfflineLayout();
    	
        View content = LayoutInflater.from(getContext()).inflate(widgetOfflineLayout, container, false);

        mBlockCardContainer = (ViewGroup) content.findViewById(R.id.blockcard_listview);

        return content;

    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel serviceConfiguration) {
        return true;
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);

        if (isLoggedIn()) {
            // Use data from session
            mAppConfigurationModel = AbstractService.getSessionHandler()
                    .getAppConfiguration();
            createOfflineView();
        }
        else {
            loadAppConfiguration();
        }
    }

    private void createOfflineView() {

    	BlockCardState blockCardState = BlockcardConfigurationProvider.getBlockcardConfiguration().getBlockCardState();
    	// A null model can arrive here from the logged-in path when the session holds none, so the
    	// disc cache is tried before giving up.
    	if (mAppConfigurationModel == null) {
        	mAppConfigurationModel = loadAppConfigurationFromDisc();
    	}
    	
    	// With no model from any source, the method returns before touching the views, and the
    	// inflated layout stays without rows.
    	if (mAppConfigurationModel == null) {
    		return;
    	}

        // StringUtils.hasText skips null, empty and whitespace-only numbers, so those call holders
        // get no row.
        for (CallHolder callHolder : blockCardState.getCallHolderList(getContext(), mAppConfigurationModel)) {
        	if(StringUtils.hasText(callHolder.getNumber())) {
        		mBlockCardContainer.addView(createCallHolderView(callHolder));
        	}
        }
        blockCardState.formatMessage(findViewById(R.id.blockcard_offline_bodytext), R.string.blockCard_info_offline_label_android, mAppConfigurationModel);
        // NAFState and TwoCardsState look up an image inside blockcard_offline_cardTypes and make
        // it visible, so their layout must contain that container and image id. The other states
        // leave it unchanged.
        blockCardState.setupCorrectImages(findViewById(R.id.blockcard_offline_cardTypes));
    }

	private View createCallHolderView(final CallHolder callHolder) {
		// The widget container is used only to supply layout params, since the row is not attached
		// here; createOfflineView adds it to mBlockCardContainer.
		View callview = LayoutInflater.from(getContext()).inflate(R.layout.blockcard_call_item, getWidgetContainerView(), false);
		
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
    
    @Override
    public CharSequence getTitle() {
        return getResources().getString(getTitleResourceId());
    }

    private int getTitleResourceId() {
        return R.string.blockCard_title;
    }

    private void loadAppConfiguration() {

        // Returns at once while a request is running, so repeated retry clicks during a load do
        // not start a second request.
        if (isRunning()) {
            return;
        }

        running();

        // The listener is given a click handler that calls this method again, so the request can
        // be repeated from the listener's own error handling.
        CoreService.getAppConfiguration(new WidgetResponseListener<AppConfigurationModel>(this, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadAppConfiguration();
            }
        }) {

            @Override
            public void success(AppConfigurationModel appConfigurationModel) {

                mAppConfigurationModel = appConfigurationModel;
                createOfflineView();
                
                // Cache data
                BlockCardWidget.saveAppConfigurationToDisc(appConfigurationModel);
            }

            @Override
            public void error(NetworkError networkError,
                    AppConfigurationModel appConfigurationModel) {

            	// On any network error the cached configuration is tried first; a cache hit builds
            	// the rows as if the request had succeeded.
            	mAppConfigurationModel = BlockCardWidget.loadAppConfigurationFromDisc();
            	if (mAppConfigurationModel != null) {
            		createOfflineView();
            	}
            	else {
            		// With no cache, the error text is shown with a click handler that calls
            		// loadAppConfiguration again.
            		setGenericMessage(networkError.getMessage(), new View.OnClickListener() {

            			@Override
            			public void onClick(View v) {
            				loadAppConfiguration();
            			}
            		});
            	}
            }

            @Override
            public void done() {
                super.done();
                // Qualified with BlockCardWidget.this because an unqualified done() inside this
                // anonymous listener would call the listener's own method, not the widget's.
                BlockCardWidget.this.done();
            }
        });
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {

        ArrayList<WidgetAction> actions = new ArrayList<WidgetAction>();
        // The single action opens the offline activity and uses the same title string as the
        // widget as its label.
        actions.add(new WidgetAction() {

            @Override
            public Intent getAction() {
                return BlockCardOfflineActivity.getLauncherIntent(context);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(getTitleResourceId());
            }

            @Override
            public int getOverviewCount(Overview overview) {
                // No count shown
                return -1;
            }
        });
        return actions;
    }

    /**
     * Returns the cached configuration, or null when the file is missing or cannot be parsed; no
     * exception escapes to the caller.
     */
    protected final static AppConfigurationModel loadAppConfigurationFromDisc() {

        FileInputStream fis = null;
        AppConfigurationModel appConfigurationModel = null;

        try {
            fis = MobilebankApplication.getMobilbankApplication().getApplicationContext()
                    .openFileInput(APP_CONFIGURATION_FILE_NAME);

            if (fis != null) {
                appConfigurationModel = ObjectMapperUtils.getObjectMapper()
                        .readValue(fis, AppConfigurationModel.class);
            }
        }
        catch (FileNotFoundException e) {
            // A missing file is expected before the first successful save, and the method then
            // returns null.
            Log.w(TAG, "File not found", e);
        }
        catch (Exception e) {
            // Any other failure, such as content that no longer maps to AppConfigurationModel, is
            // logged, and the method also returns null.
            Log.w(TAG, "Error getting AppConfiguration from Disc", e);
        }
        finally {
            // The stream is closed in finally so it is released whether parsing succeeded or
            // threw.
            if(fis != null) {
                try {
                    fis.close();
                }
                catch (IOException e) {
                   e.printStackTrace();
                }
            }
        }
        return appConfigurationModel;
    }

    /**
     * Writes the configuration as JSON through the shared object mapper, with MODE_PRIVATE
     * replacing any previous file. Failures are only logged, so a failed cache write does not
     * interrupt the success path that called it.
     */
    protected final static void saveAppConfigurationToDisc(AppConfigurationModel appConfigurationModel) {
        FileOutputStream fos;
        try {
            fos = MobilebankApplication.getMobilbankApplication().getApplicationContext()
                    .openFileOutput(APP_CONFIGURATION_FILE_NAME, Context.MODE_PRIVATE);
            ObjectMapperUtils.getObjectMapper().writeValue(fos, appConfigurationModel);
            fos.flush();
            fos.close();
        }
        catch (Exception e) {
            Log.e(TAG, "Error saving AppConfiguration to Disc", e);
        }

    }

}
