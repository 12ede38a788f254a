package cn.valrano.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

/**
 * J3's visit routing: where the shell sends the locations its page proposes (links, scripts),
 * HTTP errors and load errors, all coming from the WebView's own client events.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitRoutingTest extends ShellTestCase {

    private EmptyActivity shell;
    private WebView web;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        shell = AppFixture.startShell(server + "/merchant/products");
        web = AppFixture.webView();
        client = shadowOf(web).getWebViewClient();
    }

    @Test
    public void serverPagesOpenInShell() {
        Intent page = propose(server + "/merchant/products/7");
        assertEquals(EmptyActivity.class.getName(), ShellSupport.started(page));
        assertEquals(server + "/merchant/products/7", page.getStringExtra("intentUrl"));
        assertEquals("visible", page.getStringExtra(BaseActivity.VISIBLE));
        assertEquals("gone", propose(server + "/merchant/orders").getStringExtra(BaseActivity.VISIBLE));
        assertEquals("gone", propose(server + "/merchant/dashboard").getStringExtra(BaseActivity.VISIBLE));
        Intent desk = propose(server + "/merchant/desks/12/edit");
        assertEquals(server + "/merchant/desks/12/edit", desk.getStringExtra("intentUrl"));
        assertNull(desk.getStringExtra(BaseActivity.VISIBLE));

        // the settings page is told the printers' link states
        assertEquals("gone", propose(server + "/merchant/setting").getStringExtra(BaseActivity.VISIBLE));
        assertEquals("window.localStorage.setItem(\"usb_printer_status\",\"" + PrintSettingActivity.USB_CONNECTED_STATUS + "\");",
                AppFixture.lastJs());
    }

    @Test
    public void printerConfigsOpenPrinterManager() {
        Intent printers = propose(server + "/merchant/printer_configs");
        assertEquals(PrintManagerActivity.class.getName(), ShellSupport.started(printers));
        assertEquals(server + "/merchant/products", printers.getStringExtra("intentUrl"));
    }

    @Test
    public void outsidePagesLeaveTheShell() {
        Intent eleme = propose("https://h5.ele.me/shop/1");
        assertEquals(WebViewActivity.class.getName(), ShellSupport.started(eleme));
        assertEquals("https://h5.ele.me/shop/1", eleme.getStringExtra("intentUrl"));

        Intent wechat = propose(server + "/wechat/index");
        assertEquals(Intent.ACTION_VIEW, wechat.getAction());
        assertEquals(Uri.parse(server + "/wechat/index"), wechat.getData());
        assertTrue((wechat.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Intent other = propose("https://example.org/help");
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals(Uri.parse("https://example.org/help"), other.getData());
    }

    @Test
    public void errorsOfThePage() {
        client.onReceivedHttpError(web, mainFrame(server + "/merchant/products"), status(500));
        assertNull(shadowOf(shell).getNextStartedActivity());
        client.onReceivedHttpError(web, mainFrame(server + "/merchant/products"), status(401));
        assertEquals(server + "/users/new", shadowOf(shell).getNextStartedActivity().getStringExtra("intentUrl"));

        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", server + "/merchant/products");
        assertEquals(ErrorActivity.class.getName(), ShellSupport.started(shadowOf(shell).getNextStartedActivity()));
    }

    private Intent propose(String url) {
        assertTrue(client.shouldOverrideUrlLoading(web, url));
        return shadowOf(shell).getNextStartedActivity();
    }

    private static WebResourceResponse status(int code) {
        return new WebResourceResponse("text/html", "utf-8", code, "status", Collections.emptyMap(), null);
    }

    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
