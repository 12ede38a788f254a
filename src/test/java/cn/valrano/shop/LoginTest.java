/*
 * Covers the login screen and the shell's first start: how the launcher reaches login, the privacy
 * consent dialog and the preference it stores, and the permission request that follows consent. It
 * also covers the landscape layout with its show-type picker and user agent, and how being offline
 * changes login in landscape and portrait. Tests extend ShellTestCase for app and the shared
 * setup, and use ShellSupport to find showing dialogs by title and views by their text.
 */
package cn.valrano.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.valrano.shop.utils.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ShellTestCase {

    /** J1: Android starts the launcher activity; the first start asks for consent; Login opens the orders page. */
    @Test
    public void launcherShowsLoginThenOrders() {
        // The package's launch intent must resolve to the login activity, so the manifest's
        // launcher entry is checked too.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), ShellSupport.started(launch));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // In portrait the root layout under the content view stacks vertically.
        assertEquals(LinearLayout.VERTICAL, layout(login).getOrientation());

        // On a first start no consent is stored, so the privacy dialog is showing.
        Dialog privacy = ShellSupport.dialogWith(app.getString(R.string.privacy_policy_title));
        // Tapping the consent button closes the dialog and stores 1 under privacy_policy_result.
        ShellSupport.viewWith(privacy.getWindow().getDecorView(), "同意").performClick();
        assertFalse(privacy.isShowing());
        assertEquals(1, PreferencesUtils.getInt(app, "privacy_policy_result", -1));

        login.findViewById(R.id.login_button).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(EmptyActivity.class.getName(), ShellSupport.started(next));
        // Login opens the shell on the current server's orders path, passed as intentUrl.
        assertEquals(Constants.getSERVER() + "/merchant/orders", next.getStringExtra("intentUrl"));
        // The login screen finishes, so Back from the shell cannot return to it.
        assertTrue(login.isFinishing());
    }

    /** J15: once the privacy policy is agreed, the shell asks for its permissions. */
    @Test
    public void consentLeadsToPermissionRequests() {
        // Consent is stored before the shell starts, so the shell requests its permissions at
        // once, with request code 3.
        PreferencesUtils.putInt(app, "privacy_policy_result", 1);
        EmptyActivity shell = AppFixture.startShell(Constants.MERCHANT_ORDERS_URL);
        assertEquals(3, shadowOf(shell).getLastRequestedPermission().requestCode);

        // denied for good: the app's settings screen is offered
        shell.onRequestPermissionsResult(3, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        assertEquals("pub.devrel.easypermissions.AppSettingsDialogHolderActivity",
                ShellSupport.started(shadowOf(shell).getNextStartedActivity()));
    }

    @Test
    public void declineIsKeptAndNothingIsAsked() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        Dialog privacy = ShellSupport.dialogWith(app.getString(R.string.privacy_policy_title));
        ShellSupport.viewWith(privacy.getWindow().getDecorView(), "不同意").performClick();
        // Declining stores 0, so the answer still counts as given.
        assertEquals(0, PreferencesUtils.getInt(app, "privacy_policy_result", -1));

        // The old dialog is hidden so the next lookup can only find a dialog from the second
        // start.
        privacy.hide();
        Robolectric.buildActivity(LoginActivity.class).setup();
        // With an answer stored, a second login start shows no privacy dialog, even though the
        // answer was no.
        assertNull(ShellSupport.dialogWith(app.getString(R.string.privacy_policy_title)));
        // After a decline the shell asks for no permissions at all.
        assertNull(shadowOf(AppFixture.startShell(Constants.MERCHANT_ORDERS_URL)).getLastRequestedPermission());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeOffersShowTypeAndMobilePages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The land qualifier picks the horizontal layout.
        assertEquals(LinearLayout.HORIZONTAL, layout(login).getOrientation());
        Button showType = login.findViewById(R.id.btn_select_show_type);
        assertEquals("大屏版", showType.getText().toString());
        showType.performClick();
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Picking position 1, the second entry of the popup list, stores its text under
        // land_show_type and shows it on the button.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("手机版", PreferencesUtils.getString(app, "land_show_type"));
        assertEquals("手机版", showType.getText().toString());

        AppFixture.startShell(Constants.MERCHANT_ORDERS_URL);
        // With that choice stored, a shell started afterward ends its WebView user agent with "
        // mobile".
        String ua = AppFixture.webView().getSettings().getUserAgentString();
        assertTrue(ua, ua.startsWith("[huopu] [shop] [android]") && ua.endsWith(" mobile"));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeOfflineBlocksLogin() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Offline in landscape, the broken-network dialog is shown instead of the privacy dialog,
        // and the login button starts nothing.
        assertNull(ShellSupport.dialogWith(app.getString(R.string.privacy_policy_title)));
        Dialog broken = ShellSupport.dialogWith(app.getString(R.string.dialog_broken_network));
        assertNotNull(broken);
        login.findViewById(R.id.login_button).performClick();
        assertNull(shadowOf(login).getNextStartedActivity());

        // back online, signed out (an emptied token cookie): a tap on the prompt opens nothing
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        // An empty auth_token cookie counts as signed out, so tapping the prompt stays on the
        // login screen.
        android.webkit.CookieManager.getInstance().setCookie(Constants.getSERVER(), "auth_token=");
        broken.findViewById(R.id.broken_network_fly).performClick();
        assertNull(shadowOf(login).getNextStartedActivity());

        // signed in before: a tap on the prompt opens the orders page
        android.webkit.CookieManager.getInstance().setCookie(Constants.getSERVER(), "auth_token=token-S001");
        // With a non-empty token, tapping the prompt closes it and opens the orders page directly.
        broken.findViewById(R.id.broken_network_fly).performClick();
        assertFalse(broken.isShowing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Constants.MERCHANT_ORDERS_URL, next.getStringExtra("intentUrl"));
        // The started shell gets visible set to "gone".
        assertEquals("gone", next.getStringExtra("visible"));
    }

    @Test
    public void portraitOfflineStillLogsIn() {
        // In portrait, being offline does not block anything: the privacy dialog still shows and
        // login still opens the shell.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(ShellSupport.dialogWith(app.getString(R.string.privacy_policy_title)));
        login.findViewById(R.id.login_button).performClick();
        assertEquals(EmptyActivity.class.getName(), ShellSupport.started(shadowOf(login).getNextStartedActivity()));
    }

    /**
     * Returns the first child of the content view, which is the screen's root layout.
     */
    private static LinearLayout layout(Activity activity) {
        return (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
