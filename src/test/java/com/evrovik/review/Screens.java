package com.evrovik.review;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;

/** Steps the results screens' tests share. */
public final class Screens {

    private Screens() {
    }

    /** Opens the screen an intent names, as Android would. */
    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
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
