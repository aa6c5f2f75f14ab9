package dk.daldelia.android.dashboard;

import android.content.Context;
import android.content.Intent;

import dk.daldelia.android.dashboard.model.DomainWidget;
import dk.daldelia.android.dashboard.service.DashboardDomainState;
import dk.daldelia.android.widget.AbstractWidget;

/**
 * Used to configure the {@link DashboardActivity}.
 * Set instance through {@link DashboardConfigurationProvider}
 *
 */
public interface DashboardConfiguration {
  /**
   * Get widget for domain widget.
   *
   * @param domainWidget the domain widget
   *
   * @return the widget
   */
  AbstractWidget getWidget(DomainWidget domainWidget);

  /**
   * Gets dashboard domain state.
   *
   * @return the dashboard domain state
   */
  DashboardDomainState getDashboardDomainState();

  /**
   * Gets user and agreement identifier.
   *
   * @return the user and agreement identifier
   */
  String getUserAndAgreementIdentifier();

  /**
   * Should ask user for using fingerprint on first launch
   *
   * @return boolean, if user should be prompted for using fingerprint on first launch
   */
  boolean isPromptEnableFingerprintLogin();

  /**
   * Should enable open settings on first launch after login
   *
   * @return boolean, if should open settings screen after login
   */
  boolean isOpenSettingsEnabled();

  /**
   * Sets flag, so user will not be prompted for using fingerprint on first launch
   */
  void setFlagUserPromptedForFingerprintLoginOnFirstLaunch();

  /**
   * Gets account movement intent.
   *
   * @param context          the context
   * @param accountExternalId the account number
   * @return the account movement intent
   */
  Intent getAccountMovementIntent(Context context, String accountExternalId);

  /**
   * Get intent to select agreement. Intent is with result, so the dashboard knows the user's
   * current agreement
   *
   * @param context          the context
   * @param allowBackWithSame When user hits "back", and the current account is the same, should
   *                         we consider that one or the user also need to select an account
   * @return the select agreement intent
   */
  Intent getSelectAgreementIntent(Context context, boolean allowBackWithSame);

  /**
   * Gets Settings intent. Intent is with result, so the dashboard knows whether the user has
   * changed something
   *
   * @return settings intent
   */
  Intent getSettingsIntent(Context context, String s);

  /**
   * Gets login intent. Intent is with result, so the dashboard knows whether the user has
   * logged in successfully.
   *
   * @param context the context
   *
   * @return the login for result intent
   */
  Intent getLoginForResultIntent(Context context);
}
