package cn.valrano.shop.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.valrano.shop.AppFixture;
import cn.valrano.shop.Constants;
import cn.valrano.shop.EmptyActivity;
import cn.valrano.shop.R;
import cn.valrano.shop.TestActivity;
import cn.valrano.shop.bluetooth.BluetoothConnectBleHolder;
import cn.valrano.shop.bluetooth.BluetoothConnectSPPHolder;
import cn.valrano.shop.bluetooth.BluetoothDeviceType;
import cn.valrano.shop.bluetooth.BluetoothItem;
import cn.valrano.shop.bluetooth.BluetoothListAdapter;
import cn.valrano.shop.bluetooth.BluetoothScaleSettingsDialog;
import cn.valrano.shop.bluetooth.BluetoothScaleSettingActivity;
import cn.valrano.shop.bluetooth.CBBluetoothManager;
import cn.valrano.shop.bluetooth.ReadDataListener;
import cn.valrano.shop.bluetooth.printer.GlobalDeviceConfigManager;

import com.kyleduo.switchbutton.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubserver.ShopServer;

/** J32-J34: the BLE scale, the Bluetooth scale screen and the two settings dialogs, reached from the shell. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDevicesTest {

    private static final String SCALE = "AA:BB:CC:DD:EE:01";
    private static final String PRINTER = "AA:BB:CC:DD:EE:02";
    private static final String SCALE2 = "AA:BB:CC:DD:EE:03";

    private final Context app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private BluetoothGattCharacteristic notify;
    private ShopServer shop;
    private EmptyActivity shell;

    @Before
    public void freshManager() throws Exception {
        AppFixture.freshProcess();
        newManager();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shop = AppFixture.startShop();
        shell = AppFixture.startShell(Constants.getSERVER() + "/merchant/dashboard");
    }

    /** The manager is a process-wide singleton; each test (and each start of the app) begins with a new one. */
    private static void newManager() throws Exception {
        java.lang.reflect.Constructor<CBBluetoothManager> c = CBBluetoothManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        CBBluetoothManager.instance = c.newInstance();
    }

    @After
    public void stopShop() {
        shop.stop();
    }

    /** The screen the shell's test button opens (where the settings dialogs are reached). */
    private Activity testScreen() {
        shell.findViewById(R.id.btn_open_test).performClick();
        return Robolectric.buildActivity(TestActivity.class, shadowOf(shell).getNextStartedActivity()).setup().get();
    }

    private static void click(Activity a, int text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (((TextView) v).getText().toString().equals(a.getString(text))) v.performClick();
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        shadowOf(d).setBluetoothClass(new BluetoothClass(0x1f00));
        return d;
    }

    /** The scale answers the app's GATT connection: service fff0, notify fff1, write fff2. */
    private BluetoothGatt connectGatt(BluetoothDevice d) {
        java.util.List<BluetoothGatt> gatts = shadowOf(d).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1); // the latest connection attempt
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BluetoothConnectBleHolder.SERVICE_UUID), 0);
        notify = new BluetoothGattCharacteristic(UUID.fromString(BluetoothConnectBleHolder.CHARACTERISTIC_NOTIFY_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BluetoothConnectBleHolder.CHARACTERISTIC_WRITE_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).notifyConnection(d.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
        return gatt;
    }

    private void notifyFrame(BluetoothGatt gatt, String frame) {
        notify.setValue(frame.getBytes(StandardCharsets.ISO_8859_1));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** J32: openScale(..., "100", ...) connects the saved BLE scale; frames become weights. */
    @Test
    public void savedBleScaleWeighsAndTakesTareAndZero() throws Exception {
        GlobalDeviceConfigManager.saveBluetoothScale(app, SCALE);
        GlobalDeviceConfigManager.saveConnectBluetoothScaleWithAppStart(app, true);
        BluetoothDevice scale = device(SCALE, "ACS-1");
        shell.openScale("open", "", "100", "");
        BluetoothGatt gatt = connectGatt(scale);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        notifyFrame(gatt, "\u0001\u0002S 01.250\u0003");
        ScalePage.expect("1.250 steady");
        notifyFrame(gatt, "\u0001\u0002U 00.800\u0003");
        ScalePage.expect("0.800 unsteady");
        notifyFrame(gatt, "\u0001\u0002X");
        ScalePage.expect("--- unsteady");

        shell.setTare();
        await(() -> Arrays.equals(new byte[]{0x3c, 0x54, 0x4b, 0x3e, 0x09}, shadowOf(gatt).getLatestWrittenBytes()));
        shell.setZero();
        await(() -> Arrays.equals(new byte[]{0x3c, 0x5a, 0x4b, 0x3e, 0x09}, shadowOf(gatt).getLatestWrittenBytes()));
    }

    @Test
    public void failedBleConnectionShowsDashes() throws Exception {
        GlobalDeviceConfigManager.saveBluetoothScale(app, SCALE);
        GlobalDeviceConfigManager.saveConnectBluetoothScaleWithAppStart(app, true);
        BluetoothDevice scale = device(SCALE, "ACS-1");
        shell.openScale("open", "", "100", "");
        BluetoothGatt gatt = shadowOf(scale).getBluetoothGatts().get(0);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, 0);
        ScalePage.expect("--- unsteady");
    }

    /** J33: the scale screen scans, connects a found scale, saves it and keeps the auto-connect switch. */
    @Test
    public void scaleScreenConnectsAndSavesAFoundScale() throws Exception {
        shell.openBluetoothScaleSettings();
        Intent opened = shadowOf(shell).getNextStartedActivity();
        assertEquals(BluetoothScaleSettingActivity.class.getName(), opened.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(BluetoothScaleSettingActivity.class, opened).setup().windowFocusChanged(true).get();
        assertTrue(adapter.isDiscovering());
        BluetoothDevice scale = device(SCALE, "ACS-1");
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, scale));
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = screen.findViewById(R.id.rv_useable_device_list);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("ACS-1(" + SCALE + ")", ((TextView) row.itemView.findViewById(R.id.tv_device_name)).getText().toString());
        row.itemView.performClick();
        connectGatt(scale);

        View card = screen.findViewById(R.id.bv_connected);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("ACS-1(" + SCALE + ")（已连接）", ((TextView) card.findViewById(R.id.tv_device_name)).getText().toString());
        assertEquals(SCALE, GlobalDeviceConfigManager.getSavedBluetoothScale(app));

        ((SwitchButton) screen.findViewById(R.id.sb_default)).setChecked(true);
        Activity again = Robolectric.buildActivity(BluetoothScaleSettingActivity.class).setup().get();
        assertTrue(((SwitchButton) again.findViewById(R.id.sb_default)).isChecked());
        assertEquals(View.VISIBLE, again.findViewById(R.id.bv_connected).getVisibility());
    }

    private static RadioButton row(Activity a, String text) {
        RadioGroup group = a.findViewById(R.id.rg_bluetooth_device);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton b = (RadioButton) group.getChildAt(i);
            if (b.getText().toString().equals(text)) return b;
        }
        throw new AssertionError(text + " not listed");
    }

    /** J34: the printer dialog lists bonded devices, connects the one picked and saves it for the next start. */
    @Test
    public void printerDialogConnectsAndSavesThePick() throws Exception {
        BluetoothDevice printer = device(PRINTER, "BT-Printer");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(printer, device(SCALE, "ACS-1"))));
        Activity a = testScreen();
        click(a, R.string.test_open_bluetooth_printer_settings);
        assertEquals(2, ((RadioGroup) a.findViewById(R.id.rg_bluetooth_device)).getChildCount());
        row(a, "BT-Printer(" + PRINTER + ")").setChecked(true);
        await(() -> ("BT-Printer(" + PRINTER + ")连接成功").equals(ShadowToast.getTextOfLatestToast()));
        a.findViewById(R.id.tv_save).performClick();

        newManager(); // the app started anew: the dialog shows the saved printer as chosen
        Activity b = testScreen();
        click(b, R.string.test_open_bluetooth_printer_settings);
        assertTrue(row(b, "BT-Printer(" + PRINTER + ")").isChecked());
    }

    /** The scale dialog connects the scale picked and saves its address; saved before it connects, it saves nothing and lives on. */
    @Test
    public void scaleDialogConnectsAndSavesThePick() throws Exception {
        BluetoothDevice scale = device(SCALE, "ACS-1");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(scale, device(PRINTER, "BT-Printer"))));
        Activity a = testScreen();
        click(a, R.string.test_open_bluetooth_scale_settings);
        row(a, "ACS-1(" + SCALE + ")").setChecked(true);
        a.findViewById(R.id.tv_save).performClick();
        assertEquals("请先连接蓝牙电子秤", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the pick's delayed connect runs after the save
        assertNull(GlobalDeviceConfigManager.getSavedBluetoothScale(app));

        click(a, R.string.test_open_bluetooth_scale_settings);
        row(a, "ACS-1(" + SCALE + ")").setChecked(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("设备连接中...", ((TextView) a.findViewById(R.id.tv_scan_device)).getText().toString());
        connectGatt(scale);
        a.findViewById(R.id.tv_save).performClick();
        assertEquals(SCALE, GlobalDeviceConfigManager.getSavedBluetoothScale(app));
    }

    /** J34: on a device without Bluetooth the scale dialog opens, empty. */
    @Test
    public void scaleDialogOpensWithoutBluetooth() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        newManager();
        Activity a = testScreen();
        click(a, R.string.test_open_bluetooth_scale_settings);
        assertEquals(0, ((RadioGroup) a.findViewById(R.id.rg_bluetooth_device)).getChildCount());
    }

    /** The scale screen opened from the shell, its scan started, its list without animations. */
    private Activity scaleScreen() {
        shell.openBluetoothScaleSettings();
        Activity screen = Robolectric.buildActivity(BluetoothScaleSettingActivity.class, shadowOf(shell).getNextStartedActivity())
                .setup().windowFocusChanged(true).get();
        ((RecyclerView) screen.findViewById(R.id.rv_useable_device_list)).setItemAnimator(null);
        return screen;
    }

    private void found(BluetoothDevice d) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shown(RecyclerView list, int position) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        return row == null ? null : ((TextView) row.itemView.findViewById(R.id.tv_device_name)).getText().toString();
    }

    /** J33: after a new scan lists the devices in another order, a tap connects the device tapped. */
    @Test
    public void scaleScreenTapConnectsTheRowTapped() throws Exception {
        Activity screen = scaleScreen();
        BluetoothDevice first = device(SCALE, "ACS-1"), second = device(SCALE2, "ACS-2");
        found(first);
        found(second);
        RecyclerView list = screen.findViewById(R.id.rv_useable_device_list);
        await(() -> list.getChildCount() == 2);
        CBBluetoothManager.getInstance().startDiscover();
        found(second);
        found(first);
        await(() -> list.getChildCount() == 2 && ("ACS-2(" + SCALE2 + ")").equals(shown(list, 0)));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(1, shadowOf(second).getBluetoothGatts().size());
        assertEquals(0, shadowOf(first).getBluetoothGatts().size());
    }

    /** J33: the list adapter's refresh shows what the caller changed in the list it submitted. */
    @Test
    public void deviceListRefreshShowsTheKeptListsChanges() throws Exception {
        Activity screen = scaleScreen();
        found(device(SCALE, "ACS-1"));
        found(device(SCALE2, "ACS-2"));
        RecyclerView list = screen.findViewById(R.id.rv_useable_device_list);
        await(() -> list.getChildCount() == 2);
        BluetoothListAdapter listAdapter = (BluetoothListAdapter) list.getAdapter();
        List<BluetoothItem> kept = new ArrayList<>(listAdapter.getItems());
        listAdapter.submitList(null); // from none, a list is taken at once
        listAdapter.submitList(kept);
        int[] removed = {0};
        listAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeRemoved(int positionStart, int itemCount) { removed[0] += itemCount; }
        });
        kept.remove(1);
        listAdapter.refresh();
        await(() -> removed[0] == 1);
    }

    /** J33: a known scale reconnected from the top card is the current one, so a list tap asks before replacing it. */
    @Test
    public void scaleScreenAsksBeforeReplacingAReconnectedScale() throws Exception {
        GlobalDeviceConfigManager.saveBluetoothScale(app, SCALE);
        GlobalDeviceConfigManager.saveConnectBluetoothScaleWithAppStart(app, true);
        BluetoothDevice scale = device(SCALE, "ACS-1");
        shell.openScale("open", "", "100", "");
        BluetoothGatt off = shadowOf(scale).getBluetoothGatts().get(0);
        shadowOf(off).getGattCallback().onConnectionStateChange(off, BluetoothGatt.GATT_FAILURE, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Activity screen = scaleScreen();
        found(scale);
        screen.findViewById(R.id.bv_connected).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        connectGatt(scale);
        assertEquals("ACS-1(" + SCALE + ")（已连接）", ((TextView) screen.findViewById(R.id.bv_connected).findViewById(R.id.tv_device_name)).getText().toString());

        RecyclerView list = screen.findViewById(R.id.rv_useable_device_list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("当前已有已连接的设备，确定继续连接并断开之前的连接吗?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** J32: a write the scale acknowledges is reported once, as written. */
    @Test
    public void bleWriteIsReportedOnceAsWritten() throws Exception {
        BluetoothDevice scale = device(SCALE, "ACS-1");
        BluetoothConnectBleHolder holder = new BluetoothConnectBleHolder(scale);
        holder.connect(null);
        connectGatt(scale);
        List<Boolean> results = new CopyOnWriteArrayList<>();
        holder.writeData(new byte[]{0x3c, 0x54, 0x4b, 0x3e, 0x09}, (ok, msg) -> results.add(ok));
        await(() -> !results.isEmpty());
        assertEquals(Arrays.asList(true), results);
    }

    /** J34: reading a printer link that never connected reports it and leaves no reader running. */
    @Test
    public void sppReadBeforeConnectStartsNoReader() throws Exception {
        BluetoothConnectSPPHolder holder = new BluetoothConnectSPPHolder(device(PRINTER, "BT-Printer"));
        String[] failed = {null};
        holder.readData(new ReadDataListener() {
            @Override public void onRead(byte[] response, int readBytes) { }
            @Override public void onFailed(String errorCode, int readBytes) { failed[0] = errorCode; }
        });
        boolean reading = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().endsWith("$ReadDataThread"));
        holder.close();
        assertEquals("蓝牙设备未连接", failed[0]);
        assertTrue(!reading);
    }

    /** J34: with nothing saved (an empty serial) the scale dialog lists every device it is given. */
    @Test
    public void scaleDialogWithNothingSavedListsEveryDevice() throws Exception {
        Activity a = testScreen();
        new BluetoothScaleSettingsDialog(a, "", new ArrayList<>(Arrays.asList("ACS-1(" + SCALE + ")", "ACS-2(" + SCALE2 + ")")),
                "", BluetoothDeviceType.ACLAS_SCALE.getType(), null).showDialog();
        assertEquals(2, ((RadioGroup) a.findViewById(R.id.rg_bluetooth_device)).getChildCount());
    }
}
