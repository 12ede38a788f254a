/*
 * Tests the app's building blocks one at a time under Robolectric, with no shell activity
 * involved. These are the Kotlin entry point's output, the singleton database helper's add,
 * update, query and delete, preference defaults, the saved server address and the URL constants
 * built from it, JSON bean round trips, zlib-plus-Base64 inflation, hex text conversion, and the
 * timeout callbacks of the three HTTP request threads. The HTTP case goes through a socket that
 * never answers and records the callbacks with dynamic proxies.
 */
package cn.valrano.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.item.PrinterConfigsResult;
import cn.valrano.shop.test.KotlintestKt;
import cn.valrano.shop.utils.Base64Utils;
import cn.valrano.shop.utils.HttpGetUtils;
import cn.valrano.shop.utils.HttpPatchUtils;
import cn.valrano.shop.utils.HttpPostUtils;
import cn.valrano.shop.utils.JsonUtils;
import cn.valrano.shop.utils.PreferencesUtils;
import cn.valrano.shop.utils.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    /** J2: the Kotlin main prints i = 10. */
    @Test
    public void kotlinMainPrintsTen() {
        // System.out is swapped for a buffer so the printed line can be read back, and the finally
        // block restores it even if main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            KotlintestKt.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // trim drops the line ending, so only the printed text is compared.
        assertEquals("i = 10", out.toString().trim());
    }

    @Test
    public void databaseRowsAreAddedUpdatedAndDeleted() {
        DataBaseOpenHelper db = DataBaseOpenHelper.getInstance(RuntimeEnvironment.getApplication());
        // Key 2 starts absent, so both the existence check and the lookup report nothing before
        // any add.
        assertFalse(db.QueryBeingClass(2));
        assertNull(db.QueryClass(2));
        // Key 1 is added beside key 2 to show that updating and deleting key 2 leave the other row
        // untouched.
        db.AddClass(2, "token-a");
        db.AddClass(1, "shop-1");
        db.UpdateClass(2, "token-b");
        assertEquals("token-b", db.QueryClass(2));
        db.DeleteClass(2);
        assertFalse(db.QueryBeingClass(2));
        assertEquals("shop-1", db.QueryClass(1));
    }

    @Test
    public void preferencesDefaultsAndClear() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        // Without a default, a missing string is null, a missing int is -1 and a missing boolean
        // is false; the overloads return the given default instead.
        assertNull(PreferencesUtils.getString(c, "k"));
        assertEquals("", PreferencesUtils.getString(c, "k", ""));
        assertEquals(-1, PreferencesUtils.getInt(c, "n"));
        assertFalse(PreferencesUtils.getBoolean(c, "b"));
        assertTrue(PreferencesUtils.getBoolean(c, "b", true));
        PreferencesUtils.putString(c, "k", "v");
        // clear removes the key, so reading it again falls back to null.
        PreferencesUtils.clear(c, "k");
        assertNull(PreferencesUtils.getString(c, "k"));
    }

    @Test
    public void serverSettingIsKeptAndRebuildsTheUrls() {
        Constants.saveSERVER(RuntimeEnvironment.getApplication(), "http://127.0.0.1:3999/");
        assertEquals("http://127.0.0.1:3999", Constants.getSERVER());
        assertEquals("http://127.0.0.1:3999/merchant/orders", Constants.MERCHANT_ORDERS_URL);
        // The in-memory server is reset first, so the value init reads back can only come from
        // what was saved.
        Constants.setSERVER(Constants.DEFAULT_SERVER);
        Constants.init(RuntimeEnvironment.getApplication());
        assertEquals("http://127.0.0.1:3999", Constants.SERVER);
    }

    @Test
    public void jsonBeansKeepTheServersKeys() {
        String json = "{\"success\":true,\"data\":{\"auto_print\":true,\"printer_configs\":"
                + "[{\"no\":\"P1\",\"title\":\"Kitchen\",\"printer_type\":\"usb\"}]}}";
        // The server's snake_case keys such as printer_configs map onto the bean's getters.
        PrinterConfigsResult r = (PrinterConfigsResult) JsonUtils.jsonToBean(json, PrinterConfigsResult.class);
        assertTrue(r.getSuccess());
        assertEquals("Kitchen", r.getData().getPrinter_configs().get(0).getTitle());
        // Serialising back must keep printer_type in its original snake_case form.
        String back = JsonUtils.beanToJson(r);
        assertTrue(back, back.contains("\"printer_type\":\"usb\""));
    }

    @Test
    public void compressedContentsAreInflated() throws Exception {
        // DeflaterOutputStream writes the zlib format, and closing it flushes the compressed bytes
        // before they are Base64-encoded.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(zipped)) {
            out.write("[{\"content\":\"票\"}]".getBytes("UTF-8"));
        }
        String text = Base64.encodeToString(zipped.toByteArray(), Base64.DEFAULT);
        assertEquals("[{\"content\":\"票\"}]", Base64Utils.decompress(Base64Utils.decodeBase64(text)));
    }

    @Test
    public void hexTextBothWays() {
        // The two trailing zero bytes test both hex forms. The length-limited one stops after 3
        // bytes, and the NoEndZero one drops trailing zero bytes; both give uppercase digits.
        byte[] bytes = {0x04, 0x00, (byte) 0xAB, 0, 0};
        assertEquals("0400AB", StringUtil.bytesToHexString(bytes, 3));
        assertEquals("0400AB", StringUtil.bytesToHexStringNoEndZero(bytes));
        // Lowercase hex is accepted on the way back, and 0xab lands at index 2.
        assertEquals((byte) 0xAB, StringUtil.hexStringToBytes("0400ab")[2]);
    }

    /** A server that takes the request and never answers: GET, POST and PUT each report a timeout. */
    @Test
    public void unansweredRequestsReportTimeouts() throws Exception {
        // A fresh process leaves no earlier state that could alter how the requests run.
        AppFixture.freshProcess();
        android.content.Context c = RuntimeEnvironment.getApplication();
        // Synchronized because callbacks may be recorded from the request threads as well as the
        // main looper.
        List<String> called = Collections.synchronizedList(new ArrayList<>());
        // The proxy records only the method name and returns null, so any callback method of the
        // three interfaces can be called.
        InvocationHandler record = (proxy, method, args) -> {
            called.add(method.getName());
            return null;
        };
        Handler main = new Handler(Looper.getMainLooper());
        // Port 0 picks a free port. Nothing ever calls accept, so connections sit unanswered and
        // each request has to time out.
        try (ServerSocket silent = new ServerSocket(0)) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/api";
            Thread[] requests = {
                    new HttpGetUtils(c, proxy(HttpGetUtils.CallBack.class, record), url, main),
                    new HttpPostUtils(c, proxy(HttpPostUtils.CallBack.class, record), url, main, "{}"),
                    new HttpPatchUtils(c, proxy(HttpPatchUtils.CallBack.class, record), url, main, "{}")};
            for (Thread request : requests) {
                request.start();
            }
            for (Thread request : requests) {
                // Each join is capped at 30 s, so the test cannot hang if a request never returns.
                request.join(30000);
            }
        }
        // Callbacks posted to the main handler run only when the paused main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The threads finish in any order, so the names are sorted before comparing.
        Collections.sort(called);
        assertEquals(List.of("setPatchTimeoutResponse", "setPostTimeoutResponse", "setTimeoutResponse"), called);
    }

    /**
     * Builds a JDK dynamic proxy for one callback interface, with every call routed to the
     * handler.
     */
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }
}
