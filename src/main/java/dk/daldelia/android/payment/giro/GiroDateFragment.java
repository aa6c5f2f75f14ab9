/*
 * Date-picking fragment for giro payments; its factory stores the date through the inherited
 * newArguments, and the onCreateView(Bundle) hook is left empty.
 */
package dk.daldelia.android.payment.giro;

import android.os.Bundle;

import dk.daldelia.android.sharedpayment.AbstractDateFragment;

import java.util.Date;

public class GiroDateFragment extends AbstractDateFragment
{

    public static GiroDateFragment newInstance(final Date date)
    {
        GiroDateFragment fragment = new GiroDateFragment();
        fragment.setArguments(newArguments(date));
        return fragment;
    }

    protected void onCreateView(final Bundle savedInstanceState)
    {
        //NO OP
    }
}
