/*
 * Drives the printer management screen end to end against a local shop server. setUp signs in
 * through the web shell, follows the printer page link to get the intent that opens
 * PrintManagerActivity, builds the activity from that intent and waits until its list has five
 * positions. The tests then click list rows, the two switch images and the dialogs, and read back
 * what the server recorded. Reads and writes of the server state are synchronized on the server
 * object, because the screen's requests change that state from other threads. tearDown stops every
 * Timer and Thread the screen holds before the server stops.
 */
package cn.valrano.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.valrano.shop.utils.FileUtils;
import cn.valrano.shop.utils.HttpGetUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ShopServer;

import java.lang.reflect.Field;
import java.util.Timer;

@RunWith(RobolectricTestRunner.class)
public class PrintManagerActivityTest {

    private ShopServer shop;
    /**
     * The server's own setting object; the tests read it after the screen's PUTs to see what the
     * server stored.
     */
    private JSONObject setting;
    private PrintManagerActivity screen;

    @Before
    public void setUp() throws Exception {
        AppFixture.freshProcess();
        shop = AppFixture.startShop();
        setting = shop.state.getJSONObject("setting");
        // the page signs in, then visits the printer page, which the shell opens as this screen
        EmptyActivity shell = AppFixture.startShell(Constants.getSERVER() + "/merchant/orders");
        // The shell registers the device in the background, so sign-in waits until the uuid file
        // exists.
        AppFixture.waitFor(() -> FileUtils.readUUID() != null, 20000);
        shell.userLogin("token-S001");
        shell.pushBind("alias-1", "S001");
        shell.visitProposedToLocationWithAction(Constants.getSERVER() + "/merchant/printer_configs", "advance");
        // The shell only starts an intent for the printer page, so the test builds the activity
        // from that recorded intent itself.
        Intent opened = shadowOf(shell).getNextStartedActivity();
        assertEquals(PrintManagerActivity.class.getName(), opened.getComponent().getClassName());
        screen = Robolectric.buildActivity(PrintManagerActivity.class, opened).setup().get();
        // the GPRS printer joins the list once its online state is back (asked 500 ms later)
        AppFixture.waitFor(() -> rows().getCount() == 5, 20000);
    }

