/*
 * Agreement list for signup, reusing AgreementsFragment's adapter. Tapping a row records its index
 * as selected, passes that agreement to the listener and redraws the rows.
 */
package dk.daldelia.android.login.signup;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import dk.daldelia.android.login.login.AgreementsFragment;
import dk.daldelia.android.login.login.model.UserAndAgreement;

public class AgreementsSignupFragment extends AgreementsFragment {

    public static AgreementsSignupFragment newInstance() {
        return new AgreementsSignupFragment();
    }

    @Override
    protected void setupListView() {
        ListView listView = (ListView) getView().findViewById(android.R.id.list);
        // A fresh AgreementAdapter is set each time the list view is set up.
        setAdapter(new AgreementsFragment.AgreementAdapter());
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index is stored before notifyDataSetChanged so the redraw shows the new
                // selection. The listener is called before the redraw.
                setSelectedIndex(position);
                UserAndAgreement agreement = getAdapter().getItem(position);
                getListener().agreementSelected(agreement);
                getAdapter().notifyDataSetChanged();
            }
        });
    }
}
