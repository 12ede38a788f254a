package com.basecamp.turbolinks;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * Stand-in for the Turbolinks Android library's session: one WebView, shared by the activities
 * that show the web back office, moved into the {@link TurbolinksView} of whichever activity
 * visits a location. The WebView's own client events are handed to that activity's
 * {@link TurbolinksAdapter}: page finished (then visit completed), a load error, an HTTP error
 * status of the page, a reload in place (page invalidated), and every navigation the page starts
 * itself, which is proposed to the adapter instead of being loaded here.
 */
public class TurbolinksSession {

    public static final String ACTION_ADVANCE = "advance";
    private static final String TAG = "TurbolinksSession";

    private static TurbolinksSession defaultInstance;
    private static boolean debugLoggingEnabled;

    private final Context applicationContext;
    private final MutableContextWrapper webViewContext;
    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Activity activity;
    private TurbolinksAdapter adapter;
    private TurbolinksView turbolinksView;
    private boolean pullToRefreshEnabled = true;

    // the location of the last visit, and how its load went
    private String location;
    private boolean visitFinished;
    private boolean visitFailed;

    @SuppressLint("SetJavaScriptEnabled")
    private TurbolinksSession(Context applicationContext) {
        this.applicationContext = applicationContext;
        this.webViewContext = new MutableContextWrapper(applicationContext);
        this.webView = new WebView(webViewContext);
        // on a device, making a WebView is what lets the app use CookieSyncManager.getInstance()
        CookieSyncManager.createInstance(applicationContext);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new SessionClient());
    }

    /**
     * The session of this application, made on first use.
     */
    public static TurbolinksSession getDefault(Context context) {
        Context app = context.getApplicationContext();
        if (defaultInstance == null || defaultInstance.applicationContext != app) {
            defaultInstance = new TurbolinksSession(app);
        }
        return defaultInstance;
    }

    public static void setDebugLoggingEnabled(boolean enabled) {
        debugLoggingEnabled = enabled;
    }

    /**
     * This stand-in has no pull-to-refresh gesture; the setting is only kept.
     */
    public TurbolinksSession setPullToRefreshEnabled(boolean enabled) {
        pullToRefreshEnabled = enabled;
        return this;
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public WebView getWebView() {
        return webView;
    }

    public TurbolinksSession activity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public TurbolinksSession adapter(TurbolinksAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public TurbolinksSession view(TurbolinksView view) {
        this.turbolinksView = view;
        return this;
    }

    /**
     * Shows the session's WebView in the given view and loads the location there. May be called
     * from any thread (the page's bridge calls come on a background thread).
     */
    public void visit(final String location) {
        // In this stub a null activity or view is skipped and a null adapter only silences the
        // callbacks; the library's visit throws IllegalArgumentException when any of the three is
        // unset.
        final Activity visitActivity = activity;
        final TurbolinksView visitView = turbolinksView;
        runOnMainThread(() -> {
            log("visit " + location);
            if (visitActivity != null) {
                webViewContext.setBaseContext(visitActivity);
            }
            if (visitView != null) {
                visitView.attachWebView(webView);
            }
            this.location = location;
            visitFinished = false;
            visitFailed = false;
            // In this stub every visit reloads the page. The library loads only its first,
            // cold-boot visit this way and makes later visits through the page's Turbolinks
            // script.
            webView.loadUrl(location);
        });
    }

    /**
     * Calls a function of the page: {@code functionName(param, ...)}, strings quoted for JavaScript.
     */
    public void runJavascript(final String functionName, final Object... params) {
        StringBuilder js = new StringBuilder(functionName).append('(');
        for (int i = 0; params != null && i < params.length; i++) {
            if (i > 0) js.append(',');
            Object p = params[i];
            if (p == null) {
                js.append("null");
            } else if (p instanceof Number || p instanceof Boolean) {
                js.append(p);
            } else {
                js.append(JSONObject.quote(p.toString()));
            }
        }
        final String script = js.append(')').toString();
        runOnMainThread(() -> {
            log("runJavascript " + script);
            webView.evaluateJavascript(script, null);
        });
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private void log(String msg) {
        if (debugLoggingEnabled) {
            Log.d(TAG, msg);
        }
    }

    private class SessionClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // the page shown, reloaded in place
            if (visitFinished && url != null && url.equals(location)) {
                log("pageInvalidated " + url);
                visitFinished = false;
                visitFailed = false;
                if (adapter != null) adapter.pageInvalidated();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            log("onPageFinished " + url);
            if (adapter == null) return;
            adapter.onPageFinished();
            if (!visitFailed && !visitFinished) {
                visitFinished = true;
                adapter.visitCompleted();
            }
        }

        // the WebView calls this form for errors of the page itself (not of its sub-resources)
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            log("onReceivedError " + errorCode + " " + failingUrl);
            visitFailed = true;
            if (adapter != null) adapter.onReceivedError(errorCode);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (!request.isForMainFrame()) return;
            log("requestFailedWithStatusCode " + response.getStatusCode());
            visitFailed = true;
            if (adapter != null) adapter.requestFailedWithStatusCode(response.getStatusCode());
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // a server redirect of the visit loads in place
            if (request.isRedirect()) return false;
            return propose(request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return propose(url);
        }

        private boolean propose(String url) {
            if (adapter == null) return false;
            log("visitProposedToLocationWithAction " + url);
            adapter.visitProposedToLocationWithAction(url, ACTION_ADVANCE);
            return true;
        }
    }
}
