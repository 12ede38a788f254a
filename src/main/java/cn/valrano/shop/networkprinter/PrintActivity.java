/*
 * Runs the printer settings screen, switching between setup and status fragments for a network
 * printer and a GPRS printer as connection status codes arrive. Codes come in as Message.what
 * values through myHandler, and updateFragment can also be called directly. updateFragment stores
 * nothing itself: it reads mConnectStatus, closes every dialog, and then either picks a fragment
 * or shows a progress or failure dialog. Failure dialogs close 3000 ms later through a delayed
 * ACTION_DISMISS_DIALOG message, or at once on a "close.dialog" broadcast. Fragment commits go
 * through switchFragment, which acts only while mStateEnable is true, that is between
 * onStart/onResume and onSaveInstanceState/onStop.
 */
package cn.valrano.shop.networkprinter;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import cn.valrano.shop.Application;
import cn.valrano.shop.BasisActivity;
import cn.valrano.shop.Constants;
import cn.valrano.shop.EmptyActivity;
import cn.valrano.shop.FileOutputStyle;
import cn.valrano.shop.R;
import cn.valrano.shop.gprsprinter.GPRSPrintSettingFragment;
import cn.valrano.shop.gprsprinter.GPRSPrintStatusFragment;
import cn.valrano.shop.utils.CommonDialog;
import cn.valrano.shop.view.SideBarView;
import cn.valrano.shop.view.TitleBarView;

import com.tencent.bugly.crashreport.CrashReport;

/**
 * The action codes 0x5 and 0x6 and the status codes 0x1–0x4, 0x7 and 0x0B–0x11 share one int space
 * with no overlap. MyHandler therefore tests the two actions first and treats every other what
 * value as a status.
 */
public class PrintActivity extends BasisActivity implements SideBarView.jump {

    /**
     * 更换fragment
     */
    public static final int ACTION_REVERT_FRAGMENT = 0x5;
    /**
     * 关闭dialog
     */
    public static final int ACTION_DISMISS_DIALOG = 0x6;

    /**
     * 网络打印未连接
     */
    public static final int NET_UNCONNECTED = 0x1;
    /**
     * 网络打印正在连接
     */
    public static final int NET_CONNECTING = 0x2;
    /**
     * 网络打印连接成功
     */
    public static final int NET_CONNECTED = 0x3;
    /**
     * 网络打印连接失败
     */
    public static final int NET_CONNECTED_FAIL = 0x4;
    /**
     * 编辑
     */
    public static final int NET_CONNECTED_FAIL_EDIT = 0x7;

    /**
     * GPRS打印未连接
     */
    public static final int GPRS_UNCONNECTED = 0x0B;
    /**
     * GPRS打印正在连接
     */
    public static final int GPRS_CONNECTING = 0x0C;
    /**
     * GPRS打印连接成功
     */
    public static final int GPRS_CONNECTED = 0x0D;
    /**
     * GPRS打印连接失败-校验码错误
     */
    public static final int GPRS_CONNECTED_FAIL_CHECKCODE = 0x0E;

    /**
     * GPRS打印连接失败-二维码卡已使用过
     */
    public static final int GPRS_CONNECTED_FAIL_CODINGUSED = 0x0F;
    /**
     * GPRS打印连接失败-IMEI和二维码对应不上
     */
    public static final int GPRS_CONNECTED_FAIL_POSITION = 0x10;

    /**
     * GPRS打印连接失败
     */
    public static final int GPRS_CONNECTED_FAIL = 0x11;

    private static final String TAG = "PrintActivity";
    protected TitleBarView mTitleBarView;

    protected NetworkPrintSettingFragment mNetworkPrintSettingFragment;
    protected NetworkPrintStatusFragment mNetworkPrintStatusFragment;
    protected GPRSPrintSettingFragment mGPRSPrintSettingFragment;
    protected GPRSPrintStatusFragment mGPRSPrintStatusFragment;

