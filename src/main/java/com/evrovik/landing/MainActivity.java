/*
 * Hosts the app's main screen: a toolbar, a navigation drawer with a profile header and an exam
 * switcher, and a tabbed ViewPager whose adapter comes from a retained loader fragment. Each
 * drawer or exam choice updates current_exam, current_drawer_position and current_subtype,
 * recolours the bars, then passes that state to the loader through useLoader. A MainPagerData
 * result reaches setAdapter, which fills the header and swaps the pager adapter. A receiver
 * registered in onStart drives the notification badge and sets the isLogout flag, which LogoutTask
 * polls after it sends a GCM deregistration message.
 */
package com.evrovik.landing;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.evrovik.Evrovik.R;
import com.evrovik.data.MainPagerData;
import com.evrovik.data.EvrovikFunctions;
import com.evrovik.login.Login;
import com.evrovik.model.DepthPageTransformer;
import com.evrovik.model.DrawerInterface;
import com.evrovik.notification.NotificationActivity;
import com.evrovik.profile.ProfileActivity;
import com.evrovik.view.CircularImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Launched with extras "token", "parent" and "OpenNotification". Without them onCreate fails when
 * it reads the extras bundle.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, DrawerInterface {

    private static final String TAG="MainActivity";
    private Toolbar tb;
    private NotificationCountReceiver notificationReceiver;
    private TextView tvName, tvExamName;
    private ViewPager mainPager;
    private DrawerLayout mDrawerLayout;
    /**
     * Exam names from the last load. Indices into this list double as exam ids, both in
     * current_exam and in the temporary exam menu that the drawer header builds.
     */
    private ArrayList<String> examnames;

    /**
     * Both come from the launch intent. parent switches the colour scheme of the first drawer
     * section and is sent along with loads, logout and profile screens.
     */
    private boolean openNotification, parent;

    private CircularImageView civProfile;
    /**
     * profile is a local image path and web_profile is a URL. BitmapWorkerTask tries the path
     * first and the URL only if that yields no bitmap.
     */
    private String profile, web_profile;
    private TabLayout tabLayout;
    private NavigationView navigationView;
    private ImageView ivDrop;

    private String name, token, userid;

    private String current_subtype="";
    /**
     * isExamMenuopened is true while the drawer shows the exam list instead of the standard menu.
     * isRegistered guards against registering or unregistering the receiver twice.
     */
    private boolean isExamMenuopened = false, isRegistered = false;
    // Set by the receiver on the main thread and polled by LogoutTask's worker thread.
    private volatile boolean isLogout = false;
    /**
     * current_drawer_position is 1-based (1 to 4), so menu lookups use current_drawer_position -
     * 1. current_exam indexes examnames.
     */
    private int current_exam = 0, current_drawer_position=1;
    /**
     * Unread count for the badge. It is read only when the options menu is rebuilt.
     */
    private int ncount;
    private RelativeLayout loadingLayout;
    private ProgressBar pb;

    /**
     * Headless fragment added under the tag "LoaderFragment". It is created in onCreate and found
     * again by that tag after recreation, so it must be set before useLoader runs.
     */
    private LoaderFragmnet loader=null;

    /**
     * Runs the logout off the main thread and shows pb while it works. The view references are
     * weak, so a destroyed activity's views are not kept alive; a cleared reference just skips
     * that UI step.
     */
    public class LogoutTask extends AsyncTask<Void, Void, Boolean>
    {
        private final WeakReference<ViewPager> viewPagerWeakReference;
        private final WeakReference<ProgressBar> progressBarWeakReference;
        private final String token;
        private final boolean parent;

        public LogoutTask(ViewPager viewPager, ProgressBar pb, String token, boolean parent) {
            viewPagerWeakReference = new WeakReference<>(viewPager);
            progressBarWeakReference = new WeakReference<>(pb);
            this.token=token;
            this.parent=parent;
        }

        /**
         * Sends a "deregistration" upstream message, then waits up to about 7.5 seconds for the
         * Logout_Action broadcast. Only on success does it clear the stored session. Returns false
         * when the wait timed out without the flag.
         */
        @WorkerThread
        private boolean logout(String token, boolean parent) {
            SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
            Bundle data=new Bundle();
            data.putString("gcmID",sharedPreferences.getString("gcmID",""));
            data.putString("action","deregistration");
            data.putString("token",token);
            if(parent)
                data.putString("isParent","true");
            else
                data.putString("isParent","false");
            // The counter is created fresh on each call, so the message id sent is always "1".
            final AtomicInteger msgId = new AtomicInteger();

            String id = Integer.toString(msgId.incrementAndGet());
            try{
                // A send failure is only logged. The loop below still waits, and a logout then
                // succeeds only if a Logout_Action broadcast arrives anyway.
                gcm.send(MainActivity.this.getString(R.string.gcm_defaultSenderId) + "@gcm.googleapis.com", id, data );
            }catch(Exception e){
                e.printStackTrace();
            }
            // Wait for the logout broadcast, polling every 500 ms
            int count=0;
            // Each pass sleeps 500 ms and then increments count. The break fires when count
            // reaches 15, which is about 7.5 seconds. An interrupted sleep skips the increment, so
            // that pass does not count.
            while(!isLogout) {
                try {
                    Thread.sleep(500);
                    count++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(count>14) {
                    break;
                }
            }
            Log.d(TAG,""+count);
            // After a timeout, count is 15, so this passes only if isLogout was set in the
            // meantime. An early exit on the flag leaves count below 14.
            if(count<14 || isLogout) {
                NotificationManager nm= (NotificationManager) MainActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
                // Clears the notification posted with id 0, so no stale badge notification stays
                // after logout.
                nm.cancel(0);
                String pre_profile = sharedPreferences.getString("profile_pic", "");
                // Deletes the cached profile image file. A failure is logged and the preference
                // wipe still goes ahead.
                if(pre_profile!=null) {
                    try{
                        File file=new File(pre_profile);
                        Log.d(TAG,""+file.getCanonicalFile().delete());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // Resets the session keys that the app reads for the token, the GCM id, the cached
                // "Data" JSON and the profile picture. apply() writes them asynchronously.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("sentTokenToServer", false);
                editor.putString("gcmID","");
                editor.putString("token", "");
                editor.putString("Data", "");
                editor.putString("profile_pic", "");
                editor.apply();
                return true;
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressBar pb=progressBarWeakReference.get();
            if(pb!=null) {
                pb.setVisibility(View.VISIBLE);
                pb.bringToFront();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return logout(token, parent);
        }

        @Override
        protected void onPostExecute(Boolean loggedOut) {
            super.onPostExecute(loggedOut);
            ProgressBar pb=progressBarWeakReference.get();
            ViewPager viewPager = viewPagerWeakReference.get();

            if(pb!=null) {
                pb.setVisibility(View.GONE);
            }
            // On success the Login screen replaces this one. On failure the Snackbar's RETRY
            // routes to onClick with snackbar_action, which retries through the logout menu path.
            if(loggedOut) {
                final Intent i = new Intent(MainActivity.this, Login.class);
                MainActivity.this.startActivity(i);
                MainActivity.this.finish();
            }
            else if(viewPager!=null) {
                Snackbar.make(viewPager, "Unable to logout", Snackbar.LENGTH_SHORT).setAction("RETRY", MainActivity.this).show();
            }
        }
    }

    /**
     * Loads the drawer header avatar. Parameter 0 is a local file path and parameter 1 a URL, both
     * decoded down to about 105x105. Callers always pass both values.
     */
    public class BitmapWorkerTask extends AsyncTask<String, String, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bm=null;
            try {
                // Each decode has its own try block, so an exception while reading the file still
                // lets the URL fallback run.
                if(params[0]!=null)
                    bm=EvrovikFunctions.decodeSampledBitmapFromFile(params[0], 105, 105);
            }catch(Exception e) {
                e.printStackTrace();
            }
            try{
                // The URL is tried only when the file gave no bitmap. If both fail, null is
                // returned and onPostExecute leaves the image unchanged.
                if(bm==null && params[1]!=null)
                    bm=EvrovikFunctions.decodeSampledBitmapFromURL(params[1], 105, 105);
            }catch(Exception e) {
                e.printStackTrace();
            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data);
        // Request code 100 matches both profile launches, from the menu item and from the header
        // avatar. The result must carry "filename", the path of the new picture.
        if (resultCode == Activity.RESULT_OK && requestCode==100 && data.hasExtra("filename")) {
            final String filename=data.getStringExtra("filename");
            // The file and preference work runs on its own thread. Meanwhile the UI shows the new
            // picture at once through BitmapWorkerTask.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    deleteprepic(filename);
                }
                // Runs on a low-priority background thread. If the new path differs from the
                // stored one, it deletes the old file. It then points "user_image" in the stored
                // "Data" JSON at the new file's name, which LoadPagerAsyncTask turns back into the
                // same path, and stores that path as "profile_pic".
                private void deleteprepic(String profile) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    String pre_profile = prefs.getString("profile_pic", "");
                    // Does nothing when the returned path equals the stored one, so picking the
                    // same file does not delete it.
                    if(pre_profile!=null && !profile.contentEquals(pre_profile)) {
                        try{
                            File file= new File(pre_profile);
                            Log.d(TAG,""+file.getCanonicalFile().delete());
                            String cachedData= prefs.getString("Data","");
                            JSONObject cachedJson= new JSONObject(cachedData);
                            // Throws when "Data" has no "user_image". The catch then skips the
                            // JSON and "profile_pic" writes, although the old file is already
                            // deleted. An empty "Data" string fails the same way at the JSONObject
                            // constructor.
                            cachedJson.getString("user_image");
                            cachedJson.put("user_image","http://"+new File(profile).getName());
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("Data", cachedJson.toString());
                            editor.putString("profile_pic", profile);
                            editor.apply();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // Lowest thread priority, so this housekeeping yields to the UI thread.
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            // Updates the in-memory path so later profile launches pass the new image. web_profile
            // stays as a fallback if the file cannot be decoded.
            profile=data.getStringExtra("filename");
            new BitmapWorkerTask(civProfile).execute(profile, web_profile);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Initialise views
            setContentView(R.layout.activity_main);

            tb = (Toolbar) findViewById(R.id.maintoolbar);
            setSupportActionBar(tb);

        //initialise drawer

            navigationView = (NavigationView) findViewById(R.id.navigationView);
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        //initialise Tablayout

            tabLayout=(TabLayout)findViewById(R.id.tabs);

        //initialise ViewPager

            mainPager = (ViewPager) findViewById(R.id.mainPager);

        //initialise Progress bar

            pb=(ProgressBar) findViewById(R.id.progressBar);

        //initialise loadingLayout

            loadingLayout=(RelativeLayout)findViewById(R.id.rlloading);

            TextView textViewLoading = (TextView)findViewById(R.id.tvLoadingTitle);
            String text = "Evrovik<font color='#ffc107'>.</font>Co";
            textViewLoading.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);

            mainPager.setPageTransformer(true, new DepthPageTransformer());

        // Wires the toolbar's hamburger icon to open and close the drawer. syncState below must
        // run after setup so the icon matches the drawer state.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, tb, R.string.app_name, R.string.app_name);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        mDrawerToggle.syncState();

        final LayoutInflater inflater = getLayoutInflater();
        // Inflated without attaching (false), because addHeaderView attaches it to the
        // NavigationView instead.
        final View headerView = inflater.inflate(R.layout.drawer_header, mDrawerLayout, false);

        civProfile = (CircularImageView) headerView.findViewById(R.id.profilepic);
        tvName = (TextView) headerView.findViewById(R.id.Name);
        tvExamName= (TextView) headerView.findViewById(R.id.exam_name);
        ivDrop = (ImageView) headerView.findViewById(R.id.iv_drop);
        RelativeLayout rlUpper = (RelativeLayout) headerView.findViewById(R.id.upper_menu);
        rlUpper.setOnClickListener(this);
        civProfile.setOnClickListener(MainActivity.this);

        navigationView.addHeaderView(headerView);
        // The launch intent must carry extras. token and parent are not saved in
        // onSaveInstanceState because they are read from here again on recreation.
        final Bundle b= getIntent().getExtras();
        token=b.getString("token");
        parent=b.getBoolean("parent");
        openNotification = b.getBoolean("OpenNotification");
        Log.d(TAG,""+parent+openNotification);
        // The parent colour scheme also matches drawer position 1 in onNavigationSelection, so the
        // first screen looks the same before and after a selection.
        if(parent) {
            loadingLayout.setBackgroundColor(Color.parseColor("#009688"));
            mDrawerLayout.setStatusBarBackgroundColor(Color.parseColor("#00796B"));
            tb.setBackgroundColor(Color.parseColor("#009688"));
            tabLayout.setBackgroundColor(Color.parseColor("#009688"));
        }
        // Only a fresh start creates the loader and does a full "Refresh". After recreation the
        // existing fragment is reused and onRestoreInstanceState reloads instead.
        if (savedInstanceState == null) {
            loader = new LoaderFragmnet();
            getSupportFragmentManager().beginTransaction().add(loader, "LoaderFragment").commit();
            useLoader("Refresh");
        }
        navigationView.setNavigationItemSelectedListener(this);
    }
    /**
     * Saves the navigation state and the pending-logout flag. Name, profile paths and the badge
     * count are not saved, so they return only with the next load.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.d(TAG,""+current_drawer_position);
        savedInstanceState.putInt("current_exam", current_exam);
        savedInstanceState.putInt("current_drawer_position", current_drawer_position);
        savedInstanceState.putString("current_subtype", current_subtype);
        savedInstanceState.putStringArrayList("exam_names", examnames);
        savedInstanceState.putString("userid",userid);
        // Saving isLogout lets onRestoreInstanceState restart LogoutTask when a logout broadcast
        // arrived before recreation.
        savedInstanceState.putBoolean("logout", isLogout);
    }
    /**
     * Runs only when a saved state exists, after onStart. It hides the splash layout, restores the
     * selection, reattaches the loader and forces a data load for the saved exam and section.
     */
    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG,savedInstanceState.toString());
        loadingLayout.setVisibility(View.GONE);
        // A new task is started because the old one belonged to the destroyed instance. The flag
        // is restored to false afterwards, so the new task must wait for another Logout_Action
        // broadcast.
        if(savedInstanceState.getBoolean("logout")) {
            new LogoutTask(mainPager, pb, token, parent).execute();
        }
        current_exam = savedInstanceState.getInt("current_exam");
        current_drawer_position = savedInstanceState.getInt("current_drawer_position");
        current_subtype= savedInstanceState.getString("current_subtype");
        examnames = savedInstanceState.getStringArrayList("exam_names");
        userid=savedInstanceState.getString("userid");
        // Recovers the fragment that onCreate added, so the useLoader call below has a non-null
        // loader.
        loader = (LoaderFragmnet) getSupportFragmentManager().findFragmentByTag("LoaderFragment");
        // Position 1 to 4 maps to menu items 0 to 3. A restored position of 0 would throw here.
        navigationView.getMenu().getItem(current_drawer_position - 1).setChecked(true);
        if(examnames!=null && current_exam<examnames.size())
            tvExamName.setText(examnames.get(current_exam));
        // outside is true, so the drawer is left alone and the load runs even though nothing
        // changed.
        onNavigationSelection(current_exam, current_drawer_position, current_subtype, true);

    }
    /**
     * Registers the badge and logout receiver once per visible session. onDestroy and the
     * notification click unregister it, and this re-registers it on return.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(!isRegistered) {
            Log.d(TAG,"ReceiverStarted");
            notificationReceiver = new NotificationCountReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("Notification_Action");
            intentFilter.addAction("Logout_Action");
            // Only senders holding the app's signature permission reach it: the app's own GCM listener.
            registerReceiver(notificationReceiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            isRegistered=true;
        }
    }
    /**
     * Packs the current navigation state and launch flags into the loader's arguments. action is
     * "Refresh" for a full reload or "LoadData" after a selection change.
     */
    public void useLoader(String action) {
        Bundle arg=new Bundle();
        arg.putString("action", action);
        arg.putString("token",token);
        arg.putInt("current_exam",current_exam);
        arg.putInt("current_drawer_position",current_drawer_position);
        arg.putString("current_subtype",current_subtype);
        arg.putBoolean("openNotification",openNotification);
        arg.putBoolean("parent",parent);
        Log.d(TAG,""+parent+openNotification+current_exam+current_drawer_position+current_subtype);

        loader.loadPagerData(this, arg, getSupportFragmentManager());
    }
    /**
     * Applies a load result to the UI. data must be a MainPagerData or the cast throws. The header
     * is filled whenever civProfile exists; the pager and exam labels only when an adapter was
     * built.
     */
    public void setAdapter(Object data) {
        loadingLayout.setVisibility(View.GONE);
        Log.d(TAG,"onPostExecute");
        MainPagerData mData=(MainPagerData)data;
        userid=mData.getUserid();

        final MainPagerAdapter mAdapter = mData.getAdapter();
        if(pb!=null) {
            pb.setVisibility(View.GONE);
        }
        if(civProfile!=null) {
            profile = mData.getProfile();
            web_profile = mData.getWeb_profile();
            new BitmapWorkerTask(civProfile).execute(profile, web_profile);
        }

        if(mAdapter!=null) {
            if (ivDrop != null && tvName != null && tvExamName != null) {
                name = mData.getName();
                examnames = mData.getExamnames();
                tvName.setText(name);
                if(examnames!=null && current_exam<examnames.size())
                    tvExamName.setText(examnames.get(current_exam));
                // The drop arrow, and with it the exam switcher in onClick, is offered only when
                // more than one exam exists.
                if (examnames != null && examnames.size() > 1) {
                    ivDrop.setVisibility(View.VISIBLE);
                } else {
                    ivDrop.setVisibility(View.INVISIBLE);
                }
            }

            if (mainPager != null && tabLayout != null) {
                int item = 0;

                // Applies the stored unread count that the loader read, so the badge shows it.
                setNotificationCount(mData.getNcount());
                // Keeps the visible page across an adapter swap. A first load has no adapter, so
                // it starts at page 0.
                if(mainPager.getAdapter() != null) {
                    item = mainPager.getCurrentItem();
                }
                try{
                    mainPager.setAdapter(mAdapter);
                    tabLayout.setupWithViewPager(mainPager);
                }
                catch(Exception e) {
                    e.printStackTrace();
                    // A failed adapter swap recreates the activity. State is then saved and
                    // restored, which leads to a fresh load.
                    MainActivity.this.recreate();
                }
                // The old page index is reused only if the new adapter still has that many tabs.
                // For example, page 4 is dropped when only 3 tabs remain.
                if(item<tabLayout.getTabCount()) {
                    mainPager.setCurrentItem(item);
                    Log.d(TAG,"Adapter set");
                }
                // More than 3 pages scroll, 3 or fewer share the width. For example, 5 tabs give
                // MODE_SCROLLABLE and 3 give MODE_FIXED.
                if (mAdapter.getCount() > 3) {
                    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                } else {
                    tabLayout.setTabMode(TabLayout.MODE_FIXED);
                }
            }
        }
    }
    /**
     * Unregisters only when registered, since the notification click may already have done so.
     */
    @Override
    protected void onDestroy() {
        if(isRegistered) {
            Log.d(TAG, "destroyed");
            unregisterReceiver(notificationReceiver);
            isRegistered=false;
        }
        super.onDestroy();
    }
    /**
     * Handles the two actions registered in onStart. A count update redraws the badge; a logout
     * only sets the flag that LogoutTask polls.
     */
    private class NotificationCountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            switch (intent.getAction()) {
                case "Notification_Action":
                    setNotificationCount(intent.getIntExtra("notificationscount", 0));
                    break;
                case "Logout_Action":
                    // Set on the main thread. The volatile field lets the polling worker thread
                    // see it.
                    isLogout=true;
                    break;
            }
        }
    }
    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu run again, and that is where the badge reads
     * ncount.
     */
    private void setNotificationCount(int count) {
        ncount=count;
        invalidateOptionsMenu();
    }
    /**
     * DrawerInterface callback. Only "sliderefresh" is acted on, with a full "Refresh" load. The
     * index, position and subtype arguments are ignored here.
     */
    @Override
    public void respond(String message, int examIndex, int drawerPosition, String subtype)
    {
        if(message.contentEquals("sliderefresh")) {
            useLoader("Refresh");
        }
    }
    /**
     * Shows drawerPosition (1 scheduled, 2 topic, 3 part, 4 full) for the given exam. outside is
     * true when called from restore rather than a drawer tap. In that case the drawer is left
     * alone and data is reloaded even without a change.
     */
    private void onNavigationSelection(int current_exam, int drawerPosition, String current_subtype, boolean outside)
    {
        // Drawer taps close the drawer. Restores leave it as it was.
        if(!outside)
            mDrawerLayout.closeDrawer(GravityCompat.START);
        // A tap on the exam and section already shown causes no reload and no recolour.
        if(outside || this.current_exam!= current_exam || current_drawer_position!=drawerPosition){
            current_drawer_position=drawerPosition;
            this.current_exam=current_exam;
            // Scheduled tests use no subtype, so any passed value, including the null from an exam
            // switch, becomes "".
            if(current_drawer_position==1) {
                this.setTitle("Scheduled Test");
                if(parent) {
                    mDrawerLayout.setStatusBarBackgroundColor(Color.parseColor("#00796B"));
                    tb.setBackgroundColor(Color.parseColor("#009688"));
                    tabLayout.setBackgroundColor(Color.parseColor("#009688"));
                }
                else {
                    mDrawerLayout.setStatusBarBackgroundColor(Color.parseColor("#0288d1"));
                    tb.setBackgroundColor(Color.parseColor("#03a9f4"));
                    tabLayout.setBackgroundColor(Color.parseColor("#03a9f4"));
                }
                this.current_subtype = "";
            } else if(current_drawer_position==2) {
                this.setTitle("Topic Test");
                tb.setBackgroundColor(Color.parseColor("#4caf50"));
                tabLayout.setBackgroundColor(Color.parseColor("#4caf50"));
                mDrawerLayout.setStatusBarBackgroundColor(Color.parseColor("#388e3c"));
                // Topic and full tests keep the caller's subtype. The drawer passes "Physics" and
                // "JEE Mains" as their defaults.
                this.current_subtype = current_subtype;

            } else if(current_drawer_position==3) {
                this.setTitle("Part Test");
                tb.setBackgroundColor(Color.parseColor("#ffc107"));
                tabLayout.setBackgroundColor(Color.parseColor("#ffc107"));
                mDrawerLayout.setStatusBarBackgroundColor(Color.parseColor("#ffa000"));
                // Part tests always use the fixed subtype "Part Test", whatever was passed.
                this.current_subtype = "Part Test";

            } else if(current_drawer_position==4) {
                this.setTitle("Full Test");
                tb.setBackgroundColor(Color.parseColor("#f44336"));
                tabLayout.setBackgroundColor(Color.parseColor("#f44336"));
                mDrawerLayout.setStatusBarBackgroundColor(Color.parseColor("#d50000"));
                this.current_subtype = current_subtype;
            }
            // Any other position skips every styling branch but still loads, using the state
            // already set above.
            useLoader("LoadData");
        }
    }
    /**
     * Exam items added by onClick use ids 0 to n-1, so they are matched before the standard ids.
     * Choosing an exam also switches back to Scheduled Test and restores the standard drawer menu.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Handle navigation view item clicks here.

        boolean isSelected=false;
        if(examnames != null) {
            for(int i=0; i<examnames.size(); i++) {
                if(menuItem.getItemId()==i) {
                    // Position 1 with a null subtype, which onNavigationSelection turns into "".
                    onNavigationSelection(i, 1, null, false);
                    try{
                        tvExamName.setText(examnames.get(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Rebuilds the standard menu. Item 0 is checked because the exam switch just
                    // selected position 1.
                    navigationView.getMenu().clear();
                    navigationView.inflateMenu(R.menu.drawer);
                    navigationView.getMenu().getItem(0).setChecked(true);
                    ivDrop.setImageResource(R.drawable.ic_arrow_drop_down_grey600_24dp);
                    isExamMenuopened = false;

                    return true;
                }
            }
        }

        switch (menuItem.getItemId()) {
            case R.id.scheduledTest:
                onNavigationSelection(current_exam, 1, current_subtype, false);
                menuItem.setChecked(true);
                isSelected = true;
                break;
            case R.id.topicTest:
                // Switching to Topic Test always starts from the "Physics" subtype, not the stored
                // one.
                onNavigationSelection(current_exam, 2, "Physics", false);
                menuItem.setChecked(true);
                isSelected = true;
                break;
            case R.id.partTest:
                onNavigationSelection(current_exam, 3, current_subtype, false);
                menuItem.setChecked(true);
                isSelected = true;
                break;

            case R.id.fullTest:
                // Full Test likewise starts from "JEE Mains".
                onNavigationSelection(current_exam, 4, "JEE Mains", false);
                menuItem.setChecked(true);
                isSelected = true;
                break;
        }
        // Returns false for unmatched items, so the drawer does not mark them as selected.
        return isSelected;
    }
    /**
     * The notification item uses a custom action view, so its clicks go to onClick through
     * noti_icon_frame rather than onOptionsItemSelected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.landingmenu, menu);
        final View view =menu.findItem(R.id.action_notification).getActionView();
        TextView notification_count = (TextView) view.findViewById(R.id.notification_count);
        final FrameLayout notification_icon_frame = (FrameLayout) view.findViewById(R.id.noti_icon_frame);
        notification_icon_frame.setOnClickListener(this);
        // A zero count hides the badge instead of showing "0".
        if (ncount == 0)
            notification_count.setVisibility(View.GONE);
        else {
            notification_count.setVisibility(View.VISIBLE);
            notification_count.setText(Integer.toString(ncount));
        }
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Profile opens for result 100, which onActivityResult handles. Logout is attempted only with
     * a network connection, since it needs the GCM round trip.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id) {

            case R.id.action_profile:
                final Intent i = new Intent(MainActivity.this, ProfileActivity.class);
                Bundle b= new Bundle();
                b.putString("Image",profile);
                b.putString("Name",name);
                b.putString("token",token);
                b.putBoolean("parent",parent);
                i.putExtras(b);

                // Unlike the avatar path in onClick, this launch does not pass "WebImage".
                startActivityForResult(i,100);
                return true;

            case R.id.action_logout:
                ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // A connecting network counts as connected. With no active network, only the retry
                // Snackbar is shown.
                boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                if(isConnected) {
                    new LogoutTask(mainPager, pb, token, parent).execute();
                    return true;
                }
                else
                    Snackbar.make(mainPager, "Unable to logout", Snackbar.LENGTH_SHORT)
                        .setAction("RETRY", this).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    /**
     * Handles the badge frame, the Snackbar RETRY action, the header avatar and the header's exam
     * row.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.noti_icon_frame:
                // Clears the badge locally before NotificationActivity opens. The toolbar is the
                // shared element named "notification".
                setNotificationCount(0);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this, tb, "notification");
                final Intent intent = new Intent(MainActivity.this, NotificationActivity.class);
                Bundle b= new Bundle();
                b.putString("token", token);
                b.putString("userid",userid);
                b.putBoolean("parent",parent);
                intent.putExtras(b);
                ActivityCompat.startActivity(MainActivity.this, intent, options.toBundle());
                // Stops count updates while the notification screen is in front. onStart registers
                // the receiver again on return.
                if(isRegistered) {
                    unregisterReceiver(notificationReceiver);
                    isRegistered=false;
                }
                break;
            case R.id.snackbar_action:
                // RETRY on "Unable to logout" tries the logout again, as the menu item does.
                onOptionsItemSelected(tb.getMenu().findItem(R.id.action_logout));
                break;
            case R.id.profilepic:

                ActivityOptionsCompat optionsProfile = ActivityOptionsCompat.
                        makeSceneTransitionAnimation(MainActivity.this, v, "ProfilePic");
                final Intent intentProfile = new Intent(MainActivity.this, ProfileActivity.class);
                Bundle bProfile= new Bundle();
                bProfile.putString("WebImage",web_profile);
                bProfile.putString("Image",profile);
                bProfile.putString("Name",name);
                bProfile.putString("token",token);
                bProfile.putBoolean("parent",parent);

                intentProfile.putExtras(bProfile);
                // Uses the same request code 100 as the menu path, with the avatar as the shared
                // element "ProfilePic".
                ActivityCompat.startActivityForResult(MainActivity.this,intentProfile, 100, optionsProfile.toBundle());


                break;
            case R.id.upper_menu:
                // Toggles the drawer between the standard menu and an exam list. Nothing happens
                // with one exam or none.
                if(examnames != null && examnames.size() > 1) {
                    final Menu menu=navigationView.getMenu();
                    menu.clear();
                    if(!isExamMenuopened) {
                        // Show the other exams in place of the drawer menu
                        for(int i=0; i<examnames.size(); i++) {

                            // The current exam is left out, so the list shows only exams to switch
                            // to. Each item's id is its index in examnames.
                            if(i!=current_exam)
                                menu.add(1,i,Menu.NONE,examnames.get(i));
                        }
                        ivDrop.setImageResource(R.drawable.ic_arrow_drop_up_grey600_24dp);
                        isExamMenuopened = true;
                    }
                    else
                    {
                        navigationView.getMenu().clear();
                        navigationView.inflateMenu(R.menu.drawer);
                        // Closing the list without a choice re-checks the section that was shown
                        // before.
                        navigationView.getMenu().getItem(current_drawer_position - 1).setChecked(true);
                        ivDrop.setImageResource(R.drawable.ic_arrow_drop_down_grey600_24dp);
                        isExamMenuopened = false;
                    }
                }
                break;
        }
    }

}
