package dk.daldelia.android.investment;

/**
 * What the investment screens need from the app's configuration; set once through
 * InvestmentConfigurationProvider.
 */
public interface InvestmentConfiguration {

    /**
     * Identifies the logged-in user and the chosen agreement, e.g. to keep favourites per
     * agreement. Null while no agreement is chosen.
     */
    String getUserAndAgreementIdentifier();
}
