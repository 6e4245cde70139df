package com.evrovik.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.evrovik.AppHost;
import com.evrovik.Evrovik.R;
import com.evrovik.data.NameValuePair;
import com.evrovik.landing.MainActivity;
import com.evrovik.login.Login;
import com.evrovik.model.Connection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Steps the notification and service tests share: a student's session as the app builds it. */
public final class Session {

    private Session() {
    }

    /** Logs in through Login and opens the dashboard with the intent Login started, loaded. */
    public static MainActivity logIn(String email, String password) {
        final Login login = Robolectric.buildActivity(Login.class).setup().get();
        AppHost.waitFor(() -> ((AutoCompleteTextView) login.findViewById(R.id.etEmail)).getAdapter() != null);
        ((AutoCompleteTextView) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etpassword)).setText(password);
        login.findViewById(R.id.blogin).performClick();
        AppHost.waitFor(() -> login.findViewById(R.id.blogin).getVisibility() == View.VISIBLE);
        return open(shadowOf(login).getNextStartedActivity());
    }

    public static MainActivity open(Intent intent) {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppHost.waitFor(() -> ((ViewPager) main.findViewById(R.id.mainPager)).getAdapter() != null);
        return main;
    }

    /** The dashboard's notification badge (the action view of its menu item). */
    public static View badge(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.maintoolbar)).getMenu()
                .findItem(R.id.action_notification).getActionView();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Hands a broadcast to the receivers the manifest declares for it, as Android does. */
    public static int deliver(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo r : receivers) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
        }
        return receivers.size();
    }

    /** How many registration broadcasts the app sent since the last call, each delivered. */
    public static int deliverRegistrationBroadcasts() throws Exception {
        int n = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.evrovik.Evrovik.android.action.broadcast".equals(intent.getAction())) {
                n += deliver(intent);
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
        form.add(new NameValuePair("token", prefs().getString("token", "")));
        JSONObject questions = Connection.getObject("startTest/" + testId, form, app.getPackageManager(),
                app.getPackageName()).getJSONObject("questions");
        JSONArray answers = new JSONArray();
        JSONArray marks = new JSONArray();
        for (int i = 1; i <= questions.length(); i++) {
            int type = questions.getJSONObject(Integer.toString(i)).getInt("q_type");
            answers.put(type == 2 || type == 3 ? new JSONArray() : new JSONObject());
            marks.put(0);
        }
        form.add(new NameValuePair("saveData", new JSONObject().put("answers", answers)
                .put("view_attempt_mark", marks).put("time", marks).toString()));
        assertEquals(1, Connection.getObject("testSubmit/" + testId, form, app.getPackageManager(),
                app.getPackageName()).getInt("status"));
    }
}
