/*
 * Carries e-invoices grouped by status as Jackson reads them, with the JSON keys PAID and NEW
 * mapped to two lists. Unknown keys are skipped instead of making the read fail.
 */
package dk.daldelia.android.payment.einvoice.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EInvoiceListSE implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    @JsonProperty("PAID")
    private ArrayList<EInvoiceSE> paid;

    /**
     * Named with a leading underscore because new is a Java keyword; like paid, it stays null when
     * its key is absent from the JSON.
     */
    @JsonProperty("NEW")
    private ArrayList<EInvoiceSE> _new;

    public ArrayList<EInvoiceSE> getPaid()
    {
        return paid;
    }
    
    public void setPaid(ArrayList<EInvoiceSE> invoices) {
        paid = invoices;
    }
    
    public ArrayList<EInvoiceSE> getNew()
    {
        return _new;
    }
    
    public void setNew(ArrayList<EInvoiceSE> invoices) {
        _new = invoices;
    }
}
