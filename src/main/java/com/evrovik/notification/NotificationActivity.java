package com.evrovik.notification;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.WorkerThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.evrovik.Evrovik.R;
import com.evrovik.data.NotificationData;
import com.evrovik.model.SendNotificationToViewed;

import java.lang.ref.WeakReference;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends AppCompatActivity implements SendNotificationToViewed {
    private static final String TAG = "NotificationActivity";
    private String userid;
    private String token;
    private boolean parent;
    private boolean isRegistered = false;
    private ViewPager vpNotification;
    private NotificationReceiver notificationReceiver;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#0288d1"));
        }
        Toolbar tb = (Toolbar) findViewById(R.id.ntoolbar);
        setSupportActionBar(tb);

        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setShowHideAnimationEnabled(true);
            actionBar.setTitle("Notifications");
        }
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rlMain);
        ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar);



        vpNotification = (ViewPager) findViewById(R.id.notification_pager);
        vpNotification.setOverScrollMode(View.OVER_SCROLL_NEVER);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        ViewCompat.setTransitionName(relativeLayout, "notification");

        Bundle b = getIntent().getExtras();
        token = b.getString("token");
        userid = b.getString("userid");
        parent = b.getBoolean("parent");

        NotificationManager mNotificationManager =
                (NotificationManager)  getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(0);

        new LoadNotificationsTask(vpNotification, tabLayout,pb, token, userid, parent).execute();
    }
    public void transferdatatofrag1(NotificationData notificationData){
        NotificationPager adapter = (NotificationPager) vpNotification.getAdapter();
        NotificationFragmentView readFragment = (NotificationFragmentView) adapter.getRegisteredFragment(1);
        if(readFragment != null){
            readFragment.addData(new NotificationData(notificationData.getNotificationID(), notificationData.getType(), notificationData.getMessage(), notificationData.getTime(), notificationData.getData(), true));
        }
    }

    @Override
    public void respond(NotificationData notificationData) {
        transferdatatofrag1(notificationData);
    }

    public class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "Notification_Action":
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(0);
                    NotificationPager pager = (NotificationPager) vpNotification.getAdapter();
                        new AddNotificationTask(pager == null ? null : (NotificationFragmentView) pager.getRegisteredFragment(0)).execute(intent.getStringExtra("data"));
                    break;
                default:
                    break;
            }

        }

        public class AddNotificationTask extends AsyncTask<String, Void, NotificationData> {
            final WeakReference<NotificationFragmentView> notificationFragmentViewWeakReference;
            public AddNotificationTask(NotificationFragmentView notificationFragmentView) {
            this.notificationFragmentViewWeakReference = new WeakReference<>(notificationFragmentView);
            }
            @Override
            protected NotificationData doInBackground(String... params) {
                setCountZero();
                return transferdatatofra0(params[0]);
            }

            @Override
            protected void onPostExecute(NotificationData nData) {
                super.onPostExecute(nData);
                NotificationFragmentView newFragment = notificationFragmentViewWeakReference.get();
                if(newFragment != null && nData != null) {
                    newFragment.addData(nData);
                }

            }
        }

        public NotificationData transferdatatofra0(String mData){
            JSONObject notification = null;
            try {
                notification = new JSONObject(mData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(notification != null){
                JSONObject data = null;
                try {
                    if(!notification.isNull("notificationData")){
                        data = notification.getJSONObject("notificationData");
                    }
                    return new NotificationData(notification.getString("notificationid"),notification.getString("notificationType"), notification.getString("message"), notification.getString("time"), data, notification.getBoolean("isSeen"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!isRegistered) {
            Log.d(TAG,"ReceiverStarted");
            notificationReceiver = new NotificationReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("Notification_Action");
            // Only senders holding the app's signature permission reach it: the app's own GCM listener.
            registerReceiver(notificationReceiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            isRegistered = true;
        }
    }
    private void setCountZero() {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        Bundle data = new Bundle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        data.putString("gcmID",prefs.getString("gcmID",""));
        data.putString("action","setCount");

        data.putString("token",token);
        if(parent){
            data.putString("isParent","true");
        }
        else{
            data.putString("isParent","false");
        }
        String id = UUID.randomUUID().toString();
        try {
            gcm.send(getString(R.string.gcm_defaultSenderId) + "@gcm.googleapis.com", id, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(userid + "_NotificationsCount_" +parent,0);
        e.apply();

    }

    @Override
    protected void onDestroy() {
        if (isRegistered) {
            Log.d(TAG, "destroyed");
            unregisterReceiver(notificationReceiver);
            isRegistered = false;
        }
        super.onDestroy();
    }


    public class LoadNotificationsTask extends AsyncTask<Void, Void, NotificationPager> {
        private final WeakReference<ViewPager> viewPagerWeakReference;
        private final WeakReference<TabLayout> tabLayoutWeakReference;
        private final WeakReference<ProgressBar> progressBarWeakReference;
        private final String token;
        private final boolean parent;
        private final String userid;



        public LoadNotificationsTask(ViewPager viewPager, TabLayout tabLayout,ProgressBar pb,String token,String userid,boolean parent) {
            Log.d(TAG, "constructor called");
            viewPagerWeakReference = new WeakReference<>(viewPager);
            tabLayoutWeakReference = new WeakReference<>(tabLayout);
            progressBarWeakReference = new WeakReference<>(pb);
            this.token = token;
            this.parent = parent;
            this.userid = userid;
        }
        @WorkerThread
        private NotificationPager getNotificationArrays(String notificationData) {
            NotificationPager pager;
            JSONArray allnotifications = null;
            try {
                allnotifications = new JSONArray(notificationData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (allnotifications != null) {
                JSONArray pastNotification = new JSONArray();
                JSONArray newNotifications = new JSONArray();
                for (int i = 0; i < allnotifications.length(); i++) {
                    JSONObject notification = new JSONObject();
                    try {
                        notification = allnotifications.getJSONObject(i);
                    } catch (JSONException ignored) {

                    }
                    if (!notification.isNull("isSeen")) {
                        try {
                            if (!notification.getBoolean("isSeen")) {
                                newNotifications.put(notification);

                            } else {
                                pastNotification.put(notification);
                            }
                        } catch (JSONException ignored) {
                        }
                    }
                }
                pager = new NotificationPager(getSupportFragmentManager(), token, parent, newNotifications, pastNotification);
            } else {
                pager = null;
            }
            return pager;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressBar pb = progressBarWeakReference.get();
            if (pb != null) {
                pb.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected NotificationPager doInBackground(Void... params) {
            setCountZero();
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NotificationActivity.this);
                String notificationData = prefs.getString(userid + "_Notifications_" + parent,"[]");
                return getNotificationArrays(notificationData);

        }

        @Override
        protected void onPostExecute(final NotificationPager adapter) {
            super.onPostExecute(adapter);
            final ProgressBar pb = progressBarWeakReference.get();
            final ViewPager viewPager = viewPagerWeakReference.get();
            final TabLayout tabLayout = tabLayoutWeakReference.get();
            if (viewPager != null && tabLayout != null) {
                if (pb != null) {
                    crossfade(viewPager, pb);
                }
                if (adapter != null) {
                    viewPager.setAdapter(adapter);
                    tabLayout.setupWithViewPager(viewPager);
                    Log.d(TAG,"Adapter Set");
                }
            }
        }

        private void crossfade(final View mContentView, final View mLoadingView) {
            mContentView.setAlpha(0f);
            mContentView.setVisibility(View.VISIBLE);
            mContentView.animate()
                    .alpha(1f)
                    .setDuration(200)
                    .setListener(null);
            mLoadingView.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mLoadingView.setVisibility(View.GONE);
                        }
                    });
        }
    }
}
