/*
 * Exercises the web shell through its entries: AppFixture starts the activity, the tests call the
 * page's bridge methods directly on EmptyActivity, send the app's broadcasts and dispatch device
 * key events. The DeviceKeyEvent shadow is installed through @Config so that key events carry the
 * input devices ShellSupport registers. Results are read from the WebView shadow, the started
 * activities and services, the local database, the recorded notifications and broadcasts, and the
 * server's lists. Tests that depend on time idle the main looper for a fixed span rather than
 * waiting in real time.
 */
package cn.valrano.shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.utils.FileUtils;
import cn.valrano.shop.utils.SoundMediaPlayer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The web shell's jobs, each from its entry: the activity Android starts, the bridge method the
 * page calls, the broadcast the app's parts send, the key events a device delivers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShellSupport.DeviceKeyEvent.class)
public class ShellTest extends ShellTestCase {

    /** J3: the shell shows its URL in the Turbolinks view; side bar tabs; the toggle is kept. */
    @Test
    public void shellShowsPageAndSideBar() {
        EmptyActivity shell = AppFixture.startShell(Constants.MERCHANT_ORDERS_URL);
        WebView web = AppFixture.webView();
        assertEquals(Constants.MERCHANT_ORDERS_URL, shadowOf(web).getLastLoadedUrl());
        // The web view sits in the shell's own container, with the shell itself as the main bridge
        // and a JSPrintInterface as the print bridge.
        assertEquals(shell.findViewById(R.id.empty_turbolinks_view), web.getParent());
        assertEquals(shell, shadowOf(web).getJavascriptInterface("TurbolinksJavaScriptObject"));
        assertTrue(shadowOf(web).getJavascriptInterface("JSPrint") instanceof JSPrintInterface);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        // "show" makes the title bar visible, and the desktop call shows both the side bar and its
        // toggle.
        shell.webvController("show");
        assertEquals(View.VISIBLE, shell.findViewById(R.id.printSetting_titleBarView).getVisibility());
        shell.desktopWebvController("show");
        assertEquals(View.VISIBLE, shell.findViewById(R.id.printSetting_sideBarView).getVisibility());
        assertEquals(View.VISIBLE, shell.findViewById(R.id.iv_side_bar_switch).getVisibility());

        // The other and order tabs open shell pages by URL, while the printer tab opens
        // PrintManagerActivity.
        shell.findViewById(R.id.sidebar_other_fly).performClick();
        assertEquals(Constants.getSERVER() + "/merchant/setting", shadowOf(shell).getNextStartedActivity().getStringExtra("intentUrl"));
        shell.findViewById(R.id.sidebar_printer_fly).performClick();
        assertEquals(PrintManagerActivity.class.getName(), ShellSupport.started(shadowOf(shell).getNextStartedActivity()));
        shell.findViewById(R.id.sidebar_order_fly).performClick();
        assertEquals(Constants.getSERVER() + "/merchant/orders", shadowOf(shell).getNextStartedActivity().getStringExtra("intentUrl"));

        // closed by its toggle, the side bar stays closed on the next start's pages
        shell.findViewById(R.id.iv_side_bar_switch).performClick();
        // Idles for a second so the toggle's queued work runs before the icon is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.bg_cehua_open, icon(shell));
        // A new shell first shows the default close icon; the kept closed state shows only after a
        // page has finished loading.
        EmptyActivity next = AppFixture.startShell(Constants.MERCHANT_ORDERS_URL);
        assertEquals(R.drawable.bg_cehua_close, icon(next));
        shadowOf(web).getWebViewClient().onPageFinished(web, Constants.MERCHANT_ORDERS_URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.bg_cehua_open, icon(next));
    }

    /** J3: a closed shell's 3-minute network check ends with it. */
    @Test
    public void closedShellStopsItsCheckTimer() {
        AppFixture.startShell(Constants.MERCHANT_ORDERS_URL);
        // A second shell gets its own controller so the test can take it through pause, stop and
        // destroy.
        ActivityController<EmptyActivity> shell = Robolectric.buildActivity(EmptyActivity.class,
                new Intent(app, EmptyActivity.class).putExtra("intentUrl", Constants.MERCHANT_ORDERS_URL)).setup();
        Timer timer = ReflectionHelpers.getField(shell.get(), "timer");
        shell.pause().stop().destroy();
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so this proves
        // destroy cancelled it.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1000));
    }

