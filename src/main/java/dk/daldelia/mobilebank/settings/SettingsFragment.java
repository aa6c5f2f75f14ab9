/*
 * Adds entries to the "general" category of the base settings screen. It adds a fingerprint login
 * switch when the user is logged in and the app configuration enables biometric logon, and
 * read-only customer and agreement numbers when the configuration allows. The switch mirrors
 * FingerprintKeystoreManager and never stores its own value. Turning it on with an OK status asks
 * the hosting activity, through Callback, to open setup. Any other change disables fingerprint
 * login and rebuilds the switch. Login and biometric flags are captured once in onCreate, while
 * the device status is re-read on every resume.
 */
package dk.daldelia.mobilebank.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.TextUtils;

import dk.daldelia.android.BaseSettingsFragment;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.SessionKey;
import dk.daldelia.android.fingerprint.FingerprintKeystoreManager;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.login.login.model.AgreementConfiguration;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;
import dk.daldelia.mobilebank.R;

public class SettingsFragment extends BaseSettingsFragment
{
  private static final int PREFERENCES_SETTINGS_AGREEMENT_ORDER = 31;
  private static final int PREFERENCES_SETTINGS_CUSTOMER_ORDER = 30;
  /**
   * Orders place the fingerprint switch (10) before the customer number (30) and the agreement
   * number (31) within the category.
   */
  private static final int PREFERENCES_SETTINGS_FINGERPRINT_ORDER = 10;
  private static final String PREFERENCES_SETTINGS_CATEGORY_GENERAL = "general";

  /**
   * The hosting activity must implement Callback, or the cast on attach throws ClassCastException.
   */
  private Callback mListener;

  private boolean mIsLoggedIn;
  private boolean mBankEnabledFingerprint;

