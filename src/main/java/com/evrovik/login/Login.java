/*
 * Runs sign-in and account creation on one screen, with a login panel and a signup panel that are
 * swapped in place. If a token is already stored, onCreate forwards to MainActivity with that
 * token and the parent flag. Otherwise clicks and keyboard actions start a Loading task with a
 * mode string. The task does the network and preference work in the background, then updates the
 * views in onPostExecute. Results travel through shared fields such as token, message,
 * loginResult, signupResult, savedEmails and isparent, so each mode's background step must finish
 * before its UI step reads them.
 */
package com.evrovik.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovik.Evrovik.R;
import com.evrovik.landing.MainActivity;
import com.evrovik.model.Connection;
import com.evrovik.model.JsonRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own listener for clicks, editor actions, the gender radio group and the parent
 * checkbox, branching on view ids in each callback.
 */
public class Login extends AppCompatActivity implements View.OnClickListener, TextView.OnEditorActionListener, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {

    Button userLogin,userSignup;
    JSONObject loginResult = null, signupResult =null;
    /**
     * Is updated only when a login reply carries a readable integer "status", and 1 is the only
     * value treated as success, both here and in onPostExecute.
     */
    Integer loginStatus = 0;
    /**
     * An empty string means no session, which is the same test onCreate uses to decide whether to
     * skip this screen.
     */
    String token = "";
    /**
     * Filled in the background by the signup and resend modes, shown in onPostExecute, then reset
     * to "" so an empty value means there is nothing to display.
     */
    String message ="";
    AutoCompleteTextView userEmail;
    EditText userPassword;
    private AppCompatCheckBox cbparent;
    private boolean isparent = false;
    private static final String TAG = "Login";
    RelativeLayout rlLogin,rlSignup;
    ProgressBar pb, pbsign;
    /**
     * Holds the emails that logged in or signed up with status 1, persisted under "EmailID" and
     * fed to the email autocomplete.
     */
    Set<String> savedEmails = new HashSet<>();
    String[] emailSuggestions;
    EditText fname,lname,eadd,pass,repass,loc,cc,phone;
    RadioGroup rgGender;
    RadioButton rbmale,rbfemale;
    Spinner sp_exam;
    /**
     * True while the signup panel is shown, so onBackPressed returns to the login panel instead of
     * leaving the activity.
     */
    Boolean signup = false;
    ArrayAdapter<String> adapter = null;

    /**
     * Set by the first radio check and never cleared; the signup validation refuses to send until
     * it is true.
     */
    private boolean checked_gender = false;

