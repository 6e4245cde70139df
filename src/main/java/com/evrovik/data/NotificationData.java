package com.evrovik.data;

import org.json.JSONObject;

/**
 * One stored notification. type "1" is an analysis notification, whose data holds "testname" and
 * "testID"; data may be null for other types.
 */
public class NotificationData {
    private final String notificationID;
    private final String type;
    private final String message;
    private final String time;
    private final JSONObject data;
    private final boolean seen;

    public NotificationData(String notificationID, String type, String message, String time, JSONObject data, boolean isSeen) {
        this.notificationID = notificationID;
        this.type = type;
        this.message = message;
        this.time = time;
        this.data = data;
        this.seen = isSeen;
    }

    public String getNotificationID() {
        return notificationID;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return time;
    }

    public JSONObject getData() {
        return data;
    }

    public boolean isSeen() {
        return seen;
    }
}
