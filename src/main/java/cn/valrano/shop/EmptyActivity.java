/*
 * Hosts the shop's main web page and exposes native features to its JavaScript: a bound
 * second-display service, the customer pole display, the IC card reader, a sidebar toggle,
 * permission prompts and back-key routing by current URL. onCreate binds SecondDisplayService, and
 * the bridge methods for the second display go to it on the UI thread once it is connected; calls
 * made before the connection or after a disconnect are dropped. Card reads from the shared
 * ICCardManager are passed to the page through readIc. The sidebar's open or closed state lives in
 * preferences, so it survives restarts and is reapplied after each completed page visit.
 */
package cn.valrano.shop;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrano.shop.bluetooth.BluetoothScaleSettingActivity;
import cn.valrano.shop.dialog.ServerSelectDialog;
import cn.valrano.shop.hardware.ic.ICCardManager;
import cn.valrano.shop.seconddisplay.SecondDisplayService;
import cn.valrano.shop.usbprinter.USBPrintHelper;
import cn.valrano.shop.utils.AliyunSDKUtils;
import cn.valrano.shop.utils.AndroidUtils;
import cn.valrano.shop.utils.FileUtils;
import cn.valrano.shop.utils.PreferencesUtils;
import cn.valrano.shop.utils.StringUtils;
import cn.valrano.shop.utils.ToastUtils;
import cn.valrano.shop.view.TitleBarView;

import com.brarezo.xserialprot.guestdispaly.GuestDisplayUtils;
import com.socks.library.KLog;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 空白页
 */
