/*
 * Lays out a vertical list in which each exam takes two rows: an even position shows a title card
 * with the exam name, and the odd position after it holds a horizontal list of that exam's test
 * series, run by MarketAdapter. A row's view type is its position, and both onCreateViewHolder and
 * the MarketHolder constructor branch on its parity, the constructor reading it back from the
 * view's tag. Row pos maps to exam pos / 2, so examNames and exam_testseries must have the same
 * length and order.
 */
package com.evrovik.market;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovik.Evrovik.R;
import com.evrovik.data.MarketData;
import com.evrovik.landing.MarketAdapter;

import java.util.ArrayList;

public class FullMarketAdapter extends RecyclerView.Adapter<FullMarketAdapter.MarketHolder> {
    private FragmentActivity activity;
    private ArrayList<String> examNames;
    private ArrayList<ArrayList<MarketData>> exam_testseries;

    public FullMarketAdapter(FragmentActivity activity,ArrayList<String> examNames,ArrayList<ArrayList<MarketData>> exam_testseries) {
        this.activity=activity;
        this.examNames=examNames;
        this.exam_testseries=exam_testseries;

    }

    @Override
    public int getItemCount() {
        // Two rows per exam: 3 exams give 6 rows, positions 0 to 5.
        return examNames.size()*2;

    }

    @Override
    public int getItemViewType(int pos) {
        // Each position is its own view type, so the parity, and with it the layout to inflate,
        // reaches onCreateViewHolder.
        return pos;
    }

    @Override
    public void onBindViewHolder(final MarketHolder viewHolder, int pos) {
        int type=getItemViewType(pos);

        if(type%2!=0){
        // Odd row: pos 3 takes exam_testseries.get(1), the series of the exam titled on row 2; a
        // new MarketAdapter and layout manager are built on every bind.
        MarketAdapter marketAdapter=new MarketAdapter(activity,exam_testseries.get(pos/2));
        StaggeredGridLayoutManager sglm=new StaggeredGridLayoutManager(1,StaggeredGridLayoutManager.HORIZONTAL);
        sglm.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        viewHolder.rvSlidingMarket.setItemAnimator(new DefaultItemAnimator());
        viewHolder.rvSlidingMarket.setLayoutManager(sglm);
        viewHolder.rvSlidingMarket.setAdapter(marketAdapter);
        }
        else{
            viewHolder.bmore.setVisibility(View.GONE);
            // Even row: pos 2 titles its card with examNames.get(1).
            viewHolder.tvExamName.setText(examNames.get(pos / 2));

        }
    }
    public class MarketHolder extends RecyclerView.ViewHolder {
        protected TextView tvExamName;
        protected RelativeLayout rlinitial;
        protected Button bmore;
        protected RecyclerView rvSlidingMarket;

        public MarketHolder(View itemView) {
            super(itemView);
            // The tag set in onCreateViewHolder carries the view type; only the views of that
            // row's layout are looked up, so the other fields stay null.
            int pos = (Integer) itemView.getTag();
            if (pos % 2 != 0) {
                rvSlidingMarket = (RecyclerView) itemView.findViewById(R.id.rvslidingMarket);
            }
            else{
                rlinitial =(RelativeLayout)itemView.findViewById(R.id.rltest_card_initial);
                tvExamName = (TextView) itemView.findViewById(R.id.cardtitle);

                bmore = (Button) itemView.findViewById(R.id.bMore);

            }
        }
    }

    public MarketHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {
        View itemView;
        MarketHolder vh=null;

        if(viewType%2==0) {
            itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.gv_testscard_initial, viewGroup, false);
            itemView.setTag(viewType);
            vh = new MarketHolder(itemView);
        }
        else{
            itemView=LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.rv_sliding_market,viewGroup,false);
            itemView.setTag(viewType);
            vh = new MarketHolder(itemView);
        }
        return vh;
    }

}
