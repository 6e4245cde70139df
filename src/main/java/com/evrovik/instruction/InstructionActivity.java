/*
 * Shows the pre-test screen for one exam: a tabbed ViewPager built by IPagerAdapter from the
 * launching intent's extras, plus a floating button. The "type", "test" and "parent" extras decide
 * how that button looks and what it does. For type 0 the button steps from the first tab to the
 * third, and from the third it starts Test for a result. Any other type sends it straight to
 * Review. A RESULT_OK from Test is passed back to this activity's caller before the screen closes.
 */
package com.evrovik.instruction;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.evrovik.Evrovik.R;
import com.evrovik.review.Review;
import com.evrovik.starttest.Test;
import com.evrovik.view.FloatingActionButton;
import com.evrovik.view.SlidingTabLayout;

public class InstructionActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {


    private ViewPager mainPager;

    private FloatingActionButton fabbready;
    private ImageView fabreadyicon;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);

        Toolbar tb = (Toolbar) findViewById(R.id.instoolbar);

        mainPager = (ViewPager) findViewById(R.id.insPager);

        fabbready = (FloatingActionButton) findViewById(R.id.fabbready);

        fabreadyicon = (ImageView) findViewById(R.id.fabbreadyicon);

        setSupportActionBar(tb);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#0288d1"));
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

        }

        // Missing int or boolean extras read as 0 or false, so an absent "type" behaves like type
        // 0, but launching with no extras at all leaves bundle null.
        Bundle bundle = getIntent().getExtras();

        // Gives the pager the transition name "Title" for shared-element transitions.
        ViewCompat.setTransitionName(mainPager, "Title");

        getSupportActionBar().setTitle(bundle.getString("examName"));


        // The toolbar's up arrow behaves exactly like the back key.
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        IPagerAdapter mAdapter = new IPagerAdapter(getSupportFragmentManager(), bundle);

        mainPager.setAdapter(mAdapter);

        SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true);
        // Every tab gets the same indicator colour, whatever its position.
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tabsScrollColor);
            }
        });


        // When test is 0 the button is hidden. Otherwise a non-parent launch listens for page
        // changes so onPageSelected can show, recolour or hide the button, and a parent launch
        // hides it.
        if (bundle.getInt("test") == 0){
            fabbready.setVisibility(View.GONE);
        }
        else {
            if (!bundle.getBoolean("parent")) {
                tabs.setOnPageChangeListener(this);
            } else {
                    // hide fabbready from parent
                fabbready.setVisibility(View.GONE);
            }
        }



        // Types 1 and 2 have a single overview page, so the tabs are hidden and the button turns
        // green with a play icon. For a parent launch it is made visible again, even when test is
        // 0 hid it above.
        if (bundle.getInt("type") == 1 || bundle.getInt("type") == 2) {
            tabs.setVisibility(View.GONE);
            fabbready.setBackground(R.drawable.fab_background_green);
            fabreadyicon.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            if(bundle.getBoolean("parent"))
                fabbready.setVisibility(View.VISIBLE);

        }

        else {

            // Other types start on the first tab, so the amber forward button matches what
            // onPageSelected sets for position 0.
            fabbready.setBackground(R.drawable.fab_background_amber);
            fabreadyicon.setImageResource(R.drawable.ic_arrow_forward_white_24dp);
        }

        tabs.setViewPager(mainPager);

        // Storing the extras on the view lets onClick read the same type value that onCreate used.
        fabbready.setTag(bundle);
        fabbready.setOnClickListener(this);


    }


    private void starttest(Bundle bundle) {
        Intent i = new Intent(this, Test.class);
        i.putExtras(bundle);
        // Request code 0 is the one onActivityResult checks for.
        startActivityForResult(i,0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the Test launch is passed on; a cancelled or failed test leaves
        // this screen open.
        if((requestCode==0)&&(resultCode== Activity.RESULT_OK)) {
            setResult(Activity.RESULT_OK,data);
            finish();
        }
    }


    private void startReview(Bundle bundle) {
        Intent i = new Intent(this, Review.class);
        i.putExtras(bundle);
        startActivity(i);
        // Finishing here means back from Review skips this screen.
        finish();
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * This runs only for non-parent launches with a nonzero test. Pages 0 and 2 show the button,
     * amber-forward or green-play, and page 1 hides it.
     */
    @Override
    public void onPageSelected(int position) {


        Animation hideAnimation = AnimationUtils.loadAnimation(this, R.anim.dissolve);
        Animation showAnimation = AnimationUtils.loadAnimation(this, R.anim.grow);


        if (position == 2) {

            fabreadyicon.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            fabbready.setBackground(R.drawable.fab_background_green);

            // isShown is checked first, so the animation plays only when the button actually
            // changes from hidden to shown.
            if (!fabbready.isShown()) {
                fabbready.startAnimation(showAnimation);
            }
            fabbready.setVisibility(View.VISIBLE);

        } else if (position == 0) {

            fabreadyicon.setImageResource(R.drawable.ic_arrow_forward_white_24dp);
            fabbready.setBackground(R.drawable.fab_background_amber);

            if (!fabbready.isShown()) {
                fabbready.startAnimation(showAnimation);
            }


            fabbready.setVisibility(View.VISIBLE);


        } else if (position == 1) {
            // The hide animation likewise runs only if the button was visible before.
            if (fabbready.isShown()) {
                fabbready.startAnimation(hideAnimation);
            }
            fabbready.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fabbready) {
            Bundle b = (Bundle) v.getTag();

            // For type 0, a tap on page 0 jumps to the instructions page, a tap on page 2 starts
            // the test, and a tap on page 1 does nothing.
            if (b.getInt("type") == 0) {
                if (mainPager.getCurrentItem() == 0) {
                    mainPager.setCurrentItem(2);
                } else if (mainPager.getCurrentItem() == 2) {
                    starttest(b);
                }
            } else {
                // Every other type, including 1 and 2, opens Review and closes this screen.
                startReview(b);
            }
        }
    }


}
