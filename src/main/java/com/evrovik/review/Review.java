/*
 * Opens a review screen for one test. onCreate sets up the toolbar, hides the button and starts
 * LoadReviewTask. On a worker thread that task loads the reply from the preference cache or the
 * server, then builds the grid data (section counts, names and per-question colours). Back on the
 * main thread it either shows a toast and finishes, or adds ReviewFragment. The button, the
 * respond messages and Back then open and close the question grid and move the fragment to the
 * chosen question, tracked in current_question.
 */
package com.evrovik.review;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evrovik.Evrovik.R;
import com.evrovik.model.Communicator;
import com.evrovik.model.Connection;
import com.evrovik.starttest.TestPagerFragment;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Question-by-question review of a finished test. The startReview reply (cached by the review
 * overview, or fetched here) is handed to ReviewFragment; the button opens the question grid
 * (TestPagerFragment) to jump to another question.
 */
public class Review extends AppCompatActivity implements Communicator, View.OnClickListener {

    private FloatingActionButton fabreview;
    private FrameLayout floatingMenu;
    private ReviewFragment reviewFragment;
    private Bundle bundle;
    /**
     * Written on the worker thread by loadTestData and read on the main thread only after
     * onPostExecute; null means the load failed.
     */
    private JSONObject testData = null;
    /**
     * Set by prepareGrid and passed as JSON text to ReviewFragment and the grid; they stay null
     * until the load succeeds.
     */
    private JSONArray qcount, subjects;
    /**
     * One entry per question, where index 0 is question 1; status is filled with zeros only.
     */
    private ArrayList<Integer> colourcoding = new ArrayList<>(), status = new ArrayList<>();
    /**
     * current_question is 1-based.
     */
    private int current_question = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);

        Toolbar tb = (Toolbar) findViewById(R.id.reviewtoolbar);
        fabreview = (FloatingActionButton) findViewById(R.id.fabreview);
        floatingMenu = (FrameLayout) findViewById(R.id.floating_menu);

        setSupportActionBar(tb);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from API 21, hence the version check.
            getWindow().setStatusBarColor(Color.parseColor("#0288d1"));
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // The extras supply examName here, and testID and an optional token to loadTestData.
        bundle = getIntent().getExtras();
        getSupportActionBar().setTitle(bundle.getString("examName"));
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Hidden until ReviewFragment sends "ShowFAB".
        fabreview.setImageResource(R.drawable.ic_navigation);
        fabreview.setVisibility(View.GONE);
        fabreview.setOnClickListener(this);

        // Loading runs off the main thread because loadTestData may make a network call.
        new LoadReviewTask().execute();
    }

    /**
     * Same source as ReviewOverViewFragment: the cached startReview reply under user_id+testID
     * when its "review" marker is set, otherwise startReview/&lt;testID&gt; from the server, cached
     * the same way when it carries "overall" and "total".
     */
    private void loadTestData() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The cache key is user_id followed by testID, e.g. user "42" and test "7" give "427".
        String key = pref.getString("user_id", "") + bundle.getString("testID");
        String data = pref.getString(key, "");
        String stat = pref.getString(key + "review", "");
        // The cache is used only when both the reply and its "review" marker are non-empty;
        // otherwise the reply is fetched again.
        if (!data.contentEquals("") && !stat.contentEquals("")) {
            try {
                testData = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            String token = bundle.getString("token");
            // A token in the extras takes precedence over the stored one.
            if (token == null) {
                token = pref.getString("token", "");
            }
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
            nameValuePairs.add(new BasicNameValuePair("token", token));
            nameValuePairs.add(new BasicNameValuePair("q_info", "1"));
            nameValuePairs.add(new BasicNameValuePair("q_ans", "1"));
            nameValuePairs.add(new BasicNameValuePair("q_yourtime", "1"));
            nameValuePairs.add(new BasicNameValuePair("marked_ans", "1"));
            testData = Connection.getObject("startReview/" + bundle.getString("testID"),
                    nameValuePairs, getPackageManager(), getPackageName());
            // Only a reply that carries both overall and total is cached; writing the "OK" marker
            // is what lets the next call read the cache.
            if (testData != null && !testData.isNull("overall") && !testData.isNull("total")) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(key, testData.toString());
                editor.putString(key + "review", "OK");
                editor.apply();
            }
        }
    }

    /**
     * Builds the grid's inputs: per-section counts and names from "subjects" (one section of all
     * questions if the reply has none), and one colour per question from "color_codes"
     * (QNumberAdapter's 3 green = correct, 4 red = incorrect, 1 grey = unattempted).
     */
    private void prepareGrid() throws JSONException {
        // A missing "questions" object throws JSONException, which doInBackground turns into a
        // failed load. Questions are then looked up as "1" to totalQuestion.
        JSONObject questions = testData.getJSONObject("questions");
        int totalQuestion = questions.length();
        JSONObject subjectsData = testData.optJSONObject("subjects");
        if (subjectsData != null) {
            qcount = subjectsData.getJSONArray("qcount");
            subjects = subjectsData.getJSONArray("subjects");
        } else {
            // For example, 30 questions without "subjects" give qcount [30] and subjects
            // ["Questions"].
            qcount = new JSONArray().put(totalQuestion);
            subjects = new JSONArray().put("Questions");
        }
        JSONObject colorCodes = testData.optJSONObject("color_codes");
        // Clearing first keeps exactly totalQuestion entries in each list.
        colourcoding.clear();
        status.clear();
        for (int i = 1; i <= totalQuestion; i++) {
            String q = Integer.toString(i);
            // With color_codes {"1":1,"2":0} and three questions, colourcoding becomes [3,4,1]; a
            // code that is missing, null or any other number maps to 1.
            if (colorCodes != null && !colorCodes.isNull(q) && colorCodes.getInt(q) == 1)
                colourcoding.add(3);
            else if (colorCodes != null && !colorCodes.isNull(q) && colorCodes.getInt(q) == 0)
                colourcoding.add(4);
            else
                colourcoding.add(1);
            status.add(0);
        }
    }

    private class LoadReviewTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                loadTestData();
                if (testData == null)
                    return false;
                prepareGrid();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            // On failure the screen shows a toast and closes itself instead of opening an empty
            // review.
            if (!loaded) {
                Toast.makeText(Review.this, "No Data Available", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            reviewFragment = new ReviewFragment();
            Bundle b = new Bundle();
            b.putString("review_Data", testData.toString());
            // optJSONObject cannot return null here, because prepareGrid already required
            // "questions".
            b.putString("questionData", testData.optJSONObject("questions").toString());
            b.putString("qcount", qcount.toString());
            reviewFragment.setArguments(b);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.review_frame, reviewFragment)
                    .commit();
        }
    }

    /**
     * Keeps current_question 1-based so that onClick can reopen the grid at the right cell.
     */
    private void showQuestion(int qn) {
        current_question = qn;
        reviewFragment.changeData("setOptions", qn);
    }

    private void closeGrid() {
        // Removes whatever fragment occupies floating_menu, so it works whichever grid instance
        // was added.
        Fragment grid = getSupportFragmentManager().findFragmentById(R.id.floating_menu);
        if (grid != null) {
            getSupportFragmentManager().beginTransaction().remove(grid).commit();
        }
        floatingMenu.setVisibility(View.GONE);
        fabreview.setVisibility(View.VISIBLE);
    }

    /**
     * The button stays hidden until ReviewFragment sends ShowFAB after a successful load, so
     * qcount and subjects are already set when this runs.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fabreview) {
            Fragment testpager_fragment = new TestPagerFragment();
            Bundle b = new Bundle();
            // The grid takes a 0-based index, e.g. question 5 is sent as 4.
            b.putInt("current", current_question - 1);
            b.putString("qcount", qcount.toString());
            b.putIntegerArrayList("colour", colourcoding);
            b.putIntegerArrayList("status", status);
            b.putString("subjects", subjects.toString());
            testpager_fragment.setArguments(b);
            floatingMenu.setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.floating_menu, testpager_fragment)
                    .commit();
            fabreview.setVisibility(View.GONE);
        }
    }

    @Override
    public void respond(String message, int frag, int data) {
        // Other messages are ignored, and frag is not used here.
        if (message.contentEquals("ShowFAB")) {
            fabreview.setVisibility(View.VISIBLE);
        } else if (message.contentEquals("KILLANDCHANGE")) {
            // From the grid's QNumberFragment: data is the 0-based question index.
            closeGrid();
            // data 4, for example, shows question 5.
            showQuestion(data + 1);
        }
    }

    @Override
    public void onBackPressed() {
        // An open grid is closed first.
        if (floatingMenu.getVisibility() == View.VISIBLE) {
            closeGrid();
        } else {
            super.onBackPressed();
        }
    }
}
