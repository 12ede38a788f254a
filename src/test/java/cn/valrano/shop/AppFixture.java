/*
 * Robolectric helpers for the app's tests. freshProcess clears static state left by earlier tests,
 * and startShop points the app at a local ShopServer. startShell launches EmptyActivity with its
 * second-display service bound, while webView, lastJs and waitFor let a test inspect the page and
 * wait for background work. freshProcess puts the default server back, so it has to run before
 * startShop or that server is lost.
 */
package cn.valrano.shop;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.networkprinter.NetworkPrintChengbaoService;
import cn.valrano.shop.seconddisplay.SecondDisplayService;
import cn.valrano.shop.usbprinter.USBPrintHelper;
import cn.valrano.shop.utils.FileUtils;
import cn.valrano.shop.utils.SoundMediaPlayer;
import cn.valrano.shop.utils.VoiceUtils;
import cn.valrano.shop.view.TitleBarView;

import com.alibaba.fastjson.JSON;
import com.basecamp.turbolinks.TurbolinksSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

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
     * Puts back the statics and singletons that outlive a test in this JVM (each holding an earlier
     * test's Application or state) as a new process of the app has them.
     */
    public static void freshProcess() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The helper is closed before its static is cleared, so the old database connection is not
        // left open once a later test builds a new helper.
        DataBaseOpenHelper db = ReflectionHelpers.getStaticField(DataBaseOpenHelper.class, "instance");
        if (db != null) {
            db.close();
        }
        for (Class<?> type : new Class<?>[]{DataBaseOpenHelper.class, ACache.class}) {
            // Both classes keep their singleton in a static field named instance. Nulling it means
            // a later call has to build a new one for the current Application.
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.setStaticField(PrintOpera.class, "mPrintOpera", null);
        ReflectionHelpers.setStaticField(SoundMediaPlayer.class, "mInstance", null);
        ReflectionHelpers.setStaticField(VoiceUtils.class, "mInstance", null);
        // A new USBPrintHelper is made by reflection and initialised with this test's Application,
        // so nothing from the earlier helper carries over.
        USBPrintHelper.instance = ReflectionHelpers.callConstructor(USBPrintHelper.class);
        USBPrintHelper.getInstance().init(app);
        BaseActivity.activity = null;
        BaseActivity.isActive = true;
        TitleBarView.backButton = false;
        PrintOpera.printTime = 0;
        DemoIntentService.isOnline = false;
        PrintSettingActivity.USB_CONNECTED_STATUS = 1;
        FileOutputStyle.printtasklist.clear();
        CacheArrayList.getmServerMap().clear();
        CacheArrayList.getmConnectedlist().clear();
        CacheArrayList.getmDisConnectedList().clear();
        CacheArrayList.setmCallBack(null);
        NetworkPrintChengbaoService.mConnectedIpMap.clear();
        // Undoes any server that startShop saved in an earlier test.
        Constants.setSERVER(Constants.DEFAULT_SERVER);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs after storage is marked mounted, because the uuid file lives on shared storage.
        FileUtils.deleteUUID();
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
        // a page left for a printer screen keeps a shell from loading its url
        BaseActivity.activity = null;
        // a device's shared storage is mounted; the media folders and the uuid file live there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SecondDisplayService service = Robolectric.setupService(SecondDisplayService.class);
        // The shadow hands this binder to any bindService for the component, so the shell connects
        // to the real service object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SecondDisplayService.class), service.onBind(null));
        Intent intent = new Intent(app, EmptyActivity.class).putExtra("intentUrl", url);
        // setup runs create, start, postCreate, resume and visible, in that order.
        EmptyActivity activity = Robolectric.buildActivity(EmptyActivity.class, intent).setup().get();
        // Idling runs the tasks the activity posted to the main looper during startup.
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
        // The WebView shadow keeps only the latest evaluateJavascript call, so a test must read it
        // before the app sends another.
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    /**
     * Runs the main looper until cond holds, or fails after timeoutMs (work on other threads
     * posts its results there).
     */
    public static void waitFor(java.util.function.BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling before each check lets results that other threads posted to the main looper
            // run first.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            // Checked after cond, so a condition that holds right at the deadline still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The short sleep gives background threads time to post before the next idle.
            Thread.sleep(20);
        }
    }
}
