/*
 * Shows the review summary for a finished test: a spinner first, then net marks, three stat rows
 * and a pie chart of correct, incorrect and unattempted questions. onCreateView wraps the inflated
 * layout in a FrameLayout and starts LongTimeConsumingOperation, whose background step calls
 * loadTestData. loadTestData reads cached JSON from shared preferences or fetches it from
 * "startReview/<testID>", then derives the count and mark fields. onPostExecute then calls
 * postWork on the UI thread, or closes the activity when testData is null. A configuration change
 * rebuilds the layout and refills it only once the task has finished; the fields are written on
 * the worker thread and read on the UI thread.
 */
package com.evrovik.instruction;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovik.Evrovik.R;
import com.evrovik.model.Connection;
import com.evrovik.view.PieChart;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ReviewOverViewFragment extends Fragment {
	Context context;
	ViewGroup container = null;
	Bundle bundle;
	SharedPreferences.Editor editor;
	private PieChart pie;
	private TextView tvMarkst;
	private TextView tvMarkso;
	private LinearLayout llstat;
	private ProgressBar spinner;
	private RelativeLayout rlWhole;
	/**
	 * Stays -1 until the JSON supplies "total"; setstat shows it unchanged.
	 */
	int total = -1;
	/**
	 * markso, marksl and marksa come from "marks_gained", "marks_lost" and "marks_attempted" in
	 * the "overall" object.
	 */
	int markso = 0;
	int marksl = 0;
	int marksa = 0;
	JSONObject overAll;
	JSONObject colorCodes;
	private AsyncTask<String, Integer, String> task;
	/**
	 * Floats so setPie divides without integer truncation; setstat casts them back to int for
	 * display.
	 */
	float correct = 0;
	float incorrect = 0;
	float unattempted = 0;
	/**
	 * Null after loading signals failure to onPostExecute.
	 */
	JSONObject testData = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		bundle = getArguments();
		// The FrameLayout is the fragment's root, so onConfigurationChanged can swap its child
		// without replacing the fragment's view.
		FrameLayout frameLayout = new FrameLayout(getActivity());
		populateViewForOrientation(inflater, frameLayout);
		// A new load starts each time the view is created.
		task = new LongTimeConsumingOperation().execute();
		return frameLayout;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuild the layout for the new configuration
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FrameLayout frameLayout = (FrameLayout) getView();
		populateViewForOrientation(inflater, frameLayout);
		// Before the data is in, the new layout keeps its spinner; onPostExecute fills it.
		if (task.getStatus() == AsyncTask.Status.FINISHED)
			postWork();
	}

	private void populateViewForOrientation(LayoutInflater inflater,
			FrameLayout viewGroup) {
		// Drops the old child, and the view fields below are reassigned, so later postWork calls
		// draw into the newly inflated views.
		viewGroup.removeAllViewsInLayout();
		View subview = inflater.inflate(R.layout.fragment_review_overview,
				container, false);
		spinner = (ProgressBar) subview.findViewById(R.id.progressBar);
		TextView tvHead = (TextView) subview.findViewById(R.id.tvmessage);
		tvMarkso = (TextView) subview.findViewById(R.id.tvmarksobtained);
		tvMarkst = (TextView) subview.findViewById(R.id.tvmarkstotal);
		pie = (PieChart) subview.findViewById(R.id.Pie);
		rlWhole = (RelativeLayout) subview.findViewById(R.id.rlwhole);
		llstat = (LinearLayout) subview.findViewById(R.id.llstats);
		tvHead.setText("Aha!! You have completed the test..");
		viewGroup.addView(subview);
	}

	/**
	 * Runs again after a configuration change, so neither step changes the three count fields.
	 */
	void postWork() {
		rlWhole.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.GONE);
		setstat();
		setPie();
	}

	/**
	 * Inflates one rv_dialog row with the status, question count and marks text, and appends it to
	 * llstat in call order. Only the exact strings "Correct", "Incorrect" and "Unattempted" color
	 * the icon; any other status leaves its background as inflated.
	 */
	private void addviewtoll(String status, String question, String marks) {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.rv_dialog, null);
		TextView tvtitle = (TextView) view.findViewById(android.R.id.title);
		TextView tvdata1 = (TextView) view.findViewById(R.id.tvdata1);
		TextView tvdata = (TextView) view.findViewById(R.id.tvdata);
		ImageView ivIcon = (ImageView) view.findViewById(android.R.id.icon);
		tvtitle.setText(status);
		tvdata1.setText(question);
		tvdata.setText(marks);
		if (status.contentEquals("Correct"))
			ivIcon.setBackgroundColor(Color.parseColor("#4caf50"));
		else if (status.contentEquals("Incorrect"))
			ivIcon.setBackgroundColor(Color.parseColor("#f44336"));
		else if (status.contentEquals("Unattempted"))
			ivIcon.setBackgroundColor(Color.LTGRAY);
		llstat.addView(view);
	}

	/**
	 * The three fields hold question counts, shown as they are in the rows.
	 */
	private void setstat() {
		// Shows net marks: 12 gained and 3 lost show 9 beside the total.
		tvMarkso.setText("" + (markso - marksl));
		tvMarkst.setText("" + total);
		addviewtoll("Correct", Integer.toString((int) correct),
				"+" + markso);
		addviewtoll("Incorrect", Integer.toString((int) incorrect),
				"-" + marksl);
		// The unattempted row shows marks not attempted: total 20 with 15 attempted gives "(5)".
		addviewtoll("Unattempted",
				Integer.toString((int) unattempted), "("
						+ (total - marksa) + ")");
	}

	private void setPie() {
		// Scales the counts so the three slices sum to 360 degrees. With counts 3, 1, 0, p = 4 /
		// 360, giving 270, 90 and 0. If every count is 0, p is 1 / 360 and each sweep is 0.
		float p = Math.max(correct + unattempted + incorrect, 1) / 360;
		float correctAngle = correct / p;
		float unattemptedAngle = unattempted / p;
		float incorrectAngle = incorrect / p;
		float start = 270;
		pie.addItem("Correct", start, correctAngle,
				Color.parseColor("#4caf50"));// Green
		// Each slice starts where the previous one ended, so they adjoin: with counts 3, 1, 0 the
		// incorrect slice starts at 540 and sweeps 90.
		start += correctAngle;

		pie.addItem("InCorrect", start, incorrectAngle,
				Color.parseColor("#f44336"));
		start += incorrectAngle;
		pie.addItem("UnAttempted", start, unattemptedAngle, Color.parseColor("#9e9e9e")); //Grey

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(false) does not interrupt loading, but a cancelled task skips onPostExecute, so
		// no toast or finish() happens after the fragment is destroyed. A stopped fragment still
		// gets its results, shown when the user comes back.
		task.cancel(false);
	}

	/**
	 * Non-static inner class, so all three callbacks read and write the fragment's fields; only
	 * doInBackground runs off the UI thread.
	 */
	public class LongTimeConsumingOperation extends
			AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Hides the content until postWork makes it visible again.
			rlWhole.setVisibility(View.GONE);
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// A failed load or parse leaves testData null, which makes onPostExecute show "No
				// Data Available" and close the activity.
				loadTestData();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (testData != null) {
				postWork();
			} else {
				Toast.makeText(getActivity(), "No Data Available",
						Toast.LENGTH_SHORT).show();
				getActivity().finish();
			}
		}
	}

	private void loadTestData() {
		// Runs on the worker thread. The cache key is the stored user_id followed by the testID
		// argument; the same key plus "review" holds the flag showing the cache is complete.
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		Boolean newDataFetched=false;

		String data = pref.getString(
				pref.getString("user_id", "") + bundle.getString("testID"), "");
		String stat = pref
				.getString(
						pref.getString("user_id", "") + bundle.getString("testID")
								+ "review", "");
		// A stored null value would make contentEquals throw, so it is treated as empty.
		if (data == null) {
			data = "";
		}
		if (stat == null) {
			stat = "";
		}
		// The cache is used only when both the data and its review flag are present; otherwise the
		// review is fetched again.
		if (!data.contentEquals("") && !stat.contentEquals("")) {
			try {
				testData = new JSONObject(
						pref.getString(pref.getString("user_id", "") + bundle.getString("testID"),
								""));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			String token = pref.getString("token", "");
			if (token == null) {
				token = "";
			}
			// The request sends the token plus four flags, each set to "1".
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					5);
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("q_info", "1"));
			nameValuePairs.add(new BasicNameValuePair("q_ans", "1"));
			nameValuePairs.add(new BasicNameValuePair("q_yourtime", "1"));
			nameValuePairs.add(new BasicNameValuePair("marked_ans", "1"));
			String URL = "startReview/" + bundle.getString("testID");
			// testData is checked for null below before any field is read from it.
			testData = Connection.getObject(URL, nameValuePairs,
					getActivity().getPackageManager(), getActivity()
							.getPackageName());
			// Marks the data as fresh, so only a network result is written to the cache.
			newDataFetched=true;
		}
		if (testData != null) {
			try {
				// Without "overall" nothing is read; the fields keep their values and testData
				// stays non-null, so postWork still runs.
				if (!testData.isNull("overall")) {
					if (!testData.isNull("total")) {
						total = testData.getInt("total");
					}
					if (!testData.isNull("overall")) {
						overAll = testData.optJSONObject("overall");
					}
					if (!testData.isNull("color_codes")) {
						colorCodes = testData.getJSONObject("color_codes");
					}
					// Reset so a repeated load starts from zero instead of adding to earlier
					// counts.
					correct = 0;
					incorrect = 0;
					unattempted = 0;
					// The number of entries in "answers" sets how many questions are counted; the
					// check and the length are re-read on every pass.
					for (int i = 0; !testData.isNull("answers") && i < testData.getJSONObject("answers")
							.length(); i++) {
						// color_codes uses 1-based question numbers as keys: 1 counts as correct,
						// 0 as incorrect, anything else or a missing key (or no color_codes) as
						// unattempted.
						if (colorCodes != null && !colorCodes.isNull(Integer.toString(i + 1))
								&& colorCodes.getInt(Integer
										.toString(i + 1)) == 1) {
							correct++;
						} else if (colorCodes != null && !colorCodes.isNull(Integer
								.toString(i + 1))
								&& colorCodes.getInt(Integer.toString(i + 1)) == 0) {
							incorrect++;
						} else {
							unattempted++;
						}
					}
					if (overAll != null) {
						if (!overAll.isNull("marks_gained")) {
							markso = overAll.getInt("marks_gained");
						}
						if (!overAll.isNull("marks_lost")) {
							marksl = overAll.getInt("marks_lost");
						}
						if (!overAll.isNull("marks_attempted")) {
							marksa = overAll
									.getInt("marks_attempted");
						}
					} else {
						// Without an "overall" object, all three marks are shown as 0.
						markso = 0;
						marksl = 0;
						marksa = 0;
					}
					// Cache freshly downloaded review data
					if (total != -1 && marksa != -1 && marksl != -1
							&& markso != -1&& newDataFetched==true) {
						editor = pref.edit();
						editor.putString(pref.getString("user_id", "") + bundle.getString("testID"), testData.toString());
						editor.putString(pref.getString("user_id", "") + bundle.getString("testID")+"review", "OK");
						editor.apply();
					}
				}
			} catch (Exception e) {
				// Counts half read are no result to show.
				testData = null;
				e.printStackTrace();
			}
		}
	}
}
