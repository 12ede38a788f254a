/*
 * Shows a login screen whose layout follows Application.isLand and posts a persistent
 * notification. On start it either shows a broken-network dialog (landscape with no connection) or
 * asks once for privacy-policy consent, which is stored in preferences. The login button opens
 * EmptyActivity with the merchant orders URL and then finishes. In landscape with no network it
 * reuses the same network dialog instead. That dialog calls back refreshNetwork, which dismisses
 * it once online and opens EmptyActivity only when an "auth_token" cookie exists for the server.
 */
package cn.valrano.shop;

import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;

import cn.valrano.shop.utils.CommonDialog;
import cn.valrano.shop.utils.LogUtils;
import cn.valrano.shop.utils.NetStateUtils;
import cn.valrano.shop.utils.NotificationUtils;
import cn.valrano.shop.utils.PreferencesUtils;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, CommonDialog.networkRefreshReturn {

    public static final String TAG = "LoginActivity";

    View mLoginButton;
    private Button btnShowType;
    /**
     * Labels for the display-type popup; index 0 is the fallback when no choice has been saved.
     */
    private String[] showTypeArray = {"大屏版", "手机版"};
    /**
     * Network prompt created lazily and shared by onCreate, onClick and refreshNetwork, so at most
     * one instance exists; onDestroy dismisses it.
     */
    private Dialog mHintDialog;
    private Dialog privacyPolicyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Application.isLand) {
            setContentView(R.layout.activity_login_land);
        } else {
            setContentView(R.layout.activity_login_port);
        }
        mLoginButton = findViewById(R.id.login_button);
        mLoginButton.setOnClickListener(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setNotification();
        if (!NetStateUtils.hasNetWorkConnection(getApplicationContext()) && Application.isLand) {
            if (mHintDialog == null) {
                mHintDialog = CommonDialog.createBrokenNetworkPromptDialog(this, this);
            }
            if (!mHintDialog.isShowing() && !isFinishing()) {
                mHintDialog.show();
            }
        } else {
            // The value stays -1 until the user answers: cancel stores 0 and confirm stores 1, so
            // either answer keeps the dialog from appearing on later launches.
            if (PreferencesUtils.getInt(this, "privacy_policy_result", -1) == -1) {
                privacyPolicyDialog = CommonDialog.createConfirmDialog2(this, getString(R.string.privacy_policy_title),
                        getString(R.string.privacy_policy_content), getString(R.string.privacy_policy_name), "不同意", "同意", new CommonDialog.confirmReturn2() {
                    @Override
                    public void onLinkMsgClick() {
                        Uri uri = Uri.parse("https://fresh-android.merchant-app.example/#/privacy");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }

                    @Override
                    public void cancel() {
                        PreferencesUtils.putInt(LoginActivity.this, "privacy_policy_result", 0);
                        privacyPolicyDialog.dismiss();
                    }

                    @Override
                    public void confirm() {
                        PreferencesUtils.putInt(LoginActivity.this, "privacy_policy_result", 1);
                        privacyPolicyDialog.dismiss();
                    }
                });
                privacyPolicyDialog.show();
            }
        }

        // In portrait the display-type selector appears only when a type is already stored under
        // "land_show_type".
        if (Application.isLand || !PreferencesUtils.getString(this, "land_show_type", "").equals("")) {
            setPopupWindow();
        }
    }

    //设置设配类型PopupWindow
    private void setPopupWindow() {
        // Falls back to the first label when nothing is saved, so the button always shows a label.
        String curShowType = PreferencesUtils.getString(this, "land_show_type", showTypeArray[0]);
        btnShowType = findViewById(R.id.btn_select_show_type);
        btnShowType.setVisibility(View.VISIBLE);
        btnShowType.setText(curShowType);

        final ListPopupWindow popupWindow = new ListPopupWindow(this);
        popupWindow.setAdapter(new ArrayAdapter<>(this, R.layout.item_popup_window, showTypeArray));
        popupWindow.setDropDownGravity(Gravity.LEFT);
        //list条目的点击事件
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes showTypeArray directly because the adapter was built from that
                // same array.
                String curType = showTypeArray[position];
                PreferencesUtils.putString(LoginActivity.this, "land_show_type", curType);
                btnShowType.setText(curType);
                popupWindow.dismiss();
            }
        });

        //以btnShowType为基准显示
        popupWindow.setAnchorView(btnShowType);
        btnShowType.setOnClickListener(v -> {
            //显示PopupWindow
            popupWindow.show();
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.login_button) {
            // Portrait proceeds even when offline; only landscape requires a connection. Calling
            // finish() removes the login screen from the back stack.
            if (NetStateUtils.hasNetWorkConnection(getApplicationContext()) || !Application.isLand) {
                Intent intent = new Intent(this, EmptyActivity.class);
                intent.putExtra("intentUrl", Constants.MERCHANT_ORDERS_URL);
                startActivity(intent);
                finish();
            } else {
                if (mHintDialog == null) {
                    mHintDialog = CommonDialog.createBrokenNetworkPromptDialog(this, this);
                }
                if (!mHintDialog.isShowing() && !isFinishing()) {
                    mHintDialog.show();
                }
            }
        }
    }

    private String getCookie(String name) {
        String result = "";
        // The result is one header-style string for the server URL, such as "a=1; auth_token=xyz".
        String cookies = CookieManager.getInstance().getCookie(Constants.getSERVER());
        LogUtils.w(TAG, "cookies present=" + !TextUtils.isEmpty(cookies));
        if (TextUtils.isEmpty(cookies)) return result;

        // A pair matches if its name is exactly name. The first match wins, and its value is
        // whatever follows the first "=" (empty for "name=").
        String[] pairs = cookies.split(";");
        for (String pair : pairs) {
            // trim drops the space that follows each ";". Appending "=" keeps "auth_token_x=1"
            // from matching "auth_token". For example, " auth_token=xyz" matches and yields "xyz".
            if (pair.trim().startsWith(name + "=")) {
                String[] nameValue = pair.split("=", 2);
                result = nameValue[1];
                break;
            }
        }
        LogUtils.w(TAG, "cookieName=" + name);
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed: the activity is never finished here and the user is sent to the home
        // screen instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //返回键事件处理
    private void exit() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    private void setNotification() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Tapping the notification reopens LoginActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationUtils notificationUtils = new NotificationUtils(this);
        String title = "示例商家版";
        String text = getString(R.string.notification_text);
        // Notification.FLAG_NO_CLEAR is passed so the notification is meant to stay posted; the id
        // is 1.
        notificationUtils.sendNotification(1, title, text, pendingIntent, Notification.FLAG_NO_CLEAR, false);
    }

    @Override
    public void refreshNetwork() {
        // While still offline nothing happens and the dialog stays visible for another retry.
        if (NetStateUtils.hasNetWorkConnection(getApplicationContext())) {
            if (mHintDialog != null) {
                mHintDialog.dismiss();
            }
            // Unlike onClick, this path needs a stored token, passes "visible"="gone" and does not
            // finish the login screen.
            String token = getCookie("auth_token");
            if (!TextUtils.isEmpty(token)) {
                Intent intent = new Intent(this, EmptyActivity.class);
                intent.putExtra("intentUrl", Constants.MERCHANT_ORDERS_URL);
                intent.putExtra("visible", "gone");
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing before destruction keeps the dialog from outliving the activity's window.
        if (mHintDialog != null) {
            mHintDialog.dismiss();
        }
        super.onDestroy();
    }
}
