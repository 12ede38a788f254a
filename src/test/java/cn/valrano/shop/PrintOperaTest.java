/*
 * Calls the print singleton's entries directly with contents fetched from the local shop server
 * and counts the print broadcasts they produce. setUp makes this device both the registered device
 * and the main printing device, so every entry would print unless a test changes the setting.
 * jobs() runs the main looper before counting, so queued print work has sent its broadcasts. The
 * template tests feed setData a built "printer_tasks" message and read the command string that the
 * opera's fileOutputStyle put together. The get and broadcasts helpers come from PrintJobsTest.
 */
package cn.valrano.shop;

import static cn.valrano.shop.PrintJobsTest.broadcasts;
import static cn.valrano.shop.PrintJobsTest.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.valrano.shop.utils.FileUtils;
import cn.valrano.shop.utils.PrintEncoding;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubserver.ShopServer;

/**
 * PrintOpera's three entries (page print: setDataTwo, push: setDataThree, fetched push contents:
 * setResponseData) with contents the stand-in back office gives.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintOperaTest {

    private ShopServer shop;
    private JSONObject setting;
    private PrintOpera opera;

    @Before
    public void setUp() throws Exception {
        AppFixture.freshProcess();
        shop = AppFixture.startShop();
        setting = shop.state.getJSONObject("setting");
        // The uuid file and the server's main device carry the same value, so this device counts
        // as the main device.
        FileUtils.writeUUID("this-device");
        setting.put("main_printing_device_uuid", "this-device");
        opera = PrintOpera.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        shop.stop();
        // leave no signed-in rows, uuid or caches behind for other tests
        AppFixture.freshProcess();
    }

    @Test
    public void anotherMainDevicePrintsNothingHere() throws Exception {
        // With another device as main, the page entry and the push entry each show the not-main
        // toast, and the fetched-contents entry prints nothing either.
        setting.put("main_printing_device_uuid", "other-device");
        opera.setDataTwo(contents("O1001"), false, "O1001");
        assertEquals("当前设备不是主打印设备", ShadowToast.getTextOfLatestToast());
        // Reset so the second assertion sees a toast from the push entry, not the earlier one.
        ShadowToast.reset();
        opera.setDataThree(get(shop, "/stub/push/O1001?inline=true"), false);
        assertEquals("当前设备不是主打印设备", ShadowToast.getTextOfLatestToast());
        opera.setResponseData(contents("O1001"));
        assertEquals(0, jobs());
    }

    @Test
    public void withAutoPrintOffOnlyAPrintByHandPrints() throws Exception {
        setting.put("auto_print", false);
        // With auto_print off, a call whose flag is true prints nothing; the same calls with false
        // print.
        opera.setDataTwo(contents("O1001"), true, "O1001");
        opera.setDataThree(get(shop, "/stub/push/O1001?inline=true"), true);
        // contents fetched for a push are always printed as a retry
        opera.setResponseData(contents("O1001"));
        assertEquals(0, jobs());

        opera.setDataTwo(contents("O1001"), false, "O1001");
        // O1001's contents give two jobs per entry, so the count rises from 0 to 2 and then to 4.
        assertEquals(2, jobs());
        opera.setDataThree(get(shop, "/stub/push/O1001?inline=true"), false);
        assertEquals(4, jobs());
    }

    @Test
    public void compressedContentsAreUnpackedOnEveryEntry() throws Exception {
        // a label long enough that the back office sends it compressed
        byte[] label = new byte[400];
        // The label is 400 bytes: 0x1B 0x40 and then 398 bytes of 0x41, exactly what the hex
        // "1B40" followed by 398 "41" pairs encodes.
        Arrays.fill(label, (byte) 0x41);
        label[0] = 0x1b;
        label[1] = 0x40;
        JSONObject job = new JSONObject();
        job.put("printer_config_no", "P3");
        job.put("content", "1B40" + "41".repeat(398));
        job.put("label_mode", true);
        shop.state.getJSONObject("orders").put("O2001", JSON.parseObject("{\"contents\":[" + job + "]}"));
        String contents = contents("O2001");
        // This checks that the server really sent the contents compressed, so the test covers
        // unpacking.
        assertTrue(JSON.parseObject(contents).getJSONObject("data").getBooleanValue("printer_contents_compressed"));

        opera.setDataTwo(contents, false, "O2001");
        opera.setDataThree(get(shop, "/stub/push/O2001?inline=true"), false);
        opera.setResponseData(contents);
        // O2001 has a single content, so each of the three entries prints once.
        assertEquals(3, jobs());
        for (android.content.Intent printed : broadcasts("action.usb.print")) {
            // Every printed payload must equal the unpacked label byte for byte.
            assertArrayEquals(label, printed.getByteArrayExtra("data.pos"));
        }
    }

    @Test
    public void anOrderPushWithoutPaymentTotalGetsTheNewOrderNoticeInsteadOfTheAmount() throws Exception {
        JSONObject push = JSON.parseObject(get(shop, "/stub/push/O1001?inline=true"));
        // Without order_payment_total, the push gives a new-order notification and no spoken
        // amount, and still prints its two jobs.
        push.remove("order_payment_total");
        opera.setDataThree(push.toJSONString(), false);
        assertEquals(1, broadcasts("show.notification").size());
        assertEquals(0, broadcasts("play.voice").size());
        assertEquals(2, jobs());
    }

    @Test
    public void aTicketCarriesNothingOfTheTicketBefore() throws Exception {
        task("T1", "{'keys':{'title':'第一单','total':'1','note':''},'goods':[{'name':'米饭'}]}");
        String second = task("T2", "{'keys':{'title':'第二单','total':'2','note':''},'goods':[{'name':'面条'}]}");
        assertTrue(second.contains("第二单"));
        // The second ticket's command string must hold nothing from the first, so the string is
        // rebuilt for each task.
        assertFalse(second.contains("第一单"));
    }

    @Test
    public void templateValuesAreTakenAsTheyAre() throws Exception {
        // a total with a dollar sign, no note and a goods row without its name
        String ticket = task("T3", "{'keys':{'title':'第三单','total':'$36.50'},'goods':[{}]}");
        // With note absent, ${note} adds nothing, and the total is put in as given, dollar sign
        // included.
        assertTrue(ticket.contains(PrintEncoding.getFontSizeCmd(0) + "合计$36.50"));
        // The ticket still ends with the paper cut command even though the footer is empty.
        assertTrue(ticket.endsWith(PrintEncoding.getCutPaperCmd()));
    }

    @Test
    public void anUnderlinedLargeTitleIsFollowedByPlainText() throws Exception {
        String ticket = task("T4", "{'keys':{'title':'第四单','total':'4','note':''},'goods':[{'name':'米饭'}]}");
        // Right after the title, underline is turned off and the font size goes back to 0 before
        // the newline, so the next line is plain.
        assertTrue(ticket.contains("第四单" + PrintEncoding.getUnderlineCmd(false) + PrintEncoding.getFontSizeCmd(0) + "\n"));
    }

    /**
     * A "printer_tasks" message for a text ticket (an underlined large title, one goods column, a
     * total and a note) with these params; gives what the ticket put together (its charset name is
     * blanked, so it goes no further).
     */
    private String task(String no, String params) {
        // Single quotes are turned into double quotes so the JSON can be written without escapes.
        // The header is one underlined size-2 title, and the goods column takes each row's name
        // value with a width of 8.
        String template = ("{'header':[{'type':0,'text':'${title}','format':1,'underline':true,'size':2,'line':1}],"
                + "'goods':[{'name':'品名','variable':'name','width':8,'format':0}],"
                + "'bill':[{'type':0,'text':'合计${note}${total}','format':0,'size':1,'line':1}],'footer':[]}").replace('\'', '"');
        JSONObject data = new JSONObject();
        data.put("task", JSON.parseObject(("{'no':'" + no + "','auto_print':true}").replace('\'', '"')));
        // params is passed as a JSON string inside data, not as a nested object.
        data.put("params", params.replace('\'', '"'));
        data.put("template", template);
        JSONObject message = new JSONObject();
        message.put("success", true);
        message.put("message", "printer_tasks");
        message.put("data", data);
        opera.setData(message.toJSONString(), false, false);
        return opera.fileOutputStyle.commandString;
    }

    /** The page's print request for an order, as the back office answers it. */
    private String contents(String order) throws Exception {
        // The token and the shop number match the shop the server holds.
        return get(shop, "/api/v3/merchant/orders/print_contents.json?auth_token=token-S001&selected_shop_no=S001&number=" + order);
    }

    private int jobs() {
        // Runs the work the entries queued on the main looper so their broadcasts are sent before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts("action.usb.print").size();
    }
}
