/*
 * Shows the merchant web page in a WebView and collects the session cookie after every page load.
 * Each onPageFinished passes the page's cookies to MTSpider.initCookie, which calls back only once
 * the cookie holds token, acctId and wmPoiId. The first such callback opens a consent dialog.
 * Confirming restarts MTSpider from the saved cookie and starts polling; declining clears the
 * saved cookie and stops the service.
 */
package cn.valrano.shop.meituan;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.valrano.shop.Application;
import cn.valrano.shop.Constants;
import cn.valrano.shop.R;
import cn.valrano.shop.utils.ToastUtils;
import cn.valrano.shop.view.TitleBarView;

public class MTTokenActivity extends AppCompatActivity {

    private static final String TAG = "MTTokenActivity: ";
    WebView webView;
    AlertDialog consentDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mt_token);
        TitleBarView titleBarView = findViewById(R.id.mt_titleBarView);
        titleBarView.setTitleBar("美团外卖",true);
        WebView.setWebContentsDebuggingEnabled(true);
        webView = findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // Requests identify as desktop Chrome on Windows instead of using the device's default
        // WebView user agent.
        webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.135 Safari/537.36");

        // Cached resources are used whenever present, even if expired, and the network is used
        // only on a miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, "shouldOverrideUrlLoading " + url);
                // Only http(s) URLs load in the WebView. Any other scheme returns true, which
                // tells the WebView the load was handled, so those links are ignored.
                if (url.startsWith("http") || url.startsWith("https")) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    return true;
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.i(TAG, "shouldOverrideUrlLoading " + url);
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i(TAG, "onPageStarted " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i(TAG, "onPageFinished");
                // Only cookies that apply to the URL that just finished loading are read.
                String cookie = CookieManager.getInstance().getCookie(url);

                // The callback fires only for a cookie that passed initCookie's checks, and by
                // then that cookie has already been saved.
                MTSpider.getInstance().initCookie(cookie, isSuccess -> {
                    runOnUiThread(()-> {
                        // Later page loads call back again; the non-null dialog keeps the prompt
                        // from appearing more than once per activity.
                        if (consentDialog != null) {
                            return;
                        }
                        // Back presses and outside taps cannot dismiss the dialog, so one of the
                        // two buttons must be chosen.
                        consentDialog = new AlertDialog.Builder(MTTokenActivity.this)
                                .setTitle("授权")
                                .setMessage("确认授权我们获取您的美团外卖订单数据？")
                                .setPositiveButton("确认", (dialog, which) -> {
                                    // Passes the application context, so the context MTSpider
                                    // keeps outlives this activity. init re-reads the saved cookie
                                    // and starts MTOrderService.
                                    MTSpider.getInstance().init(Application.getInstance());
                                    finish();
                                })
                                .setNegativeButton("不需要", (dialog, which) -> {
                                    // Declining removes the saved cookie and MTAppClient's
                                    // parameters, and stops any running service.
                                    MTSpider.getInstance().clearCachedCookie();
                                    MTSpider.getInstance().stopService(MTTokenActivity.this);
                                    ToastUtils.showToast(MTTokenActivity.this, "已取消");
                                    finish();
                                })
                                .setCancelable(false)
                                .create();
                        consentDialog.show();
                    });
                });
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {});
        webView.loadUrl( Constants.MT_PAGE_URL);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back steps through the WebView's history first and leaves the activity only when there
        // is no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
