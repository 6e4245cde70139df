/*
 * Runs one timed exam on screen. onCreate reads the test id, token and duration text from the
 * launching intent. A background task then either fetches the test from the server (downloading
 * question images and caching the whole reply in shared preferences) or reuses that cache.
 * postWork builds parallel per-question lists of answers, colour codes, mark flags and seconds
 * spent, restoring them from preferences when saved. The question fragment reports answers and
 * asks for the timer start through Adapterrespond; the floating menu and question grid report
 * through respond. Swipes move between questions, and ending the test leads to submitTest, which
 * posts collectTestData's JSON and returns a Finished result.
 */
package com.evrovik.starttest;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovik.Evrovik.R;
import com.evrovik.data.EvrovikFunctions;
import com.evrovik.model.AdapterComm;
import com.evrovik.model.Communicator;
import com.evrovik.model.Connection;
import com.evrovik.model.SimpleGestureFilter;
import com.evrovik.view.FloatingActionButton;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All per-question lists here are indexed by question number minus one, while current_question is
 * 1-based, so every access uses current_question - 1.
 */
public class Test extends AppCompatActivity implements Communicator, View.OnClickListener, AdapterComm, SimpleGestureFilter.SimpleGestureListener {
    private static final String DEBUG_TAG = "Test";
    private Toolbar tb;
    private TextView tvTimer;
    private FloatingActionButton fabbready;
    private ImageView fabimage;
    private FrameLayout test_frame;
    private Bundle bundle;
    private CoordinatorLayout cL;
    /**
     * submitstatus carries the submit outcome from the background thread to onPostExecute;
     * isLoaded turns true only after the question fragment is built, and gates every write of
     * progress to preferences.
     */
    private Boolean submitstatus=false,isLoaded=false;
    private Fragment test_fragment;
    /**
     * testData holds the whole server reply (or its cached copy); subjectsData and questionsData
     * are its "subjects" and "questions" objects, with questions keyed "1", "2", … in order.
     */
    private JSONObject testData=null, subjectsData=null,questionsData=null,markedAnswers=null;
    private JSONArray qcount=null,subjectstab=null;
    private FragmentManager fragmentManager;
    /**
     * seconds first holds the whole test length from getTime, then the remaining seconds once
     * setTimer and the countdown rewrite it.
     */
    private int     seconds=0,
                    current_question=1,
                    scroll=1;
    /**
     * remaining_time is the countdown length in milliseconds and drops to 0 when time runs out;
     * time holds the actualStart result, which is negative until that reply arrives.
     */
    private long    remaining_time=0,
                    time=-4;
    private SharedPreferences prefs;
    private String submit = null;
    private String testID="null", token="";
    private ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
    /**
     * One list per question of what the question fragment reported: option flags (1 = chosen) for
     * choice and matrix questions, or a single entered value for numeric ones.
     */
    final private ArrayList<ArrayList<Integer>> finalAnswer =new ArrayList<>();
    /**
     * colourcoding uses 0 for unvisited, 1 for visited but unanswered and 3 for answered; status
     * is 1 where the user marked the question; question_time counts seconds spent on each
     * question.
     */
    private ArrayList<Integer>  colourcoding=new ArrayList<>(),
                                status=new ArrayList<>(),
                                question_time=new ArrayList<>();
    private ArrayList<JSONObject> ques=new ArrayList<>();
    private SimpleGestureFilter detector;
    private CountDownTimer timer;
    /**
     * Drag state for swipes: start points in pixels, distances scaled so that 400 pixels equal 1.0
     * of page width; distancex is the page offset actually applied.
     */
    float   startx=-1,starty=-1,
            distancex=0,distancey=0,
            mdistancex=0,distancexmoved=0;
    Boolean flag_movement=false;
    /**
     * Direction of the settle animation: 0 and 2 snap back from a positive or negative offset, 1
     * and 3 slide off toward the next or previous question.
     */
    int dir=0;
    /**
     * Record which way the horizontal drag first crossed the threshold; set once per drag and
     * cleared when the finger lifts.
     */
    Boolean startleft=false,startRight=false;

