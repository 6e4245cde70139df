/*
 * Shows a test's result analysis: onCreate starts a background task that posts the user's token to
 * the analysis endpoint for the test ID in the intent extras. The task caches the JSON reply in
 * shared preferences and reads that cache back when the request returns nothing. It parses the
 * Scorecard, Markdistribution, Toppercomparison and Ranklist sections into the activity's fields.
 * Back on the UI thread, the Add methods turn those fields into graphs and rows, and the scroll
 * view crossfades in over the progress bar. With no data at all, a toast is shown and the activity
 * closes.
 */
package com.evrovik.analysis;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovik.Evrovik.R;
import com.evrovik.data.AnalysisSubjectData;
import com.evrovik.data.EvrovikFunctions;
import com.evrovik.data.PointData;
import com.evrovik.data.RankData;
import com.evrovik.instruction.InstructionActivity;
import com.evrovik.model.Connection;
import com.evrovik.review.Review;
import com.evrovik.view.BarGraphView;
import com.evrovik.view.BezeirGraphView;
import com.evrovik.view.CircularImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisActivity extends AppCompatActivity {
    /**
     * Prefix joined to each ranker's imageURL value in AddRankList to form the address handed to
     * LoadImage.
     */
    public static String ImageURL = "http://images.example/files/uploads/users/";

    /**
     * Extras from the launching intent, read for examName, token and testID. onOptionsItemSelected
     * writes type and test into this same bundle, so those keys stay in it for later menu choices.
     */
    private Bundle extras;
    private LinearLayout bezeirlayout, markDistribution, bargraphlayout, rankList;
    private SharedPreferences prefs;
    /**
     * Rows take colors[i % 9], so row indices wrap after nine: for example, i = 10 uses index 1,
     * the same color as the second row.
     */
    private String[] colors = {"#03a9f4", "#4caf50", "#ffc107", "#f44336", "#9C27B0", "#E91E63", "#3F51B5", "#009688", "#FF9800"};
    private Typeface robotoLight;
    private ProgressBar pb;
    private ScrollView svanalysis;
    /**
     * These lists and the score strings are filled by LoadAnalysisData.doInBackground on a worker
     * thread and read by the Add methods only in onPostExecute. Each list is cleared before it is
     * refilled.
     */
    private ArrayList<Float> bardata = new ArrayList<>();
    private ArrayList<String> barsubjectdata = new ArrayList<>();
    private ArrayList<AnalysisSubjectData> msubjectData = new ArrayList<>();
    private ArrayList<RankData> mrankList = new ArrayList<>();
    /**
     * Each string stays "" until a Scorecard with all required keys is parsed; AddbezeirView
     * parses these with fallbacks for text that is not a number.
     */
    private String student_rank = "", student_score = "", total_students = "", total_marks = "", cutoff = "";
    private ArrayList<PointData> bezeirdata = new ArrayList<>();
    /**
     * Default only; onCreate replaces it with the system's medium animation time before any
     * crossfade runs.
     */
    private int mAnimationDuration = 400;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis);
        Toolbar tb = (Toolbar) findViewById(R.id.tbanalysis);
        setSupportActionBar(tb);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#0288d1"));
        }
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ActionBar actionBar = getSupportActionBar();
        extras = getIntent().getExtras();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(extras.getString("examName"));
        }
        pb = (ProgressBar) findViewById(R.id.progressBar);
        svanalysis = (ScrollView) findViewById(R.id.svanalysis);
        // Gives the scroll view the transition name "Title" so it can take part in a shared
        // element transition.
        ViewCompat.setTransitionName(svanalysis, "Title");
        mAnimationDuration =
                getResources().getInteger(android.R.integer.config_mediumAnimTime);
        // Hidden at first; LoadAnalysisData.onPreExecute shows it again while loading.
        pb.setVisibility(View.GONE);
        robotoLight = Typeface.createFromAsset(getAssets(), "Fonts/Roboto-Light.ttf");
        Toolbar tbmarksDis = (Toolbar) findViewById(R.id.tbmarksdis);
        Toolbar tbrankList = (Toolbar) findViewById(R.id.tbranklist);
        Toolbar tbbezeir = (Toolbar) findViewById(R.id.tbbezier);
        Toolbar tbbar = (Toolbar) findViewById(R.id.tbbar);
        bezeirlayout = (LinearLayout) findViewById(R.id.llbezeirgraph);
        markDistribution = (LinearLayout) findViewById(R.id.llmarks_distribution);
        bargraphlayout = (LinearLayout) findViewById(R.id.llbargraph);
        rankList = (LinearLayout) findViewById(R.id.llranklist);
        tbbezeir.setTitle("Scorecard");
        tbmarksDis.setTitle("Marks Distribution");
        tbbar.setTitle("Topper Comparison");
        tbrankList.setTitle("RankList");
        // Started last, after every view and the font are assigned, because the task's callbacks
        // use pb, svanalysis, the four layouts and robotoLight.
        new AnalysisActivity.LoadAnalysisData().execute();
    }

    /**
     * Makes the content view visible but fully transparent and fades it in, while fading the
     * loading view out. The loading view is set GONE only when its fade ends, so it stays on
     * screen during the animation and then gives up its layout space. setListener(null) clears any
     * listener still attached to the content view's animator.
     */
    private void crossfade(final View mContentView, final View mLoadingView) {
        mContentView.setAlpha(0f);
        mContentView.setVisibility(View.VISIBLE);

        mContentView.animate()
                .alpha(1f)
                .setDuration(mAnimationDuration)
                .setListener(null);

        mLoadingView.animate()
                .alpha(0f)
                .setDuration(mAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLoadingView.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.analysismenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True means the item was handled here; anything other than the two known items returns
        // false.
        boolean retValue = true;
        Intent i;
        switch (item.getItemId()) {
            case R.id.action_basic:
                i = new Intent(this, InstructionActivity.class);
                // These values go into the shared extras bundle, which also carries token and
                // testID on to the next activity.
                extras.putInt("type", 1);
                extras.putInt("test", 0);
                i.putExtras(extras);

                startActivity(i);
                break;
            case R.id.action_review:
                i = new Intent(this, Review.class);
                i.putExtras(extras);
                startActivity(i);
                break;
            default:
                retValue = false;

        }
        return retValue;
    }

    /**
     * Hands the bar graph the parsed values and subject labels with a series count of 3. The three
     * fill colors and three legend titles are given in the same order: the student, the average
     * student and the topper.
     */
    private void AddBarView(LinearLayout bargraphlayout) {
        BarGraphView bg = (BarGraphView) findViewById(R.id.bargraph);
        int[][] fillcolor = {{139, 195, 74}, {255, 152, 0}, {3, 169, 244}};
        bg.setData(bardata, barsubjectdata, 3);
        bg.setBarColor(fillcolor);
        bg.setTitle("", "Score");
        ArrayList<String> legendsTitle = new ArrayList<>();
        legendsTitle.add("You");
        legendsTitle.add("Average Student");
        legendsTitle.add("Topper");
        bg.setLegend(legendsTitle);
    }

    /**
     * Turns the raw score and cut-off into percentages of total marks before charting them.
     * Example: score "45", total "180" and cut_off "60" give 25 and about 33.3.
     */
    private void AddbezeirView(LinearLayout bezeirlayout) {
        BezeirGraphView bg = (BezeirGraphView) findViewById(R.id.bezeirgraph);

        // Stays -1 when cutoff is not a number, including the initial "". LoadAnalysisData stores
        // "-1" when the JSON has no cut_off.
        float cut_off = -1;
        try {
            cut_off = Float.parseFloat(cutoff);
        } catch (NumberFormatException e) {

        }
        // A total of 1 keeps the divisions below finite. A zero or unparsable total_marks leaves
        // it at 1, so the raw values are passed as if they were percentages times 100.
        float total = 1;
        try {
            total = Float.parseFloat(total_marks);
            if (total == 0) {
                total = 1;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        try {
            // A negative or non-numeric score selects the overload without the student's own
            // percentage.
            if (Float.parseFloat(student_score) >= 0) {
                float your = Float.parseFloat(student_score);

                bg.setData(bezeirdata, 100 * your / total, 100 * cut_off / total);
            } else {
                bg.setData(bezeirdata, 100 * cut_off / total);
            }
        } catch (NumberFormatException e) {
            bg.setData(bezeirdata, 100 * cut_off / total);
        }

        bg.setTitle("% Marks", "% Students");
        LayoutInflater minflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Adds two summary cards below the graph: pass 0 shows rank out of total students, and
        // pass 1 shows score out of total marks.
        for (int i = 0; i < 2; i++) {
            View view = minflater.inflate(R.layout.mark_and_rank, null);
            TextView tvvTitle = (TextView) view.findViewById(R.id.tvvTitle);
            TextView tvtotal = (TextView) view.findViewById(R.id.tvtotal);
            TextView tvobtained = (TextView) view.findViewById(R.id.tvobtained);
            tvobtained.setTypeface(robotoLight);
            tvtotal.setTypeface(robotoLight);

            if (i == 0) {
                tvvTitle.setText("Rank");
                tvtotal.setText("among " + total_students + " students");
                tvobtained.setText(student_rank);
            } else if (i == 1) {
                tvvTitle.setText("Score");
                tvtotal.setText("out of " + total_marks + " marks");
                tvobtained.setText(student_score);
            }
            bezeirlayout.addView(view);
        }
    }

    /**
     * Builds one row per ranker, reusing the marks distribution row layout. The positive and
     * negative mark fields are hidden, and the row's marks field holds the ranker's marks.
     */
    private void AddRankList(LinearLayout rankList) {
        LayoutInflater minflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < mrankList.size(); i++) {
            View view = minflater.inflate(R.layout.marks_distribution, null);

            CircularImageView civPic = (CircularImageView) view.findViewById(R.id.civsubject);

            // The divider line is hidden on the last row only, so lines appear only between rows.
            if (i == mrankList.size() - 1) {
                view.findViewById(R.id.line).setVisibility(View.GONE);
            }
            TextView tvinitial = (TextView) view.findViewById(R.id.tvinitial);
            TextView tvName = (TextView) view.findViewById(R.id.tvsubjectname);
            TextView tvRank = (TextView) view.findViewById(R.id.tvtotalmarks);
            TextView tvmarkso = (TextView) view.findViewById(R.id.tvmarkso);
            TextView tvmarksp = (TextView) view.findViewById(R.id.tvmarksp);
            TextView tvmarksn = (TextView) view.findViewById(R.id.tvmarksn);
            tvmarksp.setVisibility(View.GONE);
            tvmarksn.setVisibility(View.GONE);
            tvmarkso.setTypeface(robotoLight);
            civPic.setBorderWidth(0);
            civPic.setColor(Color.parseColor(colors[i % 9]), 0.6);
            tvmarkso.setText(mrankList.get(i).getMarks());
            tvName.setText(mrankList.get(i).getName());
            // substring(0, 1) needs a name of at least one character. Its first letter,
            // upper-cased with English rules, fills the colored circle until a photo loads.
            tvinitial.setText(mrankList.get(i).getName().substring(0, 1).toUpperCase(Locale.ENGLISH));
            tvRank.setText("Rank : " + mrankList.get(i).getRank());
            // A JSON null in imageURL reaches here as the text "null" through getString, and no
            // image task is started for it.
            if (!mrankList.get(i).getImageURL().equals("null")) {
                new LoadImage(civPic, tvinitial).execute(ImageURL + mrankList.get(i).getImageURL());
            }
            rankList.addView(view);
        }
    }

    /**
     * Builds one row per parsed subject, showing total marks, marks obtained, the negative marks
     * and the marks before deductions.
     */
    private void AddmarkDistributionView(LinearLayout markDistribution) {
        LayoutInflater minflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < msubjectData.size(); i++) {
            View view = minflater.inflate(R.layout.marks_distribution, null);

            CircularImageView civPic = (CircularImageView) view.findViewById(R.id.civsubject);

            if (i == msubjectData.size() - 1) {
                view.findViewById(R.id.line).setVisibility(View.GONE);
            }
            TextView tvinitial = (TextView) view.findViewById(R.id.tvinitial);
            TextView tvsubject = (TextView) view.findViewById(R.id.tvsubjectname);
            TextView tvtotal = (TextView) view.findViewById(R.id.tvtotalmarks);
            TextView tvmarkso = (TextView) view.findViewById(R.id.tvmarkso);
            TextView tvmarksp = (TextView) view.findViewById(R.id.tvmarksp);
            TextView tvmarksn = (TextView) view.findViewById(R.id.tvmarksn);
            tvmarkso.setTypeface(robotoLight);
            civPic.setBorderWidth(0);
            civPic.setColor(Color.parseColor(colors[i % 9]), 0.6);
            tvsubject.setText(msubjectData.get(i).getName());
            tvinitial.setText(msubjectData.get(i).getName().substring(0, 1).toUpperCase(Locale.ENGLISH));
            tvtotal.setText("Total Marks : " + msubjectData.get(i).getTotal());
            tvmarkso.setText(msubjectData.get(i).getMarks_obtained());
            try {
                // A nonzero penalty is shown with a leading minus sign; zero is shown as it is.
                if (Integer.parseInt(msubjectData.get(i).getNegative_marks()) != 0) {
                    tvmarksn.setText("-" + msubjectData.get(i).getNegative_marks());
                } else {
                    tvmarksn.setText(msubjectData.get(i).getNegative_marks());
                }
                // Marks before deduction are obtained plus negative. Example: obtained "38" and
                // negative "6" show "-6" and "44".
                int marksp = Integer.parseInt(msubjectData.get(i).getMarks_obtained()) + Integer.parseInt(msubjectData.get(i).getNegative_marks());
                tvmarksp.setText(Integer.toString(marksp));
            } catch (NumberFormatException e) {

            }
            markDistribution.addView(view);
        }
    }

    /**
     * Runs once from onCreate. It fetches or reloads the analysis off the main thread, fills the
     * activity's fields, then builds the views.
     */
    class LoadAnalysisData extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
            svanalysis.setVisibility(View.GONE);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            String token = extras.getString("token");
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>(1);
            nameValuePairs.add(new BasicNameValuePair("token", token));
            // The path is relative to whatever base address Connection uses; the test ID from the
            // extras is appended to it.
            String URL = "getAnalysis/" + extras.getString("testID");
            JSONObject allData = Connection.getObject(URL, nameValuePairs, AnalysisActivity.this.getPackageManager(), AnalysisActivity.this.getPackageName());
            if (allData != null) {
                SharedPreferences.Editor e = prefs.edit();
                // The cache key joins the stored user_id, the testID and "_analysis": user "17"
                // and test "204" give "17204_analysis". apply() updates the in-memory preferences
                // at once, so the read below already sees the new value.
                e.putString(prefs.getString("user_id", "") + extras.getString("testID") + "_analysis", allData.toString());
                e.apply();
            }
            // Read on every run, but used only when the request returned null.
            String cachedData = prefs.getString(prefs.getString("user_id", "") + extras.getString("testID") + "_analysis", "");

            // Fall back to the cached analysis when the request failed
            if (allData == null) {
                if (cachedData != null && !cachedData.contentEquals("")) {
                    try {
                        allData = new JSONObject(cachedData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (allData != null) {
                // True as soon as any JSON object is available, even if every section below is
                // missing. In that case the views are built from empty lists and "" strings.
                result = true;
                JSONArray graphyaxis = new JSONArray();
                try {
                    JSONObject scorecard = allData.getJSONObject("Scorecard");
                    // All five keys must be non-null; otherwise the distribution stays an empty
                    // array and the score strings keep their earlier values.
                    if (!scorecard.isNull("distribution") && !scorecard.isNull("rank") && !scorecard.isNull("total_students") && !scorecard.isNull("score") && !scorecard.isNull("total_possible_marks")) {
                        graphyaxis = scorecard.getJSONArray("distribution");
                        student_rank = scorecard.getString("rank");
                        total_students = scorecard.getString("total_students");
                        student_score = scorecard.getString("score");
                        // cut_off is optional. "-1" is stored in its place, which AddbezeirView
                        // parses into a negative cut-off.
                        if (!scorecard.isNull("cut_off")) {
                            cutoff = scorecard.getString("cut_off");
                        } else {
                            cutoff = "-1";
                        }
                        total_marks = scorecard.getString("total_possible_marks");
                    }
                } catch (JSONException e) {

                }
                bezeirdata.clear();
                for (int i = 0; i < graphyaxis.length(); i++) {
                    try {
                        // Point i is placed at x = i * 10, so 11 entries span 0 to 100 percent of
                        // marks. An entry that is not a number is skipped, but the later points
                        // keep their x positions.
                        bezeirdata.add(new PointData(i * 10.0f, (float) graphyaxis.getDouble(i)));
                    } catch (JSONException e) {

                    }
                }
                JSONArray markDistributionJson = new JSONArray();
                try {
                    markDistributionJson = allData.getJSONArray("Markdistribution");
                } catch (JSONException e) {

                }
                msubjectData.clear();
                for (int i = 0; i < markDistributionJson.length(); i++) {
                    try {
                        JSONObject mdData = markDistributionJson.getJSONObject(i);
                        // A subject missing any of the four keys is dropped without notice, so the
                        // rows show only complete subjects.
                        if (!mdData.isNull("name") && !mdData.isNull("Total_marks") && !mdData.isNull("negative_marks") && !mdData.isNull("Marks_obtained")) {
                            msubjectData.add(new AnalysisSubjectData(mdData.getString("name"), mdData.getString("Total_marks"), mdData.getString("negative_marks"), mdData.getString("Marks_obtained")));
                        }
                    } catch (JSONException e) {

                    }
                }

                JSONArray barDataJson = new JSONArray();
                JSONArray barSubjectsJson = new JSONArray();
                try {
                    // With no Toppercomparison object, both arrays stay empty. If Data exists but
                    // Subjects does not, the values are kept and the labels stay empty.
                    barDataJson = allData.getJSONObject("Toppercomparison").getJSONArray("Data");
                    barSubjectsJson = allData.getJSONObject("Toppercomparison").getJSONArray("Subjects");
                } catch (JSONException e) {

                }
                bardata.clear();
                for (int i = 0; i < barDataJson.length(); i++) {
                    try {
                        bardata.add((float) barDataJson.getDouble(i));
                    } catch (JSONException e) {

                    }
                }
                barsubjectdata.clear();
                for (int i = 0; i < barSubjectsJson.length(); i++) {
                    try {
                        barsubjectdata.add(barSubjectsJson.getString(i));
                    } catch (JSONException e) {

                    }
                }
                JSONArray rankListJson = new JSONArray();
                try {
                    rankListJson = allData.getJSONArray("Ranklist");
                } catch (JSONException e) {

                }
                mrankList.clear();
                for (int i = 0; i < rankListJson.length(); i++) {
                    // An entry that is not an object is replaced by an empty JSONObject, which
                    // fails the isNull checks below and is skipped.
                    JSONObject rankData = new JSONObject();
                    try {
                        rankData = rankListJson.getJSONObject(i);
                    } catch (JSONException e) {

                    }
                    if (!rankData.isNull("name") && !rankData.isNull("rank") && !rankData.isNull("marks")) {
                        try {
                            // imageURL is not checked for null above. If the key is absent,
                            // getString throws and the entry is dropped; a JSON null becomes
                            // "null".
                            mrankList.add(new RankData(rankData.getString("name"), rankData.getString("rank"), rankData.getString("imageURL"), rankData.getString("marks")));
                        } catch (JSONException e) {

                        }
                    }
                }
            }
            return result;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                AddbezeirView(bezeirlayout);
                AddmarkDistributionView(markDistribution);
                AddRankList(rankList);
                AddBarView(bargraphlayout);
                crossfade(svanalysis, pb);
            } else {
                Toast.makeText(AnalysisActivity.this, "connection Error OR no data available", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Loads one ranker photo off the main thread and, on success, puts it in the row's circle in
     * place of the initial letter.
     */
    public class LoadImage extends AsyncTask<String, String, Bitmap> {
        /**
         * Weak references let the row views be garbage collected if the screen goes away before
         * the download finishes.
         */
        private final WeakReference<ImageView> imageViewReference;
        private final WeakReference<TextView> textViewWeakReference;

        public LoadImage(ImageView imageView, TextView tvInitial) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<>(imageView);
            textViewWeakReference = new WeakReference<>(tvInitial);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... args) {
            // args[0] is the full image address built in AddRankList. The helper is asked for a
            // bitmap sized for 105 by 105.
            return EvrovikFunctions.decodeSampledBitmapFromURL(args[0], 105, 105);
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap, for example after a failed download, leaves the initial letter
            // showing.
            if (bitmap != null) {
                ImageView imageView = imageViewReference.get();
                TextView textView = textViewWeakReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    // The initial letter is hidden only once a photo is actually set in its place.
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }
}
