package com.evrovik.notification;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrovik.Evrovik.R;
import com.evrovik.analysis.AnalysisActivity;
import com.evrovik.data.NotificationData;
import com.evrovik.data.EvrovikFunctions;
import com.evrovik.model.RecyclerItemClickListener;
import com.evrovik.model.SendNotificationToViewed;
import com.evrovik.services.EvrovikIntentService;
import com.evrovik.view.DividerItemDecoration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragmentView extends Fragment {
    private ArrayList<NotificationData> mNotificationData = new ArrayList<>();
    private NotificationAdapter mAdapter;
    private boolean isparent = false;
    private String token;
    private SendNotificationToViewed comm;
    private String mData;
    private int position = 0;
    private LinearLayoutManager llm;
    private ImageView ivNoNewNotification;
    private AppCompatTextView tvNoNewNotification;
    private ArrayList<String> deleteIDList = new ArrayList<>();

    ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            final String id = mNotificationData.get(viewHolder.getAdapterPosition()).getNotificationID();
            EvrovikIntentService.startActionSendMarkNotification(getActivity(), id);
            comm.respond(mNotificationData.get(viewHolder.getAdapterPosition()));
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    EvrovikFunctions.changeVisibility(getActivity(), id,isparent);
                }
            });
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            mNotificationData.remove(viewHolder.getAdapterPosition());
            if (mNotificationData.size() == 0) {
                ivNoNewNotification.setVisibility(View.VISIBLE);
                tvNoNewNotification.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyItemRemoved(viewHolder.getAdapterPosition());

        }
    };

    private int setNotificationArray(String notificationData, boolean reverse) {
        JSONArray allnotifications = null;
        int count = 0;
        try {
            allnotifications = new JSONArray(notificationData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (allnotifications != null) {
            for (int i = 0; i < allnotifications.length(); i++) {
                JSONObject notification = new JSONObject();
                try {
                    notification = allnotifications.getJSONObject(i);
                } catch (JSONException ignored) {

                }
                if (!notification.isNull("notificationid") && !notification.isNull("notificationType") && !notification.isNull("message") && !notification.isNull("time")) {
                    try {
                        String nID = notification.getString("notificationid");
                        JSONObject data = null;
                        if (!notification.isNull("notificationData"))
                            data = notification.getJSONObject("notificationData");
                        NotificationData nData = new NotificationData(nID, notification.getString("notificationType"), notification.getString("message"), notification.getString("time"), data, notification.getBoolean("isSeen"));
                        if (mNotificationData.size() > 0 ) {
                            if ((Long.parseLong(nID) != Long.parseLong(mNotificationData.get(0).getNotificationID())) && !reverse) {
                                mNotificationData.add(0, nData);
                                count++;
                            } else if ((Long.parseLong(nID) < Long.parseLong(mNotificationData.get(0).getNotificationID())) && reverse) {
                                mNotificationData.add(nData);
                                count++;
                            }
                        } else {
                            mNotificationData.add(0, nData);
                            count++;
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
        return count;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_notification_view, container, false);
        comm = (SendNotificationToViewed) getActivity();
        Bundle b = getArguments();
        token = b.getString("token");
        isparent = b.getBoolean("parent");
        mData = b.getString("data");
        position = b.getInt("position");

        RecyclerView rvNotificationList = (RecyclerView) rootView.findViewById(R.id.rv_notification);
        ivNoNewNotification = (ImageView) rootView.findViewById(R.id.ivnonotification);
        tvNoNewNotification = (AppCompatTextView) rootView.findViewById(R.id.actvnotification);
        if (position == 0) {
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
            itemTouchHelper.attachToRecyclerView(rvNotificationList);
        }

        ivNoNewNotification.setVisibility(View.GONE);
        tvNoNewNotification.setVisibility(View.GONE);
        llm = new LinearLayoutManager(getActivity());
        rvNotificationList.setLayoutManager(llm);
        rvNotificationList.setItemAnimator(new DefaultItemAnimator());
        rvNotificationList.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        rvNotificationList.setHasFixedSize(true);
        mAdapter = new NotificationAdapter(mNotificationData);
        rvNotificationList.setAdapter(mAdapter);
        changeData(mData,false,position);
        rvNotificationList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity().getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (position >= 0 && position < mNotificationData.size()) {
                    if (mNotificationData.get(position).getType().equals("1") && mNotificationData.get(position).getData() != null) {
                        JSONObject data = mNotificationData.get(position).getData();
                        try {
                            Bundle b = new Bundle();
                            b.putString("examName", data.getString("testname"));
                            b.putString("testID", data.getString("testID"));
                            b.putString("token", token);
                            Intent i = new Intent(getActivity(), AnalysisActivity.class);
                            i.putExtras(b);
                            startActivity(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!mNotificationData.get(position).isSeen()) {
                        final String id = mNotificationData.get(position).getNotificationID();
                        EvrovikIntentService.startActionSendMarkNotification(getActivity(), id);
                        comm.respond(mNotificationData.get(position));
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                EvrovikFunctions.changeVisibility(getActivity(), id,isparent);
                            }
                        });
                        t.setPriority(Thread.MIN_PRIORITY);
                        t.start();
                        mNotificationData.remove(position);
                        if (mNotificationData.size() == 0) {
                            ivNoNewNotification.setVisibility(View.VISIBLE);
                            tvNoNewNotification.setVisibility(View.VISIBLE);
                        }
                        mAdapter.notifyItemRemoved(position);
                    }
                }
            }
        }));


        return rootView;

    }

    private void changeData(String data,boolean reverse,int pagerposition){
        mData = data;
        int countinserted= setNotificationArray(mData,reverse);
        if(mNotificationData.size() == 0 && position == 0){
            ivNoNewNotification.setVisibility(View.VISIBLE);
            tvNoNewNotification.setVisibility(View.VISIBLE);
        }
        else{
            ivNoNewNotification.setVisibility(View.GONE);
            tvNoNewNotification.setVisibility(View.GONE);
        }
        if(position == 1){
            if(mNotificationData.size() == 0){
                mNotificationData.add(new NotificationData("0","NEW", "Test Yourself now!","By Evrovik",null,true));
                if(mAdapter != null){
                    mAdapter.notifyItemInserted(0);
                    llm.scrollToPosition(0);
                }
            }
        }
        if(mAdapter != null && countinserted != 0) {
            if (!reverse) {
                mAdapter.notifyItemRangeInserted(0, countinserted);
                llm.scrollToPosition(0);
            } else {
                if(pagerposition == 0)
                mAdapter.notifyItemRangeInserted(mNotificationData.size() - countinserted -1, countinserted);
                else
                    mAdapter.notifyItemRangeInserted(mNotificationData.size() - countinserted -2, countinserted);
            }
        }
    }

    public void addData(NotificationData notificationData){
        ivNoNewNotification.setVisibility(View.GONE);
        tvNoNewNotification.setVisibility(View.GONE);
        mNotificationData.add(0,notificationData);
        if(mAdapter != null){
            mAdapter.notifyItemInserted(0);
            llm.scrollToPosition(0);
        }

    }
}
