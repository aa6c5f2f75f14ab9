package dk.daldelia.android.login.login;

import android.text.TextUtils;

import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.login.R;

/**
 * The login states the configurations choose from: the login fragment each one shows, its menu
 * and its options.
 */
public enum LoginState implements LoginActivity.State {
    /**
     * User id and password, or the PIN pad for a remembered user.
     */
    DEFAULT(false) {
        @Override
        public AbstractLoginFragment getLoginFragment() {
            return LoginFragmentDK.newInstance();
        }
    },
    /**
     * Danish login: the PIN pad with fingerprint login for a remembered user.
     */
    DK(false) {
        @Override
        public AbstractLoginFragment getLoginFragment() {
            return LoginPinFingerprintFragment.newInstance();
        }
    },
    /**
     * Faroese login: the same screen as the Danish one.
     */
    FO(false) {
        @Override
        public AbstractLoginFragment getLoginFragment() {
            return LoginPinFingerprintFragment.newInstance();
        }
    },
    /**
     * Norwegian login with SSN and passcode or mobile BankID; a user without a PIN is offered to set
     * one.
     */
    EIKACREDIT(true) {
        @Override
        public AbstractLoginFragment getLoginFragment() {
            return LoginFragmentNO.getInstance();
        }
    };

    private final boolean setPinEnabled;

    LoginState(boolean setPinEnabled) {
        this.setPinEnabled = setPinEnabled;
    }

    @Override
    public int getMenuResourceId() {
        return R.menu.login_menu;
    }

    /**
     * Changing user is offered while a user is remembered.
     */
    @Override
    public boolean isEnableChangeUser() {
        return !TextUtils.isEmpty(PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.username, ""));
    }

    @Override
    public boolean isSetPinEnabled() {
        return setPinEnabled;
    }

    @Override
    public boolean isNOBankId2Enabled() {
        return false;
    }
}
