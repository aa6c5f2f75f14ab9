package dk.daldelia.mobilebank.creditcard.model;

import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.model.RestApiModel;

import java.util.ArrayList;

/**
 * The response is the list of the user's credit card accounts itself.
 */
public class CreditCardResponse extends ArrayList<AccountImpl> implements RestApiModel {

    private static final long serialVersionUID = 1L;
}
