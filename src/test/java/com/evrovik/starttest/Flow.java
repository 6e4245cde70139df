package com.evrovik.starttest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.evrovik.AppHost;
import com.evrovik.Evrovik.R;
import com.evrovik.landing.MainActivity;
import com.evrovik.login.Login;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The way into a test as the app joins it: Login, the dashboard, a card, the instructions. */
public final class Flow {

    private Flow() {
    }

    /** Logs in through Login and opens MainActivity with the intent Login started. */
    public static MainActivity dashboard(String email, String password) {
        final Login login = Robolectric.buildActivity(Login.class).setup().get();
        AppHost.waitFor(() -> ((AutoCompleteTextView) login.findViewById(R.id.etEmail)).getAdapter() != null);
        ((AutoCompleteTextView) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etpassword)).setText(password);
        login.findViewById(R.id.blogin).performClick();
        AppHost.waitFor(() -> login.findViewById(R.id.blogin).getVisibility() == View.VISIBLE);
        Intent next = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** The shown card whose title is the test's name, once the dashboard has it. */
    public static View card(final Activity main, final String name) {
        final View[] found = new View[1];
        AppHost.waitFor(() -> (found[0] = find(main.getWindow().getDecorView(), name)) != null);
        return found[0];
    }

    private static View find(View v, String name) {
        if (v.getId() == R.id.card_view && v.isShown()) {
            TextView title = (TextView) v.findViewById(android.R.id.title);
            if (title != null && name.contentEquals(title.getText())) {
                return v;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), name);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Taps the card; HomeAdapter starts the next screen 200 ms later. */
    public static ShadowActivity.IntentForResult tap(Activity main, View card) {
        card.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return shadowOf(main).getNextStartedActivityForResult();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
