package com.evrovik.review;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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

import java.time.Duration;

/** The way to the results screens, as the app goes: Login, the dashboard, a test's card. */
public final class Screens {

    private Screens() {
    }

    /** Logs asha in through Login and opens MainActivity with the intent Login started. */
    public static MainActivity dashboard() {
        final Login login = Robolectric.buildActivity(Login.class).setup().get();
        AppHost.waitFor(() -> ((AutoCompleteTextView) login.findViewById(R.id.etEmail)).getAdapter() != null);
        ((AutoCompleteTextView) login.findViewById(R.id.etEmail)).setText("asha@example.com");
        ((EditText) login.findViewById(R.id.etpassword)).setText("asha12345");
        login.findViewById(R.id.blogin).performClick();
        AppHost.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        AppHost.waitFor(() -> main.findViewById(R.id.gvTests) != null
                && ((RecyclerView) main.findViewById(R.id.gvTests)).getAdapter().getItemCount() > 0);
        return main;
    }

    /** Taps the dashboard card of the named test; returns the intent the card started. */
    public static Intent tapCard(MainActivity main, String title) {
        RecyclerView cards = (RecyclerView) main.findViewById(R.id.gvTests);
        for (int p = 0; p < cards.getAdapter().getItemCount(); p++) {
            View card = row(cards, p);
            TextView name = (TextView) card.findViewById(android.R.id.title);
            if (name != null && name.getText().toString().equals(title)) {
                card.findViewById(R.id.card_view).performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("no card " + title);
    }

    /** Opens the screen an intent names, as Android would. */
    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The list row at a position, scrolled into view. */
    public static View row(final RecyclerView list, final int position) {
        list.scrollToPosition(position);
        AppHost.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static int colour(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    public static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** The first shown view with that id under root (a pager keeps pages that are not shown). */
    public static View shown(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = shown(((ViewGroup) root).getChildAt(i), id);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }
}
