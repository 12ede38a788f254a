/*
 * Builds the shell's secondary activities straight from intents with Robolectric and drives them
 * with clicks, back presses and connectivity changes, then checks what they show and what they
 * start. The outside page screen sends server links back to the shell and other links out. The
 * error and shell screens both open the server dialog. serverSwitchIsKept changes the app-wide
 * server and checks that the change survives a re-init. debugScreenButtons puts a new Bluetooth
 * manager singleton in place and enables the adapter before opening the debug screen, then checks
 * the target of each button through tap().
 */
package cn.valrano.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import cn.valrano.shop.bluetooth.BluetoothScaleSettingActivity;
import cn.valrano.shop.bluetooth.CBBluetoothManager;
import cn.valrano.shop.dialog.ServerSelectDialog;
import cn.valrano.shop.hardware.xfj.XfjSettingActivity;
import cn.valrano.shop.meituan.MTOrderService;
import cn.valrano.shop.meituan.MTTokenActivity;
import cn.valrano.shop.zxing.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/** The shell's other screens (J6), the server switch (J7) and the debug screen (J8). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends ShellTestCase {

    /** J6: an outside page is shown; its server links go back to the shell, others out. */
    @Test
    public void outsidePageScreen() {
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("intentUrl", "https://h5.ele.me/shop/1");
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = screen.findViewById(R.id.activity_main_webview);
        assertEquals("https://h5.ele.me/shop/1", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // For a server URL the client starts the shell with that URL and returns false; for any
        // other URL it returns true and starts a VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(web, Constants.MERCHANT_ORDERS_URL));
        assertEquals(Constants.MERCHANT_ORDERS_URL, shadowOf(screen).getNextStartedActivity().getStringExtra("intentUrl"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://h5.ele.me/pay"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());

        // Back steps through the web view's history while it can go back, and finishes the screen
        // once it cannot.
        shadowOf(web).setCanGoBack(true);
        screen.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /** J6: the load-error screen shows the server; a tap offers the server switch. */
    @Test
    public void errorScreenShowsServer() {
        Activity screen = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        TextView url = screen.findViewById(R.id.tv_url);
        // The text is the current server followed by a fixed hint.
        assertEquals(Constants.getSERVER() + "(点此切换服务端地址)", url.getText().toString());
        url.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ServerSelectDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** J6: the offline screen can't be left while offline and closes itself once online. */
    @Test
    public void offlineScreenClosesWhenOnline() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity screen = Robolectric.buildActivity(NetWorkActivity.class).setup().get();
        // Back is consumed while offline, so the screen cannot be left.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // No broadcast is sent here, so the close must come from the screen's own check within the
        // 15 s wait.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        AppFixture.waitFor(screen::isFinishing, 15000);
    }

    /** J7: the server chosen in the shell's server dialog is the app's server, also after a restart. */
    @Test
    public void serverSwitchIsKept() {
        EmptyActivity shell = AppFixture.startShell(Constants.MERCHANT_ORDERS_URL);
        String before = Constants.getSERVER();
        shell.findViewById(R.id.tv_test).performClick();
        ServerSelectDialog dialog = (ServerSelectDialog) ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.et_server);
        // The dialog opens pre-filled with the current server.
        assertEquals(before, field.getText().toString());
        field.setText("http://127.0.0.1:3000/");
        // Cancel discards the edited field, so the server stays the same.
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertEquals(before, Constants.getSERVER());

        shell.findViewById(R.id.tv_test).performClick();
        dialog = (ServerSelectDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_server)).setText("http://127.0.0.1:3000/");
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertFalse(dialog.isShowing());
        // The trailing slash is dropped, and MERCHANT_ORDERS_URL is rebuilt from the new server.
        assertEquals("http://127.0.0.1:3000", Constants.getSERVER());
        assertEquals("http://127.0.0.1:3000/merchant/orders", Constants.MERCHANT_ORDERS_URL);
        // The in-memory server goes back to the default, then init reads the stored choice back,
        // which proves the switch was saved.
        Constants.setSERVER(Constants.DEFAULT_SERVER);
        Constants.init(app);
        assertEquals("http://127.0.0.1:3000", Constants.getSERVER());
    }

    /** J8: the debug screen, opened from the shell, and what each of its buttons opens. */
    @Test
    public void debugScreenButtons() throws Exception {
        // A new manager made through the private constructor replaces the static instance, so no
        // earlier test's Bluetooth state is carried over.
        java.lang.reflect.Constructor<CBBluetoothManager> fresh = CBBluetoothManager.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        CBBluetoothManager.instance = fresh.newInstance();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        EmptyActivity shell = AppFixture.startShell(Constants.MERCHANT_ORDERS_URL);
        shell.findViewById(R.id.btn_open_test).performClick();
        Intent open = shadowOf(shell).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), ShellSupport.started(open));
        // The debug screen is built from the exact intent that the shell started.
        TestActivity screen = Robolectric.buildActivity(TestActivity.class, open).setup().get();

        assertEquals(BluetoothScaleSettingActivity.class.getName(), ShellSupport.started(tap(screen, R.string.test_open_bluetooth_scale_activity)));
        assertEquals(MTTokenActivity.class.getName(), ShellSupport.started(tap(screen, R.string.test_open_mt_token_activity)));
        assertEquals(XfjSettingActivity.class.getName(), ShellSupport.started(tap(screen, R.string.test_open_xfj_setting_activity)));
        // tap clears the started services first, so the next started or stopped service is the one
        // from this tap.
        tap(screen, R.string.test_start_mt_service);
        assertEquals(MTOrderService.class.getName(), ShellSupport.started(shadowOf(app).getNextStartedService()));
        tap(screen, R.string.test_stop_mt_service);
        assertEquals(MTOrderService.class.getName(), ShellSupport.started(shadowOf(app).getNextStoppedService()));
        tap(screen, R.string.test_open_scan_qr);
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), ShellSupport.started(scan.intent));
        // The QR scan is started for a result with request code 1.
        assertEquals(1, scan.requestCode);

        tap(screen, R.string.test_open_bluetooth_printer_settings);
        // The Bluetooth printer settings open as a panel inside the debug screen, not as a new
        // activity.
        assertEquals("蓝牙打印机设置", ((TextView) screen.findViewById(R.id.tv_bluetooth_settings_title)).getText().toString());
        screen.findViewById(R.id.tv_close).performClick();
        // Idles the main looper for a second so the panel's close work runs before the next panel
        // opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(screen, R.string.test_open_bluetooth_scale_settings);
        assertNotNull(screen.findViewById(R.id.tv_scan_device));
    }

    /**
     * Clicks the view whose text is exactly the given string and gives back the activity that the
     * click started, or null if it started none.
     */
    private static Intent tap(Activity screen, int text) {
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ShellSupport.viewWith(screen.getWindow().getDecorView(), screen.getString(text)).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }
}
