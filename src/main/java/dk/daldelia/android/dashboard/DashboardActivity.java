/*
 * Hosts the dashboard: a pager of domain pages tied to a tab strip, a bottom sheet used as a
 * drag-and-drop selector, and a toolbar menu whose login, logout and agreement items follow the
 * login state. On creation it reuses or adds a headless AppConfigurationWorker fragment. If the
 * session has no app configuration yet, the worker's done callback builds the pager; otherwise
 * onDomainsLoaded builds it at once. mCurrentDomain holds the selection, survives recreation
 * through the saved bundle and is reset when domains change. Results from the login, settings and
 * agreement screens come back through onActivityResult, and dialog answers are forwarded to the
 * fragment on the current page.
 */
package dk.daldelia.android.dashboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.dashboard.model.DashboardDomain;
import dk.daldelia.android.dashboard.service.DashboardDomainService;
import dk.daldelia.android.dashboard.service.OnDashboardDomainsChanged;
import dk.daldelia.android.dashboard.widget.DropzoneRecyclerView;
import dk.daldelia.android.dashboard.widget.SdcDomainViewPager;
import dk.daldelia.android.dashboard.widget.SdcTabLayout;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.AppConfigurationWorker;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.model.login.LoginType;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;
import dk.daldelia.android.ui.RecyclerListItemDecoration;
import dk.daldelia.android.ui.dragdrop.DropzoneDragListener;
import dk.daldelia.android.ui.dragdrop.DropzoneDropListener;
import dk.daldelia.android.ui.dragdrop.DropzoneRecyclerAdapter;

import java.util.List;

/**
 * View an overview of all viewWidgets.
 *
 */
