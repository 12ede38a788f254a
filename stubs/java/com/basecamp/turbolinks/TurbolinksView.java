package com.basecamp.turbolinks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Stand-in for the Turbolinks Android library's view: the place in an activity's layout where
 * the session's one WebView is shown. A visit moves the WebView here from wherever it was.
 */
public class TurbolinksView extends FrameLayout {

    public TurbolinksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * In this stub the view only holds the WebView; the library's view also shows a progress
     * indicator and a screenshot during visits.
     */
    void attachWebView(WebView webView) {
        if (webView.getParent() == this) {
            return;
        }
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
