/*
 * Feeds a staggered-grid RecyclerView with a list of exam cards followed by marketplace cards,
 * choosing one of four layouts per position from the exam status and from how far the position
 * lies past the exam list. onCreateViewHolder tags each inflated view with its view type so
 * HomeViewHolder can look up the matching widgets, and onBindViewHolder fills them. The adapter
 * itself listens for clicks on exam cards and on the header button. A tapped exam card builds a
 * Bundle from its ExamData and, after a short delay, opens an instruction or analysis screen with
 * a shared-element transition. change() is called from outside to give a row status 5 and a new
 * date, and the next bind of that row fades its icon colour from the old status colour to the new
 * one.
 */
package com.evrovik.landing;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovik.Evrovik.R;
import com.evrovik.analysis.AnalysisActivity;
import com.evrovik.data.ExamData;
import com.evrovik.data.MarketData;
import com.evrovik.data.EvrovikFunctions;
import com.evrovik.instruction.InstructionActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Positions 0 to mData.size()-1 are exam rows, position mData.size() is a header card, and later
 * positions are market cards. mData and market are kept as passed, so a caller that edits those
 * lists must also notify the adapter.
 */
public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.HomeViewHolder> implements View.OnClickListener {
    //Initialize Variables
    //Maintain view list
    private List<ExamData> mData;
    private ArrayList<MarketData> market;
    private FragmentActivity mContext;
    private HomeFragment mFragment;
    /**
     * change, changedPos and previousStatus are set together by change() and read by the next bind
     * of changedPos, which animates once and then resets change to false and changedPos to -1.
     */
    private Boolean change = false;
    private int changedPos = -1;
    private int previousStatus;
    private int startanim = 0;
    private final boolean parent;
    private Typeface gotham, facit;
    /**
     * Background colours indexed directly by exam status, so every status shown on a type-1 card
     * must be 0 to 8; index 5 is the colour that change() switches to.
     */
    String[] bcol = {"#ffb74d", "#03a9f4", "#c2c2c2", "#03a9f4","#4CAF50","#00BFA5","#009688","#00BFA5","#009688"};
    private int lastPosition = -1;
    private String token = "";

    /**
     * Holds the widgets of all four layouts in one class, but only the group matching the view's
     * type is looked up and the rest stay null, so bind code must touch only the fields of the
     * row's type. position is written on each bind and read back by onClick and the image task.
     */
    public static class HomeViewHolder extends RecyclerView.ViewHolder {
        //Initialize private members
        protected TextView tvTitle;
        protected TextView tvWindow;
        protected TextView tvDate;
        protected TextView tvMonth;
        protected RelativeLayout cvList;
        protected ImageView ivIcon;
        protected TextView cardtitle;
        protected Button bMore;
        protected TextView tvhatch;
        protected CardView cvMarket;
        protected ImageView ivImage;
        protected TextView price;
        protected TextView description;
        protected TextView title;
        protected RatingBar ratings;
        protected int position;

        public HomeViewHolder(View v) {
            super(v);
            // The Integer tag set in onCreateViewHolder selects the widget group, and a view
            // inflated without that tag would fail this cast.
            int type = (Integer) v.getTag();
            if (type == 1) {
                this.tvTitle = (TextView) v.findViewById(android.R.id.title);
                this.tvWindow = (TextView) v.findViewById(android.R.id.content);
                this.tvDate = (TextView) v.findViewById(R.id.tvDate);
                this.tvMonth = (TextView) v.findViewById(R.id.tvMonth);
                this.ivIcon = (ImageView) v.findViewById(android.R.id.icon);
                this.cvList = (RelativeLayout) v.findViewById(R.id.card_view);
            } else if (type == 0) {
                this.cardtitle = (TextView) v.findViewById(R.id.cardtitle);
                this.bMore = (Button) v.findViewById(R.id.bMore);
            } else if (type == 2) {
                this.tvhatch = (TextView) v.findViewById(R.id.tvHatch);
            } else {
                // Every type other than 0, 1 and 2 is treated as the market layout.
                this.cvMarket = (CardView) v.findViewById(R.id.card_view);
                this.ivImage = (ImageView) v.findViewById(R.id.ivLogo);
                this.price = (TextView) v.findViewById(R.id.tvPrice);
                this.description = (TextView) v.findViewById(R.id.tvDescription);
                this.title = (TextView) v.findViewById(R.id.tvtitle);
                this.ratings = (RatingBar) v.findViewById(R.id.rbrating);
            }
        }
    }

    /**
     * Both typefaces are loaded from the app assets once here, so each bind reuses them instead of
     * reading the font files per row.
     */
    public HomeAdapter(HomeFragment fragment, FragmentActivity context, List<ExamData> myDataset, ArrayList<MarketData> market,String token, boolean parent) {
        //Assign values
        this.token = token;
        mFragment = fragment;
        mData = myDataset;
        this.parent = parent;
        this.market = market;
        mContext = context;

        facit = Typeface.createFromAsset(context.getAssets(), "Fonts/FacitWeb.ttf");
        gotham = Typeface.createFromAsset(context.getAssets(), "Fonts/GothamRnd-Book.otf");


    }

    /**
     * Rewrites the exam at pos to status 5 with the given date and records the old status for the
     * colour fade. pos must be a valid mData index and the old status must be 0 to 8, since both
     * colours come from bcol; for example, a row with status 0 fades from #ffb74d to #00BFA5.
     */
    public void change(int pos, String date) {
        //Change data
        Log.d("TAG4", "Called");
        change = true;
        changedPos = pos;
        ExamData temp = mData.get(pos);
        previousStatus = temp.getexamStatus();
        temp.setexamStatus(5);
        temp.setexamDate(date);
        mData.set(pos, temp);
        // Triggers onBindViewHolder for pos, which is where the fade actually starts.
        notifyItemChanged(pos);
    }


    @Override
    public void onClick(final View v) {
        // The header button asks the fragment to open the market, and any exception from the
        // fragment is only printed.
        if (v.getId() == R.id.bMore) {
            //Button onClick
            try {
                mFragment.Adapterrespond("GotoMarket", null);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (v.getTag() instanceof HomeViewHolder) {
            //Card onClick
            HomeViewHolder temp = (HomeViewHolder) v.getTag();
            // Exam cards tag cvList with their holder, so this is the position written by that
            // holder's last bind.
            final int position = temp.position;
            // Positions past mData.size() have no ExamData, so they are excluded before any mData
            // lookup.
            if (getItemViewType(position) != 3) {
                int type = mData.get(position).getexamStatus();

                // Every destination gets the same exam fields plus the adapter position, token and
                // parent flag, and the Instruction branches also add type and test flags.
                final Bundle bundle = new Bundle();
                bundle.putString("time", mData.get(position).gettestTime());
                bundle.putString("testID", mData.get(position).gettestID());
                bundle.putString("examName", mData.get(position).getexamName());
                bundle.putString("syllabus", mData.get(position).getsyllabus());
                bundle.putString("starttime", mData.get(position).getstarttime());
                bundle.putString("endtime", mData.get(position).getendtime());
                bundle.putInt("position", position);
                bundle.putString("token", token);
                bundle.putBoolean("parent", parent);
                // The tapped card's layout is the shared element named "Title", so the transition
                // grows from that card.
                final ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation(mContext, temp.cvList, "Title");
                // Status picks the destination: 0 opens Instruction with type 0 and test 0; 2 or 4
                // gives type 0 and test 1, started for a result; 6 or 8 gives type 1 and test 1; 1
                // or 3 opens Analysis; 5 or 7 gives type 1 and test 0. Any other status does
                // nothing.
                if (v.getId() == R.id.card_view && type == 0) {
                    //Take to InstructionActivity
                    final Intent intent = new Intent(mContext, InstructionActivity.class);
                    bundle.putInt("type", 0);
                    bundle.putInt("test", 0);
                    intent.putExtras(bundle);

                    // The launch is posted 200 ms later on the main thread; intent and options are
                    // final so the Runnable can capture them.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ActivityCompat.startActivity(mContext, intent, options.toBundle());
                        }
                    }, 200);
                } else if (v.getId() == R.id.card_view && (type == 2 || type == 4)) {
                    //Take to InstructionActivity
                    final Intent intent = new Intent(mContext, InstructionActivity.class);
                    bundle.putInt("type", 0);
                    bundle.putInt("test", 1);
                    intent.putExtras(bundle);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // Started through the fragment with request code 0 so that the
                                // fragment receives the result; errors are printed, not rethrown.
                                EvrovikFunctions.startActivityForResult(mFragment, intent, 0, options.toBundle());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 200);
                } else if (v.getId() == R.id.card_view && (type == 6 || type == 8)) {
                    //Take to InstructionActivity
                    final Intent intent = new Intent(mContext, InstructionActivity.class);
                    bundle.putInt("type", 1);
                    bundle.putInt("test", 1);
                    intent.putExtras(bundle);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            ActivityCompat.startActivity(mContext, intent, options.toBundle());
                        }
                    }, 200);
                } else if (v.getId() == R.id.card_view && (type == 1 || type == 3)) {
                    //Take to AnalysisActivity
                    final Intent intent = new Intent(mContext, AnalysisActivity.class);
                    intent.putExtras(bundle);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ActivityCompat.startActivity(mContext, intent, options.toBundle());
                        }
                    }, 200);
                } else if (v.getId() == R.id.card_view && (type == 5 || type == 7)) {
                    //Take to InstructionActivity
                    final Intent intent = new Intent(mContext, InstructionActivity.class);
                    bundle.putInt("type", 1);
                    bundle.putInt("test", 0);
                    intent.putExtras(bundle);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ActivityCompat.startActivity(mContext, intent, options.toBundle());
                        }
                    }, 200);
                }
            }
        }
    }


    @Override
    public int getItemViewType(int position) {
        // Example with 3 exams and 4 market items: positions 0 to 2 follow the status (-1 gives 0,
        // -2 gives 2, anything else 1), position 3 equals mData.size() and gives header type 0,
        // and positions 4 to 6 give market type 3.
        return position > mData.size() ? 3 : (position == mData.size() || mData.get(position).getexamStatus() == -1) ? 0 : mData.get(position).getexamStatus() == -2 ? 2 : 1;
    }

    @Override
    public int getItemCount() {
        // The header shares its position with market index 0, so the total is exams plus market
        // items with no extra slot added for the header.
        return mData.size()+ market.size();
    }



    @Override
    public void onBindViewHolder(final HomeViewHolder holder, int position) {
        ///Populate contents
        holder.position = position;
        // The cast requires a StaggeredGridLayoutManager; market cards take a single column while
        // every other type spans the full width.
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        int type;
        type = getItemViewType(position);
        if (type == 3) {
            layoutParams.setFullSpan(false);
        } else {
            layoutParams.setFullSpan(true);
        }
        if (type == 1) {

            holder.tvTitle.setText(mData.get(position).getexamName());
            holder.tvTitle.setTypeface(facit);

            holder.tvMonth.setText(mData.get(position).getMonth());
            holder.tvDate.setText(mData.get(position).getDate());

            holder.tvWindow.setText(mData.get(position).getexamDate());
            holder.tvWindow.setTypeface(facit);

            // Only the row named by change() animates, and only once: clearing the flags stops a
            // later rebind of the same row from replaying the fade.
            if (change && position == changedPos) {
                ObjectAnimator objectAnimators = ObjectAnimator.ofObject(holder.ivIcon, "backgroundColor",
                        new ArgbEvaluator(), Color.parseColor(bcol[previousStatus]),
                        Color.parseColor(bcol[mData.get(position).getexamStatus()]));
                objectAnimators.setDuration(2000);
                objectAnimators.start();
                change = false;
                changedPos = -1;
            }

            // The final colour is set directly so rows that are not animating, including recycled
            // holders, show their current status.
            holder.ivIcon.setBackgroundColor(Color.parseColor(bcol[mData.get(position).getexamStatus()]));


            holder.cvList.setTag(holder);
            holder.cvList.setOnClickListener(this);
        } else if (type == 0) {
            // Type 0 covers both exam rows with status -1, which show a plain title with no
            // button, and the header at mData.size(), which takes its title from market item 0 and
            // shows the More button.
            if (position < mData.size()) {
                holder.bMore.setVisibility(View.GONE);
                holder.cardtitle.setText(mData.get(position).getexamName());
                holder.cardtitle.setTypeface(gotham);
            } else {
                holder.cardtitle.setText(market.get(position - mData.size()).getexamname());
                holder.cardtitle.setTypeface(gotham);
                holder.bMore.setVisibility(View.VISIBLE);
                holder.bMore.getBackground().setColorFilter(Color.parseColor("#4caf50"), PorterDuff.Mode.SRC_ATOP);
                holder.bMore.setTag(position);
                holder.bMore.setOnClickListener(this);
            }
        } else if (type == 2) {
            holder.tvhatch.setTypeface(gotham);

        } else if (type == 3) {


            // k starts at 1 here, because market index 0 is consumed by the header at position
            // mData.size().
            int k = position - mData.size();
            // Only visibility 1 shows the card; any other value hides its content but the grid
            // slot remains.
            if (market.get(k).getVisibility()== 1) {
                holder.cvMarket.setVisibility(View.VISIBLE);
                holder.title.setText(market.get(k).getSeriesname());
                holder.title.setTypeface(facit);
                holder.description.setText(market.get(k).getname());
                holder.ratings.setRating((float) (market.get(k).getratings()));
                Integer price = market.get(k).getPrice();
                String text;
                // Zero and negative prices both read FREE, while 250, for example, reads Rs.250.
                if (price > 0)
                    text = "Rs." + Integer.toString(price);
                else
                    text = "FREE";
                holder.price.setText(text);

                // The card gets an Integer tag rather than its holder, so onClick's HomeViewHolder
                // branch does not handle it.
                holder.cvMarket.setTag(position);
                holder.cvMarket.setOnClickListener(this);
            }

            else     holder.cvMarket.setVisibility(View.GONE);
        }


    }


    /**
     * Decodes a market item's image off the main thread and then sets it on the holder's ivImage.
     * The holder's position must lie past mData.size(), and if the holder is rebound meanwhile the
     * bitmap still goes to it.
     */
    public class LongTimeConsumingOperation extends AsyncTask<HomeViewHolder, Integer, HomeViewHolder> {

        Bitmap mIcon = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected HomeViewHolder doInBackground(HomeViewHolder... params) {

            // Same index arithmetic as the market branch of onBindViewHolder.
            int k = params[0].position - mData.size();

            try {
                //Short delay before decoding the image
                Thread.sleep(50);

                try {
                    // Decoding repeats until BitmapFactory returns a bitmap, since decodeFile
                    // returns null when the file cannot be decoded.
                    while (mIcon == null) {
                        mIcon = BitmapFactory.decodeFile((market.get(k).getImage()));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return params[0];
        }


        @Override
        protected void onPostExecute(HomeViewHolder result) {


            super.onPostExecute(result);

            // onPostExecute runs on the main thread, so setting the view's bitmap is allowed here.
            result.ivImage.setImageBitmap(mIcon);

        }
    }

    @Override
    public HomeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        //Assign a layout depending on the view type
        HomeViewHolder vh = null;
        if (viewType == 1) {
//Assign card to view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gv_testscard, parent, false);
            // The view type is stored as the tag so that HomeViewHolder's constructor can pick
            // which widgets to look up.
            v.setTag(viewType);
            vh = new HomeViewHolder(v);
        } else if (viewType == 0) {
//Assign cardinitial to view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gv_testscard_initial, parent, false);
            v.setTag(viewType);
            vh = new HomeViewHolder(v);
        } else if (viewType == 2) {
//Assign hatch card to view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gv_hatch, parent, false);
            v.setTag(viewType);
            vh = new HomeViewHolder(v);
        } else {
//Assign market to view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_market_grid, parent, false);
            v.setTag(viewType);
            vh = new HomeViewHolder(v);
        }


        return vh;
    }


}
