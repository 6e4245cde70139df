/*
 * Builds the full market screen from a JSON array passed in the fragment's "Market" argument.
 * onCreateView parses it, points imagePath at the app-private imageDir folder and then calls
 * getData, which walks the exams and calls loadData for each one's test series. loadData turns
 * each readable series entry into a MarketData carrying the local path its image will be saved
 * under, and starts the image downloads through ImageDownloader. The exam names and series lists
 * collected feed a FullMarketAdapter shown in a vertical list.
 */
package com.evrovik.market;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.evrovik.Evrovik.R;
import com.evrovik.data.MarketData;
import com.evrovik.model.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullMarketFragment extends Fragment {
    private ArrayList<ArrayList<MarketData>> exam_testseries;
    private ArrayList<String> examname;
    private JSONArray marketJSON;
    private String imagePath;
    Context appContext;

    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_full_market, container, false);
        Bundle args = getArguments();
        appContext = getActivity().getApplicationContext();
        ContextWrapper cw = new ContextWrapper(appContext);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        imagePath = directory.getAbsolutePath() + "/";
        try {
            // If parsing fails, marketJSON stays null; getData then catches the resulting
            // exception with both lists still empty, so the screen shows no rows.
            marketJSON=new JSONArray(args.getString("Market"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ProgressBar pbspinner=(ProgressBar)rootView.findViewById(R.id.progressBar);
        RecyclerView rvMarket=(RecyclerView)rootView.findViewById(R.id.rvMarket);
        pbspinner.setVisibility(ProgressBar.GONE);
        // Runs only after appContext and imagePath are set, since loadData builds image paths from
        // imagePath and passes appContext to ImageDownloader.
        getData();
        FullMarketAdapter fAdapter=new FullMarketAdapter(getActivity(),examname,exam_testseries);
        LinearLayoutManager llm=new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rvMarket.setLayoutManager(llm);
        rvMarket.setItemAnimator(new DefaultItemAnimator());
        rvMarket.setAdapter(fAdapter);

        return rootView;
    }
    void getData() {
        try {
            exam_testseries = new ArrayList<>();
            examname = new ArrayList<>();
            for (int i = 0; i < marketJSON.length(); i++) {
                JSONObject market;
                try {
                    // A market entry missing test_series, name or exam_code throws JSONException
                    // here and is skipped, so it adds neither a name nor a list.
                    market = marketJSON.getJSONObject(i);
                    JSONArray testseries = market.getJSONArray("test_series");
                    ArrayList<MarketData> mData = loadData(testseries, market.getString("name"), market.getString("exam_code"));
                    // An exam whose entries all failed to parse yields an empty list, which is
                    // left out here.
                    if (mData.size() != 0)
                        exam_testseries.add(mData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public ArrayList<MarketData> loadData(JSONArray test_series, String exam_name, String exam_code) {
        ArrayList<MarketData> market = new ArrayList<>();
        if (test_series != null) {
            List<String> imageUrls = new ArrayList<>();

            for (int i = 0; i < test_series.length(); i++) {
                try {
                    // A missing key or wrong type in one entry throws JSONException and skips just
                    // that entry; its image URL is not collected either, as imageUrls.add comes
                    // after every read.
                    JSONObject tests = test_series.getJSONObject(i);
                    String insti_id = tests.getString("insti_id");
                    JSONObject data = tests.getJSONObject("info").getJSONObject("private");
                    String image_url = data.getString("image_url");
                    JSONObject institute = data.getJSONObject("Institute");
                    String id = institute.getString("id");
                    String series_name = institute.getString("series_name");
                    String name = institute.getString("name");
                    Double ratings = institute.getDouble("ratings");
                    Integer market_price = institute.getInt("market_price");
                    Integer market_visibility = institute.getInt("market_visibility");
                    // The local name must match the one ImageDownloader.run derives from the URL:
                    // for image_url "/img/a.jpg" both become "exams.example_img_a.jpg" in
                    // imageDir, here from "exams.example/img/a.jpg" and there from the URL's part
                    // after "//".
                    String path = "exams.example" + image_url;
                    path = path.replaceAll("/", "_");
                    imageUrls.add("https://exams.example" + image_url);
                    MarketData mData = new MarketData(id, insti_id, series_name, name, ratings, market_price, market_visibility, exam_name, exam_code, imagePath + path);
                    market.add(mData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The name goes in only with a series list, as getData adds only a non-empty one, so
            // names and lists stay paired.
            if (market.size() > 0)
                examname.add(exam_name);
            // Downloads run on pool threads and loadData returns without waiting, so the files may
            // not exist yet when the rows are first drawn.
            ImageDownloader.addImages(imageUrls, appContext);
        }

        return market;
    }
}