public class EmptyActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    public static final String TAG = "EmptyActivity";
    /**
     * Log tag for second-display and bridge-content calls, kept apart from TAG so those messages
     * can be filtered on their own.
     */
    private static final String STAG = "second_display_tag";

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; every use outside
     * the connection callback checks for null first.
     */
    private SecondDisplayService secondDisplayService;
    /**
     * Kept so onDestroy can unbind the same connection that onCreate bound.
     */
    private ServiceConnection serviceConnection;

    /**
     * Static handle to the activity, set in onCreate once the second-display service bind has been
     * requested, and cleared when that activity is destroyed.
     */
    public static EmptyActivity emptyActivity;

    private LinearLayout llTest;
    private TextView tvTest;
    private Button btnOpenTest;
    private ImageView ivSidebarSwitch;

    /**
     * Time of the last handled back press, compared against the next press to swallow presses that
     * come within 1000 ms.
     */
    private long lastBackTime;

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_empty);
        super.onCreate(savedInstanceState);

        initView();

        turbolinksView = findViewById(R.id.empty_turbolinks_view);
        // Keeps the screen on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        tvTest = findViewById(R.id.tv_test);
        llTest = findViewById(R.id.ll_test);
        btnOpenTest = findViewById(R.id.btn_open_test);
        // Debug builds show the current server address, underlined, and tapping it opens a dialog
        // to choose a different server.
        if (BuildConfig.debug_webview_enable) {
            tvTest.setVisibility(View.VISIBLE);
            llTest.setVisibility(View.VISIBLE);
            tvTest.setText(Html.fromHtml("<u>" + Constants.getSERVER() + "</u>"));
            tvTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServerSelectDialog dialog = new ServerSelectDialog(EmptyActivity.this);
                    dialog.show();
                }
            });
        }
        // Binding is asynchronous, so the service reference only arrives here later; it is handed
        // this activity at once so it can start the second display.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                secondDisplayService = ((SecondDisplayService.SecondDisplayServiceBinder) service).getSecondDisplayService();
                KLog.i(TAG, "绑定服务成功.....");
                secondDisplayService.initShowSecondDisplay(EmptyActivity.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                secondDisplayService = null;
            }
        };
        // BIND_AUTO_CREATE starts the service if it is not already running; the binding is
        // released in onDestroy.
        bindService(new Intent(this, SecondDisplayService.class), serviceConnection, BIND_AUTO_CREATE);
        emptyActivity = EmptyActivity.this;

        // 读卡结果回传给网页
        ICCardManager.getInstance().setReadCardListener(new ICCardManager.OnReadICCardListener() {
            @Override
            public void onSuccess(int cardNo, int sector, double amount) {
                // Only the card number is forwarded; sector and amount are dropped, and error code
                // 0 with an empty message marks success.
                readIc(String.valueOf(cardNo), 0, "");
            }

            @Override
            public void onError(int errorCode, String message) {
                // A failed read sends an empty card number together with the reader's code and
                // message.
                readIc("", errorCode, message);
            }
        });

        // The USB printer link is opened only when an IC card reader is already connected, using
        // the fixed device identifier string shown.
        if (ICCardManager.getInstance().hasConnectedICCardReader()) {
            USBPrintHelper.getInstance().linkUsb("VID:6790 PID:29987");
        }

        if (BuildConfig.debug_webview_enable) llTest.setVisibility(View.VISIBLE);

        btnOpenTest.setOnClickListener(v -> startActivity(new Intent(this, TestActivity.class)));

        // Toggles the sidebar and stores the new state; the preference is written right after the
        // animation starts, not when it ends.
        ivSidebarSwitch.setOnClickListener(v -> {
            KLog.i(TAG, "ivSidebarSwitch.onClick " + isSideBarOpen());
            if (isSideBarOpen()) {
                hideSideBar();
                setSideBarOpen(false);
            } else {
                openSideBar();
                setSideBarOpen(true);
            }
        });
    }

    @Override
    public void initView() {
        super.initView();
        // Assigned before updateSideBarSwitch, because the override below copies the sidebar's visibility
        // onto this view.
        ivSidebarSwitch = findViewById(R.id.iv_side_bar_switch);
        updateSideBarSwitch();
    }

    @Override
    public void visitCompleted() {
        // Runs the base page-finished handling, then restores a stored closed state after each
        // completed visit.
        super.onPageFinished();

        runOnUiThread(() -> {
            // runOnUiThread runs the check at once when already on the UI thread and queues it
            // otherwise, since the animation touches views.
            if (!isSideBarOpen()) {
                hideSideBar();
            }
        });

    }

    @Override
    protected void updateSideBarSwitch() {
        super.updateSideBarSwitch();
        // Mirrors the sidebar's visibility onto the toggle icon, so the icon is hidden whenever
        // the base class hides the sidebar.
        ivSidebarSwitch.setVisibility(mSideBarView.getVisibility());
    }

    /**
     * 显示或隐藏副屏
     */
    @JavascriptInterface
    public void showSecondDisplay(String show, String type) {
        KLog.i(STAG, "showSecondDisplay " + show + "type: " + type);
        // A missing JavaScript argument arrives as the string "undefined" and is treated as type
        // "1"; type itself must not be null.
        String showType = type.equals("undefined") ? "1" : type; // 图片/视频切换
        runOnUiThread(() -> {
            // Example: show "1" with type "undefined" calls onChanged(true, 1), while show "0"
            // calls onChanged(false, 0) whatever the type. When show is "1" the type must be a
            // decimal integer string, or Integer.valueOf throws.
            if (secondDisplayService != null)
                secondDisplayService.onChanged(show.equals("1") /*是否设置显示屏on=1*/,
                        show.equals("1") ? Integer.valueOf(showType) : 0);
        });
    }

    private void setSideBarOpen(boolean open) {
        // Persisted so the chosen state survives restarts and is reapplied by visitCompleted.
        PreferencesUtils.putBoolean(this, "side_bar_view_open", open);
    }

    private boolean isSideBarOpen() {
        // Defaults to true, so the sidebar counts as open until the user first closes it.
        return PreferencesUtils.getBoolean(this, "side_bar_view_open", true);
    }

    private void hideSideBar() {
        KLog.i(TAG, "hideSideBar");
        // The cast requires the sidebar's parent to be a LinearLayout; the same params object is
        // changed on every animation frame.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mSideBarView.getLayoutParams();
        // Slides the bar left from margin 0 to minus its width. For example, a 240 px wide bar
        // ends at leftMargin -240, fully off screen.
        ValueAnimator animator = ValueAnimator.ofInt(0, -mSideBarView.getWidth());
        animator.addUpdateListener(valueAnimator -> {
            int margin = (int) valueAnimator.getAnimatedValue();
            params.leftMargin = margin;
            // requestLayout makes the new margin take effect on this frame.
            mSideBarView.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                Drawable icon = ContextCompat.getDrawable(EmptyActivity.this, R.drawable.bg_cehua_open);
                // Once the bar is closed, the switch shows the open icon.
                ivSidebarSwitch.setImageDrawable(icon);
            }
        });
        animator.start();
    }

    private void openSideBar() {
        KLog.i(TAG, "hideSideBar");
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mSideBarView.getLayoutParams();
        // Reverse of hideSideBar: the margin goes from minus the width back to 0, so the bar
        // slides in from the left.
        ValueAnimator animator = ValueAnimator.ofInt(-mSideBarView.getWidth(), 0);
        animator.addUpdateListener(valueAnimator -> {
            int margin = (int) valueAnimator.getAnimatedValue();
            params.leftMargin = margin;
            mSideBarView.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                Drawable icon = ContextCompat.getDrawable(EmptyActivity.this, R.drawable.bg_cehua_close);
                // Once the bar is open, the switch shows the close icon.
                ivSidebarSwitch.setImageDrawable(icon);
            }
        });
        animator.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        KLog.i(TAG, "onSaveInstanceState");
    }

    @JavascriptInterface
    public String isShowSecondDisplay() {
        String secondDisplayOn;
        // Reports the stored second-display switch to the page as "1" or "0".
        if (PreferencesUtils.getBoolean(EmptyActivity.this, "show_second_display")) {
            secondDisplayOn = "1";
        } else {
            secondDisplayOn = "0";
        }
        KLog.i(TAG, "isShowSecondDisplay: " + secondDisplayOn);
        return secondDisplayOn;
    }

    /**
     * 当前副屏显示类型
     */
    @JavascriptInterface
    public String secondDispalyShowType() {
        String secondDisplayImage;
        // Any nonzero stored type is reported as "1"; for example, a stored 2 still returns "1".
        if (PreferencesUtils.getInt(EmptyActivity.this, "second_display_show_type") == 0) {
            secondDisplayImage = "0";
        } else {
            secondDisplayImage = "1";
        }
        KLog.i(TAG, "当前副屏显示类型为: " + secondDisplayImage);
        return secondDisplayImage;
    }

    /**
     * 切换商品时更新副屏
     */
    @JavascriptInterface
    public void updateProduct(String result) {
        // Posted to the UI thread because JavaScript bridge methods run on a WebView background
        // thread; updates sent before the service connects are dropped.
        runOnUiThread(() -> {
            KLog.i(STAG, "updateProduct\n" + result);
            if (secondDisplayService != null)
                secondDisplayService.onUpdate(result);
        });

    }

    /**
     * 下单成功时
     */
    @JavascriptInterface
    public void orderOver() {
        // Same threading and null handling as updateProduct.
        runOnUiThread(() -> {
            if (secondDisplayService != null)
                secondDisplayService.onOver();
        });
    }

    /**
     * 获取根目录下的副屏视频文件地址
     */
    @JavascriptInterface
    public String getSecondDispalyVideoDirectory() {
        // The directory is computed twice, once for the log and once for the return value.
        KLog.i(STAG, "getSecondDispalyVideoDirectory: \n" + FileUtils.getSecondDisplayVideoDirectory(this));
        return FileUtils.getSecondDisplayVideoDirectory(this);
    }

    /**
     * 获取根目录下的图片文件地址
     */
    @JavascriptInterface
    public String getSecondDispalyImageDirectory() {
        KLog.i(STAG, "getSecondDispalyContentDirectory: \n" + FileUtils.getSecondDisplayImageDirectory(this));
        return FileUtils.getSecondDisplayImageDirectory(this);
    }

    /**
     * 初始化客显
     */
    @JavascriptInterface
    public void initGuestDisplay(String type, String count) {
        // Unlike the second-display methods, the guest display calls run directly on the bridge
        // thread, not the UI thread.
        GuestDisplayUtils.init(type, count);
    }

    /**
     * 清除屏幕显示
     */
    @JavascriptInterface
    public void clearGuestDisplay() {
        GuestDisplayUtils.clearDisplay();
    }

    @JavascriptInterface
    public void showGuestDisplayType(String type) {
        GuestDisplayUtils.showType(type);
    }

    @JavascriptInterface
    public void showGuestDisplayData(String data) {
        GuestDisplayUtils.showData(data);
    }

    @JavascriptInterface
    public void showGuestDisplayLight(String type, String count, String light, String style) {
        GuestDisplayUtils.showLight(type, count, light, style);
    }

    @JavascriptInterface
    public void initICDevice() {
        runOnUiThread(() -> {
            // Opening the device is posted to the UI thread, with this activity as its context.
            ICCardManager.getInstance().openICDevice(this);
        });
    }

    @JavascriptInterface
    public void writeICData(String sector, String block, String amount) {
        // Any empty argument ends the call silently. Otherwise all three must parse as numbers,
        // for example "1", "2", "10.5", or the parse throws inside the UI-thread task.
        if (TextUtils.isEmpty(sector) || TextUtils.isEmpty(block) || TextUtils.isEmpty(amount)) return;
        runOnUiThread(() -> {
            ICCardManager.getInstance().writeData(Integer.valueOf(sector), Integer.valueOf(block), Double.valueOf(amount), new ICCardManager.OnWriteICCardListener() {
                @Override
                public void onSuccess() {
                    ToastUtils.showToast(EmptyActivity.this, "写卡成功");
                }

                @Override
                public void onError(int errorCode, String message) {
                    ToastUtils.showToast(EmptyActivity.this, "写卡失败: " + message);
                }
            });
        });
    }

    @JavascriptInterface
    public void readIC() {
        runOnUiThread(() -> {
            // This explicit read reports only failures; a successful read shows nothing from this
            // listener.
            ICCardManager.getInstance().readData(new ICCardManager.OnReadICCardListener() {
                @Override
                public void onSuccess(int cardNo, int sector, double amount) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    ToastUtils.showToast(EmptyActivity.this, "读卡失败: " + message);
                }
            });
        });
    }

    @Override
    protected void onStart() {
        // Reads the media volume two seconds after start. The Handler is created on the main
        // thread, so the read runs there.
        new Handler().postDelayed(() -> getMediaVolume(), 2000);
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permissions are requested only once the privacy policy result is stored as 1, and again
        // on every resume; each request method returns without prompting when everything is
        // already granted.
        if (PreferencesUtils.getInt(this, "privacy_policy_result") == 1) {
            requestWriteExternalPermissions();
            requestCodeQRCodePermissions();
            requestLocationPermissions();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.w("TitleBarView", "keyCode = KeyEvent.KEYCODE_BACK");


            // A second back press within 1000 ms is swallowed unless the title bar's back button
            // set the flag. For example, with presses at 5000 ms and 5600 ms, the second press is
            // consumed.
            if (StringUtils.getCurrentMillis() - lastBackTime <= 1000 && !TitleBarView.backButton) {
                return true;
            }
            // The flag is one-shot and is cleared on each press that gets past the guard.
            TitleBarView.backButton = false;
            AliyunSDKUtils.getInstance(getApplicationContext()).putLogTst("[url跳转之前]" + location, Log.VERBOSE);
            Log.d("TitleBarView", "back location1: " + location);
            lastBackTime = StringUtils.getCurrentMillis();
            // With no known page, the key is consumed and nothing else happens.
            if (location == null) {
                return true;
            }
            if (location.contains("desks?channel=&shop_no=")) {
                return true;
            }


            // Top-level pages send the app to the home screen instead of navigating back.
            if (location.endsWith("/merchant/signin") || location.endsWith("/merchant/orders") || location.endsWith("/merchant/dashboard")
                    || location.endsWith("/merchant/desk_orders") || location.endsWith("/merchant/orders/cancelled")
                    || location.endsWith("/merchant/setting")) {
                exit();
                return true;
            } else if (location.endsWith("merchant/signout")) {
                // 点击设置页面的退出当账号就直接退到登陆页面
                login();
            } else if (location.endsWith("merchant/users_shops")) {
                // 还是返回设置界面
                Intent intent = new Intent(this, EmptyActivity.class);
                // Opens a fresh EmptyActivity on the settings URL and consumes the key.
                intent.putExtra("intentUrl", Constants.getSERVER() + "/merchant/setting");
                startActivity(intent);
                return true;
            } else if (location.contains("merchant/printer_configs")) {
                // 点击进入了打印设置点击返回后返回设置页面
                Intent intent = new Intent(this, PrintManagerActivity.class);
                // This branch does not return, so it falls through to reset location and pass the
                // key to the base class.
                intent.putExtra("intentUrl", Constants.getSERVER() + "/merchant/setting");
                startActivity(intent);
            } else if (mWebView != null && mWebView.canGoBack()) {
                // Goes back in WebView history, then refreshes location from the new page's
                // original URL.
                mWebView.goBack();
                location = mWebView.getOriginalUrl();
                AliyunSDKUtils.getInstance(getApplicationContext()).putLogTst("[url跳转之后]" + location, Log.VERBOSE);
                Log.d("TitleBarView", "back location2: " + location);
                return true;
            }
            // Reached after the signout and printer-settings branches, or when there is no
            // history. Unless location is updated in the meantime, the next back press counts as a
            // top-level page and exits.
            location = Constants.getSERVER() + "/merchant/dashboard";

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume keys refresh the stored volume and are still passed to the base class.
            getMediaVolume();
            Log.d("BaseActivity", "音量减小");
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            getMediaVolume();
            Log.d("BaseActivity", "音量增大");
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 退出应用程序
     */
    private void exit() {
        // Shows the launcher; the activity is not finished, so the app only moves to the
        // background.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial opens the settings dialog. An ordinary denial is ignored and
        // asked again on the next resume.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // Skipped while finishing, so no dialog is shown on an activity that is closing.
            if (!isFinishing()) {
                new AppSettingsDialog.Builder(this)
                        .setRationale("没有该权限，此应用程序可能无法正常工作。打开应用设置界面以修改应用权限")
                        .setTitle("必需权限")
                        .build()
                        .show();
            }
        }
    }

    @JavascriptInterface
    public void hideSoftInputKeyboard() {
        AndroidUtils.hideInputMethod(this);
    }

    @AfterPermissionGranted(REQUEST_CODE_QRCODE_PERMISSIONS)
    private void requestCodeQRCodePermissions() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "扫描二维码需要打开相机和闪光灯的权限", REQUEST_CODE_QRCODE_PERMISSIONS, perms);
        }
    }

    @AfterPermissionGranted(REQUEST_WRITE_EXTERNAL_PERMISSIONS)
    private void requestWriteExternalPermissions() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "应用需要写入文件和拨打电话的权限", REQUEST_WRITE_EXTERNAL_PERMISSIONS, perms);
        }
    }

    @AfterPermissionGranted(REQUEST_LOCATION_PERMISSIONS)
    private void requestLocationPermissions() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "应用需要获取您的位置", REQUEST_LOCATION_PERMISSIONS, perms);
        }
    }

    @AfterPermissionGranted(REQUEST_BLUETOOTH_FOUND_PERMISSIONS)
    private void requestBluetoothFoundPermissions() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "应用需要发现蓝牙设备以便连接相关蓝牙设备(打印机，电子秤等)", REQUEST_BLUETOOTH_FOUND_PERMISSIONS, perms);
        }
    }

    @JavascriptInterface
    public void openBluetoothScaleSettings() {
        runOnUiThread(() -> startActivity(new Intent(this, BluetoothScaleSettingActivity.class)));
    }

    @Override
    public void finish() {
        super.finish();
        // Turns off the exit transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestory");
        // The service's display is torn down before unbinding, while the reference is still set.
        if (secondDisplayService != null) {
            secondDisplayService.secondDisplayDestroy();
        }
        unbindService(serviceConnection);
        ICCardManager.getInstance().closeAutoRead();
        // Cleared only if it still points to this instance, since a newer EmptyActivity, such as
        // one started for the settings page, may already have replaced it.
        if (emptyActivity == this) {
            emptyActivity = null;
        }
    }

    /**
     * Distinct codes let EasyPermissions send each result to the method annotated with the same
     * code.
     */
    private static final int REQUEST_CODE_QRCODE_PERMISSIONS = 1;
    private static final int REQUEST_WRITE_EXTERNAL_PERMISSIONS = 2;
    private static final int REQUEST_LOCATION_PERMISSIONS = 3;
    private static final int REQUEST_BLUETOOTH_FOUND_PERMISSIONS = 4;
}
