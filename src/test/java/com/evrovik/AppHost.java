package com.evrovik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.evrovik.Evrovik.R;
import com.evrovik.analysis.AnalysisActivity;
import com.evrovik.landing.HomeFragment;
import com.evrovik.landing.MainActivity;
import com.evrovik.login.Login;
import com.evrovik.model.Connection;
import com.evrovik.model.JsonRequest;
import com.evrovik.model.UploadFile;
import com.evrovik.stub.ExamServer;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ContentHandler;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * The host's part, as Android does it: the stand-in server started and the app's address settings
 * pointed at it, a signing certificate for the installed package, the main looper run while the
 * app's background work goes on, started services run and broadcasts delivered; and the way in as the
 * app joins it: Login, then the dashboard opened with the intent Login started.
 */
public final class AppHost {

    private AppHost() {
    }

    /** The stand-in server for each test: {@code @Rule public final AppHost.Server server = new AppHost.Server();} */
    public static final class Server extends ExternalResource {

        private ExamServer server;

        @Override
        protected void before() throws Exception {
            server = startServer();
        }

        @Override
        protected void after() {
            server.stop();
        }

        public ExamServer get() {
            return server;
        }
    }

    public static ExamServer startServer() throws Exception {
        ExamServer server = ExamServer.start(0, "stubs/server/seed.json");
        String url = server.url();
        Connection.BaseURL = url + "api/";
        JsonRequest.SyncURL = url + "sync";
        UploadFile.UploadURL = url + "api/uploadProfilePic";
        AnalysisActivity.ImageURL = url + "files/uploads/users/";
        GoogleCloudMessaging.ServerURL = url + "gcm/";
        try {
            // Android's URL.getContent() gives an image's stream, where the JVM's gives an AWT source.
            URLConnection.setContentHandlerFactory(mime -> mime.startsWith("image/") ? new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            } : null);
        } catch (Error alreadySet) {
            // set once for the whole JVM
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("308201a53082010ea00302010202044e9b1c2a300d06092a864886f70d0101")};
        return server;
    }

    /** Runs the main looper until the condition holds, as the app's background tasks finish. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the next service the app started; an IntentService's work runs off the main thread. */
    @SuppressWarnings("unchecked")
    public static Service runNextService() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return null;
        }
        return runService(intent);
    }

    @SuppressWarnings("unchecked")
    public static Service runService(final Intent intent) throws Exception {
        String name;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
            name = info.serviceInfo.name;
        }
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
        final Service service = controller.get();
        if (service instanceof IntentService) {
            final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            final boolean[] done = {false};
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        handle.invoke(service, intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        done[0] = true;
                    }
                }
            }).start();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return done[0];
                }
            });
        } else {
            controller.startCommand(0, 1);
        }
        controller.destroy();
        return service;
    }

    /** Runs every service the app has started, and those they start in turn. */
    public static int runStartedServices() throws Exception {
        int n = 0;
        while (runNextService() != null) {
            n++;
        }
        return n;
    }

    /** Delivers the GCM messages the server holds for a registered token, as Android's GCM would. */
    public static int deliverPushes(ExamServer server, String gcmID) throws Exception {
        InputStream in = new URL(server.url() + "gcm/receive?token=" + gcmID).openStream();
        JSONArray messages = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("from", m.getString("from"));
            JSONObject data = m.getJSONObject("data");
            for (java.util.Iterator<String> k = data.keys(); k.hasNext(); ) {
                String key = k.next();
                intent.putExtra(key, data.getString(key));
            }
            runService(intent);
        }
        return messages.length();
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

    /** Another app installed beside this one, as a context to send broadcasts from. */
    public static Context otherApp() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(other);
        return app.createPackageContext(other.packageName, 0);
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Opens Login, the launcher activity, once its e-mail field has its suggestions. */
    public static Login openLogin() {
        final Login login = Robolectric.buildActivity(Login.class).setup().get();
        waitFor(() -> ((AutoCompleteTextView) login.findViewById(R.id.etEmail)).getAdapter() != null);
        return login;
    }

    /** Fills in Login's form and taps the button; the intent Login started once it is done (null if none). */
    public static Intent logIn(final Login login, String email, String password, boolean parent) {
        ((AutoCompleteTextView) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etpassword)).setText(password);
        if (parent) {
            login.findViewById(R.id.parentcheck).performClick();
        }
        login.findViewById(R.id.blogin).performClick();
        waitFor(() -> login.findViewById(R.id.blogin).getVisibility() == View.VISIBLE);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Logs in through Login and opens MainActivity with the intent Login started, its cards shown. */
    public static ActivityController<MainActivity> dashboard(String email, String password, boolean parent) {
        return dashboard(logIn(openLogin(), email, password, parent));
    }

    public static MainActivity dashboard(String email, String password) {
        return dashboard(email, password, false).get();
    }

    /** Opens MainActivity with that intent and waits for the shown tab's cards. */
    public static ActivityController<MainActivity> dashboard(Intent intent) {
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor(() -> !cards(main.get()).isEmpty());
        return main;
    }

    /** The card list of the dashboard's shown tab, or null before it has one. */
    private static RecyclerView cardList(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.mainPager);
        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null || adapter.getCount() == 0) {
            return null;
        }
        View page = ((HomeFragment) adapter.instantiateItem(pager, pager.getCurrentItem())).getView();
        return page == null ? null : (RecyclerView) page.findViewById(R.id.gvTests);
    }

    /** The texts the shown tab's card list shows. */
    public static List<String> cards(MainActivity main) {
        return texts(cardList(main), new ArrayList<String>());
    }

    /** The shown texts under a view. */
    public static List<String> texts(View v, List<String> texts) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), texts);
            }
        }
        return texts;
    }

    /** The dashboard card whose title is that name, scrolled into view once the shown tab's list has it. */
    public static View card(final MainActivity main, final String name) {
        final View[] found = new View[1];
        waitFor(() -> (found[0] = find(cardList(main), name)) != null);
        return found[0];
    }

    private static View find(RecyclerView cards, String name) {
        for (int p = 0; cards != null && p < cards.getAdapter().getItemCount(); p++) {
            View row = row(cards, p);
            TextView title = (TextView) row.findViewById(android.R.id.title);
            if (title != null && name.contentEquals(title.getText())) {
                return row.findViewById(R.id.card_view);
            }
        }
        return null;
    }

    /** Taps the dashboard card of the named test; HomeAdapter starts the next screen 200 ms later. */
    public static Intent tapCard(MainActivity main, String name) {
        card(main, name).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return shadowOf(main).getNextStartedActivity();
    }

    /** The list row at a position, scrolled into view. */
    public static View row(final RecyclerView list, final int position) {
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
