/*
 * Loads the URL from the "intentUrl" extra into a JavaScript-enabled WebView. A custom client
 * decides where each link opens. Back steps through the page history before closing the screen.
 */
package cn.valrano.shop;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends AppCompatActivity {

    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_webview);

        Intent intent = getIntent();
        // Null when the extra is absent; it is passed straight to loadUrl.
        String url = intent.getStringExtra("intentUrl");
        mWebView = findViewById(R.id.activity_main_webview);
        mWebView.setWebViewClient(new HuopuAppWebViewClient());
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * URLs on the server also open in a new EmptyActivity. Any other URL goes to an outside app
     * through ACTION_VIEW and is not loaded here; with no app to take it, nothing opens.
     */
    public class HuopuAppWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This is a plain prefix match, so any URL that begins with the server string counts
            // as a server URL.
            if (url.startsWith(Constants.getSERVER())) {
                Intent intent = new Intent(view.getContext(), EmptyActivity.class);
                intent.putExtra("intentUrl", url);
                view.getContext().startActivity(intent);
                // Returning false lets this WebView load the same URL too, so the page shows both
                // here and in the new EmptyActivity.
                return false;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Returning true stops this WebView from loading the non-server URL.
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; the activity closes only when there is no page
        // left to go back to.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        // Skips the default back handling when the activity is already finishing.
        if (!isFinishing()) {
            super.onBackPressed();
        }
    }
}
