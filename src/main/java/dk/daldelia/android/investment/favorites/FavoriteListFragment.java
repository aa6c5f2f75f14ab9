/*
 * Shows the user's favorite securities with their latest quotes. Favorites are read from
 * FavoritesArchive and grouped by source, and one quote request is sent per source. Each response
 * copies quote data onto the matching favorites and rebuilds the list, and the last request to
 * finish ends the progress task. A favorites change posts a reload, which is deferred while
 * requests are in flight and run once they have all completed. mSecurities, mPendingRequests and
 * mReloadPending are shared between these callbacks.
 */
package dk.daldelia.android.investment.favorites;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.OnFavoritesChanged;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.integration.FavoritesArchive;
import dk.daldelia.android.investment.integration.SecuritySearchService;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.security.SecurityDetailsActivity;
import dk.daldelia.android.ui.RecyclerListItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteListFragment extends AbstractTaskFragment implements OnFavoritesChanged, FavoritesListRecyclerAdapter.Callback
{
    private View mEmptyView;
    private RecyclerView mRecyclerView;
    private Handler mHandler = new Handler();
    private ArrayList<SecurityModel> mSecurities;
    /**
     * Count of quote requests not yet done; set to the number of sources before sending and
     * counted down in each done callback.
     */
    private int mPendingRequests;
    /**
     * Set when a reload is requested during loading; the last done callback clears it and reloads.
     */
    private boolean mReloadPending;

    public static FavoriteListFragment newInstance()
    {
        return new FavoriteListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.favorites_widget, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);


        mRecyclerView = (RecyclerView) findViewById(R.id.favoritesListWidgetRecyclerView);
        mEmptyView = findViewById(android.R.id.empty);
        mRecyclerView.addItemDecoration(new RecyclerListItemDecoration(getContext(), RecyclerListItemDecoration.VERTICAL_LIST));
        // Both dimensions are in pixels; their sum pads the list like default list view items.
        int padding = (int)(getResources().getDimension(R.dimen.padding) + getResources().getDimension(R.dimen.listview_item_padding));

        mRecyclerView.setPadding(padding, padding, padding, padding);

        RelativeLayout favoritesListFrame = (RelativeLayout) findViewById(R.id.favoritesListFrame);

        // The cast requires the frame to sit in a FrameLayout; its height is forced to fill that
        // parent.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)favoritesListFrame.getLayoutParams();
        layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        favoritesListFrame.setLayoutParams(layoutParams);

        loadFavorites();

        // Paired with the unregister in onDestroyView, so change notifications arrive only while
        // the view exists.
        FavoritesArchive.registerOnFavoritesChanged(this);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        FavoritesArchive.unregisterOnFavoritesChanged(this);
    }

    private void loadFavorites()
    {
        // Deferred while quote requests are still in flight.
        if (isRunning())
        {
            mReloadPending = true;
            return;
        }
        mSecurities = FavoritesArchive.getInstance().getFavorites();
        // With no favorites there is nothing to quote, so the empty message is shown without
        // starting a progress task.
        if (mSecurities == null || mSecurities.size() <= 0)
        {
            onFavoritesLoaded();
        }
        else
        {
            runAndShowProgressIndicator();
            addQuoteData(mSecurities);
        }
    }

    private void addQuoteData(ArrayList<SecurityModel> securities)
    {
        if (securities == null || securities.size() == 0)
        {
            return;
        }

        // Groups securities by source so each source gets one request; A and C from source X plus
        // B from source Y give {X: [A, C], Y: [B]} and two requests.
        HashMap<String, ArrayList<SecurityModel>> sourceSecurityMap = new HashMap<>();
        for (SecurityModel securityModel : securities)
        {
            if (!sourceSecurityMap.containsKey(securityModel.getSource()))
            {
                sourceSecurityMap.put(securityModel.getSource(), new ArrayList<SecurityModel>());
            }
            sourceSecurityMap.get(securityModel.getSource()).add(securityModel);
        }

        addQuoteData(sourceSecurityMap);
    }

    private void addQuoteData(HashMap<String, ArrayList<SecurityModel>> sourceSecurityMap)
    {
        if(sourceSecurityMap == null || sourceSecurityMap.size() == 0)
        {
            return;
        }

        // Set before any request is sent, so every response's done counts down from the full
        // total.
        mPendingRequests = sourceSecurityMap.size();
        for (Map.Entry<String, ArrayList<SecurityModel>> entry : sourceSecurityMap.entrySet())
        {
            ArrayList<String> ids = new ArrayList<>();
            for(SecurityModel securityModel : entry.getValue())
            {
                ids.add(securityModel.getId());
            }

            SecuritySearchService.getQuotes(new AbstractResponseListener<SecurityModel[]>(this)
            {
                @Override
                public void success(SecurityModel[] result)
                {
                    // Each source's response refreshes the list on its own, so quotes appear
                    // source by source.
                    setQuoteData(result);
                }

                @Override
                public void done()
                {
                    // The last request to finish hides progress and stops the task.
                    super.done();
                    // With two sources, the first done leaves 1 and returns, and the second
                    // reaches 0 and finishes the task.
                    if (--mPendingRequests > 0)
                    {
                        return;
                    }
                    hideProgressIndicator();
                    stopped();
                    if (mReloadPending)
                    {
                        mReloadPending = false;
                        loadFavorites();
                    }
                }

                @Override
                public void error(NetworkError e, SecurityModel[] result)
                {
                    // On failure the list is still shown, with whatever quote data has been
                    // received so far.
                    onFavoritesLoaded();
                }
            }, entry.getKey(), ids);
        }
    }

    private void setQuoteData(SecurityModel[] quotedSecurities)
    {
        if(quotedSecurities != null)
        {
            for(SecurityModel quotedSecurity : quotedSecurities)
            {
                // Matches by id: any favorite with the same id as a quote gets that quote's data,
                // and quotes with no match are skipped.
                for(SecurityModel security : mSecurities)
                {
                    if(security.getId().equals(quotedSecurity.getId()))
                    {
                        security.setQuoteData(quotedSecurity);
                    }
                }
            }
        }

        // Runs even for a null response, so the list is rebuilt with the data already present.
        onFavoritesLoaded();
    }

    private void onFavoritesLoaded()
    {
        if (mSecurities == null || mSecurities.size() < 1)
        {
            // An empty favorites list hides the recycler and shows the no-content text instead.
            findViewById(R.id.favoritesListWidgetRecyclerView).setVisibility(View.GONE);
            findViewById(R.id.favoritesNoContentMessage).setVisibility(View.VISIBLE);
            return;
        }
        findViewById(R.id.favoritesListWidgetRecyclerView).setVisibility(View.VISIBLE);
        findViewById(R.id.favoritesNoContentMessage).setVisibility(View.GONE);

        List<FavoritesListRecyclerAdapter.FavoritesListItem> items = new ArrayList<>();
        for (int i = 0, count = mSecurities.size(); i < count; i++)
        {
            // Each item is built with FavoritesWidget's DefaultState, and a new static-mode
            // adapter replaces the old one on every call.
            items.add(new FavoritesWidget.DefaultState().getFavoriteListItem(getContext(), mSecurities.get(i)));
        }

        FavoritesListRecyclerAdapter adapter = new FavoritesListRecyclerAdapter(items, this, FavoritesListRecyclerAdapter.MODE_STATIC);

        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onFavoriteChanged()
    {
        // Posting to the handler runs the reload on the looper of the thread that created this
        // fragment, not inside the caller's notification.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                loadFavorites();
            }
        });
    }

    @Override
    public void onFavoriteSelected(SecurityModel model)
    {
        startActivity(SecurityDetailsActivity.getLauncherIntent(getContext(), model, null));
    }

    @Override
    public void onFavoriteMoved(int oldPosition, int newPosition)
    {

    }

    @Override
    public void onFavoriteRemoved(SecurityModel model)
    {

    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder)
    {

    }
}
