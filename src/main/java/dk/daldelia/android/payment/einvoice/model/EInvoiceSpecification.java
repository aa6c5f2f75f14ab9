/*
 * Holds three strings that are read back exactly as they were set: a link, a certificate and a
 * ticket. Nothing checks them or ties them together, so callers must fill all three before using
 * them.
 */
package dk.daldelia.android.payment.einvoice.model;

import java.io.Serializable;

/**
 * Where and with which credentials the PDF specification of an e-invoice is fetched.
 */
public class EInvoiceSpecification implements Serializable {

    /**
     * The version id is fixed, so serialized copies stay readable as long as the fields do not
     * change.
     */
    private static final long serialVersionUID = 1L;

    private String link;

    private String certificate;

    private String ticket;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }
}
