/*
 * Shows a searchable phone-contact list for a wizard page and reports the number the user picks or
 * types. The hosting activity receives results through Callback and drives navigation through
 * OnNavigationListener. A cursor loader with id 2 queries contacts using the serializable
 * ContactsSearchCompiler plus subclass-supplied selection extras. When a load finishes, the
 * cursor, the compiler's search patterns and the saved contacts from ContactManager go into a
 * ContactsAdapter. Typing filters that adapter live and validates the text, which enables or
 * disables the wizard's primary button. Subclasses decide which numbers are valid and which extra
 * query terms apply.
 */
package dk.daldelia.android.sharedpayment.contact;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.HeaderOneLine;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.wizard.NavigationButtonHandling;
import dk.daldelia.android.wizard.OnNavigationListener;
import dk.daldelia.android.wizard.ResetFragment;

import java.io.Serializable;
import java.util.List;

public abstract class AbstractContactListFragment extends AbstractTaskFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, ResetFragment {
    /**
     * Bundle keys built from the class name, used for the search compiler, the rotation flag and
     * the forced-disable flag across configuration changes.
     */
    private static final String DATA_STATE_PREVIOUSLY_SELECTED_SEARCH_COMPILER = AbstractContactListFragment.class.getName() + ".STATE_PREVIOUSLY_SELECTED_SEARCH_COMPILER";
    private static final String DATA_ROTATION_CHECK = AbstractContactListFragment.class.getName() + ".DATA_ROTATION_CHECK";
    private static final String DATA_FORCED_DISABLE = AbstractContactListFragment.class.getName() + ".DATA_FORCED_DISABLE";

    private static final String TAG = AbstractContactListFragment.class.getName() + "AbstractContactListFr";
    private ContactsAdapter adapter;
    private EditText phoneNumberEditText;
    private Callback onContactSelectedListener;
    private OnNavigationListener listener;

    /**
     * The typed number that last passed validation, possibly reformatted to international form; it
     * is reported on Next. It is null while the field is empty or invalid, and after a list item
     * is picked.
     */
    private String acceptedNumber;
    private Object alreadySet;

    private ContactsSearchCompiler searchCompiler=null;

    /**
     * Saved and restored with instance state and cleared by reset().
     */
    protected boolean forcedDisabled;

    protected static Bundle newArgs() {
        return new Bundle();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement both Callback and OnNavigationListener, or these casts
        // throw ClassCastException during attach.
        onContactSelectedListener = (Callback) activity;
        this.listener = (OnNavigationListener) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_list_fragment, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter reports whether it is showing saved (recent) contacts or query results, and
        // the header label text is switched to match.
        adapter = new ContactsAdapter(getActivity(), new ContactsAdapter.Callback() {
            @Override
            public void listChangedToRecents() {
                ((HeaderOneLine) findViewById(R.id.label)).setTextFirst(R.string.contact_receiverPhoneNumber_recentcontacts);

            }

            @Override
            public void listChangedToContacts() {
                ((HeaderOneLine) findViewById(R.id.label)).setTextFirst(R.string.contact_receiverPhoneNumber_contacts);

            }
        });
        phoneNumberEditText = (EditText) getView().findViewById(R.id.phonenumber);

        phoneNumberEditText.addTextChangedListener(onNumberPressedListener);
        registerForContextMenu(phoneNumberEditText);

        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // On recreation the serialized search compiler is reused and the query is rerun. On a
        // fresh start a new compiler is built and the first load is started.
        if (savedInstanceState != null) {
            searchCompiler = (ContactsSearchCompiler) savedInstanceState.getSerializable(DATA_STATE_PREVIOUSLY_SELECTED_SEARCH_COMPILER);
            alreadySet = savedInstanceState.getBoolean(DATA_ROTATION_CHECK);
            forcedDisabled = savedInstanceState.getBoolean(DATA_FORCED_DISABLE);
            searchQueryChanged();
        } else {
            searchCompiler = new ContactsSearchCompiler();
            loadSavedContacts();
        }
        // Wraps the activity's navigation listener so that Next and Done first hand any accepted
        // typed number to the contact callback, then delegate.
        NavigationButtonHandling.newWizardStyle(getView(), this, new OnNavigationListener() {
            @Override
            public void onEditNext() {
                if (acceptedNumber != null) {
                    onContactSelectedListener.onContactSelected(null, acceptedNumber, null);
                }
                listener.onEditNext();

            }

            @Override
            public void onEditDoneOrNext() {
                if (acceptedNumber != null) {
                    onContactSelectedListener.onContactSelected(null, acceptedNumber, null);
                }
                listener.onEditDoneOrNext();
            }


            @Override
            public boolean isLastPage(Fragment target) {
                return listener.isLastPage(target);
            }

            @Override
            public boolean isFirstPage(Fragment target) {
                return listener.isFirstPage(target);
            }
        });
        // Next starts disabled and is enabled only by a valid typed number or a valid picked
        // contact.
        disableNext();
    }

