/*
 * Binds a list of MarketData to a two-column staggered grid of cards. An item whose visibility is
 * -1 becomes a full-width header card showing the exam name. Every other item is a half-width card
 * that is filled in when its visibility is 1 and hidden otherwise. getItemViewType decides the
 * view type, onCreateViewHolder stores it as the inflated view's tag, and MarketHolder reads it
 * back to look up only that layout's views. Each bound visible card starts a background task that
 * waits for the item's image file on disk, then sets the image if the holder still shows the same
 * position.
 */
package com.evrovik.landing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evrovik.Evrovik.R;
import com.evrovik.data.MarketData;

import java.util.ArrayList;

public class MarketAdapter extends RecyclerView.Adapter<MarketAdapter.MarketHolder> implements View.OnClickListener{

    private ArrayList<MarketData> market;
    private Typeface gotham;
    private Typeface facit;

    public MarketAdapter(FragmentActivity activity, ArrayList<MarketData> market) {
        // Both fonts are loaded once per adapter from the app's assets and reused for every bound
        // card.
        facit = Typeface.createFromAsset(activity.getAssets(), "Fonts/FacitWeb.ttf");
        gotham = Typeface.createFromAsset(activity.getAssets(), "Fonts/GothamRnd-Book.otf");
        this.market = market;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        int pos;
        switch (id){
            case R.id.card_view:
                // The card's tag is the adapter position set on it in onBindViewHolder.
                pos = (Integer) v.getTag();
                break;
            default:break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header item and type 1 is any other; onBindViewHolder and
        // onCreateViewHolder branch on the same two values.
        return market.get(position).getVisibility() == -1 ? 0 : 1;
    }

    @Override
    public int getItemCount() { return market.size(); }

    @Override
    public void onBindViewHolder(MarketHolder viewHolder, int position) {
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
        int type = getItemViewType(position);
        // Recorded on the holder so the image task can tell later whether the holder was rebound
        // to another item.
        viewHolder.position = position;
        if (type == 0) {
            //if initial view:
            layoutParams.setFullSpan(true);
            viewHolder.cardtitle.setText(market.get(position).getexamname());
            viewHolder.cardtitle.setTypeface(gotham);
            viewHolder.bMore.setVisibility(View.GONE);
        } else {
            layoutParams.setFullSpan(false);
            // For visibility other than 1, only the card inside the item view is set to GONE.
            if(market.get(position).getVisibility()==1){
                viewHolder.cvMarket.setVisibility(View.VISIBLE);
                new LongTimeConsumingOperation().execute(viewHolder);
                viewHolder.title.setText(market.get(position).getSeriesname());
                viewHolder.title.setTypeface(facit);
                viewHolder.description.setText(market.get(position).getname());
                viewHolder.ratings.setRating((float) market.get(position).getratings());
                Integer price = market.get(position).getPrice();
                String sprice;
                // A positive price shows as "Rs." plus the number, so 250 gives "Rs.250"; zero or
                // a negative price shows "FREE".
                if(price>0) {
                    sprice = "Rs."+Integer.toString(price);
                }
                else {
                    sprice = "FREE";
                }
                viewHolder.price.setText(sprice);
                // The position tag and this adapter as listener let onClick find which card was
                // tapped.
                viewHolder.cvMarket.setTag(position);
                viewHolder.cvMarket.setOnClickListener(this);
            }
            else {
                viewHolder.cvMarket.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public MarketHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gv_testscard_initial, parent, false);
            // The view type reaches the MarketHolder constructor as the view's tag, since the
            // constructor receives only the view.
            v.setTag(viewType);
            return new MarketHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_market_grid, parent, false);
            v.setTag(viewType);
            return new MarketHolder(v);
        }
    }

    public static class MarketHolder extends RecyclerView.ViewHolder{
        protected TextView cardtitle, title, price, description;
        protected ImageView ivImage;
        protected Button bMore;
        protected CardView cvMarket;
        protected int position;
        protected RatingBar ratings;
        public MarketHolder(View v) {
            super(v);
            // Header holders get only cardtitle and bMore, and card holders get the remaining
            // views, so each holder's fields for the other type stay null.
            int type = (Integer) v.getTag();
            if(type ==0){
                //if gridview view:
                cardtitle = (TextView) v.findViewById(R.id.cardtitle);
                bMore=(Button) v.findViewById(R.id.bMore);
            }else{
                //if rv view
                cvMarket=(CardView) v.findViewById(R.id.card_view);
                ivImage = (ImageView) v.findViewById(R.id.ivLogo);
                price=(TextView) v.findViewById(R.id.tvPrice);
                description = (TextView) v.findViewById(R.id.tvDescription);
                title = (TextView) v.findViewById(R.id.tvtitle);
                ratings = (RatingBar) v.findViewById(R.id.rbrating);
            }
        }
    }

    /**
     * Loads the item's image from disk, retrying for up to about 5 s while the download may still
     * be writing it, then shows it if the holder still shows that item.
     */
    public class LongTimeConsumingOperation extends AsyncTask<MarketHolder, Integer, MarketHolder> {
        Bitmap mIcon = null;
        /**
         * Copied from the holder when the task starts; a later bind changes the holder's position
         * but not this value.
         */
        int position;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected MarketHolder doInBackground(MarketHolder ... params) {
            position = params[0].position;
            try {
                Thread.sleep(50);
                try {
                    // A file that never comes or never decodes ends the wait with no bitmap, so
                    // the image tasks queued after this one still run.
                    for (int tries = 0; mIcon == null && tries < 100; tries++) {
                        // The path is the local file path the fragment built for this item.
                        // decodeFile gives null while the file is missing or cannot be decoded,
                        // which keeps the loop going.
                        mIcon = BitmapFactory.decodeFile(market.get(position).getImage());
                        if (mIcon == null)
                            Thread.sleep(50);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The holder is returned even without a bitmap, so onPostExecute may set a null image,
            // clearing any old one.
            return params[0];
        }

        @Override
        protected void onPostExecute(MarketHolder viewHolder) {
            super.onPostExecute(viewHolder);
            // A holder recycled for another item meanwhile waits for that item's own task.
            if (viewHolder.position == position)
                viewHolder.ivImage.setImageBitmap(mIcon);
        }
    }
}
