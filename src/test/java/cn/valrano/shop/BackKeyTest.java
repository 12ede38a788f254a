/*
 * Checks what the Back key does on each kind of shell page and on the login screen, under
 * Robolectric. Each case opens a shell on a server path through AppFixture, then calls back. That
 * helper presses the virtual Back key through ShellSupport and returns the next activity intent
 * the shadow recorded, or null if none was started. Asserting isFinishing afterward shows whether
 * the press also closed the activity.
 */
package cn.valrano.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J3's Back rules: what the device's Back key (or the title bar's back button) does on each
 * kind of page of the shell, and on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShellSupport.DeviceKeyEvent.class)
public class BackKeyTest extends ShellTestCase {

    @Test
    public void topPagesGoHomeOncePerSecond() {
        // The signin path is listed with the merchant pages, so on a shell it counts as a top
        // page.
        for (String page : new String[]{"/merchant/orders", "/merchant/dashboard", "/merchant/desk_orders",
                "/merchant/orders/cancelled", "/merchant/setting", "/merchant/signin"}) {
            EmptyActivity shell = AppFixture.startShell(server + page);
            // Home is launched while the shell stays open, which is why isFinishing is still false
            // just after.
            assertTrue(page, back(shell).hasCategory(Intent.CATEGORY_HOME));
            assertFalse(shell.isFinishing());
            // a second press right after is swallowed, unless it is the title bar's back button
            assertNull(back(shell));
            shell.findViewById(R.id.title_bar_back).performClick();
            assertTrue(shadowOf(shell).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        }
    }

    @Test
    public void pagesWithTheirOwnWayBack() {
        EmptyActivity signout = AppFixture.startShell(server + "/merchant/signout");
        // Signing out starts the login screen, and the same press moves the shell's location to
        // the dashboard URL.
        assertEquals(LoginActivity.class.getName(), ShellSupport.started(back(signout)));
        assertEquals(server + "/merchant/dashboard", signout.location);

        EmptyActivity shops = AppFixture.startShell(server + "/merchant/users_shops");
        // The shops page sends the user to the setting URL through the intentUrl extra of a new
        // start and keeps the current shell open.
        Intent setting = back(shops);
        assertEquals(server + "/merchant/setting", setting.getStringExtra("intentUrl"));
        assertFalse(shops.isFinishing());

        EmptyActivity printer = AppFixture.startShell(server + "/merchant/printer_configs/3/edit");
        Intent manager = back(printer);
        // The printer edit page routes to the print manager screen rather than to a shell, still
        // pointing it at the setting URL.
        assertEquals(PrintManagerActivity.class.getName(), ShellSupport.started(manager));
        assertEquals(server + "/merchant/setting", manager.getStringExtra("intentUrl"));

        EmptyActivity desks = AppFixture.startShell(server + "/merchant/desks?channel=&shop_no=S001");
        // The desks page, query string included, neither starts anything nor finishes on Back.
        assertNull(back(desks));
        assertFalse(desks.isFinishing());
    }

    @Test
    public void otherPagesGoBackInTheWebView() {
        EmptyActivity shell = AppFixture.startShell(server + "/merchant/products/7");
        WebView web = AppFixture.webView();
        // The shadow reports history to go back to, so the shell steps back in the WebView instead
        // of closing.
        shadowOf(web).setCanGoBack(true);
        assertNull(back(shell));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // After the step back, the shell's location follows the WebView's original URL.
        assertEquals(web.getOriginalUrl(), shell.location);
        assertFalse(shell.isFinishing());

        // nothing to go back to: the shell closes
        EmptyActivity last = AppFixture.startShell(server + "/merchant/products/8");
        shadowOf(web).setCanGoBack(false);
        assertNull(back(last));
        assertTrue(last.isFinishing());
    }

    @Test
    public void loginScreenGoesHome() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(back(login).hasCategory(Intent.CATEGORY_HOME));
        assertFalse(login.isFinishing());
    }

    /**
     * Returns null when the key press started no activity, which the tests use to tell "swallowed"
     * or "handled in place" from a real start.
     */
    private static Intent back(Activity activity) {
        ShellSupport.press(activity, ShellSupport.VIRTUAL, KeyEvent.KEYCODE_BACK);
        return shadowOf(activity).getNextStartedActivity();
    }
}
