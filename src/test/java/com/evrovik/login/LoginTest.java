/*
 * Covers the Login screen: the sign-in form, logging in as a student or as a parent, skipping the
 * form when a token is already stored, and sign-up with its validation and duplicate-email
 * handling. AppHost.openLogin and logIn drive the form against the rule's server, and logIn hands
 * back the intent the screen started, or null on a wrong password. After each login the tests read
 * shared preferences to check the session keys. Those keys include the notifications list, stored
 * under the email plus _false for a student or _true for a parent. The sign-up tests fill every
 * field through fillSignup and then read the resulting dialog or toast.
 */
package com.evrovik.login;

import static com.evrovik.AppHost.logIn;
import static com.evrovik.AppHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.evrovik.AppHost;
import com.evrovik.Evrovik.R;
import com.evrovik.landing.MainActivity;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final AppHost.Server server = new AppHost.Server();

    @Test
    public void startsWithTheLoginForm() {
        Login login = AppHost.openLogin();
        assertTrue(login.findViewById(R.id.etEmail) instanceof AutoCompleteTextView);
        assertTrue(login.findViewById(R.id.etpassword) instanceof EditText);
        assertTrue(login.findViewById(R.id.blogin).isShown());
    }

    /**
     * The token passed to MainActivity must equal the stored token and must not be empty. user_id,
     * parent false and a non-empty name are stored, and the student's notifications land under the
     * _Notifications_false key.
     */
    @Test
    public void logInStoresTheSessionAndOpensTheDashboard() throws Exception {
        Login login = AppHost.openLogin();
        Intent next = logIn(login, "asha@example.com", "asha12345", false);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences p = prefs();
        assertEquals(next.getStringExtra("token"), p.getString("token", ""));
        assertNotEquals("", p.getString("token", ""));
        assertEquals("asha@example.com", p.getString("user_id", ""));
        assertFalse(p.getBoolean("parent", true));
        assertFalse(p.getString("name", "").isEmpty());
        assertTrue(new JSONArray(p.getString("asha@example.com_Notifications_false", "[]")).length() > 0);
        assertTrue(login.isFinishing());
    }

    /**
     * A refused login returns no intent and shows a non-empty toast. It stores no token and keeps
     * Login open.
     */
    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() {
        Login login = AppHost.openLogin();
        assertNull(logIn(login, "asha@example.com", "wrong-password", false));
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
        assertEquals("", prefs().getString("token", ""));
        assertFalse(login.isFinishing());
    }

    /**
     * With a token already stored, setup() alone must start MainActivity and pass it that token,
     * with no form input at all.
     */
    @Test
    public void storedTokenOpensTheDashboardAtOnce() {
        prefs().edit().putString("token", "stored-token").commit();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("stored-token", next.getStringExtra("token"));
    }

    /**
     * Logging in as a parent changes the status bar colour and sets both the parent extra and the
     * parent preference. Notifications are stored only under the _true key.
     */
    @Test
    public void parentLoginStoresAParentSessionWithItsNotifications() throws Exception {
        Login login = AppHost.openLogin();
        Intent next = logIn(login, "asha@example.com", "asha12345", true);
        assertEquals(Color.parseColor("#00796B"), login.getWindow().getStatusBarColor());
        assertTrue(next.getBooleanExtra("parent", false));
        SharedPreferences p = prefs();
        assertTrue(p.getBoolean("parent", false));
        assertTrue(p.contains("asha@example.com_Notifications_true"));
        assertFalse(p.contains("asha@example.com_Notifications_false"));
    }

    /**
     * Opens the sign-up form through llsignup and fills every field with fixed values, choosing
     * exam spinner position 1 and the female radio button. Only the first name and the email vary
     * between calls.
     */
    private static void fillSignup(Login login, String first, String email) {
        login.findViewById(R.id.llsignup).performClick();
        ((EditText) login.findViewById(R.id.etfirstName)).setText(first);
        ((EditText) login.findViewById(R.id.etLastName)).setText("Das");
        ((EditText) login.findViewById(R.id.etEmailAdd)).setText(email);
        ((EditText) login.findViewById(R.id.etpass)).setText("secret123");
        ((EditText) login.findViewById(R.id.etrepass)).setText("secret123");
        ((Spinner) login.findViewById(R.id.spexam)).setSelection(1);
        ((EditText) login.findViewById(R.id.etLocation)).setText("Pune");
        ((EditText) login.findViewById(R.id.etccode)).setText("+91");
        ((EditText) login.findViewById(R.id.etphone)).setText("9876543210");
        login.findViewById(R.id.rbfemale).performClick();
    }

    private static AlertDialog signUp(final Login login) {
        // Resetting the shadow first means getLatestAlertDialog gives null unless this sign-up
        // showed a dialog. The wait ends once the pbsign progress bar is no longer visible.
        ShadowAlertDialog.reset();
        login.findViewById(R.id.bsignup).performClick();
        AppHost.waitFor(() -> login.findViewById(R.id.pbsign).getVisibility() != View.VISIBLE);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The same email is used twice. The first attempt creates the account, and the second is
     * recognised as already registered and offers a resend. Its positive button sends the resend,
     * and the test waits for the progress bar to hide and for a toast that names the email.
     */
    @Test
    public void signUpCreatesTheAccountThenOffersToResendForTheSameEmail() {
        final Login login = AppHost.openLogin();
        fillSignup(login, "Nila", "nila@example.com");
        AlertDialog created = signUp(login);
        assertTrue(shadowOf(created).getMessage().toString().startsWith("Your account has been created."));

        fillSignup(login, "Nila", "nila@example.com");
        AlertDialog again = signUp(login);
        assertTrue(shadowOf(again).getMessage().toString().startsWith("This email(nila@example.com) has been already registered."));
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> login.findViewById(R.id.pbsign).getVisibility() != View.VISIBLE
                && ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("nila@example.com"));
    }

    /**
     * An empty first name is caught on the device: no dialog appears and a toast names the field.
     * A retry with the name filled in then succeeds.
     */
    @Test
    public void signUpWithAnEmptyFirstNameIsRefusedBeforeSending() {
        Login login = AppHost.openLogin();
        fillSignup(login, "", "kiran@example.com");
        assertNull(signUp(login));
        assertEquals("Firstname can not be Empty.", ShadowToast.getTextOfLatestToast());
        fillSignup(login, "Kiran", "kiran@example.com");
        assertTrue(shadowOf(signUp(login)).getMessage().toString().startsWith("Your account has been created."));
    }

    /**
     * The last name and the password use letters outside Latin-1. The account is activated through
     * the server's activate URL for that email before login. Logging in with the same password
     * must then work, and the drawer header must show the full name unchanged.
     */
    @Test
    public void lettersBeyondLatin1ReachTheServerAndComeBackInTheDrawer() throws Exception {
        Login login = AppHost.openLogin();
        fillSignup(login, "Ola", "ola@example.com");
        ((EditText) login.findViewById(R.id.etLastName)).setText("Łukasik");
        ((EditText) login.findViewById(R.id.etpass)).setText("żółw1234");
        ((EditText) login.findViewById(R.id.etrepass)).setText("żółw1234");
        assertTrue(shadowOf(signUp(login)).getMessage().toString().startsWith("Your account has been created."));
        new URL(server.get().url() + "activate/ola@example.com").openStream().close();
        MainActivity main = AppHost.dashboard(logIn(login, "ola@example.com", "żółw1234", false)).get();
        View header = ((NavigationView) main.findViewById(R.id.navigationView)).getHeaderView(0);
        assertEquals("Ola Łukasik", AppHost.text(header, R.id.Name));
    }
}
