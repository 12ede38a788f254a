/*
 * Checks how MTSpider turns a cookie string into the platform client's parameters, stores it and
 * starts MTOrderService. Two tests drive MTTokenActivity: cookies set on its WebView's URL plus a
 * manual page-finished call bring up a consent dialog, and the chosen button decides whether the
 * session is kept. The others call initCookie and init directly. setUp resets the app, the spider
 * singleton and the list of started services, so each test checks only the service starts that it
 * causes.
 */
package cn.valrano.shop.meituan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.CookieManager;
import android.webkit.WebView;

import cn.valrano.shop.AppFixture;
import cn.valrano.shop.Application;
import cn.valrano.shop.Constants;
import cn.valrano.shop.EmptyActivity;
import cn.valrano.shop.R;
import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.utils.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class MTSpiderTest {

    /**
     * Only the token, account and shop items matter: a cookie without wmPoiId is ignored, and
     * region_id shows that other items are kept as parameters too.
     */
    private static final String SESSION = "token=tk-1; acctId=7001; wmPoiId=8001; region_id=1000310100";

    private Application app;

    @Before
    public void setUp() {
        AppFixture.freshProcess();
        app = (Application) RuntimeEnvironment.getApplication();
        // A fixed address; the tests only compare URLs and never connect to it.
        Constants.setMTServer("http://127.0.0.1:3001");
        // the services Application.onCreate starts are not this test's
        shadowOf(app).clearStartedServices();
        // Without this, the spider would carry its init and cookie over from an earlier test.
        MTSpider.instance = null;
    }

    /** J39: openMT's screen loads the platform page; its session cookie brings the consent dialog; yes starts the sync. */
    @Test
    public void openMTAsksConsentForTheSessionCookieAndStartsSync() throws Exception {
        // a shop signed in before: once a page of the shell has loaded, the shell readies the spider
        DataBaseOpenHelper db = DataBaseOpenHelper.getInstance(app);
        db.AddClass(1, "S001");
        db.AddClass(2, "tk-shop");
        ShopServer shop = AppFixture.startShop();
        EmptyActivity shell = AppFixture.startShell(Constants.getSERVER() + "/merchant/dashboard");
        // (read at its start; the rows go, so no later test finds a shop signed in)
        db.DeleteClass(1);
        db.DeleteClass(2);
        // Robolectric's WebView loads nothing, so the page-finished event the shell acts on is
        // fired by hand.
        shadowOf(AppFixture.webView()).getWebViewClient().onPageFinished(AppFixture.webView(), Constants.getSERVER() + "/merchant/dashboard");
        // The shell has already read the shop's rows, so the server is no longer needed.
        shop.stop();
        shell.openMT();
        Intent opened = shadowOf(shell).getNextStartedActivity();
        MTTokenActivity activity = Robolectric.buildActivity(MTTokenActivity.class, opened).setup().get();
        // Clears what the shell started, so the next service checked is the one consent starts.
        shadowOf(app).clearStartedServices();
        WebView webView = activity.findViewById(R.id.webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The activity loads the platform root, with a trailing slash, from the server set in
        // setUp.
        assertEquals("http://127.0.0.1:3001/", url);

        // Each setCookie call adds one item for the URL; all three are needed for a whole session.
        CookieManager.getInstance().setCookie(url, "token=tk-1");
        CookieManager.getInstance().setCookie(url, "acctId=7001");
        CookieManager.getInstance().setCookie(url, "wmPoiId=8001");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // Runs the work the page event posted, which is what shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Saying yes both starts the sync service and closes the screen.
        assertEquals(MTOrderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The cookie's items are in the client's parameters at once.
        assertEquals("8001", MTAppClient.getInstance().getCookieParams().get("wmPoiId"));
    }

    /** J39 declined: the session the page signed in with is neither kept nor used. */
    @Test
    public void declinedConsentKeepsNoSession() {
        // The spider is initialised with nothing stored, so init starts no sync here.
        MTSpider.getInstance().init(app);
        MTTokenActivity activity = Robolectric.buildActivity(MTTokenActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        CookieManager.getInstance().setCookie(url, "token=tk-1");
        CookieManager.getInstance().setCookie(url, "acctId=7001");
        CookieManager.getInstance().setCookie(url, "wmPoiId=8001");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idle();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // Declining stores no cookie and sets no token parameter.
        assertNull(PreferencesUtils.getString(app, MTPreferenceKey.COOKIE));
        assertNull(MTAppClient.getInstance().getCookieParams().get("token"));
        shadowOf(app).clearStartedServices();
        // A second init, with nothing stored, still starts no service.
        MTSpider.getInstance().init(app);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cookieWithoutTheWholeSessionIsIgnored() {
        boolean[] called = {false};
        // wmPoiId is missing, so the callback is never called, not even with false, and nothing is
        // stored.
        MTSpider.getInstance().initCookie("token=tk-1; acctId=7001", ok -> called[0] = true);
        assertFalse(called[0]);
        assertNull(PreferencesUtils.getString(app, MTPreferenceKey.COOKIE));
    }

    @Test
    public void cookieItemsBecomeParamsAndTheCookieIsKept() {
        MTSpider.getInstance().init(app);
        boolean[] called = {false};
        // Extra items are kept: "flag" has no "=" and is dropped, "sig=YQ==" splits at its first
        // "=", and "empty=" gives an empty value.
        MTSpider.getInstance().initCookie("lasttoken=old; " + SESSION + "; flag; sig=YQ==; empty=", ok -> called[0] = ok);
        assertTrue(called[0]);
        Map<String, String> params = MTAppClient.getInstance().getCookieParams();
        assertEquals("tk-1", params.get("token"));
        assertEquals("old", params.get("lasttoken"));
        assertEquals("1000310100", params.get("region_id"));
        assertFalse(params.containsKey("flag"));
        assertEquals("YQ==", params.get("sig"));
        assertEquals("", params.get("empty"));
        // The stored cookie is the whole string as passed, dropped items included.
        assertEquals("lasttoken=old; " + SESSION + "; flag; sig=YQ==; empty=", PreferencesUtils.getString(app, MTPreferenceKey.COOKIE));
    }

    @Test
    public void keptCookieRestartsSyncUntilCleared() {
        MTSpider.getInstance().init(app);
        MTSpider.getInstance().initCookie(SESSION, null);
        // A second init finds the stored cookie and starts the sync.
        MTSpider.getInstance().init(app);
        assertEquals(MTOrderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Keeps the live map, which clearCachedCookie empties in place, so the same reference
        // shows it.
        Map<String, String> params = MTAppClient.getInstance().getCookieParams();
        MTSpider.getInstance().clearCachedCookie();
        assertTrue(params.isEmpty());
        // With the cookie cleared, init starts nothing.
        MTSpider.getInstance().init(app);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