    /**
     * Loads the saved token, parent flag and the set of emails used before. emailSuggestions is the
     * array form handed to the autocomplete adapter.
     */
    private void getPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        token = prefs.getString("token", "");
        isparent = prefs.getBoolean("parent", false);
        // Copy, since the set returned by SharedPreferences must not be modified
        savedEmails = new HashSet<>(prefs.getStringSet("EmailID", new HashSet<String>()));
        emailSuggestions = savedEmails.toArray(new String[savedEmails.size()]);
    }

    /**
     * Rewrites a server time from "dd MMM yy HH:mm zzz" to "dd MMM hh:mm a", dropping the year and
     * zone and switching to a 12-hour clock, so an input time of 14:30 in the device's zone
     * becomes "02:30 PM".
     */
    private String getActualTime(String time){
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy HH:mm zzz", Locale.ENGLISH);
        Date convertedDate = new Date();
        try {
            convertedDate = dateFormat.parse(time);

            // The parsed Date already accounts for the zone written in the input, and the
            // formatter uses the device's default zone, so the result is local time.
            Calendar cal = GregorianCalendar.getInstance(Locale.ENGLISH);
            cal.setTime(convertedDate);
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM hh:mm a", Locale.ENGLISH);
            time = formatter.format(cal.getTime());

        } catch (ParseException e) {
            e.printStackTrace();
            // On a parse failure convertedDate is still the Date created above, so the result is
            // the default toString of the moment of the call, not the input text.
            time = convertedDate.toString();
        }
        return time;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().setStatusBarColor(Color.parseColor("#0288d1"));
        }
        // A stored non-empty token skips the login screen; finish() does not end onCreate, so the
        // view setup below still runs before the activity closes.
        if(!prefs.getString("token", "").contentEquals("")){
            Intent i = new Intent(this, MainActivity.class);
            Bundle b=new Bundle();
            b.putString("token",prefs.getString("token", ""));
            b.putBoolean("parent", prefs.getBoolean("parent",false));
            i.putExtras(b);
            startActivity(i);
            finish();
        }

        //Initializing
        rlLogin = (RelativeLayout)findViewById(R.id.login);
        rlSignup = (RelativeLayout)findViewById(R.id.signup);
        // The signup panel starts hidden and is revealed only by the llsignup click.
        rlSignup.setVisibility(View.GONE);
        userEmail = (AutoCompleteTextView) findViewById(R.id.etEmail);
        userPassword = (EditText) findViewById(R.id.etpassword);
        cbparent = (AppCompatCheckBox) findViewById(R.id.parentcheck);
        userLogin = (Button) findViewById(R.id.blogin);
        TextView tvSignUp = (TextView) findViewById(R.id.tvsignup);
        LinearLayout llsignup = (LinearLayout) findViewById(R.id.llsignup);
        TextView tvEvrovik = (TextView) findViewById(R.id.tvpariksha);
        fname = (EditText) findViewById(R.id.etfirstName) ;
        lname = (EditText) findViewById(R.id.etLastName) ;
        eadd = (EditText) findViewById(R.id.etEmailAdd);
        pass = (EditText) findViewById(R.id.etpass);
        sp_exam = (Spinner) findViewById(R.id.spexam);
        repass = (EditText) findViewById(R.id.etrepass);
        loc = (EditText) findViewById(R.id.etLocation);
        cc = (EditText) findViewById(R.id.etccode);
        phone = (EditText) findViewById(R.id.etphone);
        rgGender = (RadioGroup) findViewById(R.id.rggender);
        rbmale = (RadioButton)findViewById(R.id.rbmale);
        rbfemale = (RadioButton)findViewById(R.id.rbfemale);
        userSignup = (Button)findViewById(R.id.bsignup);


        pb = (ProgressBar) findViewById(R.id.progressBar);
        pbsign = (ProgressBar) findViewById(R.id.pbsign);

        // Must run before any signup attempt, because validation compares the selected item
        // against the first label added here.
        addItemsOnSpinner();

        //setting up Events
        cbparent.setOnCheckedChangeListener(this);

        pb.setVisibility(View.INVISIBLE);
        pbsign.setVisibility(View.INVISIBLE);

        //Underline Sign Up text view
        tvSignUp.setText(Html.fromHtml("<font color='#3f51b5'><U>Not on Evrovik? Sign Up</U></font>"),
                TextView.BufferType.SPANNABLE);

        //Setting font for Logo
        tvEvrovik.setText(Html.fromHtml("Evrovik<font color='#ffc107'>.</font>Co"),
                                                    TextView.BufferType.SPANNABLE);
        Typeface tfs=Typeface.createFromAsset(getAssets(), "Fonts/VAG_round.ttf");
        tvEvrovik.setTypeface(tfs);



        //RadioGroup Event
        rgGender.setOnCheckedChangeListener(this);
        llsignup.setOnClickListener(this);
        userSignup.setOnClickListener(this);
        repass.setOnEditorActionListener(this);
        userPassword.setOnEditorActionListener( this );
        userLogin.setOnClickListener(this);

        // Preferences are read in the background, and initialize then applies them on the UI
        // thread from onPostExecute.
        new Loading().execute("getPrefs");
    }

    /**
     * The first entry is a placeholder that signup validation rejects by exact text, and the other
     * two labels are matched by exact text to exam codes in doInBackground, so renaming any label
     * here needs the same change there.
     */
    public void addItemsOnSpinner(){
        List<String> exams = new ArrayList<>();
        exams.add("Select an Exam");
        exams.add("JEE");
        exams.add("Placement Prep.");

        ArrayAdapter<String> examadapter = new ArrayAdapter<>(this,
                                        android.R.layout.simple_spinner_dropdown_item, exams);
        sp_exam.setAdapter(examadapter);
    }

    /**
     * Also called after a signup with status 1 to swap back to the login panel.
     */
    @Override
    public void onBackPressed(){
        if(signup) {
            rlLogin.setVisibility(View.VISIBLE);
            rlSignup.setVisibility(View.GONE);
            signup = false;
        }
        else super.onBackPressed();
    }

    /**
     * Must run after getPrefs so emailSuggestions and isparent are loaded. setChecked fires
     * onCheckedChanged only when the state actually changes.
     */
    private void initialize(){
        // The adapter is built from an array snapshot of savedEmails, so new emails need a new
        // adapter, as the signup branch of onPostExecute does.
        adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, emailSuggestions);
        userEmail.setAdapter(adapter);

        cbparent.setChecked(isparent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP&&cbparent.isChecked())
        {
            getWindow().setStatusBarColor(Color.parseColor("#00796B"));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
        // isparent follows the checkbox and is sent with the notification request; the login flow
        // stores cbparent.isChecked() itself as the "parent" preference.
        if (buttonView.getId() == R.id.parentcheck) {
            isparent = isChecked;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if (isChecked)
                    getWindow().setStatusBarColor(Color.parseColor("#00796B"));
                else
                    getWindow().setStatusBarColor(Color.parseColor("#0288d1"));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.blogin:
                // The login button is hidden while the task runs so it cannot be pressed twice,
                // and onPostExecute shows it again.
                userLogin.setVisibility(View.INVISIBLE);
                pb.setVisibility(View.VISIBLE);
                new Loading().execute("submit");
                break;
            case R.id.llsignup:
                rlSignup.setVisibility(View.VISIBLE);
                rlLogin.setVisibility(View.GONE);
                // Sets signup to true only after the panels are swapped, so a back press animates
                // nothing but simply restores the login panel.
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
                rlSignup.startAnimation(animation);
                signup = true;
                break;
            case R.id.bsignup:
                pbsign.setVisibility(View.VISIBLE);
                // Dims the signup panel to half opacity while the request runs; both the signup
                // and resendActivation branches of onPostExecute restore full opacity.
                rlSignup.setAlpha(0.5f);
                new Loading().execute("signup");
                break;

        }
    }

    /**
     * Runs one of four modes: "submit", "getPrefs", "signup" or "resendActivation". doInBackground
     * returns its mode so onPostExecute takes the matching branch. Results are passed between the
     * two through the fields loginResult, signupResult, loginStatus, token and message, not through
     * the return value.
     */
    public class Loading extends AsyncTask<String, Integer, String>
    {
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            Log.d(TAG,params[0]);
            if(params[0].contentEquals("submit")){
                try{
                    // Posts the email and password as form fields to "getToken". A null reply is
                    // shown as a connection failure in onPostExecute.
                    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("data[User][username]",userEmail.getText().toString() ));
                    nameValuePairs.add(new BasicNameValuePair("data[User][password]",userPassword.getText().toString() ));
                    String URL = "getToken";
                    loginResult = Connection.getObject(URL, nameValuePairs, getPackageManager(), getPackageName());
                    if(loginResult != null){
                        try {
                            loginStatus = loginResult.getInt("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(loginStatus == 1){
                            token = loginResult.getString("token");
                            // The email is added to the in-memory set here and written out with
                            // the other login values below.
                            savedEmails.add(userEmail.getText().toString());
                            SharedPreferences.Editor editor = PreferenceManager.
                                    getDefaultSharedPreferences(Login.this).edit();

                            //Fetch Notifications
                            JSONObject request = new JSONObject();
                            request.put("token", token);
                            request.put("parent", isparent);
                            request.put("start", 0);
                            request.put("count", -1);
                            JSONObject notif = JsonRequest.getAllNotifications(request.toString());
                            String allnotifications = "[]";
                            int count = 0;
                            // A reply that can't be read is treated like none, so the session
                            // below is still stored.
                            if(notif != null) {
                                try {
                                    count = notif.getInt("count");
                                    JSONArray all = notif.getJSONArray("allnotifications");
                                    JSONArray newAll = new JSONArray();
                                    // Builds a new array in which each notification's "time" is
                                    // replaced by its display form from getActualTime.
                                    for (int i = 0; i < all.length(); i++) {
                                        JSONObject a = all.getJSONObject(i);
                                        String time = a.getString("time");
                                        a.put("time",getActualTime(time));
                                        newAll.put(a);
                                    }
                                    // allnotifications is replaced only after every entry
                                    // converts, so any JSON failure leaves the cached pair as "[]"
                                    // and 0.
                                    allnotifications = newAll.toString();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    count = 0;
                                }
                            }
                            try {
                                // Keys combine the email, a suffix and "true" or "false", so the
                                // same email keeps separate notification caches for parent and
                                // non-parent logins.
                                editor.putString(userEmail.getText().toString() + "_Notifications_" + isparent, allnotifications);
                                editor.putInt(userEmail.getText().toString() + "_NotificationsCount_" + isparent, count);

                                editor.putString("token", token);
                                editor.putBoolean("parent", cbparent.isChecked());
                                // If the reply has no "name", getString throws here, after token
                                // and parent are put but before user_id and EmailID are; apply
                                // below still saves what was put.
                                editor.putString("name", loginResult.getString("name"));
                                editor.putString("user_id",userEmail.getText().toString());
                                editor.putStringSet("EmailID", savedEmails);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // apply writes to disk asynchronously, so the values are already
                            // visible in memory to MainActivity when it starts.
                            editor.apply();
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }else if(params[0].contentEquals("getPrefs")){
                getPrefs();
            }else if(params[0].contentEquals("signup")){
                // A reply from an earlier signup must not count for this one.
                signupResult = null;
                try{
                    // Checks run in order and stop at the first failure, whose text becomes
                    // message; the request is sent only when every check passes.
                    if(fname.getText().toString().length()==0){
                        message = "Firstname can not be Empty.";
                    }
                    else if(lname.length()==0){
                        message = "Lastname can not be Empty.";
                    }
                    else if(eadd.getText().toString().length()==0){
                        message = "Email ID can not be Empty.";
                    }
                    else if(!eadd.getText().toString().matches("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+")){
                        message = "Please Include @abc.xyz in email ID.";
                    }
                    else if(pass.getText().toString().length() < 8){
                        message = "Password Should be atleast 8 Character Long.";
                    }
                    else if(!repass.getText().toString().contentEquals(pass.getText().toString())){
                        message = "Confirm Password Should match password.";
                    }
                    else if(sp_exam.getSelectedItem().toString().contentEquals("Select an Exam")){
                        message = "Please Select a Exam.";
                    }
                    else if(loc.getText().toString().length()==0){
                        message = "Location can not be Empty.";
                    }
                    else if(!cc.getText().toString().matches("\\++[0-9]+")){
                        message = "Enter Valid Country Code.";
                    }
                    else if(!(phone.getText().toString().length() == 10 && phone.getText().toString().matches("[0-9]+"))){
                        message = "Contact Number should be of 10 digits.";
                    }
                    else if(!checked_gender){
                        message = "Please Select a Gender.";
                    }
                    else{
                        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
                        nameValuePairs.add(new BasicNameValuePair("data[User][firstname]",fname.getText().toString() ));
                        nameValuePairs.add(new BasicNameValuePair("data[User][lastname]",lname.getText().toString() ));
                        nameValuePairs.add(new BasicNameValuePair("data[User][username]",eadd.getText().toString() ));
                        nameValuePairs.add(new BasicNameValuePair("data[User][password]",pass.getText().toString() ));
                        nameValuePairs.add(new BasicNameValuePair("data[User][password2]",repass.getText().toString() ));
                        // Only the two real labels map to an exam code; the placeholder was
                        // already rejected above, so one code is always added.
                        if(sp_exam.getSelectedItem().toString().contentEquals("JEE"))
                            nameValuePairs.add(new BasicNameValuePair("data[User][exam_code]","1" ));
                        else if(sp_exam.getSelectedItem().toString().contentEquals("Placement Prep."))
                            nameValuePairs.add(new BasicNameValuePair("data[User][exam_code]","10001" ));
                        nameValuePairs.add(new BasicNameValuePair("data[User][location]",loc.getText().toString() ));
                        nameValuePairs.add(new BasicNameValuePair("data[User][cc]",cc.getText().toString() ));
                        nameValuePairs.add(new BasicNameValuePair("data[User][number]",phone.getText().toString() ));
                        // Sends "m" or "f" from whichever radio button is checked; checked_gender
                        // guarantees one of them was chosen.
                        if(rgGender.getCheckedRadioButtonId()==R.id.rbmale)
                            nameValuePairs.add(new BasicNameValuePair("data[User][gender]","m" ));
                        else if(rgGender.getCheckedRadioButtonId()==R.id.rbfemale)
                            nameValuePairs.add(new BasicNameValuePair("data[User][gender]","f" ));

                        String URL = "signup";
                        // The server's message becomes the text shown later, and its status is
                        // checked in onPostExecute before the email is saved.
                        signupResult = Connection.getObject(URL, nameValuePairs, getPackageManager(), getPackageName());
                        if(signupResult != null){
                            message = signupResult.getString("message");
                        }else{
                            message = "Unable to Connect to Internet.";
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }else if(params[0].contentEquals("resendActivation")){
                try{
                    // The email from the signup form is appended to the path, and no form fields
                    // are sent.
                    String URL = "resendactivation/"+eadd.getText().toString();
                    JSONObject re = Connection.getObject(URL,
                                            new ArrayList<NameValuePair>(),
                                            getPackageManager(),
                                            getPackageName());
                    if(re==null)
                        message = "Unable To connect to Internet.";
                    else
                        message = re.getString("message");
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            // The mode is returned unchanged so onPostExecute can run the matching UI step.
            return params[0];
        }

        @Override
        protected void onPostExecute(String mode){
            super.onPostExecute(mode);
            if (mode.contentEquals("submit")) {
                if (loginResult == null) {
                    // A null loginResult covers both a failed connection and an exception thrown
                    // before any reply was stored.
                    Toast.makeText(Login.this, "Unable To connect to internet", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        Toast.makeText(Login.this, loginResult.getString("message"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only a successful login opens MainActivity, passing the token and the
                    // checkbox state as they are now.
                    if (loginStatus == 1) {
                        Intent i = new Intent(Login.this, MainActivity.class);
                        Bundle b = new Bundle();
                        b.putString("token", token);
                        b.putBoolean("parent", cbparent.isChecked());
                        i.putExtras(b);
                        startActivity(i);
                        finish();
                    }
                }
                // Restores the login button and hides the spinner on every outcome, including
                // failures and a missing "message".
                userLogin.setVisibility(View.VISIBLE);
                pb.setVisibility(View.INVISIBLE);
            }else if(mode.contentEquals("getPrefs")){
                initialize();
            }else if(mode.contentEquals("signup")){

                pbsign.setVisibility(View.INVISIBLE);
                rlSignup.setAlpha(1f);
                // alreadyRegisteredMessage and accountCreatedMessage must equal the server's message
                // text exactly, including the email and the two spaces in "a  verification". Any
                // other text falls through to a plain toast.
                if(!message.contentEquals("")) {
                    String alreadyRegisteredMessage = "This email(" + eadd.getText().toString() + ") has been already registered. To activate your account please verify your email id";
                    String accountCreatedMessage = "Your account has been created. We have sent a  verification mail on your mail id. Please click on the link in the mail to activate your account";
                    // Code 0 offers a resend of the activation link and code 1 shows a plain
                    // acknowledgment.
                    if (message.contentEquals(alreadyRegisteredMessage)) {
                        showAlert(alreadyRegisteredMessage, 0);
                    } else if (message.contentEquals(accountCreatedMessage)) {
                        showAlert(accountCreatedMessage, 1);
                    } else {
                        Toast.makeText(Login.this, message, Toast.LENGTH_SHORT).show();
                    }
                    message="";
                    try {
                        if (signupResult != null) {
                            // On status 1 the email is remembered, the autocomplete is rebuilt
                            // from the new set, the set is saved, and onBackPressed swaps back to
                            // the login panel because signup is still true.
                            if (signupResult.getInt("status") == 1) {

                                if (signupResult.getInt("status") == 1) {
                                    savedEmails.add(eadd.getText().toString());
                                    emailSuggestions = savedEmails.toArray(new String[savedEmails.size()]);
                                    adapter = new ArrayAdapter<>(Login.this, android.R.layout.simple_dropdown_item_1line, emailSuggestions);
                                    userEmail.setAdapter(adapter);
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Login.this);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    try {
                                        editor.putStringSet("EmailID", savedEmails);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    editor.apply();
                                }
                                onBackPressed();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else if(mode.contentEquals("resendActivation")){
                // Undoes the progress state set by the dialog's resend button before showing the
                // reply.
                pbsign.setVisibility(View.INVISIBLE);
                rlSignup.setAlpha(1f);
                if(!message.contentEquals(""))
                    Toast.makeText(Login.this, message, Toast.LENGTH_SHORT).show();
                message="";
            }
        }
    }

    /**
     * With code 0 the positive button starts a resendActivation task using the same progress and
     * dimming as signup. With code 1 it only closes the dialog, and any other code shows the
     * dialog with no positive button.
     */
    public void showAlert(String text, int code){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Message");
        alertDialog.setMessage(text);
        alertDialog.setIcon(R.drawable.ic_launcher);
        if(code==0){
            alertDialog.setPositiveButton("Resend Activation Link",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            pbsign.setVisibility(View.VISIBLE);
                            rlSignup.setAlpha(0.5f);
                            new Loading().execute("resendActivation");
                        }
                    });
        }else if(code==1){
            alertDialog.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        }
        alertDialog.show();
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // The Go action on the password field runs the same path as tapping the login button and
        // consumes the event.
        if(textView.getId() == R.id.etpassword && actionId == EditorInfo.IME_ACTION_GO ){
            userLogin.performClick();
            return true;
        } else if (textView.getId() == R.id.etrepass && actionId == EditorInfo.IME_ACTION_NEXT){
            // The Next action on the confirm-password field opens the exam spinner, but false is
            // still returned so the default handling also runs.
            sp_exam.performClick();
        }
        return false;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The button drawables are swapped by hand so that the chosen option shows the "on" image
        // and the other shows the "off" one.
        if (group.getId() == R.id.rggender) {
            checked_gender = true;
            if(group.getCheckedRadioButtonId()==R.id.rbmale){
                rbmale.setButtonDrawable(R.drawable.abc_btn_radio_to_on_mtrl_015);
                rbfemale.setButtonDrawable(R.drawable.abc_btn_radio_to_on_mtrl_000);
            }else if(group.getCheckedRadioButtonId()==R.id.rbfemale){
                rbfemale.setButtonDrawable(R.drawable.abc_btn_radio_to_on_mtrl_015);
                rbmale.setButtonDrawable(R.drawable.abc_btn_radio_to_on_mtrl_000);
            }
        }
    }

}