    /** J4: the page's login calls store and clear the session; device info for the page. */
    @Test
    public void sessionBridge() {
        EmptyActivity shell = AppFixture.startShell(Constants.MERCHANT_ORDERS_URL);
        DataBaseOpenHelper db = DataBaseOpenHelper.getInstance(app);
        shell.userLogin("token-S001");
        shell.pushBind("alias-1", "S001");
        // Login and push bind store the shop number, the token and the alias under keys 1, 2 and
        // 3.
        assertEquals("S001", db.QueryClass(1));
        assertEquals("token-S001", db.QueryClass(2));
        assertEquals("alias-1", db.QueryClass(3));
        assertEquals("token-S001", Application.getInstance().auth_token);
        assertEquals("S001", Application.getInstance().selected_shop_no);
        assertEquals("alias-1", PushManager.getInstance().getAlias());
        // Binding ends by asking the printer screen to reload its configs.
        assertEquals(PrintManagerActivity.PRINTER_CONFIGS_ACTION, last(shadowOf(app).getBroadcastIntents()).getAction());

        JSONObject info = JSON.parseObject(shell.getDeviceInfo());
        assertEquals("alias-1", info.getString("getui_client_id"));
        assertEquals("device-1", info.getString("uuid"));
        assertEquals("Android", info.getString("platform"));

        // The side bar is shown first so that unbind hiding it can be seen.
        shell.desktopWebvController("show");
        shell.pushUnbind("alias-1");
        assertFalse(db.QueryBeingClass(1) || db.QueryBeingClass(2) || db.QueryBeingClass(3));
        assertNull(Application.getInstance().auth_token);
        assertNull(Application.getInstance().selected_shop_no);
        assertNull(PushManager.getInstance().getAlias());
        assertEquals(View.GONE, shell.findViewById(R.id.printSetting_sideBarView).getVisibility());
        assertFalse(Application.getInstance().isLogin);

        // no alias from the page: the push binding failed
        shell.pushBind("", "S001");
        // An empty alias is taken as a failed binding, and a dialog with the failure text is
        // shown.
        assertNotNull(ShellSupport.dialogWith(app.getString(R.string.push_service_binding_failed)));
    }

    /** J5: a device without its uuid file registers on the shell's start and keeps the uuid. */
    @Test
    public void startRegistersDevice() throws Exception {
        // Without the uuid file, the shell registers the device when it starts.
        FileUtils.deleteUUID();
        AppFixture.startShell(Constants.MERCHANT_ORDERS_URL);
        AppFixture.waitFor(() -> FileUtils.readUUID() != null, 10000);
        assertEquals(1, shop.list("devices").size());
        assertEquals(shop.list("devices").getJSONObject(0).getString("uuid"), FileUtils.readUUID());

        // registered: the next start asks no more
        assertNull(ReflectionHelpers.getField(AppFixture.startShell(Constants.MERCHANT_ORDERS_URL), "mUUIDTimer"));
    }

    /** J10: a scan gun's keys reach the page as one code; the on-screen keyboard's do not. */
    @Test
    public void scanGunCodeReachesPage() {
        EmptyActivity shell = AppFixture.startShell(Constants.MERCHANT_ORDERS_URL);
        // Device 7 is named as a scanner; the keys 6, 9, 0 and 1 followed by Enter give a single
        // JS call with "6901".
        ShellSupport.inputDevice(7, "Barcode Scanner");
        for (int key : new int[]{KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER}) {
            ShellSupport.press(shell, 7, key);
        }
        assertEquals("App.merchant.getScanCodeData(\"6901\")", AppFixture.lastJs());

        // Keys from the on-screen keyboard leave the last JS call unchanged.
        ShellSupport.press(shell, ShellSupport.VIRTUAL, KeyEvent.KEYCODE_5);
        ShellSupport.press(shell, ShellSupport.VIRTUAL, KeyEvent.KEYCODE_ENTER);
        assertEquals("App.merchant.getScanCodeData(\"6901\")", AppFixture.lastJs());
    }