    /**
     * This class only reads this value. It is passed to the network status fragment together with
     * the current status.
     */
    protected String mCurrentIp;
    /**
     * -1 matches none of the status codes. An updateFragment call made before any status arrives
     * therefore picks no fragment and switches nothing.
     */
    protected int mConnectStatus = -1;
    /**
     * Holds the fragment last committed as visible. switchFragment hides it before showing the
     * next one, and compares against it to skip switching to the same fragment again.
     */
    protected Fragment mCurrentFragment = null;
    protected FileOutputStyle mFileOutputStyle;

    /**
     * The five dialogs are built once in onCreate and reused. The loading dialog serves both
     * connecting states and both edit modes.
     */
    private Dialog mLoadingDialog;
    private Dialog mFailedDialog;
    private Dialog mCodeFailedDialog;//校验码错误
    private Dialog mCodeUseFailedDialog;//二维码卡已经使用过
    private Dialog mGPRSFailedDialog;//GPRS打印连接失败
    /**
     * The Handler is created in a field initializer, so it binds to the Looper of the thread that
     * constructs the activity, and handleMessage runs on that thread.
     */
    protected MyHandler myHandler = new MyHandler();

    protected LinearLayout mView;
    protected SideBarView printSettingSidebarview;
    /**
     * Starts false, so fragment switches are ignored until onStart has run.
     */
    private boolean mStateEnable;
    /**
     * Passed to the GPRS fragments when entering GPRS edit mode and when showing GPRS status.
     */
    public String deviceName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the landscape layout has the side bar, so printSettingSidebarview stays null in
        // portrait.
        if (Application.isLand) {
            setContentView(R.layout.activity_network_print_setting_land);
            printSettingSidebarview = (SideBarView) findViewById(R.id.printSetting_sidebarview);
            printSettingSidebarview.setView(this, "printer", false);
        } else {
            setContentView(R.layout.activity_network_print_setting_port);
        }
        mFileOutputStyle = FileOutputStyle.getInstance(PrintActivity.this.getApplicationContext());
        mLoadingDialog = CommonDialog.createLoadingDialog(PrintActivity.this, getString(R.string.connecting), 1);
        mFailedDialog = CommonDialog.createLoadingDialog(PrintActivity.this, getString(R.string.network_connected_fail), 0);
        mCodeFailedDialog = CommonDialog.createLoadingDialog(PrintActivity.this, getString(R.string.gprs_code_fail), 0);
        mCodeUseFailedDialog = CommonDialog.createLoadingDialog(PrintActivity.this, getString(R.string.gprs_codeuse_fail), 0);
        mGPRSFailedDialog = CommonDialog.createLoadingDialog(PrintActivity.this, getString(R.string.gprs_connected_fail), 0);

