/*
 * Runs the GPRS printer screen end to end against the shop server. Each test resets the process,
 * starts the server, opens the shell on the merchant setting page and logs in with the server's
 * shop token. A test then asks the shell for a new or edited printer and opens the
 * GPRSPrinterActivity that Android was told to start. It either types a printer number or relies
 * on the check that runs when the screen opens, and reads the outcome from the status fragment's
 * text, the status dialog, the last JavaScript call or the server's recorded state.
 */
package cn.valrano.shop.networkprinter;

import static cn.valrano.shop.networkprinter.NetworkPrinterTest.open;
import static cn.valrano.shop.networkprinter.NetworkPrinterTest.shownDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import cn.valrano.shop.AppFixture;
import cn.valrano.shop.Constants;
import cn.valrano.shop.EmptyActivity;
import cn.valrano.shop.R;
import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.gprsprinter.GPRSPrintSettingFragment;
import cn.valrano.shop.gprsprinter.GPRSPrintStatusFragment;
import cn.valrano.shop.gprsprinter.GPRSPrinterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.ShopServer;

/** J28: the GPRS cloud printer through the stand-in server, and the status codes PrintActivity shows. */
@RunWith(RobolectricTestRunner.class)
public class GprsPrinterTest {

    private ShopServer shop;
    private EmptyActivity shell;

    @Before
    public void setUp() throws Exception {
        AppFixture.freshProcess();
        // The setting fragment's callback is static, so it is cleared before each test as well as
        // after, and one left by another test cannot fire here.
        GPRSPrintSettingFragment.setCallBack(null);
        shop = AppFixture.startShop();
        shell = AppFixture.startShell(Constants.getSERVER() + "/merchant/setting");
        // The token comes from the server's own state, so the server accepts every request;
        // statusCodes later logs in with "expired" to get the refused-token path.
        shell.userLogin(shop.state.getJSONObject("shop").getString("token"));
    }

    @After
    public void tearDown() {
        shop.stop();
        // the database helper is a process-wide singleton: leave no token behind for later tests
        DataBaseOpenHelper.getInstance(shell).DeleteClass(2);
        GPRSPrintSettingFragment.setCallBack(null);
    }

    /**
     * Types the number into the shared input field and presses next, the same gesture the network
     * printer screen uses for an IP.
     */
    static void enterNumber(GPRSPrinterActivity screen, String no) {
        ((EditText) screen.findViewById(R.id.inputip_edittext)).setText(no);
        screen.findViewById(R.id.nextstep).performClick();
    }

    /** The status fragment's text once it is showing. */
    private static String statusShown(GPRSPrinterActivity screen) throws InterruptedException {
        // Polls for up to 20 s until the status fragment, found by its class-name tag, is attached
        // and visible; only then does the status TextView exist to be read.
        AppFixture.waitFor(() -> {
            Fragment f = screen.getSupportFragmentManager().findFragmentByTag(GPRSPrintStatusFragment.class.getName());
            return f != null && f.isVisible();
        }, 20000);
        return ((TextView) screen.findViewById(R.id.gprs_con_status_text)).getText().toString();
    }

    /** J28: newPrinter("gprs") binds GP001, the page is told, the test print is POSTed; editPrinter shows it online. */
    @Test
    public void bindOnlineAndTestPrint() throws Exception {
        shell.newPrinter("gprs");
        GPRSPrinterActivity screen = open(GPRSPrinterActivity.class);
        enterNumber(screen, "GP001");
        assertEquals(screen.getString(R.string.connected), statusShown(screen));
        // The page callback is sent only after the bind finishes, so the test waits for it; lastJs
        // holds just the latest call, so the exact text is checked afterwards.
        AppFixture.waitFor(() -> AppFixture.lastJs().contains("androidNewPrinterCallback"), 20000);
        assertEquals("App.merchant.androidNewPrinterCallback( \"gprs\",\"GP001\",\"\",\"GP001\")", AppFixture.lastJs());

        screen.findViewById(R.id.gprs_print_test).performClick();
        // The server counts test prints per printer number, so exactly one test POST must have
        // reached it for GP001 by the time the success toast shows.
        AppFixture.waitFor(() -> "打印成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals(1, shop.state.getJSONObject("gprs_printers").getJSONObject("GP001").getIntValue("tests"));

        // Editing opens a fresh screen that checks the saved number on its own; no number is
        // typed, yet the status must read connected.
        shell.editPrinter("gprs", "外卖云打印", "", "GP001");
        GPRSPrinterActivity edit = open(GPRSPrinterActivity.class);
        assertEquals(edit.getString(R.string.connected), statusShown(edit));
    }

    /** PrintActivity's status codes as the GPRS replies give them: 12, 14-17, 6, and the 3 s dismiss. */
    @Test
    public void statusCodes() throws Exception {
        shell.newPrinter("gprs");
        GPRSPrinterActivity screen = open(GPRSPrinterActivity.class);
        // The connecting code is set directly, and the main looper is idled so the posted dialog
        // update runs before it is read.
        screen.updateConnectedStatus(PrintActivity.GPRS_CONNECTING);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.connecting), shownDialog());

        // Each pair holds a number the server refuses and the string resource name of the dialog
        // text expected for it; GP002 and GP999 both expect the same code-fail text.
        String[][] refusals = {{"GP002", "gprs_code_fail"}, {"GP999", "gprs_code_fail"},
                {"GP003", "gprs_codeuse_fail"}, {"GP004", "gprs_connected_fail"}};
        for (String[] r : refusals) {
            // The text is resolved by resource name at run time, so the table can hold plain
            // names.
            String text = screen.getString(screen.getResources().getIdentifier(r[1], "string", screen.getPackageName()));
            enterNumber(screen, r[0]);
            AppFixture.waitFor(() -> text.equals(shownDialog()), 20000);
            // Idling 3 s of looper time runs the delayed dismiss; the number is the assertion
            // message, so a failure names the refusal that left its dialog open.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertNull(r[0], shownDialog());
        }

        // a refused token (401) is code 6: the connecting dialog closes and the number stays to edit
        shell.userLogin("expired");
        // A new-printer request is needed to open a fresh screen that uses the changed login.
        shell.newPrinter("gprs");
        GPRSPrinterActivity relogged = open(GPRSPrinterActivity.class);
        enterNumber(relogged, "GP001");
        // The test waits on the activity's own status field, because code 6 leaves no dialog to
        // wait for.
        AppFixture.waitFor(() -> relogged.mConnectStatus == 6, 20000);
        assertNull(shownDialog());
        assertTrue(relogged.mGPRSPrintSettingFragment.isVisible());

        // an offline printer being edited is code 17: the status screen shows it failed
        shell.userLogin(shop.state.getJSONObject("shop").getString("token"));
        shell.editPrinter("gprs", "", "", "GP002");
        GPRSPrinterActivity offline = open(GPRSPrinterActivity.class);
        assertEquals(offline.getString(R.string.connected_fail), statusShown(offline));
        assertNull(shownDialog());
    }
}
