/*
 * WebView client that swallows key presses and, once a page loads, fills its math element with the
 * given TeX text through JavaScript and typesets it with MathJax.
 */
package com.evrovik.model;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrovik.data.EvrovikConstants;

public class WebViewFirstLoad extends WebViewClient {

    String text;

    public WebViewFirstLoad(String text) {
        this.text = text;
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {

        // Returning true for key-down events keeps the WebView from handling them.
        if(event.getAction()==KeyEvent.ACTION_DOWN){
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        // The math element stays hidden until MathJax's queue reaches the last callback, which
        // runs after Typeset, so raw TeX is not shown first.
        view.loadUrl("javascript:document.getElementById('mmlout').innerHTML='';"+
                "document.getElementById('math').style.visibility = 'hidden';"+
                "javascript:document.getElementById('math').innerHTML='" + EvrovikConstants.doubleEscapeTeX(text) + "';" +
                "javascript:MathJax.Hub.Queue(['Typeset',MathJax.Hub]);"+
                "javascript:MathJax.Hub.Queue(function (){"+
                "document.getElementById('math').style.visibility = '';"+
                "});"
        );
    }
}
