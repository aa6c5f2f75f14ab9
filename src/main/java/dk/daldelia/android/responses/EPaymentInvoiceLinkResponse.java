package dk.daldelia.android.responses;

import java.io.Serializable;

/**
 * Link to an e-payment's invoice and the ticket the web view sends with it.
 */
public class EPaymentInvoiceLinkResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String link;

    private String ticket;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }
}
