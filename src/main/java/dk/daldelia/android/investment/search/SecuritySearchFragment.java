/*
 * Lets the user search securities while typing and shows the saved favorites whenever the query is
 * empty. Text edits and the keyboard's done action both go through search, which shows favorites,
 * leaves the list as it is for short queries, or starts a server query and queues its task. Each
 * reply is shown only if its operation id still matches the latest one, so a slow earlier reply
 * cannot overwrite a newer one. The adapter calls back onLoadMore to expand a group and
 * onSecuritySelected, which is forwarded to the host activity. The host must implement Callback,
 * which onAttach checks.
 */
package dk.daldelia.android.investment.search;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.integration.FavoritesArchive;
import dk.daldelia.android.investment.integration.SecuritySearchService;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.SecurityGroupModel;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.model.SecurityType;
import dk.daldelia.android.investment.ui.InvestmentRecyclerListItemDecoration;
import dk.daldelia.android.task.AbstractAsync;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SecuritySearchFragment extends AbstractTaskFragment
    implements
    SecurityRecyclerAdapter.Callback {
  private static final String TAG = SecuritySearchFragment.class.getSimpleName();
  /** Minimum query length before a search is sent to the server, unless forced. */
  private static final int MINIMUM_QUERY_LENGTH = 3;
  /**
   * Bundle keys are prefixed with the class name so they cannot collide with keys stored by other
   * components.
   */
  private static final String DATA_INVESTMENT_SEARCH_QUERY = SecuritySearchFragment.class.getName() + "DATA_INVESTMENT_SEARCH_QUERY";
  private static final String DATA_INVESTMENT_SELECTED_CUSTODY = SecuritySearchFragment.class.getName() + "DATA_INVESTMENT_SELECTED_CUSTODY";

  static SecuritySearchFragment newInstance() {
    return newInstance(null);
  }

  /**
   * The custody may be null, as the no-argument factory passes it; it is stored as a Serializable
   * argument and read back in onActivityCreated.
   */
  static SecuritySearchFragment newInstance(final CustodyDetailsModel custody) {
    SecuritySearchFragment fragment = new SecuritySearchFragment();

    Bundle arguments = new Bundle();
    arguments.putSerializable(DATA_INVESTMENT_SELECTED_CUSTODY, custody);
    fragment.setArguments(arguments);

    return fragment;
  }

  public SecuritySearchFragment() {
  }

  public interface Callback {
    void onSecuritySelected(SecurityModel security);
  }
  /**
   * Started search tasks in start order. Each done() removes the head, not necessarily the task
   * that finished, so the queue in effect counts outstanding searches and drives the progress
   * indicator.
   */
  private ArrayDeque<AbstractAsync.AsyncTaskWrapper<Void, SecurityGroupModel[]>> mSearchQueue;
  /**
   * Incremented for an empty query and for each search sent; each listener captures the value
   * current when it was created.
   */
  private int mLatestSearchOperationId = 0;
  private Callback mCallback;
  private RecyclerView mSearchRecyclerView;
  private View mSearchProgressIndicator;
  private SecurityRecyclerAdapter mSearchRecyclerAdapter;
  private EditText mQueryView;
  private String mCurrentQuery;
  private CustodyDetailsModel mCustody;

  /**
   * Fails fast with IllegalStateException if the host activity does not implement Callback, so
   * mCallback is set before any selection arrives.
   */
  @Override public void onAttach(final Activity activity) {
    super.onAttach(activity);
    if (!(activity instanceof Callback)) {
      throw new IllegalStateException("host must implement Callback interface");
    }
    mCallback = (Callback) activity;
  }

  @Override public void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Kept if already present so that pending tasks recorded on this instance are not forgotten.
    if (mSearchQueue == null) {
      mSearchQueue = new ArrayDeque<>();
    }
  }

  @Nullable
  @Override public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                                     @Nullable final Bundle savedInstanceState) {
    return inflater.inflate(R.layout.security_search_fragment, container, false);
  }

  @Override public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mSearchRecyclerView = (RecyclerView) findViewById(R.id.searchRecyclerView);
    mSearchRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    mSearchRecyclerView
        .addItemDecoration(new InvestmentRecyclerListItemDecoration(getContext(), InvestmentRecyclerListItemDecoration.VERTICAL_LIST));

    mSearchProgressIndicator = findViewById(R.id.searchProgressIndicator);

    mQueryView = (EditText) findViewById(R.id.investment_search_query);
    mQueryView.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
      }

      @Override public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

      }

      // Every edit triggers a non-forced search, so short queries are ignored until they reach the
      // minimum length.
      @Override public void afterTextChanged(final Editable s) {
        String query = s.toString();
        search(query, false);
      }
    });
    mQueryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        // Done forces a search even below the minimum, for example "ab", and hides the keyboard.
        // With empty text the action is not consumed and the default handling runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          final Editable text = mQueryView.getText();
          if (text != null && text.length() > 0) {
            search(text.toString(), true);
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mQueryView.getWindowToken(), 0);
            handled = true;
          }
        }
        return handled;
      }
    });

    Bundle arguments = getArguments();
    // Requires the arguments bundle set by newInstance.
    mCustody = (CustodyDetailsModel) arguments.getSerializable(DATA_INVESTMENT_SELECTED_CUSTODY);

    // The adapter is created only once, so a recreated view reattaches the existing results and
    // loads favorites only the first time.
    if (mSearchRecyclerAdapter == null) {
      mSearchRecyclerAdapter = new SecurityRecyclerAdapter(this);
      showFavorites();
    }
    mSearchRecyclerView.setAdapter(mSearchRecyclerAdapter);
    // Restores the spinner if searches started before the view was recreated are still
    // outstanding.
    if (!mSearchQueue.isEmpty()) {
      showSearchProgressIndicator();
    }
  }

  /**
   * Only a non-empty query is saved.
   */
  @Override public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mQueryView != null && mQueryView.getText() != null) {
      String query = mQueryView.getText().toString();
      if (!TextUtils.isEmpty(query)) {
        outState.putSerializable(DATA_INVESTMENT_SEARCH_QUERY, query);
      }
    }
  }

  /**
   * An empty query bumps the id, so any reply still in flight is discarded, and then shows
   * favorites. A short non-forced query returns without bumping the id, so after "abc" is typed
   * back to "ab", the pending "abc" reply is still shown. Otherwise it bumps the id, starts the
   * service query, queues the task and shows the spinner.
   */
  private void search(@NonNull final String query, final boolean forceSearch) {
    if (TextUtils.isEmpty(query)) {
      mLatestSearchOperationId++;
      showFavorites();
      return;
    }
    if (query.length() < MINIMUM_QUERY_LENGTH && !forceSearch) {
      onSearchResultLoaded(null, null);
      return;
    }

    mLatestSearchOperationId++;

    Log.d(TAG, "starting search operationId: " + mLatestSearchOperationId);
    Log.d(TAG, String.format("starting search mLatestSearchOperationId: %s, mQuery: %s", mLatestSearchOperationId, query));

    AbstractAsync.AsyncTaskWrapper<Void, SecurityGroupModel[]> task = SecuritySearchService.query(new AbstractResponseListener<SecurityGroupModel[]>(this) {
      // Captured at listener creation and compared against the field when the reply arrives.
      private final int operationId = mLatestSearchOperationId;

      @Override public void success(final SecurityGroupModel[] response) {
        Log.d(TAG,
            String.format("success operationId: %s, mLatestSearchOperationId: %s, mQuery: %s", operationId, mLatestSearchOperationId, query));
        // Stale replies are dropped. If "abc" got id 1 and "abcd" id 2, a late reply for "abc" has
        // 1 ≠ 2 and is ignored.
        if (operationId == mLatestSearchOperationId) {
          onSearchResultLoaded(query, response);
        }
      }

      @Override public void done() {
        Log.d(TAG, String.format("done operationId: %s, mLatestSearchOperationId: %s, mQuery: %s", operationId, mLatestSearchOperationId, query));
        // The spinner is hidden only once every queued task has reported done.
        mSearchQueue.poll(); // remove the done task from the queue
        if (mSearchQueue.isEmpty()) {
          hideSearchProgressIndicator();
        }
      }
    }, query);
    mSearchQueue.offer(task);
    showSearchProgressIndicator();
  }
  
  private void showSearchProgressIndicator() {
    mSearchProgressIndicator.setVisibility(View.VISIBLE);
  }

  private void hideSearchProgressIndicator() {
    mSearchProgressIndicator.setVisibility(View.GONE);
  }

  /**
   * A null or empty result leaves the current list untouched; the short-query path relies on this.
   * Otherwise it replaces all groups and records the query that onLoadMore matches against.
   */
  private void onSearchResultLoaded(final String query, final SecurityGroupModel[] result) {
    if (result != null && result.length != 0) {
      mCurrentQuery = query;

      mSearchRecyclerAdapter.clearGroupData();

      for (SecurityGroupModel group : result) {
        SecurityRecyclerAdapter.RecyclerGroupItem groupItem = getRecyclerGroupItem(group, query);
        mSearchRecyclerAdapter.setGroupData(groupItem);
      }
    }
  }

  /**
   * The LinkedHashMap keeps display order: the header, then one row per security keyed by
   * identifier, so a duplicate identifier replaces the earlier row in place. With 25 results and
   * 10 items returned, a load-more row is added at the end.
   */
  private SecurityRecyclerAdapter.RecyclerGroupItem getRecyclerGroupItem(final SecurityGroupModel group, final String query) {
    Map<String, SecurityRecyclerAdapter.RecyclerListItem> items = new LinkedHashMap<>();
    items.put("HEADER",
        SecurityRecyclerAdapter.RecyclerListItem.createHeaderType(String.format("%s (%s)", group.getLocalizedType(), group.getResults())));
    for (SecurityModel item : group.getItems()) {
      items.put(item.getSdcIdentifier(), new SecurityRecyclerAdapter.RecyclerListItem(item));
    }
    if (group.getResults() > group.getItems().size()) {
      items.put("LOADMORE",
          SecurityRecyclerAdapter.RecyclerListItem.createLoadmoreType(getString(R.string.app_loading_label),
              getString(R.string.investment_movements_loadmore)));
    }

    return new SecurityRecyclerAdapter.RecyclerGroupItem(group.getType(), items, query);
  }

  /**
   * Builds a single group with no type or query, under the key "FAVOURITES", from the favorites
   * archive.
   */
  private void showFavorites() {
    List<SecurityModel> favorites = FavoritesArchive.getInstance().getFavorites();

    Map<String, SecurityRecyclerAdapter.RecyclerListItem> items = new LinkedHashMap<>();
    items.put("HEADER",
        SecurityRecyclerAdapter.RecyclerListItem.createHeaderType(getString(R.string.investment_favorite_title)));
    for (SecurityModel item : favorites) {
      items.put(item.getSdcIdentifier(), new SecurityRecyclerAdapter.RecyclerListItem(item));
    }

    SecurityRecyclerAdapter.RecyclerGroupItem groupItem = new SecurityRecyclerAdapter.RecyclerGroupItem(null, items, null);

    mSearchRecyclerAdapter.setGroupData("FAVOURITES", groupItem, true);
  }

  private void onLoadMoreLoaded(final SecurityGroupModel group, final String query) {
    SecurityRecyclerAdapter.RecyclerGroupItem groupItem = getRecyclerGroupItem(group, query);
    mSearchRecyclerAdapter.setGroupData(groupItem);
  }

  /**
   * The expanded group is applied only if its query still equals the last displayed query, so
   * results for an abandoned search are dropped. The loader row's running flag is cleared in
   * done() whether or not the result was used.
   */
  @Override public void onLoadMore(final SecurityType type, final SecurityRecyclerAdapter.RecyclerListItem loaderItem, final String query) {
    SecuritySearchService.expand(new AbstractResponseListener<SecurityGroupModel>(this) {
      @Override public void success(final SecurityGroupModel response) {
        if (query.equals(mCurrentQuery)) {
          onLoadMoreLoaded(response, query);
        }
      }

      @Override public void done() {
        loaderItem.setRunning(false);
      }
    }, type, query);
  }

  /**
   * Forwards the adapter's selection to the host activity, skipping the call if no host is
   * attached.
   */
  @Override public void onSecuritySelected(final SecurityModel security) {
    if (mCallback != null) {
      mCallback.onSecuritySelected(security);
    }
  }

  /**
   * Lets the adapter release its own resources when the fragment is destroyed.
   */
  @Override public void onDestroy() {
    super.onDestroy();
    if (mSearchRecyclerAdapter != null) {
      mSearchRecyclerAdapter.onDestroy();
    }
  }
}
