package com.evrovik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.evrovik.analysis.AnalysisActivity;
import com.evrovik.model.Connection;
import com.evrovik.model.JsonRequest;
import com.evrovik.model.UploadFile;
import com.evrovik.stub.ExamServer;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ContentHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * The host's part, as Android does it: the stand-in server started and the app's address settings
 * pointed at it, a signing certificate for the installed package, the main looper run while the
 * app's background work goes on, and started services run.
 */
public final class AppHost {

    private AppHost() {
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
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "gcm/receive?token=" + gcmID).openConnection();
        InputStream in = c.getInputStream();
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
}
