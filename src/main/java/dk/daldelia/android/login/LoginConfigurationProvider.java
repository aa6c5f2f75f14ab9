/*
 * Holds one process-wide LoginConfiguration that can be set once. A second set while a non-null
 * value is stored throws IllegalStateException, and a get before any set returns null.
 */
package dk.daldelia.android.login;

public class LoginConfigurationProvider {
    private static LoginConfiguration mLoginConfiguration;

    public static void setLoginConfiguration(LoginConfiguration loginConfiguration){
        if(mLoginConfiguration != null) {
            throw new IllegalStateException("LoginConfiguration already set.");
        }
        mLoginConfiguration = loginConfiguration;
    }

    public static LoginConfiguration getLoginConfiguration(){
        return mLoginConfiguration;
    }
}
