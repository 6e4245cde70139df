/*
 * Shows a full-screen dialog after a test ends. It loads per-question results in the background,
 * either from shared preferences or from the server's startReview endpoint. It then shows net
 * marks, a three-row table and a pie chart of correct, incorrect and unattempted answers.
 * populateViewForOrientation builds the views into a FrameLayout on creation and on every
 * configuration change, and each run restarts the load. The AsyncTask calls loadTestData off the
 * UI thread to fill the shared count and mark fields, then postWork reads those fields on the UI
 * thread.
 */
package com.evrovik.landing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovik.Evrovik.R;
import com.evrovik.data.ExamData;
import com.evrovik.model.Connection;
import com.evrovik.review.Review;
import com.evrovik.starttest.DialogAdapter;
import com.evrovik.view.PieChart;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ReviewDialog extends DialogFragment implements OnClickListener{
	private RecyclerView rvStats;
	private Button dbback,dbsubmit;
	private RelativeLayout rlHeader;
	private TextView tvMarkso,tvMarkst;
	private PieChart pie;
	DialogAdapter stats;
	ViewGroup container=null;
	SharedPreferences.Editor editor;
	/**
	 * total starts at -1 until read from the data; markso, marksl and marksa hold marks gained,
	 * lost and attempted from the "overall" object.
	 */
	int total=-1,markso=0,marksl=0,marksa=0; 
	/**
	 * Question counts per colour code; postWork later turns them into pie slice angles, so
	 * loadTestData resets them on every load.
	 */
	float correct=0f,incorrect=0f,unattempted=0f;
	JSONObject testData=null,overAll,colorCodes;
	Bundle bundle;
	private ProgressBar spinner;
	List<ExamData> mData=new ArrayList<ExamData>();
	private AsyncTask<String, Integer, String> task;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
	            Context.LAYOUT_INFLATER_SERVICE);
	    FrameLayout frameLayout = (FrameLayout) getView();
	    populateViewForOrientation(inflater,frameLayout);
	}
	 private void populateViewForOrientation(LayoutInflater inflater, FrameLayout frameLayout) {
	       // Uses the container saved in onCreateView without attaching, because the view is added
	       // to frameLayout by hand below.
	       View rootView= inflater.inflate(R.layout.dialog_endtest, container, false);
	        rlHeader = (RelativeLayout) rootView.findViewById(R.id.listheading);
	        spinner = (ProgressBar)rootView.findViewById(R.id.progressBar);
			TextView tvHead= (TextView) rootView.findViewById(R.id.tvmessage);
			tvMarkso = (TextView)rootView.findViewById(R.id.tvmarksobtained);
			tvMarkst = (TextView)rootView.findViewById(R.id.tvmarkstotal);
			dbback=(Button) rootView.findViewById(R.id.dbback);
			dbsubmit=(Button) rootView.findViewById(R.id.dbsubmit);
			rvStats=(RecyclerView) rootView.findViewById(R.id.rvstats);
			pie=(PieChart)rootView.findViewById(R.id.Pie);
			
			LinearLayoutManager llm = new LinearLayoutManager(getActivity());
			rvStats.setLayoutManager(llm);
			dbback.setOnClickListener(this);
			dbsubmit.setOnClickListener(this);
			bundle = this.getArguments();
			// Each rebuild makes a new adapter over the same mData list, so postWork's clear and
			// refill of mData is what it shows.
			stats=new DialogAdapter(getActivity(),mData);
			rvStats.setAdapter(stats);
			
			tvHead.setText("Aha!! You have completed the test..");
			dbsubmit.setText("Review");
		
            // A rotation replaces the old layout instead of stacking the new one on it.
            frameLayout.removeAllViews();
            frameLayout.addView(rootView);
              
            // Each call cancels the load started before it and starts a new one, so onDismiss
            // has only the last one to cancel.
            if(task!=null){
                task.cancel(true);
            }
            // No parameters are passed; doInBackground ignores them.
            task =  new LongTimeConsumingOperation().execute();
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		return dialog;
	}
	@Override
	public void onStart() {
	    super.onStart();
	    if (getDialog() != null) {
	        // Stretches the dialog window to fill the screen in both directions.
	        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    }
	}
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		this.container=container;
		// requestFeature must come before the dialog's content is set, which happens after
		// onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	FrameLayout frameLayout = new FrameLayout(getActivity());
    	populateViewForOrientation(inflater,frameLayout);
        return frameLayout;
        	
    }
    

	/**
	 * Runs on the background thread. The cached JSON is stored under user_id followed by testID,
	 * and a marker "OK" under the same key plus "review". For example, user "u7" and test "42" use
	 * keys "u742" and "u742review".
	 */
	private void loadTestData(){
		
		SharedPreferences prf= PreferenceManager.getDefaultSharedPreferences(getActivity());
		String data = prf.getString(prf.getString("user_id","")+bundle.getString("testID"), "");
		String reviewMarker=prf.getString(prf.getString("user_id","")+bundle.getString("testID")+"review", "");
		boolean newDataFetched=false;
		if(data == null){
			data = "";
		}
		if(reviewMarker==null){
			reviewMarker="";
		}
		
		// A missing JSON or a missing marker sends the load to the server.
		if(reviewMarker.contentEquals("")||data.contentEquals("")){
			//get Data From Server.
			String token=prf.getString("token", "");
			if(token == null){
				token = "";
			}
			// The request sends the token and sets four option flags to "1". newDataFetched
			// records that the result may need caching.
			ArrayList<NameValuePair> nameValues=new ArrayList<NameValuePair>(5);
			nameValues.add(new BasicNameValuePair("token", token));
			nameValues.add(new BasicNameValuePair("q_info", "1" ));
			nameValues.add(new BasicNameValuePair("q_ans", "1" ));
			nameValues.add(new BasicNameValuePair("q_yourtime", "1" ));
			nameValues.add(new BasicNameValuePair("marked_ans", "1" ));
			String URL="startReview/"+bundle.getString("testID");
			testData=Connection.getObject(URL, nameValues,getActivity().getPackageManager(),getActivity().getPackageName());
			newDataFetched=true;
		}else{
			//get data from shared pref.
			try {
				// If parsing fails, testData keeps its previous value, which is null on a first
				// load.
				testData=new JSONObject(prf.getString(prf.getString("user_id","")+bundle.getString("testID"), ""));
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	
		if(testData != null){
			try{

				// Counts and marks are computed only when "overall" is present. Otherwise testData
				// stays non-null and postWork shows whatever the fields already hold.
				if(!testData.isNull("overall")){
					if(!testData.isNull("total")){
						total = testData.getInt("total");
					}
					
					if(!testData.isNull("overall")){
						overAll = testData.optJSONObject("overall");
					}
					if(!testData.isNull("color_codes")){
						colorCodes = testData.getJSONObject("color_codes");
					}
					correct=0f;
					incorrect=0f;
					unattempted=0f;
					// Question i is looked up in color_codes under key i+1. Code 1 counts as
					// correct, 0 as incorrect, and a missing key or any other value as
					// unattempted. For example, 4 answers with codes {"1":1,"2":0,"3":1} give 2, 1
					// and 1.
					for(int i=0;i<testData.getJSONObject("answers").length();i++){
						if(!colorCodes.isNull((Integer.toString(i+1)))&&colorCodes.getInt((Integer.toString(i+1)))==1){
							correct++;
						}else if(!colorCodes.isNull((Integer.toString(i+1)))&&colorCodes.getInt((Integer.toString(i+1)))==0){
							incorrect++;
						}else{
							unattempted++;
						}
						
					}
					if(overAll!=null){
						if(!overAll.isNull("marks_gained")){
							markso = overAll.getInt("marks_gained");
						}
						if(!overAll.isNull("marks_lost")){
							marksl = overAll.getInt("marks_lost");
						}
						if(!overAll.isNull("marks_attempted")){
							marksa = overAll.getInt("marks_attempted");
						}
					}else{
						markso=0;
						marksl=0;
						marksa=0;
					}
					// Only server results are cached, together with the "OK" marker, so loads from
					// the cache never rewrite it.
					if(total!=-1&&marksa!=-1&&marksl!=-1&&markso!=-1&&newDataFetched){
						editor = prf.edit();
						editor.putString(prf.getString("user_id","")+bundle.getString("testID"), testData.toString());
						editor.putString(prf.getString("user_id","")+bundle.getString("testID")+"review", "OK");
						editor.commit();
					}
				}
		
				}catch(Exception e){
					e.printStackTrace();
				}
		}else{
			// Toast and dismiss touch the UI, so they are posted to the main thread.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(getActivity(), "Unable To get Data", Toast.LENGTH_SHORT).show();
					getDialog().dismiss();
				}
			});
			
		}
		
		
	}
	
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if(task!=null){
			// A cancelled AsyncTask skips onPostExecute, so postWork cannot touch views after the
			// dialog is gone.
			task.cancel(true);
		}	
	}
	/**
	 * Runs on the UI thread after a load. The header shows net marks over the total, so markso 20,
	 * marksl 5 and total 50 show "15" and "50".
	 */
	void postWork(){
		spinner.setVisibility(View.GONE);
		rlHeader.setVisibility(View.VISIBLE);
		dbsubmit.setVisibility(View.VISIBLE);
		tvMarkso.setText(""+(markso-marksl));
		tvMarkst.setText(""+total);
		// Clearing first lets a reload replace the rows instead of appending to them.
		mData.clear();
		// Counts are multiplied by 360, and each row below divides by 360 again, so the rows show
		// the plain counts.
		correct=correct*360f;
		incorrect=incorrect*360f;
		unattempted=unattempted*360f;
		
		ExamData row;
		row = new ExamData("Correct",Integer.toString((int)(correct/360f)), "+"+ markso, null,  0, null, null, null,null, null);
		mData.add(row);
		row = new ExamData("Incorrect",Integer.toString((int)(incorrect/360f)), "-"+ marksl, null,  4, null, null, null,null, null);
		mData.add(row);
		// The unattempted row shows total minus attempted marks in parentheses, so total 50 and
		// marksa 30 give "(20)".
		row = new ExamData("Unattempted",Integer.toString((int)(unattempted/360f)), "("+(total-marksa)+")", null,  2, null, null, null,null, null);
		mData.add(row);
		stats.notifyDataSetChanged();
		
		// scale the counts so the three slices together span 360 degrees
		float scale = correct + unattempted + incorrect;
		// For example, 6, 3 and 3 answers give 2160, 1080 and 1080, which sum to 4320. Dividing by
		// 12 gives 180, 90 and 90 degrees.
		// With no answers at all every slice stays at 0 degrees.
		scale = scale > 0 ? scale / 360 : 1;
		correct = correct / scale;
		unattempted = unattempted / scale;
		incorrect = incorrect / scale;
		// Each slice starts where the previous one ended, so 180, 90 and 90 degrees start at 270,
		// 450 and 540.
		float startAngle =270f;
		Animation animation= AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.abc_slide_in_top);
		pie.startAnimation(animation);
	
			pie.addItem("Correct", startAngle, correct,
					Color.parseColor("#4caf50"));
			startAngle += correct;
			pie.addItem("InCorrect",
					startAngle, incorrect,
					Color.parseColor("#f44336"));
			startAngle += incorrect;
			pie.addItem("UnAttempted", startAngle, unattempted,
					Color.parseColor("#9e9e9e"));
			

	}
	
	@Override
	public void onClick(View v) {
		// Only dbback and dbsubmit register this listener, so the else branch is the Review
		// button.
		if(v.getId() == R.id.dbback) {
			getDialog().dismiss();
			
		} else {
			Intent i = new Intent(getActivity().getApplicationContext(), Review.class);
			Bundle b = new Bundle();
			b.putString("testID", bundle.getString("testID"));
			b.putString("time", bundle.getString("time"));
			b.putString("examName", bundle.getString("examName"));

			i.putExtras(b);
			startActivity(i);
			getDialog().dismiss();
		} 
	}
	
	
	/**
	 * onPreExecute hides the header and Review button behind the spinner while the load runs.
	 * doInBackground swallows exceptions and always returns null, so the outcome is judged only by
	 * testData.
	 */
	public class  LongTimeConsumingOperation extends AsyncTask<String, Integer, String>{
		 
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            spinner.setVisibility(View.VISIBLE);
    		rlHeader.setVisibility(View.GONE);
    		dbsubmit.setVisibility(View.INVISIBLE);
        }  
		@Override
		protected String doInBackground(String... params) {
			
			try {
				loadTestData();
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A non-null testData is enough for postWork to run, even when "overall" was missing.
			if(testData != null){
				postWork();
			}else{
				Toast.makeText(getActivity(), "No Data Available", Toast.LENGTH_SHORT).show();
				getDialog().dismiss();
				
			}
		}
    }

}
