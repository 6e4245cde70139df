/*
 * Checks for live tests in the background. Each start runs a new thread that loads the user's
 * already-notified live test ids from preferences. It fetches the exams, tabs and tests tree with
 * the saved token, posts one notification per live test not yet notified, saves the current live
 * ids and stops the service. Because the saved list is replaced by the live set found in this
 * pass, a test that stops being live and later goes live again is notified again. EvrovikReceiver
 * starts this service after boot and on connectivity changes.
 */
package com.evrovik.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.evrovik.Evrovik.R;
import com.evrovik.instruction.InstructionActivity;
import com.evrovik.model.Connection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainService extends Service {
	public MainService() {

	}

	// Binder given to clients
	private final IBinder mBinder = new MyBinder();

	private ArrayList<String> list = new ArrayList<String>();
	@Override
	//executing setup code
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The network fetch runs on its own thread because onStartCommand runs on the main thread.
		MyThread myThread = new MyThread();
		myThread.start();
		return super.onStartCommand(intent, flags, startId);
	}

	public class MyThread extends Thread{

		@Override
		public void run() {
			setup();
			// The service stops itself once one pass finishes, so it is not left running between
			// triggers.
			MainService.this.stopSelf();
		}

	}
	private void setup() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		String token = sharedPreferences.getString("token", "");
		String json;
		JSONArray notifiedExams = new JSONArray();
		ArrayList<String> liveNotified = new ArrayList<String>();
		try {
			// The default "" makes the JSONArray constructor throw, so on the first run the list
			// stays empty and every live test is notified.
			json = sharedPreferences.getString(sharedPreferences.getString("user_id", "") + "_LiveNotified", "");
			notifiedExams = new JSONArray(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		for (int i = 0; i < notifiedExams.length(); i++) {
			try {
				liveNotified.add(notifiedExams.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The token is sent to the server as the only request parameter.
		loadData(sharedPreferences, token, liveNotified);
	}

	private void showNotification(String test_name, String test_id,
			String token, String syll, String starttime, String endtime,
			String testTime) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this);
		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		mBuilder.setLargeIcon(largeIcon);
		// Lets the system-wide notification sound play through the notification itself.
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		mBuilder.setContentTitle(test_name);
		mBuilder.setContentText("Attempt Now");
		mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
		mBuilder.setStyle(new NotificationCompat.InboxStyle());
		// The vibration pattern starts at once, vibrates for 300 ms and then pauses for 1000 ms.
		mBuilder.setVibrate(new long[] { 0, 300, 1000 });
		// The extras fill the test instruction screen; position, test and type are fixed at 0, 1
		// and 0.
		Intent resultIntent = new Intent(this, InstructionActivity.class);
		Bundle b = new Bundle();
		b.putString("time", testTime);
		b.putString("testID", test_id);
		b.putString("examName", test_name);
		b.putString("syllabus", syll);
		b.putString("starttime", starttime);
		b.putString("endtime", endtime);
		b.putInt("position", 0);
		b.putString("token", token);
		b.putInt("test", 1);
		b.putInt("type", 0);
		resultIntent.putExtras(b);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addNextIntent(resultIntent);
		// The test id, parsed as an int, serves as both the pending-intent request code and the
		// notification id. Each test therefore gets its own notification and keeps its own extras.
		// A non-numeric id throws a NumberFormatException out of this method.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
				Integer.parseInt(test_id), PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setAutoCancel(true);
		mNotificationManager.notify(Integer.parseInt(test_id),
				mBuilder.build());
	}

	/**
	 * Walks "all", then each entry's "tabs", then each tab's "left"."home" list. In each test
	 * object, key "2" is the status and key "5" is the id. Notifies live tests not in
	 * liveNotified, then saves only the ids that are live now.
	 */
	private void loadData(SharedPreferences sharedPreferences, String token,
			ArrayList<String> liveNotified) {
		ArrayList<String> liveTest = new ArrayList<String>();
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

		nameValuePairs.add(new BasicNameValuePair("token", token));
		String URL = "getExamsTabsTests";
		JSONObject result = Connection.getObject(URL, nameValuePairs,
				getPackageManager(), getPackageName());

		JSONArray inst_exams = new JSONArray();
		JSONArray tabs, tests;
		JSONObject inst_exam;
		// A null result skips the save as well, so the previous notified list is kept until a
		// fetch succeeds.
		if (result != null) {
			// success
			try {
				// extracting ALL array of exams
				inst_exams = result.getJSONArray("all");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A failure at any level leaves that level's array empty, so only the affected
			// institute or tab is skipped.
			for (int i = 0; i < inst_exams.length(); i++) {// Step-1
				tabs = new JSONArray();
				try {
					// extracting institute data
					inst_exam = inst_exams.getJSONObject(i);
					// extracting tabs array of particular institute
					tabs = inst_exam.getJSONArray("tabs");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// tabs is array of tab
				for (int j = 0; j < tabs.length(); j++) {// Step-2
					tests = new JSONArray();
					try {
						// extracting left object from tab
						JSONObject left = tabs.getJSONObject(j).getJSONObject(
								"left");
						// getting array of tests
						tests = left.getJSONArray("home");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// tests is the array of tests
					for (int k = 0; k < tests.length(); k++) {// Step-3
						JSONArray syllabus;
						String test_name = "";
						String test_status = "";
						String test_id = "";
						String syll = "";
						String starttime = "";
						String endtime = "";
						String testTime = "";
						try {
							// If either key is missing, status stays "" and the test is treated as
							// not live.
							test_status = tests.getJSONObject(k).getString("2");
							test_id = tests.getJSONObject(k).getString("5");

						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						if (test_status.contentEquals("Live")) {
							// Every live test is recorded, notified or not, so the saved list
							// matches the current live set.
							liveTest.add(test_id);
							if (!liveNotified.contains(test_id)) {
								try {
									test_name = tests.getJSONObject(k)
											.getString("1");
									syllabus = tests.getJSONObject(k).getJSONArray("4");
									syll = getSyllabus(syllabus);
									// Start and end are the entries at index 0 and index 1, each
									// joined with index 4 of the same date array.
									JSONArray date = tests.getJSONObject(k)
											.getJSONArray("3");
									starttime = date.getString(0) + " "
											+ date.getString(4);
									endtime = date.getString(1) + " "
											+ date.getString(4);
									// Reads the duration as "hh:mm". For example, "02:30" gives "
									// 2 hours and 30 minutes.\n" and "03:00" gives " 3 hours.\n".
									// Unparsable digits leave 0 hours.
									String time = date.getString(3);
									String hh = time.substring(0, 2);
									String mm = time.substring(3, 5);
									int h = 0, m = 0;
									try {
										h = Integer.parseInt(hh);
										m = Integer.parseInt(mm);
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}
									if (m == 0)
										testTime = " " + h + " hours.\n";
									else
										testTime = " " + h + " hours and " + m
												+ " minutes.\n";
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Runs even if reading details failed partway, so the notification
								// shows whatever fields were gathered before the exception.
								showNotification(test_name, test_id, token,
										syll, starttime, endtime, testTime);
							}
						}
					}
				}
			}
			// Replaces the stored list with only the ids that are live now, dropping tests that
			// have ended.
			JSONArray saveData = new JSONArray(liveTest);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(sharedPreferences.getString("user_id", "") + "_LiveNotified", saveData.toString());
			editor.apply();
		}

	}

	/**
	 * Each inner array is one subject. Its first element becomes an upper-case heading followed by
	 * " : ", and each later element is followed by a newline. For example,
	 * ["maths","algebra","calculus"] gives "MATHS : algebra\ncalculus\n".
	 */
	private String getSyllabus(JSONArray syllabus) throws JSONException {

		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < syllabus.length(); r++) {
			JSONArray sub = syllabus.getJSONArray(r);
			for (int j = 0; j < sub.length(); j++) {
				if (j == 0) {
					sb.append(sub.getString(j).toUpperCase(Locale.ENGLISH));
					sb.append(" : ");
				} else {
					sb.append(sub.getString(j));
					sb.append("\n");
				}
			}
		}
		return sb.toString();

	}

	/**
	 * method for clients
	 */

	@Override
	public IBinder onBind(Intent intent) {
		// Binding returns the same binder instance every time.
		return mBinder;
	}

	public class MyBinder extends Binder {
		/**
		 * Package-private, so only classes in this package can reach the service instance through
		 * the binder.
		 */
		MainService getService() {
			return MainService.this;
		}
	}

	public List<String> getWordList(){
		return list;
	}

}