    /**
     * Runs one of four network or cache jobs, chosen by the string passed to execute, behind a
     * modal progress dialog; onPostExecute branches on the same string, since doInBackground
     * returns it unchanged.
     */
    public class LongTimeConsumingOperation extends AsyncTask<String, Integer, String>  {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(Test.this);
            // The dialog cannot be dismissed by touch or back, so the user cannot act on
            // half-loaded data.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setMessage("Loading...");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // No cached copy: fetch from the server, cache it, then build the per-question lists.
            if(params[0].contentEquals("full_Loading"))
            {
                try {
                    // A fixed half-second pause before the request is made.
                    Thread.sleep(500);
                    loadTestData();
                    postWork();
                } catch (Exception e) {
                    // A reply without subjects or questions (the server refused) is a failed start.
                    testData=null;
                    e.printStackTrace();
                }

            }
            else if(params[0].contentEquals("postwork"))
            {
                // Cached copy: rebuild the parsed fields from the string loadTestData stored under
                // the user id plus test id key.
                try {
                    testData=new JSONObject(prefs.getString(prefs.getString("user_id","")+testID,""));
                    subjectsData = testData.getJSONObject("subjects");
                    questionsData = testData.getJSONObject("questions");
                    qcount = subjectsData.getJSONArray("qcount");
                    subjectstab=subjectsData.getJSONArray("subjects");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // postWork runs even if parsing failed; it checks only testData.
                postWork();
            }

            else if(params[0].contentEquals("actualStart"))
            {
                // actualStart returns the server's elapsed seconds, or -2 when the server refuses,
                // or -1 when the reply cannot be read.
                time=actualStart();
            }

            else if(params[0].contentEquals("submitTest"))
            {
                // submitTest returns true on success and also when the server reports the test as
                // already finished.
                submitstatus=submitTest();
            }


            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // This check runs after every job: a refused start (-2) or a failed load leaves the
            // screen with a toast.
            if(time==-2 || testData==null)
            {
                Toast.makeText(Test.this,"Unable to start the test,Check Internet Connection",Toast.LENGTH_SHORT).show();
                finish();
            }
            else if (result.contentEquals("submitTest"))
            {
                // On a failed submit the screen stays open; submitTest has already shown the
                // reason as a toast.
                if(submitstatus)
                {
                    Intent intent = new Intent();
                    Bundle b = new Bundle();
                    b.putString("test_status", "Finished");
                    // The caller's list position is echoed back so it can update that row to
                    // Finished.
                    b.putInt("position", bundle.getInt("position"));
                    intent.putExtra("bundle", b);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
            else if (result.contentEquals("postwork") || result.contentEquals("full_Loading")) {
                // From here on, onPause and question changes may write progress to preferences.
                isLoaded=true;
                fragmentManager=getSupportFragmentManager();
                test_fragment=new TestFragment();
                Bundle b=new Bundle();
                // The fragment receives the questions and per-subject counts as JSON strings and
                // rebuilds them itself.
                b.putString("questionData",questionsData.toString());
                b.putString("qcount",qcount.toString());
                b.putString("testID",testID);
                test_fragment.setArguments(b);
                fragmentManager.beginTransaction()
                        .replace(R.id.test_frame,test_fragment)
                        .commit();
                // The floating button colour follows the current question's mark: red when marked,
                // amber otherwise; when postWork built no entries the button simply stays amber.
                if (status.size()>=current_question)
                {
                    if (status.get(current_question - 1) == 1)
                        fabbready.setBackground(R.drawable.fab_background_red);
                    else
                        fabbready.setBackground(R.drawable.fab_background_amber);
                }
                else
                {
                    fabbready.setBackground(R.drawable.fab_background_amber);
                }

            }
            else if (result.contentEquals("actualStart")) {
                // Twelve seconds are added to a valid elapsed time before the remaining time is
                // computed; a negative result passes through, and setTimer then runs a one-second
                // countdown that ends the test.
                if(time>=0)
                    setTimer(time+12);
                else
                    setTimer(time);
                // The floating button is hidden in initialize and appears only once the countdown
                // has begun.
                fabbready.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.grow);
                fabbready.setAnimation(animation);
            }
        }
    }