public class DashboardActivity extends AbstractSignActivity implements OnDashboardDomainsChanged,
    OnLogoutListener, DomainFragment.Callback, DropzoneDragListener.ParentDragListener,
    SdcPagerAdapter.Callback, AppConfigurationWorker.Callback {
  /**
   * Marks that no domain is selected; onDomainsLoaded treats any value below 1 as a request to
   * pick the default domain.
   */
  private static final int DOMAIN_INVALID = -1;

  private static final String TAG = DashboardActivity.class.getSimpleName();
  /**
   * Bundle key for mCurrentDomain, prefixed with the class name so it cannot clash with keys
   * stored by the base class.
   */
  private static final String DATA_CURRENT_DOMAIN =
      DashboardActivity.class.getSimpleName() + ".DATA_CURRENT_DOMAIN";
  /**
   * Lets onCreate find the worker fragment again after recreation instead of adding a second one.
   */
  private static final String TAG_APP_CONFIG_TASK_WORKER = "TAG_APP_CONFIG_TASK_WORKER";

  /**
   * Request codes shared by startActivityForResult and the confirmation dialog; onActivityResult,
   * questionOk and questionCancelled match on them.
   */
  private static final int REQ_CODE_LOGIN = 9876;
  private static final int REQ_SETTINGS = 8769;
  private static final int REQ_SELECT_AGREEMENT = 6789;
  private static final int REQ_DIALOGUE_FINGERPRINT_LOGIN = 4567;

  /**
   * When true and the user is not logged in, onCreate starts the login screen once.
   */
  private static final String EXTRA_DO_LOGIN =
      DashboardActivity.class.getSimpleName() + ".EXTRA_DO_LOGIN";

  /**
   * The tab strip bound to mViewPager in onCreate; its swipe blocking is switched together with
   * the pager's.
   */
  private SdcTabLayout mRecyclerView;
  private SdcPagerAdapter mSdcPagerAdapter;
  private SdcDomainViewPager mViewPager;
  private ViewGroup mBottomSheet;
  private BottomSheetBehavior mBottomSheetBehavior;
  /**
   * Created on the thread that builds the activity; listener callbacks post through it, so menu
   * and pager updates run on that thread.
   */
  private Handler mHandler = new Handler();
  /**
   * Set by onPageSelected and restored from saved state; a value below 1 makes onDomainsLoaded
   * choose the default domain.
   */
  private int mCurrentDomain = DOMAIN_INVALID;
  private MenuItem mMenuItemLogin;
  private MenuItem mMenuItemSelectAgreement;
  private MenuItem mMenuItemLogout;
  private AppConfigurationWorker appConfigurationWorker;

  /**
   * get an intent for launching this activity
   *
   * @param context context
   * @param doLogin if true, the dashboard activity will call ask for login onLoginRequested if not
   *                already logged in
   * @return the intent
   */
  public static Intent getLauncherIntent(final Context context,
      final boolean doLogin) {
    Intent intent = new Intent(context, DashboardActivity.class);
    // onCreate reads this extra and clears it after starting login.
    intent.putExtra(EXTRA_DO_LOGIN, doLogin);
    return intent;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // After recreation the fragment manager already holds the worker, so it is looked up by tag
    // first and added only when absent.
    appConfigurationWorker = (AppConfigurationWorker) getSupportFragmentManager()
        .findFragmentByTag(TAG_APP_CONFIG_TASK_WORKER);
    if (appConfigurationWorker == null) {
      appConfigurationWorker = new AppConfigurationWorker();
      getSupportFragmentManager().beginTransaction()
          .add(appConfigurationWorker, TAG_APP_CONFIG_TASK_WORKER).commit();
    }
    // The sheet starts hidden; openSelector and onDragStarted expand it.
    mBottomSheet = (ViewGroup) findViewById(R.id.dropzone);
    mBottomSheetBehavior = BottomSheetBehavior.from(mBottomSheet);
    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    // The saved selection is restored only on recreation; a fresh start keeps DOMAIN_INVALID, so
    // the default domain is shown.
    if (savedInstanceState != null) {
      mCurrentDomain = savedInstanceState.getInt(DATA_CURRENT_DOMAIN, DOMAIN_INVALID);
    }
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle("");
    setSupportActionBar(toolbar);
    mViewPager = (SdcDomainViewPager) findViewById(R.id.container);
    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
        // Keeps the selection current for onSaveInstanceState and for later rebuilds in
        // onDomainsLoaded.
        mCurrentDomain = position + 1;
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });
    mRecyclerView = (SdcTabLayout) findViewById(R.id.recyclerView);
    mRecyclerView.setSdcDomainViewPager(mViewPager);
    // Without an app configuration, the pager is built only when the worker reports done;
    // otherwise it is built here.
    SessionHandler sessionHandler = AbstractService.getSessionHandler();
    if (sessionHandler.getAppConfiguration() == null) {
      Log.d(TAG, "Load app configuration");
      loadAppConfiguration();
    } else {
      onDomainsLoaded();
    }
    // Both registrations are undone in onDestroy, so domain-change and logout events reach this
    // activity only while it exists.
    GenericListener.registerListener(this, OnDashboardDomainsChanged.class);
    GenericListener.registerListener(this, OnLogoutListener.class);

    if (getIntent().getBooleanExtra(EXTRA_DO_LOGIN, false)
        && !MobilebankApplication.isLoggedIn()) {
      onLoginRequested();
      // A recreated activity receives the same intent, so the flag is cleared to keep login from
      // starting again.
      getIntent().putExtra(EXTRA_DO_LOGIN, false);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Domains are saved on every pause, and also before each logout from the menu or the back key.
    DashboardDomainService.save();
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    getMenuInflater().inflate(R.menu.menu_dashboard, menu);
    mMenuItemLogout = menu.findItem(R.id.action_logout);
    mMenuItemLogin = menu.findItem(R.id.action_login);
    mMenuItemSelectAgreement = menu.findItem(R.id.action_agreements);
    // The menu items exist only from this point on; earlier setupMenu calls return without
    // changing anything.
    setupMenu();
    return true;
  }

  private void loadAppConfiguration() {
    appConfigurationWorker.getAppConfiguration();
  }

  @Override
  public void appConfigurationWorkerModelReceived(final AppConfigurationModel appConfigurationModel) {
    Log.d(TAG, "Worker app conf loaded");
  }

  @Override
  public void appConfigurationWorkerReady() {
    Log.d(TAG, "Worker ready");
  }

  @Override
  public void appConfigurationWorkerDone() {
    Log.d(TAG, "Worker done");
    // Of the three worker callbacks, only this one builds the pager; the other two only log.
    onDomainsLoaded();
  }

  private void setupMenu() {
    // Logout and domain-change callbacks can reach this before the menu is inflated; visibility is
    // then applied by onCreateOptionsMenu.
    if (mMenuItemLogout == null || mMenuItemLogin == null || mMenuItemSelectAgreement == null) {
      Log.i("DashboardActivity", "setupMenu() menu items not created - returning");
      return;
    }
    // Logout and agreement selection are shown only when logged in, and login only when logged
    // out.
    boolean isLoggedIn = MobilebankApplication.getMobilbankApplication().isLoggedIn();
    mMenuItemLogout.setVisible(isLoggedIn);
    mMenuItemLogin.setVisible(!isLoggedIn);
    mMenuItemSelectAgreement.setVisible(isLoggedIn);
  }

  /**
   * openSelector is passed through to the settings intent; questionOk passes
   * "SETTING_FINGERPRINT", and other callers pass null.
   */
  private void openSettings(String openIdentifier) {
    startActivityForResult(
        DashboardConfigurationProvider.getDashboardConfiguration().getSettingsIntent(this,
            openIdentifier), REQ_SETTINGS);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Handle item selection
    int menuItemId = item.getItemId();
    if (menuItemId == R.id.action_login) {
      onLoginRequested();
    } else if (menuItemId == R.id.action_logout) {
      DashboardDomainService.save();
      logoutWithGetOverview(true);
    } else if (menuItemId == R.id.action_agreements) {
      Intent selectAgreementIntent = DashboardConfigurationProvider.getDashboardConfiguration()
          .getSelectAgreementIntent(this, true);
      startActivityForResult(selectAgreementIntent, REQ_SELECT_AGREEMENT);
    } else if (menuItemId == R.id.action_settings) {
      startActivityForResult(DashboardConfigurationProvider.getDashboardConfiguration()
          .getSettingsIntent(this, null), REQ_SETTINGS);
    }
    // Returns true for every item, including ids not handled above.
    return true;
  }

  @Override
  public void onFullScreenLayout() {
    // collapse the appbar when a fullscreen widget fills the screen
    AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
    appBarLayout.setExpanded(false, true);
  }

  @Override
  public void onSaveInstanceState(final Bundle outState, final PersistableBundle outPersistentState) {
    // Both overloads store the selection; this variant is called only for activities set to
    // persist across reboots.
    super.onSaveInstanceState(outState, outPersistentState);
    outState.putInt(DATA_CURRENT_DOMAIN, mCurrentDomain);
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(DATA_CURRENT_DOMAIN, mCurrentDomain);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    GenericListener.unregisterListener(this, OnDashboardDomainsChanged.class);
    GenericListener.unregisterListener(this, OnLogoutListener.class);
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the login request is handled, for any result code. Opening settings takes precedence.
    // Otherwise the fingerprint prompt appears when it is enabled and the session's login type is
    // set and is not BANKID_NO. Otherwise a pending deep link is opened when a login type exists.
    if (requestCode == REQ_CODE_LOGIN) {
      DashboardConfiguration dashboardConfiguration = DashboardConfigurationProvider
          .getDashboardConfiguration();
      SessionHandler sessionHandler = AbstractService.getSessionHandler();
      if (dashboardConfiguration.isOpenSettingsEnabled()) {
        openSettings(null);
      } else if (dashboardConfiguration.isPromptEnableFingerprintLogin()
          && sessionHandler.getLoginType() != null
          && !sessionHandler.getLoginType().equals(LoginType.BANKID_NO)) {
        showConfirmationDialog(getString(R.string.firstLaunch_fingerprint_prompt_title),
            getString(R.string.firstLaunch_fingerprint_prompt_text), true,
            R.string.firstLaunch_fingerprint_prompt_positive_action,
            R.string.firstLaunch_fingerprint_prompt_negative_action,
            R.string.firstLaunch_fingerprint_prompt_neutral_action,
            REQ_DIALOGUE_FINGERPRINT_LOGIN);
      } else {
        if (sessionHandler.getLoginType() != null) {
          MobilebankApplication.getMobilbankApplication().openDeepLinkIfAvailable();
        }
      }
    }
  }

  @Override
  public void loggedOut(final SessionHandler sessionHandler) {
    Log.i("DashboardActivity", "loggedOut");
    // The menu update is posted through mHandler instead of being run inside the callback.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        setupMenu();
      }
    });
  }

  @Override
  public void onBackPressed() {
    // When logged in, back first closes an expanded selector; otherwise it saves and logs out
    // instead of leaving the activity. Default back handling runs only when logged out.
    if (MobilebankApplication.isLoggedIn()) {
      if (mBottomSheetBehavior != null && mBottomSheetBehavior.getState() == BottomSheetBehavior
          .STATE_EXPANDED) {
        closeSelector();
      } else {
        DashboardDomainService.save();
        logoutWithGetOverview(false);
      }
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onDashboardDomainsChanged() {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        setupMenu();
        // Reset so the rebuild selects the new list's default domain rather than a stale position.
        mCurrentDomain = DOMAIN_INVALID;
        onDomainsLoaded();
      }
    });
  }

  @Override
  public void onLoginRequested() {
    Intent intent = DashboardConfigurationProvider.getDashboardConfiguration()
        .getLoginForResultIntent(this);
    startActivityForResult(intent, REQ_CODE_LOGIN);
  }

  /**
   * Builds a new pager adapter from the current domain list and selects a page. With no valid
   * selection, it takes the first domain flagged as default, at index plus one, or 1 when none is
   * flagged. Example: domains A, B (default) and C with mCurrentDomain -1 give currentDomain 2, so
   * the pager and the tab strip both select item 2.
   */
  public void onDomainsLoaded() {
    final List<DashboardDomain> domains = DashboardDomainService.getDashboardDomains();
    int currentDomain = mCurrentDomain;
    if (currentDomain < 1) {
      currentDomain = 1;
      for (int i = 0; i < domains.size(); i++) {
        if (domains.get(i).isDefaultDomain()) {
          currentDomain = i + 1; // add 1 because of "+" fragment
          break;
        }
      }
    }
    // Each call replaces any previous adapter.
    mSdcPagerAdapter = new SdcPagerAdapter(getSupportFragmentManager(), null, this);
    mViewPager.setAdapter(mSdcPagerAdapter);
    mViewPager.setCurrentItem(currentDomain);
    mSdcPagerAdapter.setDashboardDomains(domains);
    mRecyclerView.setCurrentTab(currentDomain);
  }

  @Override
  public void questionOk(final int requestCode) {
    super.questionOk(requestCode);
    if (mSdcPagerAdapter != null) {
      // Only the adapter is null-checked; the result of getRegisteredFragment is used directly, so
      // a fragment must be registered at the current item.
      mSdcPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem()).questionOk(requestCode);
    }
    if (requestCode == REQ_DIALOGUE_FINGERPRINT_LOGIN) {
      // OK and cancel both set this flag; only OK goes on to open settings.
      DashboardConfigurationProvider.getDashboardConfiguration()
          .setFlagUserPromptedForFingerprintLoginOnFirstLaunch();
      // Open settings with the fingerprint setting highlighted
      openSettings("SETTING_FINGERPRINT");
    }
  }

  @Override
  public void questionCancelled(final int requestCode) {
    super.questionCancelled(requestCode);
    if (requestCode == REQ_DIALOGUE_FINGERPRINT_LOGIN) {
      DashboardConfigurationProvider.getDashboardConfiguration()
          .setFlagUserPromptedForFingerprintLoginOnFirstLaunch();
    }
  }

  @Override
  public void alertOk(final int requestCode) {
    super.alertOk(requestCode);
    if (mSdcPagerAdapter != null) {
      mSdcPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem()).alertOk(requestCode);
    }
  }

  /**
   * Replaces the bottom sheet's content with a newly inflated selector list that uses the given
   * adapter and drop listener, with this activity as parent drag listener. It then expands the
   * sheet and blocks swiping on the pager and tab strip until closeSelector runs.
   */
  @Override
  public void openSelector(final DropzoneRecyclerAdapter dropzoneRecyclerAdapter,
      final DropzoneDropListener dropzoneDropListener, final int titleResId) {
    LayoutInflater layoutInflater = LayoutInflater.from(this);
    View bottomSheetView = layoutInflater
        .inflate(R.layout.bottomsheet_selector_layout, mBottomSheet, false);
    DropzoneRecyclerView dropzoneRecyclerView = (DropzoneRecyclerView) bottomSheetView
        .findViewById(R.id.bottomsheetRecyclerView);
    dropzoneRecyclerView.setDropzoneDropListener(dropzoneDropListener);
    dropzoneRecyclerView.setParentDragListener(this);
    RecyclerListItemDecoration itemDecoration = new RecyclerListItemDecoration(this, RecyclerListItemDecoration.VERTICAL_LIST);
    dropzoneRecyclerView.addItemDecoration(itemDecoration);
    dropzoneRecyclerView.setAdapter(dropzoneRecyclerAdapter);
    Toolbar toolbar = (Toolbar) bottomSheetView.findViewById(R.id.bottomsheetSelectorToolbar);
    toolbar.setTitle(titleResId);
    View viewCancel = bottomSheetView.findViewById(R.id.bottomsheetCancel);
    viewCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        closeSelector();
      }
    });
    mBottomSheet.removeAllViews();
    mBottomSheet.addView(bottomSheetView);
    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    mViewPager.setBlockSwipe(true);
    mRecyclerView.setBlockSwipe(true);
  }

  @Override
  public View getTabTitleView(DomainFragment domainFragment) {
    // The domainFragment argument is ignored; the tab view is chosen by the adapter's page count.
    return mRecyclerView.getTabView(mSdcPagerAdapter.getCount());
  }

  @Override
  public void closeSelector() {
    // Hides the sheet and lifts the swipe block set in openSelector.
    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    mViewPager.setBlockSwipe(false);
    mRecyclerView.setBlockSwipe(false);
  }

  @Override
  protected int getMainLayoutResourceId() {
    return R.layout.activity_dashboard;
  }

  @Override
  protected boolean showActionbarUp() {
    return true;
  }

  @Override
  protected int getTitleId() {
    return 0;
  }

  @Override
  protected boolean isSecure() {
    return false;
  }

  @Override
  protected boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration) {
    return true;
  }

  @Override
  public void onCounterBatchChanged() {
    // Relies on onDomainsLoaded having created mSdcPagerAdapter; only the tab adapter is
    // null-checked.
    SdcPagerAdapter.TabAdapter tabAdapter = mSdcPagerAdapter.getTabAdapter();
    if (tabAdapter != null) {
      tabAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onWidgetLayout() {
  }

  @Override
  public boolean onDragStarted(final DragEvent event) {
    // The sheet is expanded while a drag is in progress so its drop targets are reachable.
    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    return true;
  }

  @Override
  public boolean onDragEnded(final DragEvent event) {
    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    // closeSelector also lifts the swipe block, which hiding the sheet alone would not do.
    closeSelector();
    return true;
  }
}
