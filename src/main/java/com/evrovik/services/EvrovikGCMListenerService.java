/*
 * Handles push messages by their "action" string. A login flags the token as sent, and a logout is
 * rebroadcast inside the app. A new notification is parsed, stored, counted and shown. A read mark
 * drops an id from the pending-read list and flags the stored entry as seen. Per-user state lives
 * in default shared preferences under keys built as user_id + suffix + the "parent" flag, so
 * "42_Notifications_true" holds the JSON array of notification objects. The "_NotificationsCount_"
 * key holds the unseen count, and "_ReadNotification_" holds a JSON array of ids still waiting to
 * be confirmed. LoadNotification adds to the list and count and then calls showAllNotification;
 * MarkReadNotification lowers the count again.
 */
package com.evrovik.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.evrovik.Evrovik.R;
import com.evrovik.analysis.AnalysisActivity;
import com.evrovik.landing.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This service extends GcmListenerService which handles all incoming messages and shows them as local notifications
 */
public class EvrovikGCMListenerService extends GcmListenerService {

    private static final String TAG = "GcmListenerService";


    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The whole bundle is logged before dispatch, so even messages with an unknown action
        // appear in the debug log.
        Log.d(TAG, data.toString());

        String action = "";
        try {
            action = data.getString("action");
            // A bundle without "action" makes this a switch on null, which throws a
            // NullPointerException. The catch-all below logs it and the message is dropped; an
            // unknown action string simply matches no case.
            switch (action) {
                case "Login_Action":
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    // Sets the flag that the registration token has reached the server; it is
                    // written asynchronously by apply().
                    sp.edit().putBoolean("sentTokenToServer", true).apply();
                    break;
                case "Logout_Action":
                    // The rebroadcast carries no extras; receivers registered for "Logout_Action"
                    // react to the action alone.
                    Intent i = new Intent();
                    i.setAction("Logout_Action");
                    sendBroadcast(i);
                    break;
                case "Notification_Action":
                    LoadNotification(from, data);
                    break;
                case "Notification_Read":
                    MarkReadNotification(from, data);
                    break;
            }
        } catch (Exception e) {
            // Also receives runtime failures thrown out of the two handlers, such as a
            // NumberFormatException from a non-numeric notification id.
            e.printStackTrace();
        }
    }

    /**
     * The read id arrives as the "message" string. A null id makes the equals calls below throw,
     * which ends in onMessageReceived's catch.
     */
    private void MarkReadNotification(String from, Bundle data) {
        Log.d(TAG, "From: " + from + data.getString("message"));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String user_id = sharedPreferences.getString("user_id", "");
        boolean isparent = sharedPreferences.getBoolean("parent", false);
        // The boolean is appended as "true" or "false", so parent and non-parent sessions of one
        // user keep separate lists.
        String allReadNotification = sharedPreferences.getString(user_id + "_ReadNotification_" + isparent, "[]");

        String readNotificationid = data.getString("message");
        JSONArray allReadAltered = new JSONArray();
        try {
            JSONArray allRead = new JSONArray(allReadNotification);
            // Rebuilds the pending-read list without the confirmed id, removing every duplicate of
            // it as well. The list that EvrovikIntentService re-sends therefore shrinks once the
            // server echoes the id back.
            for (int i = 0; i < allRead.length(); i++) {
                String notificationid = allRead.getString(i);
                if (!readNotificationid.equals(notificationid))
                    allReadAltered.put(notificationid);
            }
            sharedPreferences.edit().putString(user_id + "_ReadNotification_" + isparent, allReadAltered.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray notificationAltered = new JSONArray();
        try {
            JSONArray pastNotifications = new JSONArray(sharedPreferences.getString(user_id + "_Notifications_" + isparent, "[]"));
            for (int i = 0; i < pastNotifications.length(); i++) {
                JSONObject notification = pastNotifications.getJSONObject(i);
                // Only an unseen match lowers the count, so a repeated read mark for the same id
                // leaves the count unchanged. A stored entry missing "isSeen" throws
                // JSONException, and then the list is not rewritten.
                if (readNotificationid.equals(notification.getString("notificationid")) && !notification.getBoolean("isSeen")) {
                    // A missing count defaults to 1 so the first decrement yields 0. For example,
                    // a count of 3 and an unseen match give 2.
                    int notificationCount = sharedPreferences.getInt(user_id + "_NotificationsCount_" + isparent, 1) - 1;
                    sharedPreferences.edit().putInt(user_id + "_NotificationsCount_" + isparent, notificationCount).apply();
                    notification.put("isSeen", true);
                }
                // Every entry is copied back, changed or not, so the rewritten list keeps its
                // order and length.
                notificationAltered.put(notification);
            }
            sharedPreferences.edit().putString(user_id + "_Notifications_" + isparent, notificationAltered.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void LoadNotification(String from, Bundle data) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isparent = sharedPreferences.getBoolean("parent", false);
        String token = sharedPreferences.getString("token", "");
        // The count defaults to 0 for a user with no stored count. It is read before parsing so
        // the new total can be computed below.
        int current = sharedPreferences.getInt(sharedPreferences.getString("user_id", "") + "_NotificationsCount_" + isparent, 0);
        int notificationCount = 1;
        Log.d(TAG, "From: " + from);
        String message = data.getString("message");
        Log.d(TAG, "Message: " + message);
        JSONObject newnotification = null;
        int type = 0;
        try {
            newnotification = new JSONObject(message);
            type = newnotification.getInt("notificationType");
        } catch (JSONException ignored) {
        }
        if (newnotification != null) {
            JSONArray pastNotifications = new JSONArray();
            try {
                pastNotifications = new JSONArray(sharedPreferences.getString(sharedPreferences.getString("user_id", "") + "_Notifications_" + isparent, "[]"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {

                // Types at or below -100 are shown at once without being stored or counted,
                // because they fail the positive-type test below.
                if (type <= -100) {
                    showNotification(newnotification);
                }
                // Only positive types are stored, counted and broadcast; 0 and negative types
                // above -100 are ignored.
                if (newnotification.getInt("notificationType") > 0) {
                    String pastLastNID;
                    // An empty history compares against "0", so any real id passes the duplicate
                    // check.
                    if (pastNotifications.length() > 0) {
                        pastLastNID = pastNotifications.getJSONObject(pastNotifications.length() - 1).getString("notificationid");
                    } else {
                        pastLastNID = "0";
                    }
                    // Both ids must parse as long. Only the newest stored entry is compared, so an
                    // immediate repeat is skipped but an older duplicate is stored again.
                    long newID = Long.parseLong(newnotification.getString("notificationid"));
                    long pastID = Long.parseLong(pastLastNID);
                    if (newID != pastID) {
                        // Any of the four fields being null or absent skips the item silently,
                        // without a count change.
                        if (!(newnotification.isNull("notificationid") || newnotification.isNull("notificationType")
                                || newnotification.isNull("message") || newnotification.isNull("time"))) {

                            // The server time is replaced with display text before it is broadcast
                            // and saved, so stored entries hold the formatted form.
                            String actualtime = getActualTime(newnotification.getString("time"));
                            newnotification.put("time", actualtime);
                            notificationCount += current;

                            // Lets an open screen add the item live; the extra carries the same
                            // JSON that is saved below.
                            Intent intent = new Intent();
                            intent.setAction("Notification_Action");
                            intent.putExtra("data", newnotification.toString());
                            intent.putExtra("notificationscount", notificationCount);
                            sendBroadcast(intent);
                            pastNotifications.put(newnotification);
                            // The list and the count are written in one editor, so they are
                            // applied together.
                            SharedPreferences.Editor e = sharedPreferences.edit();
                            e.putString(sharedPreferences.getString("user_id", "") + "_Notifications_" + isparent, pastNotifications.toString());
                            e.putInt(sharedPreferences.getString("user_id", "") + "_NotificationsCount_" + isparent, notificationCount);
                            e.apply();
                            showAllNotification(token, isparent, notificationCount, newnotification, pastNotifications);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses day, short month, two-digit year, 24-hour time and zone, with English names. It
     * reformats to day, month and 12-hour time with AM/PM in the device's default zone, dropping
     * the year and zone. On a parse failure it falls back to the current time in Date.toString()
     * form.
     */
    private String getActualTime(String time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy HH:mm zzz", Locale.ENGLISH);
        Date convertedDate = new Date();
        try {
            convertedDate = dateFormat.parse(time);
            Calendar cal = GregorianCalendar.getInstance(Locale.ENGLISH);
            cal.setTime(convertedDate);
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM hh:mm a", Locale.ENGLISH);
            return formatter.format(cal.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            return convertedDate.toString();
        }
    }

    /**
     * A count of 1 builds a detailed notification whose title and tap target depend on the type.
     * Larger counts build an inbox summary of the newest stored messages. Either way it posts
     * under fixed id 0, so each call replaces the previous summary.
     */
    private void showAllNotification(String token, boolean isparent, int count, JSONObject newNotification, JSONArray pastNotifications) {
        String notificationTitle = "Evrovik";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        // Every default: sound, vibration and lights.
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher).setColor(Color.parseColor("#009688")).setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true).setContentTitle(notificationTitle);
        String notificationText = "";
        Intent intent = null;
        int type = 0;
        int notificationid = 0;
        try {
            type = newNotification.getInt("notificationType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        notificationBuilder.setLargeIcon(largeIcon);
        // Count 1 means there was no earlier unseen item, so only the new message is described.
        if (count == 1) {
            try {
                notificationText = newNotification.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Type 1 opens the test analysis screen. If "notificationData" or its fields are
            // missing, intent stays null and the notification is posted without a tap action.
            if (type == 1) {
                Bitmap analysisIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notifications_analysis);
                notificationBuilder.setLargeIcon(analysisIcon);
                try {
                    JSONObject data = newNotification.getJSONObject("notificationData");
                    Bundle b = new Bundle();
                    b.putString("examName", data.getString("testname"));
                    b.putString("testID", data.getString("testID"));
                    b.putString("token", token);
                    notificationTitle = data.getString("testname");
                    intent = new Intent(this, AnalysisActivity.class);
                    intent.putExtras(b);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Type 2 only changes the title, to the institute name when one is present; all
                // non-1 types open the main screen on its notification list.
                if (type == 2) {
                    try {
                        JSONObject data = newNotification.getJSONObject("notificationData");
                        if (!data.isNull("insti_name"))
                            notificationTitle = data.getString("insti_name");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                intent = new Intent(this, MainActivity.class);
                Bundle b = new Bundle();
                b.putString("token", token);
                b.putBoolean("parent", isparent);
                b.putBoolean("OpenNotification", true);
                intent.putExtras(b);
            }
            // The title is set again because the builder was given the default title before the
            // type was known.
            notificationBuilder.setContentTitle(notificationTitle).setContentText(notificationText);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
            .bigText(notificationText));

        } else {
            notificationBuilder.setContentText("You have " + count + " new notifications");
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(notificationTitle);
            inboxStyle.setSummaryText("You have " + count + " new notifications");
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(notificationText));
            // The count is decremented as lines are added, so at most count lines appear, newest
            // first. For example, count 3 with 5 stored entries lists indexes 4, 3 and 2. A
            // shorter history stops at index 0.
            for (int i = pastNotifications.length() - 1; i >= 0 && count != 0; i--, count--) {
                try {
                    inboxStyle.addLine(pastNotifications.getJSONObject(i).getString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            notificationBuilder.setStyle(inboxStyle);
            intent = new Intent(this, MainActivity.class);
            Bundle b = new Bundle();
            b.putString("token", token);
            b.putBoolean("parent", isparent);
            b.putBoolean("OpenNotification", true);
            intent.putExtras(b);


        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
            // extras with the latest ones. FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of
            // the target screen to the top instead of stacking another.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
        }
        notificationManager.notify(notificationid, notificationBuilder.build());
    }


    /**
     * Posts a plain text notification for immediate types, using the numeric notification id as
     * the system id so that distinct ids coexist. A missing or non-numeric id leaves the id at 0,
     * the same slot used by showAllNotification.
     */
    private void showNotification(JSONObject notification) {
        int notificationid = 0;
        String notificationTitle = "Evrovik";
        String notificationText = "";
        try {
            notificationText = notification.getString("message");
            notificationid = Integer.parseInt(notification.getString("notificationid"));
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        NotificationCompat.Builder notificationBuilder =
                (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher).setColor(Color.parseColor("#009688"))
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationText).setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(notificationText));
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationid, notificationBuilder.build());
    }
}