    /**
     * Posts the token and the collected answers to the submit endpoint. It runs on the background
     * thread, so every toast is posted to the UI thread; exceptions leave the result false.
     */
    private Boolean submitTest() {
        Boolean submitted = false;
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>(2);
        nameValuePairs.add(new BasicNameValuePair("token", token));
        nameValuePairs.add(new BasicNameValuePair("saveData", collectTestData()));
        final String URL = "testSubmit/" + testID;
        try {
            JSONObject reply = Connection.getObject(URL, nameValuePairs, getPackageManager(), getPackageName());
            if (reply != null && reply.getInt("status") == 1) {
                submitted = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Test.this, "Test Submitted Successfully.", Toast.LENGTH_SHORT).show();
                    }
                });

            }
            else if (reply != null){
                // Any other refusal shows the server's own message; only this exact text counts as
                // submitted.
                final String message = reply.getString("message");
                if(message.contentEquals("Test already finished"))
                    submitted=true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Test.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Test.this,"Unable to connect to Internet.Check your connection.",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return submitted;
    }

    /**
     * Binds the views, hides the floating button until the timer starts and routes touch gestures
     * to this activity through the gesture filter; called once from onCreate after the layout is
     * set.
     */
    private boolean initialize()
    {
        tb=(Toolbar)findViewById(R.id.testtoolbar);
        tvTimer = (TextView) findViewById(R.id.toolbar_test_timer);
        fabbready=(FloatingActionButton)findViewById(R.id.fabbready);
        fabimage=(ImageView)findViewById(R.id.fabbreadyicon);
        test_frame=(FrameLayout)findViewById(R.id.test_frame);
        setSupportActionBar(tb);

        cL=(CoordinatorLayout)findViewById(R.id.contentView);

        fabimage.setImageResource(R.drawable.ic_add_white_24dp);
        fabbready.setVisibility(View.GONE);
        detector = new SimpleGestureFilter(this,this);
        fabbready.setOnClickListener(this);
        return true;
    }
    /**
     * Turns the duration text into seconds by splitting on spaces: the word at index 2 picks the
     * unit and index 1 gives the count. For example words "Time 2 hours and 30" give 2 × 3600 + 30
     * × 60 = 9000, and "Time 45 minutes" gives 2700.
     */
    private int getTime(String duration)
    {
        int totalSeconds=0;
        String parts[]=duration.split(" ");
        // Index 2 is read without a length check, so the text must have at least three words.
        if(parts[2].contentEquals("hours") || parts[2].contentEquals("hours.\n"))
        {
            totalSeconds=Integer.parseInt(parts[1])*3600;
            try {
                // Minutes after the hours are optional; a non-number there is logged and ignored,
                // leaving whole hours only.
                if (parts.length > 4) {
                    totalSeconds += Integer.parseInt(parts[4]) * 60;
                }
            }
            catch (NumberFormatException n)
            {
                n.printStackTrace();
            }

        }
        else
        {
            totalSeconds=Integer.parseInt(parts[1])*60;

        }
        return totalSeconds;
    }

    /**
     * A non-empty cached string under the user id plus test id key means the test was loaded
     * before, so only local parsing runs; otherwise the full network load runs.
     */
    private boolean startLoading()
    {
        String cachedTest=prefs.getString(prefs.getString("user_id","")+testID,"");
        boolean isCached;
        if(cachedTest!=null && !cachedTest.contentEquals(""))
        {
            isCached=true;
        }
        else
        {
            isCached=false;
        }

        if(!isCached)
        {
            new LongTimeConsumingOperation().execute("full_Loading");
        }
        else
        {
            new LongTimeConsumingOperation().execute("postwork");
        }

        // The button starts amber (unmarked) while loading.
        fabbready.setBackground(R.drawable.fab_background_amber);
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        // Setting the status bar colour needs API 21 or later; older devices keep the theme
        // colour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window =getWindow();
            window.setStatusBarColor(Color.parseColor("#0288d1"));
        }
        // Keeps the screen on for the whole test.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initialize();
        bundle=this.getIntent().getExtras();
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setTitle(bundle.getString("examName"));
        }
        testID=bundle.getString("testID");
        // The extras must carry "examName", "testID", "time", "token" and "position"; a missing
        // "time" fails in getTime.
        seconds = getTime(bundle.getString("time"));
        token=bundle.getString("token");
        // prefs must be set before startLoading, which reads the cache through it.
        prefs= PreferenceManager.getDefaultSharedPreferences(this);
        startLoading();
    }

    /**
     * Runs on the background thread: posts the token to the start endpoint and keeps each part of
     * the reply that is present. A reply without "subjects" leaves subjectsData null, so the
     * qcount step throws and doInBackground treats the load as failed.
     */
    private void loadTestData() {

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("token", token));
        final String URL="startTest/"+bundle.getString("testID");
        testData= Connection.getObject(URL,nameValuePairs, getPackageManager(),getPackageName());
        if(testData!=null)
        {
            if(!testData.isNull("subjects"))
            {
                try {
                    subjectsData=testData.getJSONObject("subjects");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            if(!testData.isNull("markedAnswers"))
            {
                try {
                    markedAnswers=testData.getJSONObject("markedAnswers");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            if(!testData.isNull("questions"))
            {
                try {
                    questionsData=testData.getJSONObject("questions");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            if(!subjectsData.isNull("subjects"))
            {
                try {
                    subjectstab=subjectsData.getJSONArray("subjects");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            if(!subjectsData.isNull("qcount"))
            {
                try {
                    qcount=subjectsData.getJSONArray("qcount");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            // Question images are fetched and the rewritten questions put back into the reply, so
            // the cached copy holds the image-updated questions.
            questionsData= EvrovikFunctions.DownloadImages(questionsData,getApplicationContext());
            try {
                testData.put("questions",questionsData);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // The whole reply is cached under the user id plus test id, the key startLoading
            // checks next time.
            SharedPreferences.Editor e=prefs.edit();
            e.putString(prefs.getString("user_id","")+testID,testData.toString());
            e.apply();

        }
    }

    /**
     * Builds the per-question lists with one entry per question, then overlays any progress saved
     * under the colour, answers, time and status keys. Example with three questions and nothing
     * saved: colours [1, 0, 0], marks [0, 0, 0], times [0, 0, 0]; the first question counts as
     * visited because it opens first.
     */
    private void postWork()
    {
        if(testData!=null)
        {
            for(int i=0;i<questionsData.length();i++)
            {
                finalAnswer.add(new ArrayList<Integer>());
                question_time.add(0);
                status.add(0);
                if(i==0)
                    colourcoding.add(1);
                else
                    colourcoding.add(0);
            }

            String st=prefs.getString(prefs.getString("user_id","")+testID+"colour","");
            if(st==null)
            {
                st="";
            }
            // Saved progress is detected by the colour key alone, which onPause and question
            // changes write.
            if(!st.contentEquals(""))
            {

                JSONArray outer=null;
                try {
                    outer=new JSONArray(prefs.getString(prefs.getString("user_id","")+testID+"answers",""));
                }
                catch (Exception e)
                {

                }
                if(outer!=null)
                {
                    // Restored answers replace the fresh lists wholesale, so their count follows
                    // the saved array rather than the question count.
                    finalAnswer.clear();
                    for(int i=0;i<outer.length();i++)
                    {
                        JSONArray inner=new JSONArray();
                        try {
                            inner= (JSONArray) outer.get(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ArrayList<Integer> qans=new ArrayList<>();
                        for(int j=0;j<inner.length();j++)
                        {
                            try {
                                qans.add(inner.getInt(j));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                            finalAnswer.add(qans);
                    }
                }
                JSONArray colour=null,time=null,stat=null;
                try {
                    // The lists were stored with ArrayList.toString, such as "[1, 0, 3]", which
                    // parses as a JSON array; an empty or missing value throws here and is logged.
                    colour=new JSONArray(prefs.getString(prefs.getString("user_id","")+testID+"colour",""));
                }catch (JSONException e)
                {
                    Log.d(DEBUG_TAG,"Empty Colourcode");
                }

                try {
                    time=new JSONArray(prefs.getString(prefs.getString("user_id","")+testID+"time",""));
                }catch (JSONException e)
                {
                    Log.d(DEBUG_TAG,"Empty Time");
                }

                try {
                    stat=new JSONArray(prefs.getString(prefs.getString("user_id","")+testID+"status",""));
                }catch (JSONException e)
                {
                    Log.d(DEBUG_TAG,"Empty status");
                }

                // Entries are copied one by one, so a saved array shorter than the question list
                // only fails at the missing indexes and those keep their fresh values.
                for (int i=0;i<questionsData.length();i++)
                {
                    if(colour!=null)
                    {
                        try {
                            colourcoding.set(i,colour.getInt(i));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if(time!=null)
                    {
                        try {
                            question_time.set(i,time.getInt(i));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if(stat!=null)
                    {
                        try {
                            status.set(i,stat.getInt(i));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Keeps the question objects in order for swipe bounds; ques.size() is the last
            // question number.
            for(int i=0;i<questionsData.length();i++)
            {
                try {
                    ques.add(questionsData.getJSONObject(Integer.toString(i+1)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    public void onBackPressed() {
        // Back works only while the countdown runs: it closes an open floating menu or, with none
        // open, opens the end dialog; before the timer starts or after time is up it does nothing
        // and the screen is never left this way.
        if(remaining_time>0)
        {
            if (getSupportFragmentManager().findFragmentById(R.id.floating_menu)!=null)
            {
                getSupportFragmentManager().beginTransaction().
                        remove(getSupportFragmentManager().findFragmentById(R.id.floating_menu)).
                        commit();
                fabbready.setVisibility(View.VISIBLE);
            }
            else
                endtest();

        }
    }
    /**
     * Runs on the background thread: tells the server the test has begun and returns its elapsed
     * seconds (status 1), -2 for a refusal or no reply, and -1 when the time cannot be read.
     */
    private long actualStart()
    {
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("token", token));
        final String URL="actualStart/"+bundle.getString("testID");
        JSONObject actual=Connection.getObject(URL,nameValuePairs, getPackageManager(),getPackageName());
        int replyStatus=0;
        if(actual!=null)
        {
            try {
                replyStatus=actual.getInt("status");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        long elapsed;
        try {
            elapsed = replyStatus==1? actual.getLong("time") : -2;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            elapsed=-1;
        }
        return elapsed;

    }
    /**
     * Subtracts the elapsed time from the full length and starts a one-second countdown. Example:
     * 3600 seconds with setTimer(112) leaves 3488 seconds; a negative argument or a result of zero
     * or less gives a one-second run that ends the test at once.
     */
    private void setTimer(long elapsed_time)
    {
        if(elapsed_time>=0)
            seconds = (int) (seconds-elapsed_time);
        else
            seconds = 1;
        remaining_time=seconds*1000;
        if(remaining_time<=0)
            remaining_time=1000;
        timer = new CountDownTimer(remaining_time, 1000) {
            public void onTick(long millisUntilFinished) {
                // Example: 3725 seconds left shows "01 : 02 : 05".
                seconds = (int) (millisUntilFinished / 1000);
                int hr = seconds / 3600; // Convert the seconds to hours
                int rem = seconds % 3600;
                int mn = rem / 60; // Convert the seconds to minutes
                int sec = rem % 60;
                final String shr = (hr < 10 ? "0" : "") + hr;
                final String smn = (mn < 10 ? "0" : "") + mn;
                final String ssec = (sec < 10 ? "0" : "") + sec;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvTimer.setText(shr + " : " + smn + " : " + ssec);
                    }
                });

                // Each tick adds a second to whichever question is shown at that moment.
                question_time.set(current_question-1,question_time.get(current_question-1)+1);
            }

            public void onFinish() {
                // Zero remaining time also makes back presses do nothing from here on.
                remaining_time=0;
                endtest();
            }
        };
        timer.start();
    }

    /**
     * Builds the submission JSON with one entry per question in four parallel arrays.
     * view_attempt_mark adds 4 to the colour code when the question is marked, so an answered
     * marked question sends 7.
     */
    private String collectTestData()
    {
        JSONObject js=new JSONObject();
        JSONArray answer=new JSONArray(),view_marked_attempted=new JSONArray(),q_type=new JSONArray(),q_time=new JSONArray();

        try {
            for(int i=0;i < questionsData.length(); i++){
                if(status.get(i)==1){
                    view_marked_attempted.put(colourcoding.get(i)+4);
                }
                else{
                    view_marked_attempted.put(colourcoding.get(i));
                }
                JSONObject question = questionsData.getJSONObject(Integer.toString(i + 1));
                q_time.put(question_time.get(i));
                q_type.put(question.getInt("q_type"));
                // Single choice sends the first chosen option as a 1-based number: flags [0, 0, 1,
                // 0] send 3; no choice sends an empty object.
                if(question.getInt("q_type")==1) {
                    int index = finalAnswer.get(i).indexOf(1);
                    if (index != -1)
                        answer.put((index+1));
                    else
                        answer.put(new JSONObject());
                }
                else if (question.getInt("q_type")==2) {
                    // Multiple choice sends every chosen option: flags [1, 0, 1, 0] send [1, 3].
                    JSONArray chosenOptions = new JSONArray();
                    for (int j = 0; j < (finalAnswer.get(i).size()); j++) {
                        int selected = finalAnswer.get(i).get(j);
                        if (selected == 1) {
                            chosenOptions.put((j + 1));
                        }
                    }
                    answer.put(chosenOptions);
                }
                else if (question.getInt("q_type")==3) {
                    // Matrix questions: the column count is how many keys "-1", "-2", … the
                    // question text has in a row; with "-1" to "-4" the loop stops at -5 and
                    // columns becomes 4.
                    int columns=-1, column=0;
                    JSONObject text=question.getJSONObject("text");
                    while (! text.isNull(Integer.toString(columns)))
                    {
                        columns--;
                    }
                    columns=-columns-1;
                    JSONArray matrixAnswer=new JSONArray();
                    JSONArray chosenColumns =new JSONArray();
                    // The flags are read row by row, each row of that many columns giving its
                    // chosen 1-based columns. Example with 4 columns: [0,1,0,0, 1,0,0,1] gives
                    // [[2], [1, 4]]; a trailing part row is never added.
                    for(int j=0; j < (finalAnswer.get(i).size()); j++){
                        int selected=finalAnswer.get(i).get(j);
                        if(selected==1){
                            chosenColumns.put((j%columns + 1));
                        }
                        column++;
                        if(column>=columns)
                        {
                            column=0;
                            matrixAnswer.put(chosenColumns);
                            chosenColumns =new JSONArray();
                        }
                    }
                    answer.put(matrixAnswer);
                }
                else if(question.getInt("q_type")==4){
                    // Numeric: the entered integer, or an empty object like single choice, so
                    // the later answers keep their places.
                    if(finalAnswer.get(i).size()>0)
                    {
                        answer.put((finalAnswer.get(i).get(0)));
                    }
                    else
                        answer.put(new JSONObject());
                }

            }
            js.put("answers",answer);
            js.put("time",q_time);
            js.put("view_attempt_mark",view_marked_attempted);
            js.put("qtype",q_type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return js.toString();
    }
    /**
     * Counts answered, unvisited and visited-but-unanswered questions by colour code, and marked
     * ones by flag, then opens the end dialog with those counts and the remaining time.
     */
    private void endtest(){
        int attempted=0,unvisited=0,marked=0,unattempted=0;
        for(int i=0; i < colourcoding.size(); i++){
            if(colourcoding.get(i)==3){
                attempted++;
            }
            else if(colourcoding.get(i)==0){
                unvisited++;
            }
            else if(colourcoding.get(i)==1){
                unattempted++;
            }
        }
        for(int i=0; i < status.size(); i++){
            if(status.get(i)==1){
                marked++;
            }
        }
        EndDialog dialog=new EndDialog();
        Bundle b=new Bundle();
        b.putLong("remaining_time", remaining_time);
        b.putString("submit",submit);
        b.putFloat("attempted", attempted);
        b.putFloat("unvisited", unvisited);
        b.putFloat("marked", marked);
        b.putFloat("unattempted", unattempted);
        dialog.setArguments(b);
        // Time can run out while the screen is in the background, its state saved: the dialog is
        // then added all the same and shows when the user comes back.
        getSupportFragmentManager().beginTransaction().add(dialog,"endTest").commitAllowingStateLoss();
    }


    /**
     * Handles messages from the floating menu, the question grid and this activity's own calls.
     * The else pairs with the inner if(frag==2), so its messages are handled for any frag other
     * than 1 and 2; frag 2 goes to the question fragment, and frag 1 does nothing.
     */
    @Override
    public void respond(String message, int frag, int data) {
        if(frag!=1)
            if(frag==2) {
                TestFragment testFragment = (TestFragment) test_fragment;
                if (testFragment.isVisible()) {
                    testFragment.changeData(message,data);
                }
            }
        else {
                // Swipe navigation works only while scroll is 1, so the question fragment can turn
                // it off.
                if (message.contentEquals("Scroll"))
                    scroll = data;
                else if (message.contentEquals("submit_test"))
                {
                    new LongTimeConsumingOperation().execute("submitTest");
                }
                else if (message.contentEquals("KILLME")) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(getSupportFragmentManager().findFragmentById(R.id.floating_menu))
                            .commit();
                    fabbready.setVisibility(View.VISIBLE);
                } else if (message.contentEquals("KILLANDMARK")) {
                    // Closes the menu and toggles the mark on the current question, with the
                    // button colour and a toast to match.
                    getSupportFragmentManager().beginTransaction()
                            .remove(getSupportFragmentManager().findFragmentById(R.id.floating_menu))
                            .commit();
                    fabbready.setVisibility(View.VISIBLE);
                    if (status.get(current_question - 1) == 0) {
                        fabbready.setBackground(R.drawable.fab_background_red);
                        Toast.makeText(this, "Marked", Toast.LENGTH_SHORT).show();
                        status.set(current_question - 1, 1);
                    } else {
                        fabbready.setBackground(R.drawable.fab_background_amber);
                        Toast.makeText(this, "Unmarked", Toast.LENGTH_SHORT).show();
                        status.set(current_question - 1, 0);
                    }
                } else if (message.contentEquals("KILLANDEND")) {
                    getSupportFragmentManager().beginTransaction().
                            remove(getSupportFragmentManager().findFragmentById(R.id.floating_menu)).
                            commit();
                    fabbready.setVisibility(View.VISIBLE);
                    endtest();
                } else if (message.contentEquals("KILLANDGRID")) {

                    // Replaces the floating menu with the question grid; the grid receives the
                    // 0-based current index and the live colour and mark lists.
                    Fragment testpager_fragment = new TestPagerFragment();
                    Bundle b = new Bundle();
                    b.putInt("current", current_question - 1);
                    b.putString("qcount", qcount.toString());
                    b.putIntegerArrayList("colour", colourcoding);
                    b.putIntegerArrayList("status", status);
                    b.putString("subjects", subjectstab.toString());
                    testpager_fragment.setArguments(b);
                    fragmentManager.beginTransaction().
                            replace(R.id.floating_menu, testpager_fragment).
                            commit();
                } else if (message.contentEquals("KILLANDCHANGE")) {
                    // data is a 0-based question index picked in the grid, so current_question
                    // becomes data + 1.
                    getSupportFragmentManager().beginTransaction().
                            remove(getSupportFragmentManager().findFragmentById(R.id.floating_menu)).
                            commit();
                    fabbready.setVisibility(View.VISIBLE);
                    current_question = data + 1;
                    if (status.get(current_question - 1) == 1) {
                        fabbready.setBackground(R.drawable.fab_background_red);
                    } else {
                        fabbready.setBackground(R.drawable.fab_background_amber);
                    }
                    // Routed back through respond with frag 2 so the visible question fragment
                    // shows that question.
                    respond("setOptions",2,data+1);

                    if (colourcoding.get(data)==0)
                    {
                        // Jumping to an unvisited question marks it visited; the new colours are
                        // saved on a low-priority thread so the UI thread does not wait on
                        // preferences.
                        colourcoding.set(data,1);
                        if(isLoaded)
                        {
                            Thread t=new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString(prefs.getString("user_id", "") + testID + "colour", colourcoding.toString());
                                        editor.apply();
                                    }catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            t.setPriority(Thread.MIN_PRIORITY);
                            t.start();
                        }
                    }
                }
            }
    }

    /**
     * The countdown ends with the screen, so its onFinish never opens the end dialog on a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    /**
     * Saves colours, times and marks under the keys postWork restores; skipped until loading is
     * done, so empty lists never overwrite saved progress.
     */
    @Override
    protected void onPause() {
        if(isLoaded) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(prefs.getString("user_id", "") + testID + "colour", colourcoding.toString());
            editor.putString(prefs.getString("user_id", "") + testID + "time", question_time.toString());
            editor.putString(prefs.getString("user_id", "") + testID + "status", status.toString());
            editor.apply();
        }
        super.onPause();
    }
    /**
     * Receives the question fragment's reports. "update ans" stores the new flags for the current
     * question and sets its colour: 3 when a list of several flags has a 1 or when the list has
     * one entry (a numeric value), else 1. Examples: [0,1,0,0] gives 3, [0,0,0,0] gives 1, [42]
     * gives 3.
     */
    @Override
    public void Adapterrespond(String message, ArrayList<Integer> data) {
        if(message.contentEquals("update ans"))
        {
            finalAnswer.set(current_question - 1, data);
            if (data.size() > 1 && data.contains(1))
            {
                colourcoding.set(current_question - 1, 3);
            }
            else if(data.size() == 1)
            {
                colourcoding.set(current_question - 1, 3);
            }
            else
            {
                colourcoding.set(current_question - 1, 1);
            }
        }
        else if (message.contentEquals("start_timer")) {
            // The question fragment asks for the start; the timer begins only after the server
            // confirms it.
            new LongTimeConsumingOperation().execute("actualStart");
        }
    }

    /**
     * The floating button opens the floating menu with the current question's mark and hides
     * itself until the menu closes. Any other view here is the snackbar's EndTest action, which
     * opens the end dialog.
     */
    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.fabbready)
        {

            Fragment floating_fragment=new FloatingFragment();
            Bundle b=new Bundle();
            b.putInt("status", status.get(current_question - 1));
            floating_fragment.setArguments(b);
            fragmentManager.beginTransaction()
                    .add(R.id.floating_menu,floating_fragment)
                    .commit();
            fabbready.setVisibility(View.GONE);
        }
        else {
            endtest();
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After rotation, a lift is simulated when no menu is open, so any half-finished drag
        // settles and its state resets.
        if (getSupportFragmentManager().findFragmentById(R.id.floating_menu)==null)
            onSwipe(2);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // Touches go to the gesture filter only while no floating menu is open.
        if (getSupportFragmentManager().findFragmentById(R.id.floating_menu)==null)
        this.detector.onTouchEvent(me);
        // While a horizontal drag is under way the event is consumed, so the question views below
        // get no scroll or tap from it.
        if(flag_movement)
            return true;
        else
            return super.dispatchTouchEvent(me);
    }

    @Override
    public void onSwipe(int direction) {

        switch (direction) {

            // finger moving: drag the question page along
            case 1:
                // The first move of a drag records the start point; later moves measure from it,
                // and a positive x distance means the finger moved left, toward the next question.
                if (scroll == 1) {
                    if (startx < 0) {
                        startx = (float) SimpleGestureFilter.xMoved;
                    }
                    if (starty < 0) {
                        starty = (float) SimpleGestureFilter.yMoved;
                    }
                    distancey = (starty - (float) SimpleGestureFilter.yMoved) / 400;
                    distancexmoved = (startx - (float) SimpleGestureFilter.xMoved) / 400;
                    // A drag turns horizontal once it passes 0.2 sideways (80 pixels) while
                    // staying under 0.2 vertically; after that it stays horizontal until the
                    // finger lifts.
                    if ((Math.abs(distancexmoved) > 0.2 && Math.abs(distancey) < 0.2) || flag_movement) {
                        flag_movement = true;
                        if (distancexmoved >= 0.2 && !(startleft || startRight))
                            startleft = true;
                        else if (distancexmoved <= -0.2 && !(startleft || startRight))
                            startRight = true;
                        // Dragging past the first or last question: the page follows only while
                        // the drag is under 0.5, then holds its last offset; a drag begun toward
                        // the end thus stops at 0.3, below the 0.33 needed to change question.
                        if ((current_question == ques.size() && distancexmoved > 0) || (current_question == 1 && distancexmoved < 0)) {
                            if (Math.abs(distancexmoved) < 0.5) {
                                if (startleft) {
                                    distancex = distancexmoved - 0.2f;
                                } else if (startRight) {
                                    distancex = distancexmoved + 0.2f;
                                }
                            }
                            EvrovikFunctions.transformPage(test_frame, distancex);
                        } else {
                            // Beyond 0.8 the drag is damped to a fifth, and continuous at 0.8
                            // (0.16 + 0.64); a drag of 1.3 becomes 0.9.
                            if (distancexmoved > 0.8) {
                                distancexmoved = distancexmoved / 5 + 0.64f;
                            } else if (distancexmoved < -0.8) {
                                distancexmoved = distancexmoved / 5 - 0.64f;
                            }
                            // The 0.2 threshold is taken back off so the page starts moving from
                            // 0: a 200-pixel drag to the left (0.5) offsets the page by 0.3.
                            if (startleft) {
                                distancex = distancexmoved - 0.2f;
                            } else if (startRight) {
                                distancex = distancexmoved + 0.2f;
                            }
                            EvrovikFunctions.transformPage(test_frame, distancex);
                        }
                    }
                }
                break;

            // finger lifted: settle the page and change question if dragged far enough
            case 2:
                // Lift: all drag state is cleared first, so the next drag starts fresh even if no
                // page moved.
                startleft=false;
                startRight=false;
                flag_movement=false;
                startx=-1;
                starty=-1;
                if(Math.abs(distancex)>0)
                {
                    // Under a third of a page the page snaps back; a short drag left on the last
                    // question offers ending the test instead.
                    if (Math.abs(distancex) < 0.33)
                    {
                        if (distancex>0) {
                            dir=0;
                            if(current_question == ques.size()) {
                                Log.d("TAG","snackbar");
                                Snackbar.make(fabbready, "Last Question", Snackbar.LENGTH_LONG)
                                        .setAction("EndTest", this)
                                        .show();
                            }
                        }
                        else
                            dir=2;
                    } else {
                        // A third of a page or more changes question: the fragment is told the new
                        // 1-based number, the button colour follows its mark, and an unvisited
                        // question becomes visited.
                        if (distancex>0) {
                            dir=1;
                            if(current_question != ques.size()){
                                respond("setOptions",2,++current_question);
                                if (status.get(current_question - 1) == 1) {
                                    fabbready.setBackground(R.drawable.fab_background_red);
                                } else {
                                    fabbready.setBackground(R.drawable.fab_background_amber);
                                }
                                if (colourcoding.get(current_question - 1) == 0) {
                                    colourcoding.set(current_question - 1, 1);
                                }
                            }
                        }
                        else{
                            dir=3;
                            if(current_question != 1){
                                respond("setOptions",2,--current_question);
                                if (status.get(current_question - 1) == 1) {
                                    fabbready.setBackground(R.drawable.fab_background_red);
                                } else {
                                    fabbready.setBackground(R.drawable.fab_background_amber);
                                }
                                if (colourcoding.get(current_question - 1) == 0) {
                                    colourcoding.set(current_question - 1, 1);
                                }
                            }

                        }
                    }
                    mdistancex=distancex;
                    // Animates the settle: about every 12 ms the offset moves 0.022 toward 0 or
                    // ±1, for at most 300 ms (about 25 steps, 0.55 in all). From 0.5 it reaches 1
                    // in 23 steps; from 0.33 the time runs out first, and onFinish resets all the
                    // same.
                    new CountDownTimer(300, 12) {

                        public void onTick(long millisUntilFinished) {
                            EvrovikFunctions.transformPage(test_frame,mdistancex);
                            if(dir==0){
                                mdistancex=(float) (mdistancex-0.022);
                                if(mdistancex<0){
                                    cancel();
                                    onFinish();
                                }
                            }
                            else if(dir==1){
                                mdistancex=(float) (mdistancex+0.022);
                                if(mdistancex>1)
                                {
                                    cancel();
                                    onFinish();
                                }
                            }
                            else if(dir==2){
                                mdistancex=(float) (mdistancex+0.022);
                                if(mdistancex>0)
                                {
                                    cancel();
                                    onFinish();
                                }
                            }
                            else if(dir==3){
                                mdistancex=(float) (mdistancex-0.022);
                                if(mdistancex<-1)
                                {
                                    cancel();
                                    onFinish();
                                }
                            }
                        }

                        // A changed question slides in from the side it came from, then the page
                        // offset is reset to 0 in every case.
                        public void onFinish() {
                            if(dir==3){
                                Animation animation = AnimationUtils.loadAnimation(Test.this, R.anim.slide_in_left);
                                test_frame.startAnimation(animation);
                            }
                            else if(dir==1){
                                Animation animation = AnimationUtils.loadAnimation(Test.this, R.anim.slide_in_right);
                                test_frame.startAnimation(animation);
                            }
                            EvrovikFunctions.transformPage(test_frame,0);
                        }
                    }.start();
                }
                // Cleared so a lift without a new drag does not animate again.
                distancex=0;
                distancey=0;
                break;

            default:
                break;
        }
    }

}
