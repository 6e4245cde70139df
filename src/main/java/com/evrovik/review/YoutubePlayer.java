package com.evrovik.review;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrovik.Evrovik.R;

/**
 * Plays a question's video solution: the YouTube embed page of the "videoID" extra in a WebView.
 */
public class YoutubePlayer extends AppCompatActivity {

    private WebView wvyoutube;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_player);

        String videoID = getIntent().getExtras().getString("videoID");

        wvyoutube = (WebView) findViewById(R.id.wvyoutube);
        // The embed player is a JavaScript page; a WebChromeClient is needed for HTML5 video.
        wvyoutube.getSettings().setJavaScriptEnabled(true);
        wvyoutube.setWebChromeClient(new WebChromeClient());
        wvyoutube.setWebViewClient(new WebViewClient());
        wvyoutube.loadUrl("https://www.youtube.com/embed/" + videoID);
    }

    @Override
    protected void onDestroy() {
        // Stops the playback with the screen.
        wvyoutube.destroy();
        super.onDestroy();
    }
}
