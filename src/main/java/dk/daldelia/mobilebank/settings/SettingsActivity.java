/*
 * Hosts the settings screen, and on demand a fingerprint-login setup screen, in the same content
 * frame. The settings fragment goes through the platform fragment manager and the fingerprint
 * fragment through the support fragment manager. Starting setup hides the settings fragment, adds
 * the fingerprint fragment and sets a toolbar subtitle. Back or completion removes it, shows the
 * settings fragment again, clears the subtitle and, on completion, makes the settings fragment
 * re-read its switch. onCreate can open the setup directly, either from a stored enable flag after
 * login or from a launch extra.
 */
package dk.daldelia.mobilebank.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.configuration.Language;
import dk.daldelia.android.fingerprint.FingerprintKeystoreManager;
import dk.daldelia.android.login.settings.SettingsFingerprintFragment;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.mobilebank.R;

public class SettingsActivity extends AbstractTaskActivity implements
    SettingsFragment.Callback,
    SettingsFingerprintFragment.Callback
{
  /**
   * The only extra value onCreate acts on; getLauncherIntent with any other value opens the plain
   * settings screen.
   */
  private static final String SETTING_FINGERPRINT = "SETTING_FINGERPRINT";
  /**
   * Intent and tag keys are prefixed with the class name to keep them distinct from keys used
   * elsewhere.
   */
  private static final String DATA_ENABLE_SETTING = SettingsActivity.class.getName() + ".DATA_ENABLE_SETTING";
  private static final String TAG_SETTINGS_FRAGMENT = SettingsActivity.class.getName()+".TAG_SETTINGS_FRAGMENT";
  private static final String TAG_SETTINGS_FINGERPRINT_FRAGMENT = SettingsActivity.class.getName()+".TAG_SETTINGS_FINGERPRINT_FRAGMENT";

  /**
   * Typed as Fragment because it may come back from a tag lookup after recreation; it stays null
   * until the setup screen is first opened or restored.
   */
  private Fragment mSettingsFingerprintFragment;

  private SettingsFragment mSettingsFragment;
  private Toolbar mToolbar;

  public static Intent getLauncherIntent (Context context)
  {
    return new Intent(context, SettingsActivity.class);
  }
  /**
   * The extra is read only in onCreate on first creation, so it takes effect once per launch.
   */
  public static Intent getLauncherIntent (Context context, String enableSetting) {
    Intent i = new Intent(context, SettingsActivity.class);
    i.putExtra(DATA_ENABLE_SETTING, enableSetting);
    return i;
  }

  @Override
  protected PagerType getPagerType () { return PagerType.None; }

  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // findViewById returns null if the layout lacks settingsToolbar, and setTitle would then
    // throw.
    mToolbar = (Toolbar) findViewById(R.id.settingsToolbar);
    mToolbar.setTitle(getTitleId());
    // showActionbarUp returns true in this class, so the close icon is always shown and simply
    // finishes the activity.
    if (showActionbarUp()) {
      mToolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
      mToolbar.setNavigationContentDescription(R.string.app_close_action);
      mToolbar.setNavigationOnClickListener (new View.OnClickListener()
      {
        @Override
        public void onClick (View v) { finish(); }
      });
    }

    // Reuses the fragment the manager restored after recreation, so a second copy is not added on
    // rotation.
    mSettingsFragment = (SettingsFragment)getFragmentManager().findFragmentByTag(TAG_SETTINGS_FRAGMENT);
    if (mSettingsFragment == null) {
      mSettingsFragment = SettingsFragment.newInstance();
      getFragmentManager().beginTransaction().add(getContentFrame(), mSettingsFragment, TAG_SETTINGS_FRAGMENT).commit();
    }
    // May be non-null after recreation, which lets the back handling find a restored setup screen.
    mSettingsFingerprintFragment = getSupportFragmentManager().findFragmentByTag(TAG_SETTINGS_FINGERPRINT_FRAGMENT);

    // The flag wins over the extra and is removed before opening, so it fires once. Unlike the
    // extra branch, it runs even on recreation and skips the status check.
    if(MobilebankApplication.isLoggedIn() && FingerprintKeystoreManager.isFlagEnableFingerprintLogin())
    {
      FingerprintKeystoreManager.removeFlagEnableFingerprintLogin();
      onFingerprintLoginEnable();
    }
    else if(savedInstanceState == null && enableSetting(SETTING_FINGERPRINT))
    {
      // Reached only on first creation with the fingerprint extra. If the status is not OK, a
      // toast explains why instead of opening setup.
      FingerprintKeystoreManager.Status fingerprintStatus = FingerprintKeystoreManager.getFingerprintStatus();
      if(fingerprintStatus == FingerprintKeystoreManager.Status.OK)
      {
        onFingerprintLoginEnable();
      }
      else
      {
        DefaultToast.showLongToast(FingerprintKeystoreManager.getFingerprintStatusText(fingerprintStatus));
      }
    }
  }

  @Override
  public void onBackPressed ()
  {
    // Back closes the setup screen first and leaves the activity only when no setup screen is
    // shown.
    if(isEnableFingerprintFragmentShown()) {
      removeEnableFingerprintFragment();
    }
    else {
      super.onBackPressed();
    }
  }

  @Override
  public void onLanguageChanged (Language lang) { onLanguageChangeRequested(lang); }
  @Override
  public void onFingerprintLoginEnable()
  {
    // Hide rather than remove, so the settings fragment keeps its preferences and state under the
    // setup screen.
    getFragmentManager().beginTransaction().hide(mSettingsFragment).commit();
    mSettingsFingerprintFragment = SettingsFingerprintFragment.newInstance();
    getSupportFragmentManager()
      .beginTransaction()
      .add(getContentFrame(), mSettingsFingerprintFragment, TAG_SETTINGS_FINGERPRINT_FRAGMENT)
      .commit();

    mToolbar.setSubtitle(R.string.settings_fingerprint_title);
  }

  @Override
  public void onSimpleMenuStateChange () { onRestartRequested(); }

  @Override
  public void onFingerprintLoginEnableCompleted(final String message)
  {
    // The setup screen may already be gone, so removal happens only when it is still attached.
    if(isEnableFingerprintFragmentShown())
    {
      removeEnableFingerprintFragment();
    }
    DefaultToast.showShortToast(message);
    // Rebuilds the switch listener and re-reads the keystore status, so the switch shows the new
    // enabled state.
    mSettingsFragment.setFingerprintLoginPreference();
  }

  private boolean isEnableFingerprintFragmentShown()
  {
    // The contains check keeps a stale reference to an already removed fragment from counting as
    // shown.
    return mSettingsFingerprintFragment != null && getSupportFragmentManager().getFragments().contains(mSettingsFingerprintFragment);
  }

  private void removeEnableFingerprintFragment()
  {
    getSupportFragmentManager()
        .beginTransaction()
        .remove(mSettingsFingerprintFragment)
        .commit();
    getFragmentManager().beginTransaction().show(mSettingsFragment).commit();
    // An empty string clears the subtitle that onFingerprintLoginEnable set.
    mToolbar.setSubtitle("");
  }

  private boolean enableSetting(final String setting)
  {
    String enableSetting = null;
    Bundle bundle = getIntent().getExtras();
    if(bundle != null)
    {
      // For example, an intent built with "SETTING_FINGERPRINT" yields true; no extras or a
      // missing key leaves null and yields false.
      enableSetting = getIntent().getExtras().getString(DATA_ENABLE_SETTING, null);
    }
    return enableSetting != null && setting.equals(enableSetting);
  }

  protected int getContentFrame() { return R.id.settingsContentFrame;}
  @Override
  protected int getMainLayoutResourceId() { return R.layout.settings_activity; }
  @Override
  protected int getTitleId() { return R.string.settings_title; }
  @Override
  protected boolean isSecure () { return false; }
  @Override
  protected boolean isServiceAvailable (ServiceConfiguration serviceConfiguration) {
    // Settings stay reachable whatever the service configuration says.
    return true;
  }
  @Override
  protected boolean showActionbarUp () { return true; }
}
