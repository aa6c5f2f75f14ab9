/*
 * Adapts a contacts cursor, or a list of saved contacts, to a ListView with live search and match
 * highlighting. Search text is turned into a regex that allows optional whitespace after each
 * character. FilterCursorWrapper applies that regex to the name and number columns and keeps an
 * index of matching rows, so the wrapped cursor shows only those rows. With no filter and a
 * non-empty saved list, the saved contacts are shown instead and the Callback is told which mode
 * is active. An AlphabetIndexer over the wrapper supplies fast-scroll sections.
 */
package dk.daldelia.android.sharedpayment.contact;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.ui.CircleView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactsAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Names match only at the start of the string or after whitespace. Numbers match from the
     * start, optionally after a leading '+' with one to three digits.
     */
    public static final String REGEX_POST_PATTERN_NAME = "(^|\\s)";
    public static final String REGEX_POST_PATTERN_NUMBER = "^(\\+\\d{1,3})?";

    private AlphabetIndexer mAlphabetIndexer;
    private FilterCursorWrapper wrapper;
    private LayoutInflater mInflater;
    private Context mContext;
    private Callback callback;

    String regexNumericSearchTerm = null;
    List<String> regexSearchBundles = null;

    public ContactsAdapter(Context context, Callback callback) {
        mContext = context;
        this.callback = callback;
        mInflater = LayoutInflater.from(context);
        String alphabet = context.getString(R.string.app_alphabet_value);
        // The indexer starts without a cursor and is given one in setCursor; sections come from
        // column 5 of the wrapped cursor.
        mAlphabetIndexer = new AlphabetIndexer(null, 5, alphabet);
    }

    private class ViewHolder {
        TextView text1;
        TextView text2;
        CircleView avatar;
    }

    public View createNewView(ViewGroup parent) {
        View view = mInflater.inflate(R.layout.contact_list_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.text1 = (TextView) view.findViewById(android.R.id.text1);
        holder.text2 = (TextView) view.findViewById(android.R.id.text2);
        holder.avatar = (CircleView) view.findViewById(R.id.snapcash_avatar);
        view.setTag(holder);

        return view;
    }

    private TextAppearanceSpan getHighlightedSpan(Context context) {
        return new TextAppearanceSpan(context, R.style.searchTextHiglight);
    }

    /**
     * Each new cursor gets a fresh wrapper whose filter is "", so any typed filter is dropped
     * until filterContacts runs again.
     */
    public void setCursor(Cursor cur) {
        wrapper = new FilterCursorWrapper(cur);
        mAlphabetIndexer.setCursor(wrapper);
    }

    /**
     * Stores highlight regexes derived from the search compiler's terms, then installs the cursor.
     */
    public void setCursor(Cursor cur, String regexNumericSearchTerm, List<String> regexSearchBundles) {
        this.regexNumericSearchTerm = getRegexSearchString(regexNumericSearchTerm);
        this.regexSearchBundles = getRegexSearchBundles(regexSearchBundles);
        setCursor(cur);
    }

    private ArrayList<String> getRegexSearchBundles(List<String> searchBundles) {
        ArrayList<String> result = null;
        if (searchBundles != null) {
            result = new ArrayList<String>(searchBundles.size());
            for (String string : searchBundles) {
                result.add(getRegexSearchString(string));
            }
        }
        return result;
    }

    /**
     * Escapes ASCII characters that are not letters or digits and appends "\s?" after each
     * character. For example, "a+1" becomes "a\s?\+\s?1\s?". Non-ASCII characters are not escaped,
     * an empty input gives "", and null gives null.
     */
    private String getRegexSearchString(String string) {
        String regexNumericSearchTerm = null;
        if (string != null) {
            // Each character grows into at most five: an escape, the character plus "\s?".
            StringBuilder sb = new StringBuilder(string.length() * 4);
            if (TextUtils.isEmpty(string)) {
                return "";
            }
            for (char s : string.toCharArray()) {
                if (s < 128 && !Character.isLetterOrDigit(s)) {
                    sb.append('\\');
                }
                sb.append(s).append('\\').append('s').append('?');//zero or one whitespaces
            }
            regexNumericSearchTerm = sb.toString();
        }
        return regexNumericSearchTerm;
    }

    @Override
    public int getCount() {
        return wrapper == null ? 0 : wrapper.getCount();
    }

    @Override
    public Object[] getSections() {
        return mAlphabetIndexer.getSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (wrapper == null) {
            return 0;
        }

        return mAlphabetIndexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        if (wrapper == null) {
            return 0;
        }

        return mAlphabetIndexer.getSectionForPosition(position);
    }

    /**
     * Hides non-matching rows: index maps each visible position to an underlying cursor row, and
     * count is the number of visible rows.
     */
    private class FilterCursorWrapper extends CursorWrapper {
        private int count = 0;
        private int pos = 0;
        private int savedListPos = 0;
        private int[] index;
        private String filter = "";
        private List<Contact> savedList;

        public FilterCursorWrapper(Cursor cursor) {
            super(cursor);
            updateInternalFilter();
        }

        public void setSavedList(List<Contact> savedList) {
            this.savedList = savedList;
            updateInternalFilter();
        }

        /**
         * Saved contacts are shown only when no filter is set and the saved list has entries.
         */
        boolean useSavedList() {
            return (filter == null || filter.length() == 0) && (savedList != null && savedList.size() != 0);
        }

        public String getFilter() {
            return filter;
        }

        public void setFilter(String filter) {
            this.filter = filter;
            updateInternalFilter();
        }

        /**
         * Rebuilds index and count from the current filter and saved list, then moves to the first
         * visible row. The matching counter pos doubles as the fill pointer and is reset to 0 at
         * the end.
         */
        public void updateInternalFilter() {

            if (useSavedList()) {
                count = savedList.size();
                index = new int[count];

                for (int i = 0; i < count; i++) {
                    super.moveToPosition(i);
                    index[pos++] = i;
                }
                callback.listChangedToRecents();
            } else {
                count = super.getCount();
                index = new int[count];
                for (int i = 0; i < count; i++) {
                    super.moveToPosition(i);
                    // Lowercased column 2 is tested with the name prefix and column 4 with the
                    // number prefix; either match keeps the row. For example, filter "1\s?2\s?"
                    // matches "+4512345678", because the optional group consumes "+45".
                    Pattern regex1 = Pattern.compile(REGEX_POST_PATTERN_NAME + filter);
                    Matcher name = regex1.matcher(getString(2).toLowerCase(Locale.getDefault()));

                    Pattern regex2 = Pattern.compile(REGEX_POST_PATTERN_NUMBER + filter);
                    Matcher number = regex2.matcher(getString(4).toLowerCase(Locale.getDefault()));
                    if (name.find() || number.find()) {
                        index[pos++] = i;
                    }
                }
                callback.listChangedToContacts();
            }
            // pos now holds the number of kept rows, which becomes the visible count.
            count = pos;
            pos = 0;
            moveToFirst();
        }

        @Override
        public boolean move(int offset) {
            return moveToPosition(pos + offset);
        }

        @Override
        public boolean moveToNext() {
            return (moveToPosition(pos + 1));
        }

        @Override
        public boolean moveToPrevious() {
            return moveToPosition(pos - 1);
        }

        @Override
        public boolean moveToFirst() {
            return moveToPosition(0);
        }

        @Override
        public boolean moveToLast() {
            return moveToPosition(count - 1);
        }

        /**
         * Positions outside 0..count-1 return false without moving. Otherwise the wrapped cursor
         * moves to the mapped row, and savedListPos records that row.
         */
        @Override
        public boolean moveToPosition(int position) {
            if (position >= count || position < 0) {
                return false;
            }

            pos = position;
            savedListPos = index[position];

            return super.moveToPosition(index[position]);
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public int getPosition() {
            return pos;
        }

        /**
         * In saved-list mode the contact comes from the list. Otherwise it is built from cursor
         * columns: 0 is the id, 1 the lookup key, 2 the name and 4 the number. The uri is null
         * when the lookup key is empty.
         */
        public Contact getItem(int position) {
            moveToPosition(position);
            if (useSavedList()) {
                return savedList.get(index[savedListPos]);

            } else {

                Contact contact = new Contact();

                String lookupKey = super.getString(1);
                Uri uri = TextUtils.isEmpty(lookupKey) ? null : ContactsContract.Contacts.getLookupUri(super.getLong(0), lookupKey);
                contact.setUri(uri);
                contact.setNickname(super.getString(2));
                contact.setNumber(super.getString(4));
                return contact;
            }

        }

    }

    /**
     * Lowercases the constraint, converts it to a regex and re-filters the wrapper. The same regex
     * then replaces both the numeric highlight term and the name highlight terms. The list is
     * invalidated even when there is no wrapper yet.
     */
    public void filterContacts(String constraint) {
        if (wrapper != null) {
            String lowerCaseConstraint = constraint.toLowerCase(Locale.getDefault());
            String regex = getRegexSearchString(lowerCaseConstraint);
            wrapper.setFilter(regex);
            regexNumericSearchTerm = wrapper.getFilter();
            regexSearchBundles = new ArrayList<String>(1);
            regexSearchBundles.add(wrapper.getFilter());
        }
        notifyDataSetInvalidated();
    }

    /**
     * Requires setCursor to have run first, since it works on the current wrapper.
     */
    public void setSavedContacts(List<Contact> savedContactsCursor) {
        wrapper.setSavedList(savedContactsCursor);
        notifyDataSetInvalidated();
    }

    @Override
    public Object getItem(int position) {
        return wrapper.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; rows are identified only by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        if (convertView == null) {
            view = createNewView(parent);
        } else {
            view = convertView;
        }

        holder = (ViewHolder) view.getTag();
        Contact contact = wrapper.getItem(position);

        // With no search term, name and number are shown plainly. Otherwise each regex match is
        // wrapped in a highlight span.
        if (TextUtils.isEmpty(regexNumericSearchTerm)) {
            holder.text1.setText(contact.getNickname());
            holder.text2.setText(contact.getNumber());
        } else {
            // Get the string to display in the standard two-line widget.


            SpannableString displayName = new SpannableString(contact.getNickname());
            // Every name search term is applied, and each occurrence found is highlighted
            // separately.
            for (String subSearchTerm : regexSearchBundles) {
                Pattern regex1 = Pattern.compile(REGEX_POST_PATTERN_NAME + subSearchTerm.toLowerCase(Locale.getDefault()));
                Matcher name = regex1.matcher(contact.getNickname().toLowerCase(Locale.getDefault()));

                while (name.find()) {
                    displayName.setSpan(getHighlightedSpan(mContext), name.start(), name.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            holder.text1.setText(displayName);

            SpannableString number = new SpannableString(contact.getNumber());
            if (!TextUtils.isEmpty(regexNumericSearchTerm)) {
                // Uses the number prefix pattern, so a match can include a leading country code
                // such as "+45".
                Pattern regex2 = Pattern.compile(REGEX_POST_PATTERN_NUMBER + regexNumericSearchTerm);
                Matcher numberMatcher = regex2.matcher(contact.getNumber());

                while (numberMatcher.find()) {
                    number.setSpan(getHighlightedSpan(mContext), numberMatcher.start(), numberMatcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            holder.text2.setText(number);
        }

        // The avatar is looked up by phone number for both plain and highlighted rows.
        holder.avatar.loadImageFromPhoneNumber(contact.getNumber());

        return view;
    }

    public interface Callback {
        public void listChangedToRecents();

        public void listChangedToContacts();

    }
}
