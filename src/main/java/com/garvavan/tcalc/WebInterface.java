/*
 * Connects the calculator page's script to MainActivity: registered as JSInterface, its result
 * method can be called from JavaScript and forwards the three result strings to setResultLabels.
 */
package com.garvavan.tcalc;

import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * Proxy Interface to Web calculator defined in assets.
 */
class WebInterface
{

    private MainActivity activity;

    public WebInterface(MainActivity activity)
    {
        this.activity = activity;
    }

    @JavascriptInterface
    public void result(final String free_testosterone, final String bioavailable_testosterone, final String free_testosterone_per)
    {
        Log.d("TAG RESULT", "Result ---- " + free_testosterone + bioavailable_testosterone + " " + free_testosterone_per);
        // JavaScript calls arrive on a WebView background thread, and views may only be touched on
        // the UI thread, so the update is posted through runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                activity.setResultLabels(free_testosterone, bioavailable_testosterone, free_testosterone_per);
            }
        });
    }
}
