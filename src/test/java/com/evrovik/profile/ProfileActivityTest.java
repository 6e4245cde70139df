/*
 * Drives the dashboard and the profile screen under Robolectric against the local server held by
 * the rule. It checks four things: the profile opens from the toolbar item and from the drawer
 * header, a new picture is chosen, uploaded and carried back to the drawer, an undecodable
 * download leaves no file, and a parent account cannot change the picture. The helpers keep the
 * two screens in step. open stores the intent MainActivity started for result in the requested
 * field, and close hands the profile's result back through that same intent, so each close must
 * follow an open. Pictures are compared by their centre pixel only.
 */
package com.evrovik.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.widget.ImageView;

import com.evrovik.AppHost;
import com.evrovik.Evrovik.R;
import com.evrovik.landing.MainActivity;
import com.evrovik.model.ImageDownloader;
import com.evrovik.model.UploadFile;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * Native graphics mode gives bitmaps real pixels, which centre and isRed read, and the qualifier
 * gives every test the same 400 by 1600 dp screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
public class ProfileActivityTest {

    /**
     * Each test gets its own running server, whose url the upload test compares with the stored
     * picture address.
     */
    @Rule
    public final AppHost.Server server = new AppHost.Server();

    /**
     * The cast fails for any drawable other than a bitmap, which is why callers first wait for a
     * BitmapDrawable; for a 160 by 160 bitmap the pixel read is (80, 80).
     */
    private static int centre(ImageView view) {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** The same picture, decoded from the server's PNG or from the JPEG copy kept on the device. */
    private static void assertSamePicture(ImageView expected, ImageView actual) {
        // Alpha is ignored and the channel differences are summed, so (230, 20, 20) against (226,
        // 24, 18) gives 4 + 4 + 2 = 10 and passes, leaving room for JPEG colour drift.
        int a = centre(expected), b = centre(actual);
        assertTrue(Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b)) < 24);
    }

    /**
     * The test photo is erased to (230, 20, 20), which clears these bounds with margin, while any
     * colour with green or blue at 60 or more fails.
     */
    private static boolean isRed(int colour) {
        return Color.red(colour) > 200 && Color.green(colour) < 60 && Color.blue(colour) < 60;
    }

    /**
     * The picture lives in the navigation view's first header, so it is looked up there and not in
     * the activity's own views.
     */
    private static ImageView header(MainActivity main) {
        return (ImageView) ((NavigationView) main.findViewById(R.id.navigationView)).getHeaderView(0)
                .findViewById(R.id.profilepic);
    }

    /** The intent MainActivity started the profile screen with. */
    private Intent requested;

    /** Opens the ProfileActivity MainActivity started for result 100, on top of it, and waits for its picture. */
    private ActivityController<ProfileActivity> open(ActivityController<MainActivity> main) {
        // If MainActivity started nothing for result, started is null and the following line
        // fails.
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(ProfileActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(100, started.requestCode);
        requested = started.intent;
        // Pausing and stopping MainActivity mirrors the new screen covering it, so close can later
        // restart it.
        main.pause().stop();
        // The profile screen is built from the very intent MainActivity sent, so it sees the same
        // extras.
        final ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class, requested).setup();
        // Until the view holds a bitmap, centre would fail its cast.
        AppHost.waitFor(() -> picture(profile.get()).getDrawable() instanceof BitmapDrawable);
        return profile;
    }

    private static ImageView picture(ProfileActivity profile) {
        return (ImageView) profile.findViewById(R.id.ivprofile);
    }

    private static String name(ProfileActivity profile) {
        return AppHost.text(profile.getWindow().getDecorView(), R.id.tvName);
    }

    /** Back, as Android does it: MainActivity comes back and gets the profile screen's result. */
    private void close(ActivityController<ProfileActivity> profile, ActivityController<MainActivity> main) {
        // The profile is finished and paused before MainActivity restarts, matching the order of
        // callbacks Android uses on back.
        profile.get().finish();
        profile.pause();
        main.restart();
        // The shadow looks up request code 100 by matching requested against the intents started
        // for result, so this must be the intent open stored.
        shadowOf(main.get()).receiveResult(requested, shadowOf(profile.get()).getResultCode(),
                shadowOf(profile.get()).getResultIntent());
        // MainActivity resumes with the result handled before the profile is stopped and
        // destroyed.
        main.resume();
        profile.stop().destroy();
    }

    /**
     * A missing Data entry yields an empty string, and the JSONObject constructor then throws.
     */
    private static String userImage() throws Exception {
        return new JSONObject(AppHost.prefs().getString("Data", "")).getString("user_image");
    }

    @Test
    public void toolbarItemAndDrawerPictureOpenTheProfileWithNameAndPicture() {
        // The last argument is false here and true in the parent test, which shows the parent's
        // name.
        ActivityController<MainActivity> main = AppHost.dashboard("asha@example.com", "asha12345", false);
        final ImageView header = header(main.get());
        // The path is read once, so it must already be stored when dashboard returns; the wait
        // holds until a decodable file exists there.
        final String local = AppHost.prefs().getString("profile_pic", "");
        AppHost.waitFor(() -> header.getDrawable() instanceof BitmapDrawable && BitmapFactory.decodeFile(local) != null);

        // First route: the toolbar's profile item.
        shadowOf(main.get()).clickMenuItem(R.id.action_profile);
        ActivityController<ProfileActivity> profile = open(main);
        assertEquals("Asha Verma", name(profile.get()));
        assertSamePicture(header, picture(profile.get()));
        close(profile, main);

        // Second route: tapping the drawer picture must also start the profile for result 100,
        // which open checks again.
        header.performClick();
        profile = open(main);
        assertEquals("Asha Verma", name(profile.get()));
        assertSamePicture(header, picture(profile.get()));
    }

    @Test
    public void aNewPictureIsUploadedShownServedAndKeptInTheDrawerHeader() throws Exception {
        ActivityController<MainActivity> controller = AppHost.dashboard("asha@example.com", "asha12345", false);
        final MainActivity main = controller.get();
        final ImageView header = header(main);
        AppHost.waitFor(() -> header.getDrawable() instanceof BitmapDrawable);
        header.performClick();
        ActivityController<ProfileActivity> screen = open(controller);
        final ProfileActivity profile = screen.get();
        final ImageView picture = picture(profile);

        // Tapping the picture must start a chooser for result, answered here with a reply carrying
        // the bitmap in its data extra.
        picture.performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // A solid 160 by 160 fill makes any pixel read, including (80, 80) of the served copy, see
        // the same red.
        Bitmap photo = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(230, 20, 20));
        shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // Both the result intent and the red picture are awaited, so close passes a set result
        // back to MainActivity.
        AppHost.waitFor(() -> shadowOf(profile).getResultIntent() != null && isRed(centre(picture)));
        close(screen, controller);
        // Once back, MainActivity must have turned the drawer header red from that result.
        AppHost.waitFor(() -> isRed(centre(header)));

        // The cached list of another drawer entry keeps the new picture for the profile screen.
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.topicTest, 0);
        // Waiting for the Kinematics card makes sure that list has loaded before the profile opens
        // again.
        AppHost.waitFor(() -> AppHost.cards(main).contains("Kinematics"));
        shadowOf(main).clickMenuItem(R.id.action_profile);
        screen = open(controller);
        assertTrue(isRed(centre(picture(screen.get()))));
        close(screen, controller);

        // The server serves the uploaded picture at the address its next reply gives.
        main.respond("sliderefresh", 0, 0, null);
        // The folder name is the account address with @ and . replaced by _.
        AppHost.waitFor(() -> userImage().startsWith(server.get().url() + "files/uploads/users/asha_example_com"));
        // decodeStream returns null for bytes that are not an image, and getPixel would then fail.
        try (InputStream in = new URL(userImage()).openStream()) {
            Bitmap served = BitmapFactory.decodeStream(in);
            assertTrue(isRed(served.getPixel(80, 80)));
        }
    }

    @Test
    public void aPictureThatDoesNotDecodeLeavesNoFileSoItIsFetchedAgainNextTime() throws Exception {
        // Logging in stores the token the upload below sends.
        AppHost.logIn(AppHost.openLogin(), "asha@example.com", "asha12345", false);
        // A .jpg name with plain text content, so it uploads but cannot decode.
        File broken = File.createTempFile("broken", ".jpg");
        Files.write(broken.toPath(), "not a picture".getBytes("UTF-8"));
        // The upload reply's filename field is the full address of the stored file.
        String url = new JSONObject(UploadFile.uploadProfilePic(broken, broken.getName(),
                AppHost.prefs().getString("token", ""))).getString("filename");
        Context app = RuntimeEnvironment.getApplication();
        // run is called directly, so the download has ended before the check.
        new ImageDownloader(url, app).run();
        assertFalse(new File(app.getDir("imageDir", Context.MODE_PRIVATE), url.split("//")[1].replaceAll("/", "_")).exists());
    }

    @Test
    public void aParentSeesThePictureButCannotChangeIt() {
        // true signs in as the parent of the same account, so the profile shows the parent's name.
        ActivityController<MainActivity> main = AppHost.dashboard("asha@example.com", "asha12345", true);
        header(main.get()).performClick();
        ProfileActivity profile = open(main).get();
        assertEquals("Asha Verma's Parent", name(profile));
        picture(profile).performClick();
        // Peeking leaves any recorded start in place; nothing started, or anything but a chooser,
        // passes.
        Intent next = shadowOf(profile).peekNextStartedActivity();
        assertTrue(next == null || !Intent.ACTION_CHOOSER.equals(next.getAction()));
    }
}
