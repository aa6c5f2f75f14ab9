package dk.daldelia.android.login;

import android.content.Context;
import android.content.Intent;

import dk.daldelia.android.login.launch.AbstractLaunchActivity;
import dk.daldelia.android.login.launch.SplashScreenActivity;
import dk.daldelia.android.login.login.AgreementsActivity;
import dk.daldelia.android.login.login.LoginActivity;
import dk.daldelia.android.login.login.LoginAutoFragment;
import dk.daldelia.android.login.login.model.UserAndAgreement;

/**
 * Used to configure the launch, login, agreement and sign-up screens.
 * Set instance through {@link LoginConfigurationProvider}
 */
public interface LoginConfiguration {

    /**
     * Gets the state choosing the layout of the welcome screen.
     */
    AbstractLaunchActivity.State getFirstLaunchState();

    /**
     * Gets the state choosing the layout of the splash screen.
     */
    SplashScreenActivity.State getSplashScreenState();

    /**
     * Gets the login state: the login fragment, its menu and its options.
     */
    LoginActivity.State getLoginState();

    /**
     * Gets what happens after a successful login.
     */
    LoginActivity.LoginSuccessState getLoginSuccessState();

    /**
     * Gets the state choosing the agreement of an automatic login after sign-up.
     */
    LoginAutoFragment.State getAutoLoginAgreementState();

    /**
     * Gets the state deciding whether sign-up is offered from the agreement and login menus.
     */
    AgreementsActivity.State getSignupAgreementState();

    /**
     * Gets the agreement the logged-in user works in, or null when the user must choose one.
     */
    UserAndAgreement getPreferredAgreement();

    /**
     * Gets the intent of the sign-up screen.
     */
    Intent getSignupIntent(Context context);

    /**
     * Gets the login intent that opens the given intent after the login.
     */
    Intent getDashBoardIntent(Context context, Intent intent);
}
