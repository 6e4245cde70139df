/*
 * Callback contract handing a single NotificationData object to its implementer.
 */
package com.evrovik.model;

import com.evrovik.data.NotificationData;

public interface SendNotificationToViewed {
    void respond(NotificationData notificationData);
}
