package dk.daldelia.android;

import android.content.Context;
import android.content.Intent;

/**
 * The screens that core code opens without knowing the feature that shows them, e.g. from a deep
 * link.
 */
public interface CoreConfiguration {

    Intent getAccountMovementIntent(Context context, String accountId);

    Intent getPSD2AuthenticationIntent(Context context, String ssn, String redirectUrl);

    Intent getPSD2SigningIntent(Context context, String paymentId, String redirectUrl);
}