        IntentFilter filter = new IntentFilter();
        filter.addAction("close.dialog");
        // Registered here and unregistered in onDestroy. Both calls must stay paired, or the
        // receiver leaks or the unregister throws.
        registerReceiver(mBroadcastReceiver, filter);

    }

    /**
     * On a "close.dialog" broadcast this dismisses whichever dialogs are showing, without changing
     * mConnectStatus or the current fragment.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                closeDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * ACTION_REVERT_FRAGMENT shows the network setting fragment but leaves mConnectStatus
     * unchanged. If that fragment was never created, switchFragment gets null and does nothing.
     * Any other what becomes the new status; for example, what = 3 leads to the NET_CONNECTED
     * branch.
     */
    public class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ACTION_REVERT_FRAGMENT) {
                switchFragment(mNetworkPrintSettingFragment);
            } else if (msg.what == ACTION_DISMISS_DIALOG) {
                closeDialog();
            } else {
                updateConnectionStatusView(msg.what);
            }
        }
    }

    /**
     * Stores the status, then rebuilds with a null state, so the "edit" sub-branches are never
     * taken on this path.
     */
    private void updateConnectionStatusView(int connectionStatus) {
        mConnectStatus = connectionStatus;
        updateFragment(null);

    }

    public void updateFragment(String state) {
        // Closing first leaves at most one of the five dialogs showing after each status change. A
        // dismiss still pending from an earlier failure is dropped, so it cannot close a later dialog.
        closeDialog();
        myHandler.removeMessages(ACTION_DISMISS_DIALOG);
        // Branches that only show a dialog leave this null. switchFragment then keeps the current
        // fragment visible beneath the dialog.
        Fragment fragment = null;

        if (mConnectStatus == NET_UNCONNECTED) {
            if (mNetworkPrintSettingFragment == null) {
                mNetworkPrintSettingFragment = new NetworkPrintSettingFragment();
            }

            fragment = mNetworkPrintSettingFragment;
            // In edit mode the setting fragment hides its network layout and the loading dialog
            // stays up until the next status closes it. The isFinishing check skips showing a
            // dialog on an activity that is shutting down.
            if (state != null && state.equals("edit")) {//编辑
                mNetworkPrintSettingFragment.setShowNetworkLayout(false);
                if (!PrintActivity.this.isFinishing())
                    mLoadingDialog.show();
            } else {
                mNetworkPrintSettingFragment.setShowNetworkLayout(true);
            }
        } else if (mConnectStatus == NET_CONNECTED) {
            if (mNetworkPrintStatusFragment == null) {
                mNetworkPrintStatusFragment = new NetworkPrintStatusFragment(mFileOutputStyle);
            }

            fragment = mNetworkPrintStatusFragment;
            // The status fragment is updated before the switch, so it shows the current IP and
            // status once it becomes visible.
            mNetworkPrintStatusFragment.updateConnectView(mCurrentIp, mConnectStatus);
            // Dismisses the soft keyboard left open from typing into the setting fragment.
            hideInputMethod();
        } else if (mConnectStatus == NET_CONNECTING) {
            fragment = null;
            showMsgDialog(NET_CONNECTING);

        } else if (mConnectStatus == NET_CONNECTED_FAIL) {
            fragment = null;
            showMsgDialog(NET_CONNECTED_FAIL);
            // Closes the failure dialog 3000 ms later, unless another status comes first.
            myHandler.sendEmptyMessageDelayed(ACTION_DISMISS_DIALOG, 3000);
        } else if (mConnectStatus == NET_CONNECTED_FAIL_EDIT) {
            // Unlike NET_CONNECTED_FAIL, this status shows the status fragment and no dialog, and
            // it does not hide the keyboard.
            if (mNetworkPrintStatusFragment == null) {
                mNetworkPrintStatusFragment = new NetworkPrintStatusFragment(mFileOutputStyle);
            }

            fragment = mNetworkPrintStatusFragment;
            mNetworkPrintStatusFragment.updateConnectView(mCurrentIp, mConnectStatus);
        } else if (mConnectStatus == GPRS_UNCONNECTED) {
            if (mGPRSPrintSettingFragment == null) {
                mGPRSPrintSettingFragment = new GPRSPrintSettingFragment();
            }
            // The application context is handed over on every GPRS_UNCONNECTED status, not only
            // when the fragment is created.
            mGPRSPrintSettingFragment.putContext(PrintActivity.this.getApplicationContext());

            fragment = mGPRSPrintSettingFragment;
            if (state != null && state.equals("edit")) {//编辑
                mGPRSPrintSettingFragment.setShowNetworkLayout(false);
                // In GPRS edit mode, the fragment's timer is started with TYPE_STATE and
                // deviceName before the loading dialog is shown.
                mGPRSPrintSettingFragment.startTimer(GPRSPrintSettingFragment.TYPE_STATE, deviceName);

                if (mLoadingDialog == null)
                    mLoadingDialog = CommonDialog.createLoadingDialog(PrintActivity.this, getString(R.string.connecting), 1);
                if (!PrintActivity.this.isFinishing())
                    mLoadingDialog.show();
            } else {
                mGPRSPrintSettingFragment.setShowNetworkLayout(true);
            }
        } else if (mConnectStatus == GPRS_CONNECTED) {
            if (mGPRSPrintStatusFragment == null) {
                mGPRSPrintStatusFragment = new GPRSPrintStatusFragment();
            }

            fragment = mGPRSPrintStatusFragment;
            mGPRSPrintStatusFragment.updateConnectView(mConnectStatus, deviceName);
            hideInputMethod();
        } else if (mConnectStatus == GPRS_CONNECTING) {
            fragment = null;
            showMsgDialog(GPRS_CONNECTING);

        } else if (mConnectStatus == GPRS_CONNECTED_FAIL_CHECKCODE) {
            // The three GPRS failure codes each show their own dialog and queue the same 3000 ms
            // dismissal. GPRS_CONNECTED_FAIL_POSITION uses mGPRSFailedDialog.
            fragment = null;
            showMsgDialog(GPRS_CONNECTED_FAIL_CHECKCODE);
            myHandler.sendEmptyMessageDelayed(ACTION_DISMISS_DIALOG, 3000);

        } else if (mConnectStatus == GPRS_CONNECTED_FAIL_CODINGUSED) {
            fragment = null;
            showMsgDialog(GPRS_CONNECTED_FAIL_CODINGUSED);
            myHandler.sendEmptyMessageDelayed(ACTION_DISMISS_DIALOG, 3000);

        } else if (mConnectStatus == GPRS_CONNECTED_FAIL_POSITION) {
            fragment = null;
            showMsgDialog(GPRS_CONNECTED_FAIL_POSITION);
            myHandler.sendEmptyMessageDelayed(ACTION_DISMISS_DIALOG, 3000);

        } else if (mConnectStatus == GPRS_CONNECTED_FAIL) {

            // GPRS_CONNECTED_FAIL shows no dialog. It passes the failure status to the GPRS status
            // fragment instead.
            if (mGPRSPrintStatusFragment == null) {
                mGPRSPrintStatusFragment = new GPRSPrintStatusFragment();
            }
            fragment = mGPRSPrintStatusFragment;
            mGPRSPrintStatusFragment.updateConnectView(mConnectStatus, deviceName);
        }
        // A null fragment, whether from a dialog-only branch or an unmatched status, makes this
        // call a no-op.
        switchFragment(fragment);
    }

    /**
     * 隐藏键盘
     */
    public void hideInputMethod() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                // getCurrentFocus() can return null when no view has focus. The resulting
                // exception is caught below and reported, not thrown.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }

    public void switchFragment(final Fragment to) {
        try {
            // Asking for the fragment already shown, or for null, does nothing.
            if (mCurrentFragment != to && to != null) {
                // Commits after onSaveInstanceState throw IllegalStateException, so the flag is
                // false from onSaveInstanceState/onStop until onStart/onResume. A switch asked for
                // in that window is dropped, not queued, and mCurrentFragment keeps its old value.
                if (!isStateEnable()) {
                    // Commits after onSaveInstanceState would throw, so switching is refused when
                    // the flag is false. A switch requested in that window is dropped, not queued.
                    return;
                }
                // Fragments are hidden and shown rather than replaced, so each instance keeps its
                // views and state across switches.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (mCurrentFragment != null) {
                    ft.hide(mCurrentFragment);
                }

                // 先判断是否被add过
                if (!to.isAdded()) {
                    // Each fragment is added once under its class name as the tag. Later switches
                    // only show it again.
                    ft.add(R.id.main_content, to, to.getClass().getName());
                } else {
                    ft.show(to);
                }


                // Set before commit, which runs asynchronously. A second call before the commit
                // executes already sees the new current fragment.
                mCurrentFragment = to;
                ft.commit();
            }
        } catch (Exception e) {
            // Any failure during the transaction is reported to Bugly and swallowed, so a failed
            // switch leaves the screen as it was.
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }

    /**
     * Handles only the two connecting codes and four failure codes. Any other code shows nothing.
     * Each branch checks for a null dialog and a finishing activity before showing.
     */
    private void showMsgDialog(int actionCode) {
        try {
            if (actionCode == NET_CONNECTING) {
                if (mLoadingDialog != null && !PrintActivity.this.isFinishing()) {
                    mLoadingDialog.show();
                }
            } else if (actionCode == GPRS_CONNECTING) {
                if (mLoadingDialog != null && !PrintActivity.this.isFinishing()) {
                    mLoadingDialog.show();
                }
            } else if (actionCode == NET_CONNECTED_FAIL) {
                if (mFailedDialog != null && !PrintActivity.this.isFinishing()) {
                    mFailedDialog.show();
                }
            } else if (actionCode == GPRS_CONNECTED_FAIL_CHECKCODE) {
                if (mCodeFailedDialog != null && !PrintActivity.this.isFinishing()) {
                    mCodeFailedDialog.show();
                }
            } else if (actionCode == GPRS_CONNECTED_FAIL_CODINGUSED) {
                if (mCodeUseFailedDialog != null && !PrintActivity.this.isFinishing()) {
                    mCodeUseFailedDialog.show();
                }
            } else if (actionCode == GPRS_CONNECTED_FAIL_POSITION) {
                if (mGPRSFailedDialog != null && !PrintActivity.this.isFinishing()) {
                    mGPRSFailedDialog.show();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Every dialog is dismissed before the activity goes away, so no dialog window outlives
        // it.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
        if (mFailedDialog != null) {
            mFailedDialog.dismiss();
        }
        if (mCodeFailedDialog != null) {
            mCodeFailedDialog.dismiss();
        }
        if (mCodeUseFailedDialog != null) {
            mCodeUseFailedDialog.dismiss();
        }
        if (mGPRSFailedDialog != null) {
            mGPRSFailedDialog.dismiss();
        }
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    protected void closeDialog() {
        // Only dialogs that are showing are dismissed, so calling this when nothing is open is
        // harmless.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        if (mFailedDialog != null && mFailedDialog.isShowing()) {
            mFailedDialog.dismiss();
        }
        if (mCodeFailedDialog != null && mCodeFailedDialog.isShowing()) {
            mCodeFailedDialog.dismiss();
        }
        if (mCodeUseFailedDialog != null && mCodeUseFailedDialog.isShowing()) {
            mCodeUseFailedDialog.dismiss();
        }
        if (mGPRSFailedDialog != null && mGPRSFailedDialog.isShowing()) {
            mGPRSFailedDialog.dismiss();
        }
    }

    @Override
    public void putIntent(String page) {
        Intent intent = new Intent(this, EmptyActivity.class);
        // "order" opens the orders path, and any other value opens the settings path. The full URL
        // is passed as the "intentUrl" extra.
        if (page.equals("order")) {
            intent.putExtra("intentUrl", Constants.getSERVER() + "/merchant/orders,action=advance");
        } else {
            intent.putExtra("intentUrl", Constants.getSERVER() + "/merchant/setting");
        }
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-enables fragment commits once the activity is visible again after onStop.
        mStateEnable = true;
    }

    @Override
    protected void onResume() {
        // Set before super.onResume so that fragment switches triggered during resume are not
        // dropped.
        mStateEnable = true;
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cleared before super saves state, so no commit can slip in after the state has been
        // written.
        mStateEnable = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        // Also cleared on stop, because onSaveInstanceState is not guaranteed to run before every
        // stop.
        mStateEnable = false;
        super.onStop();
    }

    public boolean isStateEnable() {
        return mStateEnable;
    }
}