    /** J11: the page's file input: the picked image, compressed, is handed to the page; cancel hands none. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fileChooserHandsCompressedImage() throws Exception {
        EmptyActivity shell = AppFixture.startShell(Constants.MERCHANT_ORDERS_URL);
        WebView web = AppFixture.webView();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> given = new ArrayList<>();
        // The chooser returns true and starts a pick activity; the callback adds each handed array
        // to the list.
        assertTrue(chrome.onShowFileChooser(web, given::add, null));
        ShadowActivity.IntentForResult pick = shadowOf(shell).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        File photo = new File(app.getCacheDir(), "photo.png");
        // A 1600x1200 PNG is picked; the file handed to the page starts with the JPEG marker FF D8
        // and is scaled so its longer side is 800, that is 800x600.
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 80, 40));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(shell).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(1, given.size());
        Uri uri = given.get(0)[0];
        assertEquals("file", uri.getScheme());
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(uri.getPath())) {
            in.read(head);
        }
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(uri.getPath())) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        assertEquals(800, Math.max(bounds.outWidth, bounds.outHeight));

        chrome.onShowFileChooser(web, given::add, null);
        // A cancelled pick hands null to the page.
        shadowOf(shell).receiveResult(shadowOf(shell).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, given.size());
        assertNull(given.get(1));
    }

    /** J12: the page's sound, the spoken amount, the cash box. */
    @Test
    public void soundVoiceAndCashBox() {
        // Every media source reports a 100 ms duration, so each voice player can finish and the
        // next one can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        EmptyActivity shell = AppFixture.startShell(Constants.MERCHANT_ORDERS_URL);

        shell.playSound("moneyReceived");
        SoundPool pool = ReflectionHelpers.getField(SoundMediaPlayer.getInstance(app), "mSoundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.money_received));
        shadowOf(pool).clearPlayed();
        // A second identical call right after the first plays nothing again.
        shell.playSound("moneyReceived");
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.money_received));

        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // 36.50 is spoken as received, 3, ten, 6, dot, 5, yuan: the trailing zero is dropped and
        // yuan closes the sequence.
        app.sendBroadcast(new Intent(BaseActivity.PLAY_VOICE).putExtra(BaseActivity.ORDER_PAYMENT_TOTAL, "36.50"));
        // Two seconds covers the seven chained 100 ms clips.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int[] expected = {R.raw.voice_received, R.raw.voice_3, R.raw.voice_ten, R.raw.voice_6, R.raw.voice_dot, R.raw.voice_5, R.raw.voice_yuan};
        assertEquals(expected.length, players.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + expected[i]),
                    shadowOf(players.get(i)).getDataSource());
        }

        shell.openCashBox();
        Intent cashBox = last(shadowOf(app).getBroadcastIntents());
        assertEquals("android.intent.action.CASHBOX", cashBox.getAction());
        assertTrue(cashBox.getBooleanExtra("cashbox_open", false));
    }

    /** J13: the running notification at login; a new order's notification. */
    @Test
    public void notificationsPosted() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // LoginActivity posts notification 1, whose content intent reopens LoginActivity.
        Robolectric.buildActivity(LoginActivity.class).setup();
        Notification running = shadowOf(nm).getNotification(1);
        assertEquals(app.getString(R.string.notification_text), running.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(LoginActivity.class.getName(), shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());

        AppFixture.startShell(Constants.MERCHANT_ORDERS_URL);
        // The new-order broadcast posts notification 2 once the looper has run.
        app.sendBroadcast(new Intent(BaseActivity.SHOW_NOTIFICATION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("来新订单了，请及时处理!", shadowOf(nm).getNotification(2).extras.getString(Notification.EXTRA_TEXT));
    }

    /** J14: a counter device on Wi-Fi, with push offline and a low volume, is told so. */
    @Test
    @Config(qualifiers = "land")
    public void landHints() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi connection and a music volume of 1 should each bring up a hint on a landscape
        // device.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);

        EmptyActivity shell = AppFixture.startShell(Constants.MERCHANT_ORDERS_URL);
        Dialog wifi = ShellSupport.dialogWith(app.getString(R.string.recommended_network_connection_unstable));
        // The volume hint shows only after the Wi-Fi hint has been dismissed and the looper has
        // idled.
        ShellSupport.viewWith(wifi.getWindow().getDecorView(), app.getString(R.string.iknow)).performClick();
        assertFalse(wifi.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(ShellSupport.dialogWith(app.getString(R.string.volume_low_adjust_equipment_volume)));

        // the 3-minute check of the push connection
        shell.handler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShellSupport.dialogWith(app.getString(R.string.iknow)));
    }

    /**
     * Gives the resource id of the side bar toggle's current image.
     */
    private static int icon(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_side_bar_switch)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Expects at least one intent; an empty list throws.
     */
    private static Intent last(List<Intent> intents) {
        return intents.get(intents.size() - 1);
    }
}
