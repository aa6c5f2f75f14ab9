package dk.daldelia.android.paymentagreement.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * The ticket posted to a Swedish e-faktura provider's sign-up link to finish an agreement there.
 */
public class EfakturaSETicket implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private String ticket;
    private String signupLink;

    public String getTicket() {
        return ticket;
    }

    public String getSignupLink() {
        return signupLink;
    }
}