    /**
     * Used both for typed text (after international formatting) and for numbers of tapped list
     * items.
     */
    protected abstract boolean validateNumber(String phoneNumber);

    /**
     * Extra selection clause and its arguments, appended to the phone query built in
     * onCreateLoader.
     */
    protected abstract String getAppendedQuery();

    protected abstract List<String> getAppendedArgList();


    TextWatcher onNumberPressedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The list is filtered with the raw text before formatting, so the search matches what
            // the user actually typed.
            adapter.filterContacts(s.toString());
            String text = s.toString();
            // If the text can be formatted as an international number, the formatted form is
            // validated and stored. Otherwise the raw text is used unchanged.
            String formattedTelephoneNumber = MobilebankConfiguration.getInstance().formatTelephoneNumber(null, text, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            if (!TextUtils.isEmpty(formattedTelephoneNumber)) {
                text = formattedTelephoneNumber;
            }
            if (TextUtils.isEmpty(text) || !validateNumber(text)) {
                disableNext();
                acceptedNumber = null;
            } else {
                enableNext();
                acceptedNumber = text;
            }
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_STATE_PREVIOUSLY_SELECTED_SEARCH_COMPILER, searchCompiler);
        // alreadySet is only ever assigned the Boolean read back on restore, so this cast holds. A
        // null value is stored as null, and getBoolean later reads that as false.
        outState.putSerializable(DATA_ROTATION_CHECK, (Serializable) alreadySet);
        outState.putBoolean(DATA_FORCED_DISABLE, forcedDisabled);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The visibility hint can arrive while no activity is attached, so the guard is needed.
        // The keyboard is hidden only when the page leaves view while the phone field has focus.
        if (getActivity() != null) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!isVisibleToUser && phoneNumberEditText.hasFocus()) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }

    @Override
    public void reset() {
        // Clears the compiler's search state and reloads, so the page shows an unfiltered list
        // again.
        searchCompiler.reset();
        searchQueryChanged();
        forcedDisabled = false;
    }


    protected void searchQueryChanged() {
        showProgressIndicator();
        // restartLoader discards any earlier result for id 2, so each call runs a fresh query with
        // the current compiler state.
        getLoaderManager().restartLoader(2, null, this);
    }

    private void loadSavedContacts() {
        showProgressIndicator();
        getLoaderManager().restartLoader(2, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        switch (id) {
            case 2:
                // Only id 2 is handled; any other id is logged and gets no loader.
                return ContactLoaders.createPhoneLoader(getActivity(), searchCompiler, args, getAppendedQuery(),getAppendedArgList());
            default:
                Log.e(TAG, "onCreateLoader - incorrect ID provided (" + id + ")");
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 2:
                // The compiler narrows its pattern from the result before the adapter reads it.
                // The adapter then builds its highlight regexes from that pattern.
                searchCompiler.reduceCurrentSearchPattern(data);
                adapter.setCursor(data, searchCompiler.getNummericSearch(), searchCompiler.getCurrentSearchPattern());
                // Must come after setCursor, because setSavedContacts works on the cursor wrapper
                // that setCursor creates.
                adapter.setSavedContacts(ContactManager.getInstance(getActivity()).getContacts());
                hideProgressIndicator();
                break;
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Contact item = (Contact) adapter.getItem(position);
        String number = item.getNumber();

        String name = item.getNickname();
        Uri uri = item.getUri();

        if (validateNumber(number)) {
            enableNext();
            // Clearing the typed number keeps a later Next from reporting the field's text over
            // the contact just chosen.
            acceptedNumber = null;
            onContactSelectedListener.onContactSelected(uri, number, name);
        } else {
            DefaultToast.showLongToast(getString(R.string.app_alert_numberNotValid_label));
        }
    }

    private void enableNext() {
        findViewById(R.id.primary).setEnabled(true);
    }

    private void disableNext() {
        findViewById(R.id.primary).setEnabled(false);
    }

    public void setOnContactSelectedListener(Callback onContactSelectedListener) {
        this.onContactSelectedListener = onContactSelectedListener;
    }

    public interface Callback {
        void onContactSelected(Uri contactUri, String number, String name);
    }
}
