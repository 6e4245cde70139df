/*
 * Shows the review of a finished test one question at a time, as rows of a RecyclerView.
 * onCreateView starts two background tasks. One parses the JSON strings in the fragment arguments
 * into per-question lists: color codes, stats, and correct and marked answers. The other waits
 * three seconds and then asks the host activity to show a floating button. When loading ends,
 * setQuestion(1) rebuilds the optionsdata list that the adapter reads, and
 * changeData("setOptions", n) switches to question n later. formatAns flattens the nested answer
 * lists into 0/1 flags shaped by the question type.
 */
package com.evrovik.review;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evrovik.Evrovik.R;
import com.evrovik.data.OptionsData;
import com.evrovik.model.Communicator;
import com.evrovik.view.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewFragment extends Fragment implements Communicator{
	ViewGroup mcontainer;
	RecyclerView gvTest;
	LinearLayoutManager llm;
	OptionsData myData;
	ArrayList<JSONObject> allques;
	JSONArray qCount;
	JSONObject ques;
	ArrayList<Integer> question_Answer;
	/**
	 * Indexed by question (qn-1), then by option position (key-1); each innermost list holds the
	 * integers from that option's JSON array, as built by transformData.
	 */
	private ArrayList<ArrayList<ArrayList<Integer>>> correctAnswer = new ArrayList<ArrayList<ArrayList<Integer>>>();
	private ArrayList<ArrayList<ArrayList<Integer>>> markedAnswer = new ArrayList<ArrayList<ArrayList<Integer>>>();
	/**
	 * The adapter holds this same list object, so setQuestion's clear and refill show up after
	 * notifyDataSetChanged.
	 */
	private ArrayList<OptionsData> optionsdata = new ArrayList<OptionsData>();
	ReviewAdapter reviewAdapter = null;
	int totalQuestion = 0;
	int q_type = 0;
	/**
	 * r counts positive text keys (options) and s counts negative keys (rows); setQuestion resets
	 * both for each question.
	 */
	int r = 0;
	int s = -1;
	/**
	 * These four lists are indexed by qn-1 and hold -1 where the JSON has no entry for that
	 * question.
	 */
	private ArrayList<Integer> attempts = new ArrayList<Integer>();
	private ArrayList<Integer> gotItRight = new ArrayList<Integer>();
	private ArrayList<Integer> averageTime = new ArrayList<Integer>();
	private ArrayList<Integer> minTime = new ArrayList<Integer>();
	Communicator comm;
	Context c;
	Bundle b;
	JSONObject testData;
	/**
	 * Holds one color code per question, with 2 standing in for a missing code.
	 */
	ArrayList<Integer> correctness = new ArrayList<Integer>();

	public ReviewFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// reviewAdapter is created in onCreateView, so this relies on the view existing already.
		reviewAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mcontainer = container;
		comm = (Communicator) getActivity();
		c = this.getActivity().getApplicationContext();
		b = getArguments();
		// Each task shows its own progress dialog; the task's result string tells onPostExecute
		// which job ran.
		new LongTimeConsumingOperation().execute(new String[] { "loadReview" });
		new LongTimeConsumingOperation().execute(new String[] { "sleep" });
		// The FrameLayout is the returned view; populateViewForOrientation fills it with the
		// inflated layout.
		FrameLayout view = new FrameLayout(getActivity());
		populateViewForOrientation(inflater, (view));
		return view;
	}

	private void populateViewForOrientation(LayoutInflater inflater,
			FrameLayout view) {
		view.removeAllViewsInLayout();
		// The container is passed only for layout params; attachToRoot is false because the
		// subview is added to the FrameLayout below.
		View subview = inflater.inflate(R.layout.fragment_test, mcontainer,
				false);
		gvTest = (RecyclerView) subview.findViewById(R.id.gvtest);
		llm = new LinearLayoutManager(getActivity());
		gvTest.setLayoutManager(llm);
		gvTest.setItemAnimator(new DefaultItemAnimator());
		gvTest.addItemDecoration(new DividerItemDecoration(getActivity(),
				LinearLayoutManager.VERTICAL));
		gvTest.setHasFixedSize(true);
		reviewAdapter = new ReviewAdapter(optionsdata, ReviewFragment.this);
		gvTest.setAdapter(reviewAdapter);
		view.addView(subview);
	}

	private void loadanswers() {
		try {
			testData = new JSONObject(b.getString("review_Data"));
			if (testData != null) {
				JSONObject colorcode = testData.getJSONObject("color_codes");
				JSONObject markedAnswers;
				JSONObject answersJson;
				JSONObject attempts;
				JSONObject qAns;
				JSONObject questionsData = testData.getJSONObject("questions");
				// Color codes are refilled only when the questions object has key "1"; otherwise
				// correctness keeps whatever it held before.
				if (!questionsData.isNull("1"))
				{
					
					correctness.clear();
					// Keys run from "1" to the number of question entries, so with 3 questions it
					// reads keys "1", "2" and "3".
					for (int i = 0; i < questionsData.length(); i++) {
						try{
						if(!colorcode.isNull(Integer.toString(i+1)))
							correctness.add(colorcode.getInt(Integer.toString(i+1)));
						else
							correctness.add(2);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
					
				markedAnswers = new JSONObject();
				answersJson = new JSONObject();
				attempts = new JSONObject();
				if (!testData.isNull("marked_ans"))
					markedAnswers = testData.optJSONObject("marked_ans");
				if (!testData.isNull("answers"))
					answersJson = testData.optJSONObject("answers");
				if (!testData.isNull("attempts"))
					attempts = testData.optJSONObject("attempts");
				// Without one of these objects its values read as -1, as for a missing entry.
				JSONObject gotItRight = testData.isNull("got_it_right") ? new JSONObject() : testData.optJSONObject("got_it_right");
				JSONObject avgTime = testData.isNull("avgtime") ? new JSONObject() : testData.optJSONObject("avgtime");
				JSONObject minTime = testData.isNull("mintime") ? new JSONObject() : testData.optJSONObject("mintime");
				this.attempts.clear();
				this.gotItRight.clear();
				this.averageTime.clear();
				this.minTime.clear();
				// One set of per-question values for each question, whatever "answers" holds. The
				// int cast truncates, so 2.9 becomes 2.
				for (int i = 1; i <= questionsData.length(); i++) {
					if (!attempts.isNull(Integer.toString(i)))
						this.attempts.add((int) attempts.getDouble(Integer
								.toString(i)));
					else
						this.attempts.add(-1);
					if (!gotItRight.isNull(Integer.toString(i)))
						this.gotItRight.add((int) gotItRight
								.getDouble(Integer.toString(i)));
					else
						this.gotItRight.add(-1);
					if (!avgTime.isNull(Integer.toString(i)))
						this.averageTime.add((int) avgTime
								.getDouble(Integer.toString(i)));
					else
						this.averageTime.add(-1);
					if (!minTime.isNull(Integer.toString(i)))
						this.minTime.add((int) minTime.getDouble(Integer
								.toString(i)));
					else
						this.minTime.add(-1);

					// Each answers entry maps option keys to arrays; a missing question yields an
					// empty list, which keeps index i-1 aligned with question i.
					if (!answersJson.isNull(Integer.toString(i)))
						qAns = answersJson.getJSONObject(Integer.toString(i));
					else
						qAns = new JSONObject();
					this.correctAnswer.add(transformData(qAns));
					if (!markedAnswers.isNull(Integer.toString(i)))
						qAns = markedAnswers.getJSONObject(Integer.toString(i));
					else
						qAns = new JSONObject();
					this.markedAnswer.add(transformData(qAns));

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Converts {"1":[2],"3":[1,4]} to [[2],[],[1,4]]: key "1" adds [2] and sets i=2; key "3" first
	 * adds [] for the gap, then [1,4]. Keys must arrive in increasing numeric order, since a
	 * smaller key adds no gap. A non-numeric key throws NumberFormatException to the caller.
	 */
	private ArrayList<ArrayList<Integer>> transformData(JSONObject qAns) {
		ArrayList<ArrayList<Integer>> cAns = new ArrayList<ArrayList<Integer>>();
		int i = 1;
		for (Iterator<?> keys = qAns.keys(); keys.hasNext();) {

			String key = (String) keys.next();
			// fill gaps for option keys that are absent
			while (Integer.parseInt(key) > i) {
				cAns.add(new ArrayList<Integer>());
				i++;
			}
			i = Integer.parseInt(key) + 1;
			JSONArray ans = new JSONArray();
			try {
				// If the value is not an array, ans stays empty, so that position still gets an
				// empty list.
				ans = qAns.getJSONArray(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ArrayList<Integer> option = new ArrayList<Integer>();
			for (int k = 0; k < ans.length(); k++) {
				try {
					option.add(ans.getInt(k));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			cAns.add(option);
		}

		return cAns;
	}

	private void update() {
		// notifyDataSetChanged must run on the UI thread, where setQuestion runs.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				reviewAdapter.notifyDataSetChanged();
				// Scrolling to 0 makes each newly shown question start at its header row.
				gvTest.scrollToPosition(0);

			}
		});
	}

	/**
	 * qn is 1-based. The item order (header, stem, options/rows, extras, stats, correct answers)
	 * is what the adapter sees. It changes the list the adapter reads, so it runs on the UI thread.
	 */
	private void setQuestion(int qn) {
		// qn outside 1..allques.size() throws an exception that the JSONException catch does not
		// handle.
		ques = allques.get(qn - 1);
		optionsdata.clear();
		q_type = 0;
		r = 0;
		s = -1;

		try {
			JSONObject marks = ques.getJSONObject("marks");
			JSONObject text = ques.getJSONObject("text");
			q_type = ques.getInt("q_type");
			ArrayList<Integer> correct = new ArrayList<Integer>();
			correct.add(correctness.get(qn-1));
			// The header row carries the question number, its color code and the "p" and "n"
			// marks.
			myData = new OptionsData(Integer.toString(qn), correct,
					marks.getInt("p"), marks.getInt("n"));
			optionsdata.add(myData);
			
			// Key "0" is the question stem. When it is absent, r stays 0 and no option rows get
			// counted.
			if (!text.isNull(Integer.toString(0))) {
				myData = new OptionsData(text.getString(Integer.toString(r)),
						question_Answer, 0, 0);
				optionsdata.add(myData);
				r++;
			}

			// count positive (options) and negative (rows) text keys
			while (!text.isNull(Integer.toString(r))
					|| !text.isNull(Integer.toString(s))) {
				if (!text.isNull(Integer.toString(r)))
					r++;
				if (!text.isNull(Integer.toString(s)))
					s--;
			}
			// formatAns uses these bounds. For q_type 3, finalr = 4 and finals = -3 give finalr-1 =
			// 3 left rows of -s-1 = 2 cells, six flags in row-major order.
			int finalr = r;
			int finals = s;
			r = 1;
			s = -1;
			// Options and rows are interleaved: 1, -1, 2, -2, and so on. Every row gets its own
			// copy of the same marked-answer flags.
			while (!text.isNull(Integer.toString(r))
					|| !text.isNull(Integer.toString(s))) {

				if (!text.isNull(Integer.toString(r))) {
					myData = new OptionsData(text.getString(Integer.toString(r)),
							formatAns(qn, q_type, finalr, finals, markedAnswer),
							q_type, r);
					optionsdata.add(myData);

					r++;
				}

				if (!text.isNull(Integer.toString(s))) {
					myData = new OptionsData(text.getString(Integer.toString(s)),
							formatAns(qn, q_type, finalr, finals, markedAnswer),
							q_type, s);
					optionsdata.add(myData);

					s--;
				}

			}
			if (q_type == 4) {
				myData = new OptionsData("Empty", formatAns(qn, q_type, finalr,
						finals, markedAnswer), q_type, s);
				optionsdata.add(myData);
			}
			// Keys "100" and "101" become extra rows of types 7 and 8 that carry no flags.
			if (!text.isNull("100")) {
				myData = new OptionsData(text.getString("100"), null, 7, -1);
				optionsdata.add(myData);
			}
			if (!text.isNull("101")) {
				myData = new OptionsData(text.getString("101"), null, 8, -1);
				optionsdata.add(myData);
			}

			// The attempts count is shown as text and gotItRight is passed as the int; either may
			// be -1 when missing.
			myData = new OptionsData(Integer.toString(attempts.get(qn-1)),
					question_Answer, 5, gotItRight.get(qn-1));
			optionsdata.add(myData);

			myData = new OptionsData(Integer.toString(averageTime.get(qn-1)),
					question_Answer, 6, minTime.get(qn-1));
			optionsdata.add(myData);

			// The last row holds the correct-answer flags, built the same way as the marked ones
			// and passed with s as it stands after the loop.
			myData = new OptionsData("Empty", formatAns(qn, q_type, finalr,
					finals, correctAnswer), q_type, s);
			optionsdata.add(myData);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		update();
	}

	/**
	 * Returns an empty list if the answers hold no entry for qn or the type is not 1 to 4. For
	 * type 1 with r=4 and [[2]], it gives [0,1,0]. For type 2 with [[1],[0],[1]], it gives
	 * [1,0,1]. Type 4 yields at most the first stored number. Type 3 gives one flag per cell, in
	 * row-major order.
	 */
	ArrayList<Integer> formatAns(int qn, int q_type, int r, int s,
			ArrayList<ArrayList<ArrayList<Integer>>> answers) {
		ArrayList<Integer> cAns = new ArrayList<Integer>();
		if (answers.size() > (qn - 1)) {
			if (q_type == 1) {
				for (int c = 1; c < r; c++) {
					if (answers.get(qn - 1).size() > 0
							&& answers.get(qn - 1).get(0).contains(c)) {
						cAns.add(1);
					} else
						cAns.add(0);
				}
			} else if (q_type == 2) {

				for (int c = 1; c < r; c++) {
					if (answers.get(qn - 1).size() >= c
							&& answers.get(qn - 1).get(c - 1)
									.contains(1)) {
						cAns.add(1);
					} else
						cAns.add(0);
				}
			} else if (q_type == 4) {

				if (answers.get(qn - 1).size() > 0
						&& answers.get(qn - 1).get(0).size() > 0) {
					cAns.add(answers.get(qn - 1).get(0).get(0));
				}
			} else if (q_type == 3) {
				for (int d = 0; d < r - 1; d++) {
					for (int c = 1; c < -s; c++) {
						if (answers.get(qn - 1).size() > d
								&& answers.get(qn - 1).get(d)
										.contains(c)) {
							cAns.add(1);
						} else
							cAns.add(0);
					}
				}
			}
		}
		return cAns;
	}

	/**
	 * Only "setOptions" is acted on, and data is the 1-based question number.
	 */
	public void changeData(String message, int data) {
		if (message.contentEquals("setOptions")) {
			setQuestion(data);
		}
	}

	/**
	 * The result returned is the input command, so onPostExecute can branch on it.
	 */
	public class LongTimeConsumingOperation extends
			AsyncTask<String, Integer, String> {
		ProgressDialog dialog;

		
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(getActivity());
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.setMessage("Loading...");
			dialog.show();
		}

		protected String doInBackground(String... params) {
			if (params[0].contentEquals("loadReview")) {
				try {
					try {

						loadanswers();
						// qcount is an array of counts summed into totalQuestion; [10,5] gives 15.
						qCount = new JSONArray(b.getString("qcount"));
						allques = new ArrayList<JSONObject>();
						JSONObject questionsData = new JSONObject(
								b.getString("questionData"));
						// Question keys "1" to "n" map to allques indexes 0 to n-1. A missing key
						// throws, leaving allques partly filled.
						for (int i = 0; i < questionsData.length(); i++) {
							allques.add(questionsData.getJSONObject(Integer
									.toString(i + 1)));
						}
						totalQuestion = 0;
						for (int i = 0; i < qCount.length(); i++) {
							totalQuestion += qCount.getInt(i);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (params[0].contentEquals("sleep")) {
				try {
					// Holds back the ShowFAB message for three seconds.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			return params[0];
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// The first question is shown once loaded, on the UI thread that lays out the list.
			if (result.contentEquals("loadReview")) {
				try {
					setQuestion(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (result.contentEquals("sleep")) {
				comm.respond("ShowFAB", 0, 1);
			}
		}

	}

	/**
	 * Looks up the host activity on every call and passes the message through unchanged.
	 */
	@Override
	public void respond(String message, int frag, int data) {
		Communicator comm = (Communicator) getActivity();
		comm.respond(message, frag, data);		
	}
}
