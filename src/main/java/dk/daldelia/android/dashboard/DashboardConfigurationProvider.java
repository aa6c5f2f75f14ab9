package dk.daldelia.android.dashboard;

/**
 * Provides access to {@link DashboardConfiguration}.
 * Use {@link #setDashboardConfiguration(DashboardConfiguration)} to set the
 * {@link DashboardConfiguration} instance up front
 *
 */
public class DashboardConfigurationProvider {
  /**
   * Set once at startup; DashboardActivity dereferences it without a null check, so it must be set
   * before that activity starts.
   */
  private static DashboardConfiguration mDashboardConfiguration;

  /**
   * Sets dashboard configuration.
   *
   * @param dashboardConfiguration the dashboard configuration
   */
  public static void setDashboardConfiguration(DashboardConfiguration dashboardConfiguration) {
    // A second call throws instead of replacing the instance, so every caller sees the same
    // configuration.
    if (mDashboardConfiguration != null) {
      throw new IllegalStateException("configuration already set");
    }
    mDashboardConfiguration = dashboardConfiguration;
  }

  /**
   * Gets dashboard configuration.
   *
   * @return the dashboard configuration
   */
  public static DashboardConfiguration getDashboardConfiguration() {
    return mDashboardConfiguration;
  }
}
