package dk.daldelia.android.messageservice.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * Where a notification is delivered: a mobile number, an e-mail address or this app (value = the
 * push token, label = the device).
 */
public class Contact implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private ContactType type;
    private String value;
    private String label;

    public Contact() {
    }

    public Contact(ContactType type, String value, String label) {
        this.type = type;
        this.value = value;
        this.label = label;
    }

    public ContactType getType() {
        return type;
    }

    public void setType(ContactType type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
