/*
 * Holds one pushed notification read from JSON: the channel to show it on, its title and body, and
 * the deep link opened on tap. With ignoreUnknown, JSON fields that match no property are skipped
 * instead of failing the read.
 */
package dk.daldelia.android.pushmessage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * The "model" of a pushed notification: the channel it is shown on, its title and text, and what
 * tapping it opens.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PushMessageNotification implements Serializable {
    private static final long serialVersionUID = 1L;

    private PushMessageNotificationChannel channel;
    private String title;
    private String body;
    /**
     * Stays null when the JSON carries no deep link, so code that opens it must allow for that.
     */
    private DeepLink deepLink;

    public PushMessageNotificationChannel getChannel() {
        return channel;
    }

    public void setChannel(PushMessageNotificationChannel channel) {
        this.channel = channel;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public DeepLink getDeepLink() {
        return deepLink;
    }

    public void setDeepLink(DeepLink deepLink) {
        this.deepLink = deepLink;
    }
}
