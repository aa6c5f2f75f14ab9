package dk.daldelia.android.payment.einvoice.model;

import java.io.Serializable;

/**
 * Reference to one e-invoice at the bank; its id is the path segment of the invoice's details and
 * specification.
 */
public class EInvoice implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
