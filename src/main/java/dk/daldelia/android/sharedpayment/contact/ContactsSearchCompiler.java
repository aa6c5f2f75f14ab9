/*
 * Turns numeric key presses into a numeric query string and a growing set of letter search terms,
 * then narrows those terms against contact query results. Each addSearch appends one key to the
 * numeric string and expands the current terms by that key's characters. It pushes the previous
 * term list onto a stack so delete can step back one key. After each addSearch the caller must
 * pass the query result to reduceCurrentSearchPattern, because addSearch sets a lock that only
 * that method clears. Only those two methods synchronize on the instance.
 */
package dk.daldelia.android.sharedpayment.contact;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class ContactsSearchCompiler implements Serializable {

    private static final long serialVersionUID = 5643377018524380955L;
    /**
     * Null until the first key and again after reset.
     */
    private String nummericSearch = null;
    /**
     * Stack of earlier term lists, one pushed for every key after the first; delete pops it.
     */
    private ArrayList<ArrayList<String>> searchPatternCollections = new ArrayList<>();
    /**
     * Null before the first key. An empty list is never expanded again, because
     * compileNewSearchTerms(char[]) returns nothing for it.
     */
    private ArrayList<String> currentSearchPattern = null;

    /**
     * Set by addSearch and cleared only by reduceCurrentSearchPattern, so at most one search is
     * pending at a time.
     */
    private boolean locked;
    /**
     * Records that a thread is waiting, so notifyAll runs only when someone is blocked.
     */
    private boolean wait;
    /**
     * Starts true so the first key expands terms. A reduce with no rows sets it false, and later
     * keys then copy the terms instead of expanding them.
     */
    private boolean lastSearchHadResults = true;

    /**
     * Blocks while an earlier search is still locked. The lock is released, and the waiters woken,
     * only by reduceCurrentSearchPattern.
     */
    public synchronized void addSearch(final int[] keys, final String[] contactLookupKey) throws InterruptedException {
        while (locked) {
            wait = true;
            wait();
        }

        locked = true;

        // keys and contactLookupKey are parallel arrays; contactLookupKey must be at least as long
        // as keys.
        for (int i = 0; i < keys.length; i++) {
            addSingleSearch(keys[i], contactLookupKey[i]);
        }

    }

    public synchronized void addSearch(final int key, final String contactLookupKey) throws InterruptedException {
        while (locked) {
            wait = true;
            wait();
        }

        locked = true;

        addSingleSearch(key, contactLookupKey);
    }

    private void addSingleSearch(final int key, final String contactLookupKey) throws InterruptedException {

        // The first key sets the string: key -1 uses the lookup string itself, any other key uses
        // its digits. For example, keys 4 then 7 give "47".
        if (TextUtils.isEmpty(nummericSearch)) {
            nummericSearch = key == -1 ? contactLookupKey : String.valueOf(key);
        } else {
            // A second 0 after a lone "0" turns the string into "+". Otherwise key -1 appends "0".
            if ("0".equals(nummericSearch) && key == 0) {
                nummericSearch = "+";
            } else {
                int tempKey = 0;
                if (key != -1) {
                    tempKey = key;
                }

                nummericSearch = nummericSearch + String.valueOf(tempKey);
            }
        }

        compileNewSearchTerms(contactLookupKey);
    }

    private void compileNewSearchTerms(final String contactLookupKey) {
        ArrayList<String> newSearchTerms;
        // Even with nothing to expand, a copy is pushed, so every key adds exactly one stack level
        // and delete stays in step.
        if (TextUtils.isEmpty(contactLookupKey) || !lastSearchHadResults) {
            if (currentSearchPattern != null) {
                newSearchTerms = new ArrayList<>(currentSearchPattern);
            } else {
                newSearchTerms = new ArrayList<>(0);
            }
        } else {
            newSearchTerms = compileNewSearchTerms(contactLookupKey.toCharArray());
        }
        addNewSearchPattern(newSearchTerms);
    }

    private ArrayList<String> compileNewSearchTerms(final char[] characters) {
        ArrayList<String> newSearchTerms = new ArrayList<>();
        // A non-null empty list means nothing matched earlier, so the result stays empty.
        if (currentSearchPattern == null || currentSearchPattern.size() != 0) {
            for (char character : characters) {

                // Example: current ["a","b"] with characters "cd" gives ac, a c, bc, b c, ad, a d,
                // bd, b d, which is every term joined to every character with and without a space.
                if ((currentSearchPattern == null || currentSearchPattern.size() <= 0)) {
                    newSearchTerms.add(String.valueOf(character));
                } else {
                    for (String searchString : currentSearchPattern) {
                        newSearchTerms.add(searchString + character);
                        newSearchTerms.add(searchString + " " + character);
                    }
                }
            }
        }
        return newSearchTerms;
    }

    private void addNewSearchPattern(final ArrayList<String> newSearchTerms) {
        // On the first key there is no previous list, so nothing is pushed.
        if (currentSearchPattern != null) {
            searchPatternCollections.add(currentSearchPattern);
        }
        this.currentSearchPattern = newSearchTerms;
    }

    public void delete() {
        // Deleting the only remaining character clears everything, the same as reset.
        if (TextUtils.isEmpty(nummericSearch) || nummericSearch.length() < 2) {
            reset();
            return;
        }

        nummericSearch = nummericSearch.substring(0, nummericSearch.length() - 1);

        // The list built for the removed key is dropped and the list before it becomes current
        // again.
        if (searchPatternCollections.size() != 0) {
            currentSearchPattern = searchPatternCollections.remove(searchPatternCollections.size() - 1);
        }
    }

    public void reset() {
        this.searchPatternCollections = new ArrayList<>();
        this.currentSearchPattern = null;
        this.nummericSearch = null;
    }

    public ArrayList<String> getCurrentSearchPattern() {
        // Returns the internal list itself when one exists, so changes made by a caller change the
        // search.
        return currentSearchPattern == null ? new ArrayList<String>() : currentSearchPattern;
    }

    public String getNummericSearch() {
        return TextUtils.isEmpty(nummericSearch) ? "" : nummericSearch;
    }

    public synchronized void reduceCurrentSearchPattern(final Cursor data) {
        final ArrayList<String> newSearchPatterns = new ArrayList<>();

        // A null or empty cursor leaves the terms unchanged but stops expansion on the next key.
        lastSearchHadResults = data != null && data.getCount() > 0;

        if (currentSearchPattern != null && lastSearchHadResults) {
            for (String searchString : currentSearchPattern) {
                if (data.moveToFirst()) {
                    // Escapes "+" so the "+" from a double 0 is matched literally. The term is
                    // stored unescaped, so a later pass escapes it only once.
                    final String regex = searchString.replaceAll("\\+", "\\\\+");
                    final Pattern filter = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

                    do {
                        // Column 2 is compared with spaces removed, and find matches the term
                        // anywhere in it, ignoring case.
                        String number = data.getString(2);
                        number = number.replaceAll(" ", "");
                        if (filter.matcher(number).find()) {
                            newSearchPatterns.add(searchString);
                            // Stops at the first matching row so each term is kept at most once.
                            break;
                        }

                    } while (data.moveToNext());
                }
            }

            currentSearchPattern = newSearchPatterns;
        }

        // Releases the lock and wakes any addSearch blocked on it.
        if(wait){
            notifyAll();
            wait=false;
        }
        locked = false;
    }
}
