/*
 * Builds a CursorLoader over the address book's phone rows, filtering by typed digits and an
 * optional caller condition and sorting by the primary sort key. The order of the projection fixes
 * the column indexes of the cursors the loader yields.
 */
package dk.daldelia.android.sharedpayment.contact;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

/**
 * Loaders of the address book's phone numbers.
 */
public class ContactLoaders {

    /**
     * Columns: 0 contact id, 1 lookup key, 2 name, 3 number type, 4 number, 5 sort key.
     */
    private static final String[] PHONE_PROJECTION = {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY};

    /**
     * Loads the phone numbers, sorted by name, whose number contains the typed digits and which
     * match the caller's appended condition (with its arguments).
     */
    public static Loader<Cursor> createPhoneLoader(Context context, ContactsSearchCompiler searchCompiler, Bundle args,
            String appendedQuery, List<String> appendedArgs) {
        // Arguments are collected in the same order as their ? placeholders: the digit pattern
        // first, then the appended arguments.
        List<String> selectionArgs = new ArrayList<>();
        StringBuilder selection = new StringBuilder();
        // A null compiler counts as no typed digits.
        String digits = searchCompiler == null ? "" : searchCompiler.getNummericSearch();
        if (!TextUtils.isEmpty(digits)) {
            selection.append(ContactsContract.CommonDataKinds.Phone.NUMBER).append(" LIKE ?");
            // The % on both sides lets the digits appear anywhere in the number, so typed 123
            // becomes %123%, which matches 45123678.
            selectionArgs.add("%" + digits + "%");
        }
        if (!TextUtils.isEmpty(appendedQuery)) {
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            // The brackets keep an OR in the caller's condition from escaping the AND, so digits
            // 12 with A OR B give NUMBER LIKE ? AND (A OR B).
            selection.append('(').append(appendedQuery).append(')');
            // With null arguments, the appended condition must contain no placeholders.
            if (appendedArgs != null) {
                selectionArgs.addAll(appendedArgs);
            }
        }
        // Without any filter the selection is null, so every phone row is loaded.
        return new CursorLoader(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION,
                selection.length() == 0 ? null : selection.toString(),
                selectionArgs.toArray(new String[selectionArgs.size()]),
                ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
    }
}
