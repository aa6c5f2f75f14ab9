package dk.daldelia.android.account.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.RestApiModel;
import dk.daldelia.android.model.enumeration.CurrencyType;

/**
 * An account as the lists, pickers and movement screens show it. Implementations are put in
 * Bundles and written to the favourites file, so they must be Serializable.
 */
public interface Account extends RestApiModel {

    String getId();

    String getOwnName();

    CurrencyType getCurrency();

    EntityKey getEntityKey();

    String getFormattedId();

    Amount getAmount();

    Amount getAvailableAmount();

    Amount getReservedAmount();

    int getSortNumber();

    boolean isFavorite();

    boolean isCanRename();

    boolean isShowAvailableAmount();

    boolean isCreditAccount();

    boolean isDebetAccount();

    boolean mayShowAccountMovement();

    boolean mayShowAccountTerms();

    boolean mayUseInGiro();

    boolean isLiquidityZone();

    boolean includedInSpending();

    boolean supportFuturePayments();

    String getAccountNumberQuery();

    boolean isLoan();

    String getAgreementId();
}
