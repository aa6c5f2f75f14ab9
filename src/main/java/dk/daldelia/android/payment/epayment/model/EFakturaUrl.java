package dk.daldelia.android.payment.epayment.model;

import java.io.Serializable;

/**
 * Address of an e-faktura invoice, opened in a web view.
 */
public class EFakturaUrl implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
