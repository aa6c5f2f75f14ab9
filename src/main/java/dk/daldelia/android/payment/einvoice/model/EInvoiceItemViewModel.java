/*
 * Holds one row of an e-invoice list: a view type picked by the caller, a text that can be changed
 * later, a count and an optional invoice. The shorter constructors chain down to the four-argument
 * one, which sets count to 0 and invoice to null when they are not given.
 */
package dk.daldelia.android.payment.einvoice.model;

import java.io.Serializable;

public class EInvoiceItemViewModel implements Serializable
{
    private final int mViewType;

    private String mText;

    private int mCount;

    /**
     * Null for rows built with the two- or three-argument constructors, so callers must check it
     * before use.
     */
    private final EInvoiceSE mEInvoice;

    public EInvoiceItemViewModel(int viewType, String text)
    {
        this(viewType, text, 0);
    }

    public EInvoiceItemViewModel(int viewType, String title, int count)
    {
        this(viewType, title, count, null);
    }

    public EInvoiceItemViewModel(int viewType, String text, int count, EInvoiceSE invoice)
    {
        this.mViewType = viewType;
        this.mText = text;
        this.mCount = count;
        mEInvoice = invoice;
    }

    public int getViewType()
    {
        return mViewType;
    }

    public String getText()
    {
        return mText;
    }

    public void setText(String text)
    {
        this.mText = text;
    }

    public int getCount()
    {
        return mCount;
    }
    
    public EInvoiceSE getEInvoice() {
        return mEInvoice;
    }
}