    @After
    public void tearDown() throws Exception {
        // the screen's pending requests (the GPRS state is asked 500 ms after each config load) end
        // here, so none reaches the server of a later test
        Field[] fields = PrintManagerActivity.class.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            // screen is null when setUp failed before building it; every field then reads as null
            // and nothing is cancelled or joined.
            Object pending = screen == null ? null : field.get(screen);
            if (pending instanceof Timer) ((Timer) pending).cancel();
        }
        for (Field field : fields) {
            Object pending = screen == null ? null : field.get(screen);
            // Each join waits at most 20 s, so a stuck request delays teardown without hanging it.
            if (pending instanceof Thread) ((Thread) pending).join(20000);
        }
        // The server stops only after the screen's pending work has ended or timed out.
        shop.stop();
        // leave no signed-in rows, uuid or caches behind for other tests
        AppFixture.freshProcess();
    }

    /** J18: configs listed, the main-device switch PUTs, add goes location → name → add page, a row opens its edit page. */
    @Test
    public void managePrinters() throws Exception {
        // Each row reads as device name, a space, then status text; only the cloud printer, whose
        // delayed state query answered, shows the connected status.
        assertEquals("外卖云打印(GP001) 已连接", row(0));
        assertEquals("前台USB(VID:1155 PID:22304) 未连接", row(1));
        assertEquals("后厨网络(127.0.0.1) 未连接", row(2));
        // A close image on the connect switch means this device is not the main device; an open
        // image on the printer switch means auto print is on, as the flip-back test confirms.
        assertEquals(R.drawable.close, image(R.id.print_manager_connect_btn));
        assertEquals(R.drawable.open, image(R.id.print_manager_printer_btn));

        // The click makes this device the main one; the wait ends when the server stores this
        // device's uuid as the main printing device.
        screen.findViewById(R.id.print_manager_connect_btn).performClick();
        AppFixture.waitFor(() -> FileUtils.readUUID().equals(mainDevice()), 20000);

        // getView builds the footer as a standalone view, and its click still starts the add flow.
        rows().getView(4, null, list()).performClick(); // the add footer
        AppFixture.waitFor(() -> screen.findViewById(R.id.location_front) != null, 20000);
        screen.findViewById(R.id.location_front).findViewById(R.id.view_location_txt).performClick();
        AppFixture.waitFor(() -> ShadowDialog.getLatestDialog() != null, 20000);
        Dialog names = ShadowDialog.getLatestDialog();
        EditText name = names.findViewById(R.id.input_name_edit);
        // The name dialog is pre-filled with a default name for the chosen location.
        assertEquals("前台打印机1", name.getText().toString());
        // The first config is renamed on the server only after the dialog opened, so the screen
        // can learn that the name is taken only when it checks at confirm time.
        synchronized (shop) {
            shop.state.getJSONArray("printer_configs").getJSONObject(0).put("title", "Bar1");
        }
        name.setText("Bar1");
        names.findViewById(R.id.input_confirm_btn).performClick();
        // The name check answers in the background, so the test waits for the name-exists toast,
        // and the dialog stays open for another try.
        AppFixture.waitFor(() -> "打印机名称已存在".equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertTrue(names.isShowing());
        name.setText("Bar2");
        names.findViewById(R.id.input_confirm_btn).performClick();
        AppFixture.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 20000);
        // The add page gets the location key and the chosen title as query parameters.
        assertEquals(Constants.getSERVER() + "/merchant/printer_configs/new?location=front_desk&title=Bar2",
                shadowOf(screen).getNextStartedActivity().getStringExtra("intentUrl"));

        // Row 1 is the USB printer, whose config number P1 goes into the edit page URL.
        rows().getView(1, null, list()).findViewById(R.id.print_fly).performClick();
        assertEquals(Constants.getSERVER() + "/merchant/printer_configs/P1/edit",
                shadowOf(screen).getNextStartedActivity().getStringExtra("intentUrl"));
    }

    /** A switch whose PUT fails flips back: auto print on a revoked token (401), main device with the server gone. */
    @Test
    public void switchesFlipBackWhenThePutFails() throws Exception {
        // A revoked token makes the server answer the auto print PUT with 401.
        synchronized (shop) {
            shop.state.getJSONObject("shop").put("token", "token-revoked");
        }
        screen.findViewById(R.id.print_manager_printer_btn).performClick();
        // The switch flips at once, before the reply, and flips back when the PUT fails.
        assertEquals(R.drawable.close, image(R.id.print_manager_printer_btn));
        AppFixture.waitFor(() -> image(R.id.print_manager_printer_btn) == R.drawable.open, 20000);
        assertEquals("设置失败，请检查网络连接", ShadowToast.getTextOfLatestToast());
        // The server's auto_print value is unchanged.
        assertTrue(setting.getBooleanValue("auto_print"));

        // With the server gone, the main-device PUT cannot connect, and its toast differs from the
        // one shown for the 401.
        shop.stop();
        screen.findViewById(R.id.print_manager_connect_btn).performClick();
        assertEquals(R.drawable.open, image(R.id.print_manager_connect_btn));
        AppFixture.waitFor(() -> image(R.id.print_manager_connect_btn) == R.drawable.close, 20000);
        assertEquals("设置失败，服务器繁忙", ShadowToast.getTextOfLatestToast());
        assertNull(mainDevice());
    }

    /** J18: a config without a printer type is passed over; the printers after it are still listed. */
    @Test
    public void printersAfterAnUntypedConfigAreListed() throws Exception {
        synchronized (shop) {
            JSONArray configs = shop.state.getJSONArray("printer_configs");
            // A config with no printer_type goes at the front, and a typed USB config goes at the
            // end.
            configs.add(0, JSON.parseObject("{\"no\":\"P0\",\"title\":\"旧打印机\",\"sn\":\"OLD1\",\"ip_address\":\"\",\"cloud_printer_no\":\"\"}"));
            configs.add(JSON.parseObject("{\"no\":\"P5\",\"title\":\"吧台USB\",\"printer_type\":\"usb\",\"sn\":\"VID:1155 PID:22306\",\"ip_address\":\"\",\"cloud_printer_no\":\"\"}"));
        }
        // The current query object is kept so that the reload's new one can be told apart from it.
        HttpGetUtils asked = ReflectionHelpers.getField(screen, "mStateUtils");
        // This broadcast makes the screen reload its configs.
        screen.sendBroadcast(new Intent(PrintManagerActivity.PRINTER_CONFIGS_ACTION));
        // Six is the earlier five plus the new USB row; the untyped config adds no row.
        AppFixture.waitFor(() -> rows().getCount() == 6, 20000);
        // the GPRS state the reload asks 500 ms later is answered before the shop server stops
        AppFixture.waitFor(() -> {
            // A new query object that has finished shows that the reload's delayed state question
            // got its answer.
            HttpGetUtils query = ReflectionHelpers.getField(screen, "mStateUtils");
            return query != asked && !query.isAlive();
        }, 20000);
        // The network row is still at position 2 after a config was inserted at the front, so the
        // untyped config took no position.
        assertEquals("吧台USB(VID:1155 PID:22306) 未连接", row(4));
        assertEquals("后厨网络(127.0.0.1) 未连接", row(2));
    }

    /**
     * Reads under the same lock that writes to the server state use.
     */
    private String mainDevice() {
        synchronized (shop) {
            return setting.getString("main_printing_device_uuid");
        }
    }

    private ListView list() {
        return screen.findViewById(R.id.connected_devices);
    }

    private ListAdapter rows() {
        return list().getAdapter();
    }

    private String row(int position) {
        View row = rows().getView(position, null, list());
        return ((TextView) row.findViewById(R.id.device_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.connect_status_txt)).getText();
    }

    /**
     * Gives the resource id the shown drawable was created from, so an image can be compared with
     * R.drawable values.
     */
    private int image(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
