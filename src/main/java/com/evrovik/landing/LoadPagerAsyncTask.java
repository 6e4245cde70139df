/*
 * Builds the main pager's adapter in the background from exam data cached under "Data" in the
 * default SharedPreferences, optionally fetching fresh data first. The constructor copies its
 * settings from the argument Bundle. With action "Refresh", doInBackground first tries a network
 * fetch that overwrites the cache; either way loadData parses the cache, updates the stored
 * profile picture path, collects exam names and the tabs of the exam at current_exam, and
 * getPagerData picks each tab's tests by drawer position. The result is packed into MainPagerData
 * and handed to the LoaderFragmnet on the main thread, if it still exists.
 */
package com.evrovik.landing;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.WorkerThread;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.evrovik.data.MainPagerData;
import com.evrovik.model.Connection;
import com.evrovik.model.ImageDownloader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadPagerAsyncTask extends AsyncTask<Void, Void, Object> {
	private static final String TAG = "LoadViewPager";
	/**
	 * A weak reference, so the task does not keep the fragment alive; onPostExecute skips delivery
	 * if the fragment is gone.
	 */
	private WeakReference<LoaderFragmnet> fragmentWeakRef;
	private final Context context;
	private final String action;
	private final int current_exam;
	private final String current_subtype;
	private final int current_drawer_position;
	private final String token;
	private final boolean openNotification, parent;
	private final FragmentManager fm;
	/**
	 * Filled by loadData on the worker thread and read when doInBackground builds MainPagerData;
	 * they stay unset when there is no cached data.
	 */
	private ArrayList<String> examnames;
	private String userid, profile, name,web_profile;
	private int ncount;
	private final String imagePath;

	public LoadPagerAsyncTask(LoaderFragmnet fragment, Context context, Bundle arg, FragmentManager fm) {
		fragmentWeakRef = new WeakReference<>(fragment);
		this.fm = fm;
		this.context = context;
		this.action = arg.getString("action");
		this.token = arg.getString("token");
		this.current_exam = arg.getInt("current_exam");
		this.current_drawer_position = arg.getInt("current_drawer_position");
		this.current_subtype = arg.getString("current_subtype");
		this.openNotification = arg.getBoolean("openNotification");
		this.parent = arg.getBoolean("parent");

		ContextWrapper cw = new ContextWrapper(context);
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		// The same private "imageDir" path, with a trailing slash, that HomeFragment builds.
		imagePath = directory.getAbsolutePath() + "/";

		Log.d(TAG, "Constructor called");

	}

	@WorkerThread
	private MainPagerAdapter refresh() {

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Only the token is sent.
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("token", token));
		JSONObject examsResult = null;
		final String URL = "getExamsTabsTests";
		// When opened from a notification, the fetch is skipped and the cached data is used.
		if (!openNotification) {

			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
			if (isConnected) {
				examsResult = Connection.getObject(URL, nameValuePairs, context.getPackageManager(), context.getPackageName());
			}
		}

		// Only a non-null result overwrites the cache; otherwise loadData reads whatever was
		// stored before.
		if (examsResult != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString("Data", examsResult.toString());
			editor.apply();
		}
		return loadData(current_exam);
	}

	@WorkerThread
	private MainPagerAdapter loadData(int examIndex) {
		MainPagerAdapter adapter = null;
		examnames = new ArrayList<>();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Sends the broadcast on every load until "sentTokenToServer" has been set to true.
		if (!prefs.getBoolean("sentTokenToServer", false)) {
			Intent i = new Intent("com.evrovik.Evrovik.android.action.broadcast");
			context.sendBroadcast(i);
		}
		userid = prefs.getString("user_id", "");
		// The key combines the user id, a fixed middle part and the parent flag; for user "42" as
		// a parent, it is "42_NotificationsCount_true".
		ncount = prefs.getInt(prefs.getString("user_id", "")+"_NotificationsCount_"+parent, 0);
		String cachedData = prefs.getString("Data", "");
		String examName = "";
		String examCode = "";

		// With no cached data the adapter stays null and is returned as null.
		if (cachedData != null && !cachedData.contentEquals("")) {

			ArrayList<JSONObject> leftResult = new ArrayList<>();
			ArrayList<String> tabnames = new ArrayList<>();
			ArrayList<JSONArray> tabResult = new ArrayList<>();
			ArrayList<String> img = new ArrayList<>();
			JSONObject examsResult = null;
			try {
				examsResult = new JSONObject(cachedData);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (examsResult != null) {

				try {
					web_profile = examsResult.getString("user_image");
					// The local file name is the part after the first "//" with its slashes turned
					// into underscores; for example, "a/b/c.png" becomes "a_b_c.png" under
					// imagePath.
					String[] path = examsResult.getString("user_image").split("//");
					path[1] = path[1].replaceAll("/", "_");
					profile = imagePath + path[1];
					String pre_profile = prefs.getString("profile_pic", "");

					// When the name differs from the stored one, the old file is deleted and the
					// new path is stored.
					if (pre_profile != null && !profile.contentEquals(pre_profile)) {
						try {
							File file = new File(pre_profile);
							Log.d(TAG,"" + file.getCanonicalFile().delete());
						} catch (Exception e) {
							e.printStackTrace();
						}

						final SharedPreferences.Editor editor = prefs.edit();
						editor.putString("profile_pic", profile);
						editor.apply();

					}
				} catch (JSONException | ArrayIndexOutOfBoundsException e) {
					// A user_image with no "//" (empty or relative) names no picture file: the
					// stored one is kept.
					e.printStackTrace();
				}

				try {
					img.add(examsResult.getString("user_image"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				JSONArray exams = null;
				try {
					exams = examsResult.getJSONArray("all");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (exams != null) {
					for (int i = 0; i < exams.length(); i++) {

						try {
							final JSONObject record = exams.getJSONObject(i);
							// examIndex is a position in "all", not the "exam_code" field.
							if (i == examIndex) {
								// If examIndex is past the end of "all", examName and examCode
								// stay empty.
								examName = record.getString("name");
								examCode = record.getString("exam_code");
							}
							// An exam_image with no "//" takes its whole value.
							String[] path = record.getString("exam_image").split("//");
							path[path.length - 1] = path[path.length - 1].replaceAll("/", "_");
							examnames.add(record.getString("name"));
							tabResult.add(record.getJSONArray("tabs"));

						} catch (JSONException e) {
							e.printStackTrace();
							// A record that fails keeps its place, with no name and no tabs, so
							// examnames and tabResult stay at the indexes of "all".
							if (examnames.size() == i)
								examnames.add("");
							if (tabResult.size() == i)
								tabResult.add(null);
						}

					}

					ImageDownloader.addImages(img, context);

					// An empty "all" has no exam at examIndex.
					final JSONArray tabs = examIndex < tabResult.size() ? tabResult.get(examIndex) : null;
					if (tabs != null) {

						// Each tab gives a name and its "left" object; getPagerData makes one test
						// list per "left" object.
						for (int i = 0; i < tabs.length(); i++) {
							try {
								final JSONObject tab = tabs.getJSONObject(i);
								tabnames.add(tab.getString("name"));
								leftResult.add(tab.getJSONObject("left"));
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}
				}

			}
			if(!parent){
				name = prefs.getString("name", "Not Defined");
			}else{
				// For a parent account the stored name gets "'s Parent" appended.
				name = prefs.getString("name", "Not Defined")+"'s Parent";
			}

			ArrayList<JSONArray> testdata = getPagerData(leftResult, current_drawer_position);

			JSONArray testseries = new JSONArray();
				adapter = new MainPagerAdapter(fm, testdata,  testseries, tabnames, current_subtype, token,examCode,examName,parent);
		}
		return adapter;
	}

	@WorkerThread
	private ArrayList<JSONArray> getPagerData(ArrayList<JSONObject> leftResult, int drawerPosition) {
		ArrayList<JSONArray> testsData = new ArrayList<>();

		// Positions 2 (topictests, heading "4", tests "5") and 4 (fulltests, heading "3", tests
		// "4") read the groups at element 1 of the section. Each group with tests adds its heading
		// and then its non-null tests, so groups {"Algebra",[A,B]} and {"Geo",[]} give
		// ["Algebra",A,B].
		if (drawerPosition == 2 || drawerPosition == 4) {
			String sectionKey,headingKey,testsKey;
			if(drawerPosition == 2){
				sectionKey = "topictests";
				headingKey="4"; testsKey="5";
			}else {
				sectionKey="fulltests";
				headingKey="3"; testsKey="4";

			}
			for (int i = 0; i < leftResult.size(); i++) {
				JSONArray oneTestData = new JSONArray();
				JSONArray tabTests = new JSONArray();
				if (!leftResult.get(i).isNull(sectionKey)) {
					try {
						if(!leftResult.get(i).getJSONArray(sectionKey).isNull(1))
						oneTestData = leftResult.get(i).getJSONArray(sectionKey).getJSONArray(1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				for(int j=0; j < oneTestData.length(); j++){
					if (!oneTestData.isNull(j)) {
						try {
							if(!oneTestData.getJSONObject(j).isNull(testsKey)) {
								JSONArray onesubtypetest = oneTestData.getJSONObject(j).getJSONArray(testsKey);
								if (onesubtypetest.length() > 0 && !oneTestData.getJSONObject(j).isNull(headingKey)) {
									tabTests.put(oneTestData.getJSONObject(j).getString(headingKey));
									for (int k = 0; k < onesubtypetest.length(); k++) {
										if (!onesubtypetest.isNull(k)){
											tabTests.put(onesubtypetest.getJSONObject(k));
										}
									}
								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// Added even when empty, so entries stay aligned with the tab names.
				testsData.add(tabTests);
			}
		} else if (drawerPosition == 1 || drawerPosition == 3) {
			String sectionKey;
			if(drawerPosition == 1)
				sectionKey = "home";
			else
				sectionKey = "parttests";

			// Positions 1 (home) and 3 (parttests) use the section array as it is, or an empty
			// array when it is missing.
			for (int i = 0; i < leftResult.size(); i++) {
				JSONArray onesubtypetest = new JSONArray();
				if (!leftResult.get(i).isNull(sectionKey)) {
					try {
						onesubtypetest = leftResult.get(i).getJSONArray(sectionKey);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				testsData.add(onesubtypetest);

			}
		}
		return testsData;
	}

	@Override
	protected Object doInBackground(Void... params) {
		Log.d(TAG, "doinBackground");
		MainPagerAdapter mainPagerAdapter;
		// Matches "Refresh" exactly; any other action only reads the cache.
		if (action.equals("Refresh")) {
			mainPagerAdapter = refresh();
		} else {
			mainPagerAdapter = loadData(current_exam);
		}
		// Built even when the adapter is null, so the fragment always receives a MainPagerData
		// with the action.
		return new MainPagerData(mainPagerAdapter, examnames, userid, ncount, web_profile, profile, name,action);
	}

	@Override
	protected void onPostExecute(Object object) {
		super.onPostExecute(object);
		final LoaderFragmnet fragment = fragmentWeakRef.get();
		if (fragment != null) {
			fragment.LoadBack(object);
		}
	}

}