  private SwitchPreference mFingerprintLoginPreference;
  private FingerprintKeystoreManager.Status mFingerprintStatus;
  private PreferenceCategory mGeneralPreferenceCategory;

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    mListener = (Callback)context;
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    // Deprecated in API23
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      // Before API 23 the platform calls only this overload, so the listener is set here. From 23
      // on, onAttach(Context) has already set it.
      mListener = (Callback) activity;
    }
  }

  public static SettingsFragment newInstance () {
    return new SettingsFragment();
  }

  @Override
  public void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    AppConfigurationModel appConfiguration = AbstractService.getSessionHandler().getAppConfiguration();
    // A missing app configuration is treated as fingerprint login not offered.
    mBankEnabledFingerprint = appConfiguration != null && appConfiguration.isEnableBiometricLogon();
    // A snapshot: logging in or out does not change the entries until the fragment is created
    // again.
    mIsLoggedIn = MobilebankApplication.isLoggedIn();

    mGeneralPreferenceCategory = (PreferenceCategory) findPreference(PREFERENCES_SETTINGS_CATEGORY_GENERAL);

    // The category lookup must come first, since each of these three calls skips its work when the
    // category is null.
    setFingerprintLoginPreference();
    setCustomerPreference();
    setAgreementPreference();
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Re-reading on each resume picks up a lock screen or fingerprints added in system settings
    // after the click handler below sent the user there.
    if(mIsLoggedIn && mBankEnabledFingerprint)
    {
      refreshFingerprintStatus();
    }
  }

  /**
   * Called from onCreate, from the change listener after disabling, and from the activity after
   * setup completes. The switch is created only once, but the listener is reattached and the
   * status refreshed each time.
   */
  protected void setFingerprintLoginPreference()
  {
    if(mIsLoggedIn && mBankEnabledFingerprint && (mGeneralPreferenceCategory != null))
    {
      if(mFingerprintLoginPreference == null)
      {
        SwitchPreference fingerprintLoginPreference = new SwitchPreference(getPreferenceScreen().getContext());
        fingerprintLoginPreference.setOrder(PREFERENCES_SETTINGS_FINGERPRINT_ORDER);
        fingerprintLoginPreference.setTitle(getString(R.string.settings_fingerprint_title));
        fingerprintLoginPreference.setSummary(getString(R.string.settings_fingerprint_disabled_label));
        fingerprintLoginPreference.setDefaultValue(false);

        mGeneralPreferenceCategory.addPreference(fingerprintLoginPreference);
        mFingerprintLoginPreference = fingerprintLoginPreference;
      }

      mFingerprintLoginPreference.setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener ()
      {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
          // newValue "true" means the user turned the switch on. Turning it on while the status is
          // not OK falls to the else branch and disables login instead.
          if(newValue.toString().equals("true") && mFingerprintStatus == FingerprintKeystoreManager.Status.OK)
          {
            mListener.onFingerprintLoginEnable();
          }
          else
          {
            FingerprintKeystoreManager.disableFingerprintLogin();
            setFingerprintLoginPreference();
          }
          // Returning false stops the switch from flipping itself; its checked state is set only
          // by refreshFingerprintStatus.
          return false;
        }
      });
      refreshFingerprintStatus();
    }
  }


  private void refreshFingerprintStatus()
  {
    mFingerprintStatus = FingerprintKeystoreManager.getFingerprintStatus();
    // Cleared first so the click handler exists only in the lock screen and fingerprint cases
    // below.
    mFingerprintLoginPreference.setOnPreferenceClickListener(null);

    if(mFingerprintStatus != FingerprintKeystoreManager.Status.OK)
    {
      // Stored fingerprint login is switched off once the device status stops being OK.
      if(FingerprintKeystoreManager.isFingerprintEnabled())
      {
        FingerprintKeystoreManager.disableFingerprintLogin();
        mFingerprintLoginPreference.setChecked(false);
      }
      mFingerprintLoginPreference.setSummary(FingerprintKeystoreManager.getFingerprintStatusText(mFingerprintStatus));
      switch (mFingerprintStatus)
      {
        case NO_LOCKSCREEN:
        case NO_FINGERPRINTS:
          mFingerprintLoginPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
          {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
              // Opens the general system settings screen, where the user can set a lock screen or
              // enrol fingerprints.
              SettingsFragment.this.startActivity(new Intent(Settings.ACTION_SETTINGS));
              // Returning false leaves the click unconsumed, so the switch's own toggle handling
              // still runs.
              return false;
              }
          });
          break;
        // Shown unchecked; other non-OK statuses only get the status text as summary.
        case LOGGED_IN_WITH_BIOMETRIC:
          mFingerprintLoginPreference.setChecked(false);
          break;
      }
    }
    else
    {
      // With an OK status, both summary and checked state follow whether fingerprint login is
      // currently enabled.
      mFingerprintLoginPreference.setSummary(FingerprintKeystoreManager.isFingerprintEnabled() ? R.string.settings_fingerprint_enabled_label : R.string.settings_fingerprint_disabled_label);
      mFingerprintLoginPreference.setChecked(FingerprintKeystoreManager.isFingerprintEnabled());
    }
  }

  private void setCustomerPreference()
  {
    AgreementConfiguration agreementConfiguration = MobilebankConfiguration.getInstance().getAgreementConfiguration();
    // Adds nothing unless the user is logged in, the configuration shows customer information, a
    // non-empty customer number exists and the category was found.
    if(mIsLoggedIn && MobilebankConfiguration.getInstance().showCustomerInformationInSettings() && agreementConfiguration != null && !TextUtils.isEmpty(agreementConfiguration.getCustomerNumber()) && (mGeneralPreferenceCategory != null))
    {
      Preference customerNumberPreference = new Preference(getPreferenceScreen().getContext());
      customerNumberPreference.setOrder(PREFERENCES_SETTINGS_CUSTOMER_ORDER);
      customerNumberPreference.setTitle(getString(R.string.settings_customer_number_label));
      customerNumberPreference.setSummary(agreementConfiguration.getCustomerNumber());

      mGeneralPreferenceCategory.addPreference(customerNumberPreference);
    }
  }

  private void setAgreementPreference()
  {
    UserAndAgreement preferredAgreement = (UserAndAgreement) AbstractService.getSessionHandler().getAttribute(SessionKey.PREFERRED_AGREEMENT);
    if(mIsLoggedIn && MobilebankConfiguration.getInstance().showCustomerInformationInSettings() && preferredAgreement != null && (mGeneralPreferenceCategory != null))
    {
      Preference agreementNumberPreference = new Preference(getPreferenceScreen().getContext());
      agreementNumberPreference.setOrder(PREFERENCES_SETTINGS_AGREEMENT_ORDER);
      agreementNumberPreference.setTitle(getString(R.string.settings_agreement_number_label));
      // The number shown comes from the preferred agreement stored in the session.
      agreementNumberPreference.setSummary(preferredAgreement.getEntityKey().getAgreementNumber());

      mGeneralPreferenceCategory.addPreference(agreementNumberPreference);
    }
  }

  /**
   * Extends the base callback, so the hosting activity also receives its language and simple-menu
   * events.
   */
  public interface Callback extends BaseSettingsFragment.Callback
  {
    void onFingerprintLoginEnable();
  }
}
