package dk.daldelia.android.pushmessage.model;

import android.app.NotificationManager;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * The notification channel a pushed notification goes to (id, user-visible name, importance as
 * NotificationManager.IMPORTANCE_*). The id also picks how a deep link is handled.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PushMessageNotificationChannel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /**
     * A message that names no importance is shown with the default one.
     */
    private int importance = NotificationManager.IMPORTANCE_DEFAULT;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public CharSequence getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImportance() {
        return importance;
    }

    public void setImportance(int importance) {
        this.importance = importance;
    }
}
