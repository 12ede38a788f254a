package cn.valrano.shop;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import cn.valrano.shop.seconddisplay.SecondDisplayService;

import com.alibaba.fastjson.JSON;
import com.basecamp.turbolinks.TurbolinksSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.ShopServer;

/**
 * What the tests of the app's jobs share: the stand-in back office the app is pointed at, and the
 * web shell started the way Android starts it, whose page is played by calling the bridge.
 */
public final class AppFixture {

    private AppFixture() {
    }

    /**
     * Starts the stand-in shop server on a free loopback port and makes it the app's server.
     */
    public static ShopServer startShop() throws Exception {
        ShopServer shop = new ShopServer(JSON.parseObject(new String(
                Files.readAllBytes(Paths.get("stubs/server/shop-data.json")), StandardCharsets.UTF_8)));
        shop.start(0);
        Constants.saveSERVER(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + shop.port());
        return shop;
    }

    /**
     * Starts EmptyActivity on url, with its second-display service bound for real.
     */
    public static EmptyActivity startShell(String url) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // the shell's statics as a new process has them (an earlier test's screens leave theirs)
        BaseActivity.activity = null;
        BaseActivity.isActive = true;
        // a device's shared storage is mounted; the media folders and the uuid file live there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SecondDisplayService service = Robolectric.setupService(SecondDisplayService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SecondDisplayService.class), service.onBind(null));
        Intent intent = new Intent(app, EmptyActivity.class).putExtra("intentUrl", url);
        EmptyActivity activity = Robolectric.buildActivity(EmptyActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The web shell's WebView, where the page would run.
     */
    public static WebView webView() {
        return TurbolinksSession.getDefault(RuntimeEnvironment.getApplication()).getWebView();
    }

    /**
     * The last script the app handed to the page.
     */
    public static String lastJs() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    /**
     * Runs the main looper until cond holds, or fails after timeoutMs (work on other threads
     * posts its results there).
     */
    public static void waitFor(java.util.function.BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
