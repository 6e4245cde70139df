/*
 * Shows the test series for one exam as a grid of MarketAdapter cards and lets the user pull to
 * refresh the exam data. onCreateView reads the token, exam name, exam code and series JSON from
 * the fragment arguments and sets up the grid around the market list. It then starts an AsyncTask
 * that parses the JSON in the background into loaded; back on the UI thread, the task copies it
 * into market, notifies the adapter and crossfades from the spinner to the grid. A swipe runs
 * refresh on a plain thread, which requests the exams data with the token and saves it in default
 * SharedPreferences under "Data". It then asks the activity, through DrawerInterface, to handle
 * "sliderefresh".
 */
package com.evrovik.landing;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evrovik.Evrovik.R;
import com.evrovik.data.MarketData;
import com.evrovik.model.Connection;
import com.evrovik.model.DrawerInterface;
import com.evrovik.model.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class MarketFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

    RecyclerView rvMarket;
    MarketAdapter adapter;
    ProgressBar pbspinner;
    SwipeRefreshLayout mSwipeRefreshLayout;
    ArrayList<MarketData> market;
    /**
     * The items loadData built off the UI thread, put into market by onPostExecute.
     */
    ArrayList<MarketData> loaded = new ArrayList<>();
    String token = "", imagePath;
    JSONArray test_series;
    private String exam_name, exam_code;
    Context base;
    int mShortAnimationDuration = 200;

    /**
     * This same list is handed to MarketAdapter. onPostExecute refills it in place on the UI
     * thread, so the adapter sees the new items after notifyDataSetChanged.
     */
    public MarketFragment() {
        market = new ArrayList<>();
        test_series = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_market, container, false);
        // The arguments are expected to be set before the fragment is shown, as MainPagerAdapter
        // does, and to carry the keys read below.
        Bundle b = getArguments();
        token = b.getString("token");
        exam_name = b.getString("exam_name");
        exam_code = b.getString("exam_code");
        // The application context is kept rather than the activity, and is used for the image
        // directory and the image downloads.
        base = getActivity().getApplicationContext();
        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        //Getting image directory
        ContextWrapper cw = new ContextWrapper(base);
        // getDir opens the app-private directory, creating it if needed; the trailing "/" lets
        // file names be appended directly to imagePath.
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        imagePath = directory.getAbsolutePath() + "/";

        try {
            // If the text does not parse, test_series stays null and loadData adds no items, so
            // the grid is left empty.
            test_series = new JSONArray(b.getString("market"));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        pbspinner = (ProgressBar) rootView.findViewById(R.id.progressBar);
        rvMarket = (RecyclerView) rootView.findViewById(R.id.rvMarket);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.marketswipe);

        mSwipeRefreshLayout.setColorSchemeColors(Color.parseColor("#03a9f4"),
                Color.parseColor("#4caf50"), Color.parseColor("#ffc107"),
                Color.parseColor("#f44336"));

        // Two vertical columns; the header item spans both, as set in MarketAdapter.
        StaggeredGridLayoutManager sglm = new StaggeredGridLayoutManager(
                2, StaggeredGridLayoutManager.VERTICAL);
        sglm.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        rvMarket.setLayoutManager(sglm);
        rvMarket.setItemAnimator(new DefaultItemAnimator());
        // The adapter holds the market list itself, so that list has to be changed in place rather
        // than replaced.
        adapter = new MarketAdapter(this.getActivity(), market);
        rvMarket.setAdapter(adapter);

        mSwipeRefreshLayout.setOnRefreshListener(this);

        // The "refresh" argument is what makes the task load data; any other value would only run
        // the crossfade.
        new LongTimeConsumingOperation().execute("refresh");

        return rootView;
    }

    /**
     * Runs on the background thread of LongTimeConsumingOperation. Builds loaded from
     * test_series and queues the image downloads; the adapter's list is left to the UI thread.
     */
    public void loadData() {
        if (test_series != null) {
            List<String> img = new ArrayList<>();
            // Rebuilt from scratch on every call; onPostExecute then copies it into market.
            loaded = new ArrayList<>();
            MarketData m;
            // The header item carries visibility -1 and only the exam name and code, and it is
            // added only when there is at least one series.
            if(test_series.length()>0){
                m = new MarketData(null, null, null, null,
                        null, null, -1, exam_name, exam_code, null);
                loaded.add(m);
            }
            for (int i = 0; i < test_series.length(); i++) {
                try {
                    // A missing key or wrong type in an entry throws JSONException, which skips
                    // only that entry; the rest still load.
                    JSONObject jsonObject = test_series.getJSONObject(i);
                    String insti_id = jsonObject.getString("insti_id");
                    JSONObject infoObject = jsonObject.getJSONObject("info");
                    JSONObject priv = infoObject.getJSONObject("private");
                    String image_url = priv.getString("image_url");
                    JSONObject innerObject = priv.getJSONObject("Institute");
                    String id, series_name, name;
                    Double ratings;
                    Integer market_price, market_visibility;
                    id = innerObject.getString("id");
                    series_name = innerObject.getString("series_name");
                    name = innerObject.getString("name");
                    ratings = innerObject.getDouble("ratings");
                    market_price = innerObject.getInt("market_price");
                    market_visibility = innerObject.getInt("market_visibility");
                    String path = "examportal.example" + image_url;
                    String fileName = path.replaceAll("/", "_");
                    String url = "http://examportal.example" + image_url;
                    img.add(url);
                    m = new MarketData(id, insti_id, series_name, name, ratings,
                            market_price, market_visibility, exam_name, exam_code,
                            imagePath + fileName);
                    loaded.add(m);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
                // All collected URLs are handed over in one call after the loop.
                ImageDownloader.addImages(img, base);
        }
    }

    private void crossfade() {
        // Starting at alpha 0 before making the grid visible keeps it from showing at full opacity
        // before the fade begins.
        rvMarket.setAlpha(0f);
        rvMarket.setVisibility(View.VISIBLE);

        rvMarket.animate()
                .alpha(1f)
                .setDuration(mShortAnimationDuration)
                .setListener(null);

        // Animate the loading view to 0% opacity. After the animation ends,
        // set its visibility to GONE as an optimization step (it won't
        // participate in layout passes, etc.)
        pbspinner.animate()
                .alpha(0f)
                .setDuration(mShortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        pbspinner.setVisibility(View.GONE);
                    }
                });
    }

    public class LongTimeConsumingOperation extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner shows while parsing runs; crossfade fades it out afterwards.
            pbspinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            if (params[0].contentEquals("refresh")) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                loadData();
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(result.contentEquals("refresh")) {
                // The adapter's list is changed and notified here on the UI thread, from what
                // loadData built in the background.
                market.clear();
                market.addAll(loaded);
                adapter.notifyDataSetChanged();
            }
            crossfade();
        }
    }
    private void refresh() {
        ArrayList<NameValuePair> nameValuePairs;
        nameValuePairs = new ArrayList<>(1);
        nameValuePairs.add(new BasicNameValuePair("token", token));
        try
        {
            String URL = "getExamsTabsTests";
            // After either branch below, the activity is cast to DrawerInterface and asked to
            // handle "sliderefresh". Any exception along the way, including a failed cast, is
            // printed and ends the refresh.
            JSONObject examsResult=Connection.getObject(URL,nameValuePairs,getActivity()
                    .getPackageManager(), getActivity().getPackageName());
            // A null result is treated as no connection and shown as a toast, posted to the UI
            // thread since this runs on the swipe's background thread.
            if(examsResult==null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(),"No Connection",Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else {
                SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = pref.edit();
                // The whole response is stored as JSON text under "Data", replacing any earlier
                // value; apply writes it asynchronously.
                editor.putString("Data", examsResult.toString());
                editor.apply();
            }
            ((DrawerInterface) getActivity()).respond("sliderefresh", 0, 0, null);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {

        // The network call runs on a new thread, and the indicator is switched off on the UI
        // thread once refresh returns.
        mSwipeRefreshLayout.setRefreshing(true);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    refresh();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

}
