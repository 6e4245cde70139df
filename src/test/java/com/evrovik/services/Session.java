package com.evrovik.services;

import static com.evrovik.AppHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.evrovik.AppHost;
import com.evrovik.Evrovik.R;
import com.evrovik.landing.MainActivity;
import com.evrovik.model.Connection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Steps the notification and service tests share: a student's session as the app builds it. */
public final class Session {

    private Session() {
    }

    /** The dashboard's notification badge (the action view of its menu item). */
    public static View badge(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.maintoolbar)).getMenu()
                .findItem(R.id.action_notification).getActionView();
    }

    /** How many registration broadcasts the app sent since the last call, each delivered. */
    public static int deliverRegistrationBroadcasts() throws Exception {
        int n = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.evrovik.Evrovik.android.action.broadcast".equals(intent.getAction())) {
                n += AppHost.deliver(intent);
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        return n;
    }

    /** The dashboard's broadcast reaches EvrovikReceiver and the services it starts run. */
    public static String register() throws Exception {
        assertEquals(1, deliverRegistrationBroadcasts());
        AppHost.runStartedServices();
        return prefs().getString("gcmID", "");
    }

    /** Hands in a test unanswered, as Test does; the server scores it and its analysis is out. */
    public static void submit(String testId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("token", prefs().getString("token", "")));
        JSONObject questions = Connection.getObject("startTest/" + testId, form, app.getPackageManager(),
                app.getPackageName()).getJSONObject("questions");
        JSONArray answers = new JSONArray();
        JSONArray marks = new JSONArray();
        for (int i = 1; i <= questions.length(); i++) {
            int type = questions.getJSONObject(Integer.toString(i)).getInt("q_type");
            answers.put(type == 2 || type == 3 ? new JSONArray() : new JSONObject());
            marks.put(0);
        }
        form.add(new BasicNameValuePair("saveData", new JSONObject().put("answers", answers)
                .put("view_attempt_mark", marks).put("time", marks).toString()));
        assertEquals(1, Connection.getObject("testSubmit/" + testId, form, app.getPackageManager(),
                app.getPackageName()).getInt("status"));
    }
}
