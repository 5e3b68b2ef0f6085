// Stand-in for Firebase Cloud Messaging's RemoteMessage (Google's push service, not served): a
// pushed data message, built by whoever plays Google's part.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String messageId;
    private final Map<String, String> data;

    public RemoteMessage(String messageId, Map<String, String> data) {
        this.messageId = messageId;
        this.data = data;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * The message's key/value payload.
     */
    public Map<String, String> getData() {
        return data;
    }

    /**
     * Data messages carry no notification part, so this is always null.
     */
    public Notification getNotification() {
        return null;
    }

    /**
     * The notification part of a message (title, body); none is built here.
     */
    public static class Notification {
    }
}
