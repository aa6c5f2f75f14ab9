/*
 * Keeps the dashboard for the logged-in user and agreement in one static field, loaded lazily and
 * saved as JSON in app-private files named by that identifier. Loading prefers the new-format file
 * and falls back to the old format, a bare domain array that is deleted after import. If neither
 * works, it uses the configured default domains. Imported settings are merged onto fresh defaults.
 * A static block reloads on a language or agreement change and notifies OnDashboardDomainsChanged
 * listeners, and clears the cache on logout. save writes the cached dashboard on a background
 * thread under the key of the last load.
 */
package dk.daldelia.android.dashboard.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.configuration.Language;
import dk.daldelia.android.dashboard.DashboardConfigurationProvider;
import dk.daldelia.android.dashboard.model.Dashboard;
import dk.daldelia.android.dashboard.model.DashboardDomain;
import dk.daldelia.android.dashboard.model.DomainTab;
import dk.daldelia.android.dashboard.model.DomainWidget;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.util.ObjectMapperUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DashboardDomainService {

  private static final String TAG = DashboardDomainService.class.getSimpleName();
  private static final String NEW_FORMAT = "new-format-";
  /**
   * Holds the identifier of the last load, which save uses to name the file. It stays null until
   * the first load, so save does nothing before then.
   */
  private static String key;

  /**
   * Version given to dashboards built from the old format. The merge that follows replaces it with
   * the app version code.
   */
  private static int OLD_VERSION = 0;
  private static Dashboard currentDashboardDomain;

  static {
    MobilebankApplication.registerOnLanguageChangedListener(
        new MobilebankApplication.OnLanguageChangedListener() {
          @Override
          public void onLanguageChanged(Language language) {
            // Reloads only if a dashboard was already cached, so nothing is loaded while none is
            // held. Listeners are notified either way.
            if (currentDashboardDomain != null) {
              currentDashboardDomain = loadDashboardDomain(
                  DashboardConfigurationProvider.getDashboardConfiguration()
                      .getUserAndAgreementIdentifier());
            }
            GenericListener.notify(new GenericListener.Visitor<OnDashboardDomainsChanged>() {
              @Override
              public void visit(OnDashboardDomainsChanged listener) {
                listener.onDashboardDomainsChanged();
              }
            }, OnDashboardDomainsChanged.class);
          }
        }
    );

    GenericListener.registerListener(new OnAgreementChangedListener() {
      @Override public void agreementChanged() {
        // Reloads unconditionally because the identifier, and with it the file name, has changed.
        currentDashboardDomain = loadDashboardDomain(
            DashboardConfigurationProvider.getDashboardConfiguration()
                .getUserAndAgreementIdentifier());
        GenericListener.notify(new GenericListener.Visitor<OnDashboardDomainsChanged>() {
          @Override
          public void visit(OnDashboardDomainsChanged listener) {
            listener.onDashboardDomainsChanged();
          }
        }, OnDashboardDomainsChanged.class);
      }
    }, OnAgreementChangedListener.class);

    GenericListener.registerListener(new OnLogoutListener() {
      @Override
      public void loggedOut(SessionHandler sh) {
        // Dropping the cache makes the next getDashboardDomains call load for the new session. key
        // is left as it is, but save returns early while logged out.
        currentDashboardDomain = null;

      }
    }, OnLogoutListener.class);

  }

  /**
   * Return a list of DashboardDomains that has been configured for the current user and agreement.
   * This can be dashboard domains that has been loaded from saved user settings or a
   * list of the default DashboardDomains.
   *
   * If the user is not logged in, it will return a list of only the unauthorized domain(s).
   *
   * @return List of DashboardDomain.
   */
  public static List<DashboardDomain> getDashboardDomains() {

    // Logged-out users get the configured unauthorized domains and never touch the cache or any
    // files.
    if (!MobilebankApplication.isLoggedIn()) {
      return DashboardConfigurationProvider.getDashboardConfiguration().getDashboardDomainState()
          .getUnathorizedDomains();
    }

    if (currentDashboardDomain == null) {
      currentDashboardDomain = loadDashboardDomain(
          DashboardConfigurationProvider.getDashboardConfiguration()
              .getUserAndAgreementIdentifier());
    }

    return currentDashboardDomain.getDashboardDomains();
  }

  /**
   * Loads the current dashboard domain for the current user and agreement.
   *
   * @return a Dashboard object containing the current dashboard.
   */
  private static Dashboard loadDashboardDomain(String userAndAgreementIdentifier) {

    final MobilebankApplication mobilbankApplication =
        MobilebankApplication.getMobilbankApplication();

    final String oldFormat = getFilenameWithKey(userAndAgreementIdentifier);
    final String newFormat = getFilenameWithKey(NEW_FORMAT + userAndAgreementIdentifier);

    // Recorded before any file is read. save therefore targets this identifier's new-format file
    // even when the import fails and defaults are used.
    key = userAndAgreementIdentifier;
    Dashboard dashboard = null;
    // The new format wins when both files exist, and the old file is then left untouched.
    if (fileExistInFileSystem(mobilbankApplication, newFormat)) {
      dashboard = importNewFormat(mobilbankApplication, newFormat);

    } else if (fileExistInFileSystem(mobilbankApplication, oldFormat)) {
      dashboard = importOldFormat(mobilbankApplication, oldFormat);
    }

    // A failed import also returns null, so an unreadable file falls back to the defaults. Nothing
    // is written until save is called.
    if (dashboard == null) {
      dashboard = new Dashboard(getVersionCode(mobilbankApplication), getDefaultDomains());
    }
    return dashboard;
  }

  private static Dashboard importOldFormat(Context context, String oldFormatFilename) {
    Dashboard dashboard = null;
    try {
      InputStream oldFormatIS = context.openFileInput(oldFormatFilename);
      List<DashboardDomain> domains = loadOldFormatConfiguration(oldFormatIS);
      dashboard = new Dashboard(OLD_VERSION, domains);
      dashboard = mergeWithDefaultDomain(dashboard, context);
      // Reached only after a successful parse and merge. If either throws, the old file stays and
      // the next load tries it again.
      boolean deleteSuccess = context.deleteFile(oldFormatFilename);
      Log.d(TAG, "Widget settings file delete: " + oldFormatFilename + "  success: " + deleteSuccess);
    } catch (Exception e) {
      Log.e(TAG, "Error loading saved domains from old format, filename: " + oldFormatFilename);
    }
    return dashboard;
  }

  private static Dashboard importNewFormat(Context context, String newFormatFilename) {
    Dashboard dashboard = null;
    try {
      InputStream newFormatIS = context.openFileInput(newFormatFilename);
      dashboard = loadNewFormatConfiguration(newFormatIS);
      // Non-cacheable web widgets are removed first. Default web widgets therefore keep their
      // configured arguments and collapsed state instead of taking saved ones.
      removeNotCachedWidget(dashboard.getDashboardDomains());
      dashboard = mergeWithDefaultDomain(dashboard, context);
    } catch (Exception e) {
      Log.e(TAG, "Error loading saved domains, filename: " + newFormatFilename);
    }
    return dashboard;
  }

  private static List<DashboardDomain> getDefaultDomains() {
    return DashboardConfigurationProvider.getDashboardConfiguration().getDashboardDomainState()
        .getDefaultDomains();
  }

  private static int getVersionCode(Context context) {
    // Stays 0 if the package lookup fails.
    int versionCode = 0;
    try {
      PackageManager packageManager = context.getPackageManager();
      PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
      versionCode = packInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, " VersionCode not found", e);
    }
    return versionCode;
  }

  private static boolean fileExistInFileSystem(Context context, String filename) {
    File file = context.getFileStreamPath(filename);
    return file.exists();
  }

  private static Dashboard loadNewFormatConfiguration(InputStream iStream) throws IOException {
    ObjectMapper mapper = ObjectMapperUtils.getObjectMapper();
    Dashboard dashboard = mapper.readValue(iStream, Dashboard.class);
    return dashboard;
  }

  private static List<DashboardDomain> loadOldFormatConfiguration(InputStream iStream)
      throws IOException {
    ObjectMapper mapper = ObjectMapperUtils.getObjectMapper();
    // Old files hold a bare JSON array of domains with no version wrapper. The array is copied
    // into an ArrayList so the outer list can be resized.
    DashboardDomain[] dashboardDomainsArr = mapper.readValue(iStream, DashboardDomain[].class);
    List<DashboardDomain> dashboardDomains =
        new ArrayList<DashboardDomain>(Arrays.asList(dashboardDomainsArr));
    removeNotCachedWidget(dashboardDomains);
    return dashboardDomains;
  }

  private static void removeNotCachedWidget(List<DashboardDomain> dashboardDomains){
    if (dashboardDomains == null){
      return;
    }
    for (DashboardDomain dashboardDomain : dashboardDomains) {
      List<DomainWidget> domainWidgets = dashboardDomain.getDomainWidgets();
      // The index advances only past kept widgets, because after a removal the next widget shifts
      // into position i. For example, [A, web, B] keeps A (i becomes 1), removes web, then checks
      // B at index 1.
      int i=0;
      while (domainWidgets.size()>i) {
        if (domainWidgets.get(i).isCacheable()){
          i++;
          continue;
        }
        domainWidgets.remove(i);
      }
    }
  }

  private static Dashboard mergeWithDefaultDomain(Dashboard dashboard, Context context) {

    // The defaults drive the result. Saved domains whose tab has no default are dropped, and
    // default tabs missing from the saved data pass through unchanged. The objects returned by
    // getDefaultDomains are changed in place.
    List<DashboardDomain> dbDomains = getDefaultDomains();
    List<DashboardDomain> sdDomainsList = dashboard.getDashboardDomains();
    for (DashboardDomain domain : dbDomains) {
      DashboardDomain d = getDomain(domain.getDomainTab(), sdDomainsList);
      if (d != null) {
        mergeDomains(domain, d);
        addUserGeneratedWidgets(domain, d);
      }
    }

    // The version is always restamped with the current app version code.
    return new Dashboard(getVersionCode(context), dbDomains);
  }

  private static void addUserGeneratedWidgets(DashboardDomain dbDomain,
      DashboardDomain sdDomain) {

    List<DomainWidget> sdWidgets = sdDomain.getDomainWidgets();
    if (sdWidgets == null || sdWidgets.size() <= 0) {
      return;
    }

    DomainWidget ntlDomainWidget =
        getDomainWidget(dbDomain.getDomainWidgets(), DomainWidget.Type.NEW_TRANSACTION_LIST);
    // Each insert goes after the one before, so the saved order is kept. For example, defaults
    // [A, NTL] with saved AT1 and AT2 become [A, AT1, AT2, NTL].
    int ntlIndex = dbDomain.getDomainWidgets().indexOf(ntlDomainWidget);
    int index = 0;
    for (DomainWidget sdWidget : sdWidgets) {
      // Only saved ACCOUNT_TRANSACTION widgets are carried over, and only into tabs whose defaults
      // contain NEW_TRANSACTION_LIST. Any other saved widget whose type is not among the defaults
      // is lost.
      if (sdWidget.getType().equals(DomainWidget.Type.ACCOUNT_TRANSACTION)) {

        if (dbDomain.containsWidgetType(DomainWidget.Type.NEW_TRANSACTION_LIST)) {
          // Make sure that the added ACCOUNT_TRANSACTION widget is allways above the
          // NEW_TRANSACTION_LIST
          // widget if NEW_TRANSACTION_LIST is present.
          if (ntlIndex != -1) {
            dbDomain.getDomainWidgets().add(ntlIndex++, sdWidget);
          } else {
            dbDomain.getDomainWidgets().add(index, sdWidget);
            index++;
          }
          Log.d(TAG, dbDomain.getDomainTab() + " added : ACCOUNT_TRANSACTION widget: "
              + sdWidget.getArguments());
        }
      }
    }
  }

  /**
   * Returns the first saved domain with that tab, or null if there is none.
   */
  private static DashboardDomain getDomain(DomainTab domainTab,
      List<DashboardDomain> sdDomainList) {

    for (DashboardDomain sdDomain : sdDomainList) {
      if (sdDomain.getDomainTab().equals(domainTab)) {
        return sdDomain;
      }
    }
    return null;
  }

  /**
   * Matching is by type and takes the first occurrence. Each default widget copies its collapsed
   * state and arguments from the first saved widget of the same type, so defaults that share a
   * type all copy from that one widget.
   */
  private static void mergeDomains(DashboardDomain dbDomain, DashboardDomain sdDomain) {
    for (DomainWidget dbDomainWidget : dbDomain.getDomainWidgets()) {

      DomainWidget sdDomainWidget =
          getDomainWidget(sdDomain.getDomainWidgets(), dbDomainWidget.getType());
      if (sdDomainWidget != null) {
        dbDomainWidget.setCollapsed(sdDomainWidget.isCollapsed());
        Log.d(TAG, "Widget: " + dbDomainWidget.getType() + " isCollapsed set to: "
            + dbDomainWidget.isCollapsed() + ",  was: " + sdDomainWidget.isCollapsed());
        addArguments(dbDomainWidget, sdDomainWidget);
      }
    }
  }

  private static void addArguments(DomainWidget dbDomainWidget, DomainWidget sdDomainWidget) {
    // Saved arguments overwrite default arguments with the same key and add new keys. Default keys
    // absent from the save are kept. A value that is not Serializable fails the cast and is
    // skipped.
    HashMap<String, Object> args = sdDomainWidget.getArguments();
    if (args != null && args.size() > 0) {
      for (Map.Entry<String, Object> sdArgument : args.entrySet()) {
        try {
          dbDomainWidget.setArgument(sdArgument.getKey(), (Serializable) sdArgument.getValue());
          Log.d(TAG, dbDomainWidget.getType() + " added argument: " + sdArgument.getKey()
              + " value: " + sdArgument.getValue());
        } catch (Exception e) {
          Log.d("TAG", "mergeDomains setArgument failed: ", e);
        }
      }
    }
  }

  private static DomainWidget getDomainWidget(List<DomainWidget> dbDomainWidget,
      DomainWidget.Type widgetType) {
    for (DomainWidget domainWidget : dbDomainWidget) {
      if (domainWidget.getType().equals(widgetType)) {
        return domainWidget;
      }
    }
    return null;
  }

  /**
   * Save the current DashboardDomains for the current user and agreement. The DashboardDomains
   * with their DomainWidgets (Arguments and states) will be saved.
   *
   */
  public static void save() {

    // No load has happened yet, so there is no file name to write to.
    if (TextUtils.isEmpty(key)) {
      return;
    }

    if (!MobilebankApplication.isLoggedIn()) {
      return;
    }

    Log.d(TAG, "Save: [" + NEW_FORMAT + key + "]");

    final String saveKey = key;
    final Dashboard dashboardToSave = currentDashboardDomain;
    if (dashboardToSave == null) {
      return;
    }

    // Runs on the thread pool. The key and currentDashboardDomain are read when save() is called,
    // not when the task runs. MODE_PRIVATE overwrites the file.
    new AsyncTask<Void, Void, Void>() {
      @Override protected Void doInBackground(Void... params) {
        String filename = null;
        try {
          // Uses the same name pattern as the new-format file in loadDashboardDomain, so the next
          // load for this identifier finds it.
          filename = getFilenameWithKey(NEW_FORMAT + saveKey);
          FileOutputStream file =
              MobilebankApplication.getMobilbankApplication().openFileOutput(filename, Context.MODE_PRIVATE);
          ObjectMapperUtils.getObjectMapper().writeValue(file, dashboardToSave);
          file.flush();
          file.close();
        } catch (Exception e) {
          // Failures are only logged, and the dashboard stays cached in memory.
          Log.w(TAG, String.format("Unable to save file %s", filename));
        }
        return null;
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  private static String getFilenameWithKey(String key) {
    // For example, key new-format-X gives mobile-dashboard-domains-new-format-X.json.
    return String.format("mobile-dashboard-domains-%s.json", key);
  }

  public static List<DomainWidget> getDomainWidgets(int index) {
    // Returns null when the index is past the last tab. Each getDashboardDomains call may load
    // from disk the first time a logged-in user calls it.
    if (getDashboardDomains() != null && getDashboardDomains().size() > index) {
      return getDashboardDomains().get(index).getDomainWidgets();
    } else {
      return null;
    }
  }

  /**
   * Appends to the end of the tab's list and skips a widget whose id is already there. The change
   * stays in memory until save is called.
   */
  public static void addDomainWidget(int index, DomainWidget domainWidget) {
    if (getDashboardDomains() != null && getDashboardDomains().size() > index) {
      boolean contains = false;
      for (DomainWidget domainWidgetIter : getDashboardDomains().get(index).getDomainWidgets()) {
        if (domainWidgetIter.getId().equals(domainWidget.getId())) {
          contains = true;
          break;
        }
      }
      if (!contains) {
        getDashboardDomains().get(index).getDomainWidgets().add(domainWidget);
      }
    }
  }

  /**
   * Empties the tab's widget list in place. For a logged-in user, that list belongs to the cached
   * dashboard.
   */
  public static void clearDomainWidgets(int index) {
    if (getDashboardDomains() != null && getDashboardDomains().size() > index) {
      getDashboardDomains().get(index).getDomainWidgets()
          .clear();
    }
  }
}
