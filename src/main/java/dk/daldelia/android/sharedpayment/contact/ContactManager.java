/*
 * Keeps the user's saved contacts in a map keyed by phone number and persists them as a JSON array
 * in an app-private file. A lazily created singleton loads the file once, on its first getInstance
 * call. Every add or remove rewrites the whole file. Read or write failures are logged and
 * swallowed, so a missing or unreadable file simply yields an empty list.
 */
package dk.daldelia.android.sharedpayment.contact;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactManager {

    private static final String TAG = ContactManager.class.getSimpleName();
    private static final String CONTACTS_FILE_NAME = ContactManager.class.getSimpleName()+".CONTACTS_FILE_NAME";

    final Context context;
    /**
     * Keyed by Contact.getNumber(), so a second contact with the same number replaces the first.
     */
    final Map<String,Contact> mapContacts;
    private static ContactManager instance = null;

    private ContactManager(Context context, Map<String,Contact> map) {
        this.context = context;
        mapContacts = map;
    }

    /**
     * The context from the first call is kept for all later file writes; later calls ignore their
     * argument.
     */
    public static ContactManager getInstance(Context context) {
        if (instance == null) {
            HashMap<String, Contact> map = new HashMap<>();
            instance = new ContactManager(context,map);
            Contact[] contactListFromJson = loadContactListFromJson(context);
            if(contactListFromJson!=null){
                for(Contact contact : contactListFromJson){
                    instance.addContactToMap(contact);
                }
            }
        }
        return instance;
    }

    private void addContactToMap(Contact contact) {
        this.mapContacts.put(contact.getNumber(), contact);
    }

    public void addContact(Contact contact){
        addContactToMap(contact);
        saveContactListToDisc();
    }
    public void removeContact(Contact contact) {
        removeContact(contact.getNumber());
    }
    /**
     * Removes the contact and rewrites the file.
     */
    public void removeContact(String phonenumber) {
      mapContacts.remove(phonenumber);
      saveContactListToDisc();
    }
    public List<Contact> getContacts(){
        ArrayList<Contact> contacts = new ArrayList<>(mapContacts.values());
        // Returns a new sorted copy, so callers cannot change the map through it. Collections.sort
        // requires Contact to be Comparable.
        Collections.sort(contacts);
        return contacts;
    }

    /**
     * Serializes every contact in the map and replaces the file's contents. Any exception is only
     * logged, so the in-memory change stays even if the write fails.
     */
    private void saveContactListToDisc() {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            Contact[] contacts = mapContacts.values().toArray(new Contact[]{});
            FileOutputStream fos = context.openFileOutput(CONTACTS_FILE_NAME, Context.MODE_PRIVATE);
            objectMapper.writeValue(fos, contacts);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Log.e(TAG, "Error saving file", e);
        }
    }

    private static Contact[] loadContactListFromJson(Context context) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            FileInputStream fis = context.openFileInput(CONTACTS_FILE_NAME);
            // When the file does not yet exist, openFileInput throws. The exception is logged,
            // null is returned, and the map starts empty.
            return objectMapper.readValue(fis, Contact[].class);

        } catch (Exception e) {
            Log.w(TAG, "error getting contacts", e);
        }
        return null;
    }




}
