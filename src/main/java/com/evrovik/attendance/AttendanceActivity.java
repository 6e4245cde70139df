/*
 * Shows an attendance screen with a three-page calendar pager and a floating button. onCreate
 * builds the pager around CalendarPagerAdapter, opens it on the middle page and registers the
 * activity itself as the button's click listener. A tap on that button is the only path into
 * onClick, which reads the current Wi-Fi connection info and shows its MAC address string in a
 * long toast.
 */
package com.evrovik.attendance;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.evrovik.Evrovik.R;
import com.evrovik.view.FloatingActionButton;

public class AttendanceActivity extends AppCompatActivity implements View.OnClickListener{

    private final static String TAG = "AttendanceActivity";

    private ViewPager calendarPager;
    private FloatingActionButton fabMark;
    private ImageView fabMarkicon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance);

        // setStatusBarColor exists only from Lollipop, so older devices keep the theme's status
        // bar colour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(Color.parseColor("#0288d1"));
        }

        calendarPager=(ViewPager)findViewById(R.id.calendarPager);
       // The value 7 goes to every page unchanged, because CalendarPagerAdapter.getItem ignores
       // the position.
       CalendarPagerAdapter calendarAdapter = new CalendarPagerAdapter(getSupportFragmentManager(),7);

        calendarPager.setAdapter(calendarAdapter);

        // Index 1 is the middle of the adapter's three pages, so the user can swipe one page
        // either way.
        calendarPager.setCurrentItem(1);

        fabMark=(FloatingActionButton)findViewById(R.id.fabMarkAttendance);
        fabMarkicon=(ImageView)findViewById(R.id.fabmarkicon);

        fabMarkicon.setImageResource(R.drawable.ic_arrow_forward_white_24dp);

        fabMark.setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        // The id check keeps the Wi-Fi lookup tied to the button, since the activity is a general
        // click listener.
        if(v.getId()==R.id.fabMarkAttendance) {

            WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();

            String macAddr = wifiInf.getMacAddress();
            Toast.makeText(this,macAddr, Toast.LENGTH_LONG).show();
        }

    }


}
