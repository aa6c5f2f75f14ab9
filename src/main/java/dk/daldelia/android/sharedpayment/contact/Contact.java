package dk.daldelia.android.sharedpayment.contact;

import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * A phone contact: its number, the name shown for it and the address-book entry it came from.
 * Saved contacts are stored as JSON without the entry.
 */
public class Contact implements Comparable<Contact>, Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String nickname;
    private transient Uri uri;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @JsonIgnore
    public Uri getUri() {
        return uri;
    }

    @JsonIgnore
    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * Contacts sort by name, ignoring case; a contact without a name sorts first.
     */
    @Override
    public int compareTo(Contact other) {
        String name = nickname == null ? "" : nickname;
        String otherName = other.nickname == null ? "" : other.nickname;
        return name.compareToIgnoreCase(otherName);
    }
}
