/*
 * Abstract base screen for printer settings. It picks a landscape layout with a sidebar or a
 * portrait layout, and wires the connection-status widgets, a test-print button, a call button and
 * an optional label-print checkbox. Subclasses supply updateConnectionStatus, which onResume runs
 * after reading the "new_edit" extra, and callPhone. They redraw the status area by passing one of
 * the four status constants to updateConnectionStatusView, which also stores it in the static
 * USB_CONNECTED_STATUS. This class never calls initView, so the views it looks up must be set
 * before any status redraw uses them.
 */
package cn.valrano.shop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrano.shop.view.SideBarView;
import cn.valrano.shop.view.TitleBarView;

import com.socks.library.KLog;

import java.io.IOException;
import java.io.InputStream;

public abstract class PrintSettingActivity extends BasisActivity implements
    View.OnClickListener, SideBarView.jump {

    /**
     * The receiver below matches this action but takes no step for it.
     */
    public static final String ACTION_CALL_BACK = "com.usbprint.call";
    public static final String TAG = "PrintSettingActivity";
    /**
     * These four codes are the only values updateConnectionStatusView draws; UNCONNECTED equals
     * the starting value of USB_CONNECTED_STATUS.
     */
    protected final int UNCONNECTED = 1;
    protected final int CONNECTING = 2;
    protected final int CONNECTED = 3;
    protected final int CONNECTED_FAIL = 4;
    /**
     * Static, so it is shared by every instance and keeps the last status drawn by any of them
     * after the activity is gone.
     */
    public static int USB_CONNECTED_STATUS = 1;//当前连接状态
    protected FileOutputStyle mFileOutputStyle;
    protected TitleBarView printSettingTitleBarView;
    protected RotateAnimation mRotateAnimation;
    protected SideBarView printSettingSidebarview;
    protected TextView mConnectionStatusText;
    protected TextView mUnconnectionHint;
    private TextView mDisconnectTxt;
    protected TextView mDisconnecHtTxt;
    protected ImageView mConnectionStatusImg;
    protected TextView mConnectionInfo;
    protected View mPrintTestView;
    protected String printName;
    protected String type;
    protected LinearLayout llPrintCheck;//标签打印check
    protected LinearLayout llReselectPrinter;
    protected CheckBox cbTAG;
    /**
     * Mirrors the label checkbox through its change listener and stays false until the box is
     * checked.
     */
    protected boolean isLabel;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the landscape layout sets up the sidebar, so printSettingSidebarview stays null in
        // portrait.
        if (Application.isLand) {
            setContentView(R.layout.activity_print_land);
            printSettingSidebarview = (SideBarView) findViewById(R.id.printSetting_sidebarview);
            printSettingSidebarview.setView(this, "printer", false);
        } else {
            setContentView(R.layout.activity_print_port);
        }
        // Created here and used by printTest; nothing is printed until the test button is clicked.
        mFileOutputStyle = new FileOutputStyle(this);
    }

    public void initView() {
        llPrintCheck = (LinearLayout) findViewById(R.id.ll_tag_check);
        llReselectPrinter = (LinearLayout) findViewById(R.id.print_reselect);
        cbTAG = (CheckBox) findViewById(R.id.cb_print);
        // The label row is made visible only when a subclass returns true here; otherwise it keeps
        // the visibility set in the layout.
        if (showTagPrinterCheckBox()) {
            llPrintCheck.setVisibility(View.VISIBLE);
        }
        // Tapping anywhere on the row toggles the checkbox, which in turn updates isLabel through
        // the listener below.
        llPrintCheck.setOnClickListener(v -> cbTAG.performClick());

        cbTAG.setOnCheckedChangeListener((buttonView, isChecked) -> {
            isLabel = isChecked;
        });

        printSettingTitleBarView = (TitleBarView) findViewById(R.id.printSetting_titleBarView);
        mPrintTestView = findViewById(R.id.print_test);
        mPrintTestView.setOnClickListener(this);

        mConnectionStatusText = (TextView) findViewById(R.id.con_status_text);
        mUnconnectionHint = (TextView) findViewById(R.id.unconnection_hint);
        mConnectionStatusImg = (ImageView) findViewById(R.id.con_status_img);
        mConnectionInfo = (TextView) findViewById(R.id.connection_info);


        mDisconnectTxt = ((TextView) findViewById(R.id.disconnect_txt));
        mDisconnectTxt.setOnClickListener(this);

        // One full turn about the view's centre each second, repeating without end (-1 is
        // Animation.INFINITE) after a 10 ms delay; this is the spinner for CONNECTING.
        mRotateAnimation = new RotateAnimation(0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setInterpolator(new LinearInterpolator());
        mRotateAnimation.setDuration(1000);
        mRotateAnimation.setRepeatCount(-1);
        mRotateAnimation.setFillAfter(true);
        mRotateAnimation.setStartOffset(10);
    }

    @Override
    protected void onResume() {
        super.onResume();
        KLog.i("PrintSettingActivity", "onResume");
        // Read on every resume, before the status check, so the subclass's updateConnectionStatus
        // sees the current extra.
        type = getIntent().getStringExtra("new_edit");
        updateConnectionStatus();
    }

    public abstract void updateConnectionStatus();

    /**
     * Clears the spinner and the failure hint first so the previous state does not carry over. For
     * example, going from CONNECTING to CONNECTED stops the rotation. The text colours are packed
     * ARGB ints.
     */
    protected void updateConnectionStatusView(int status) {
        mConnectionStatusImg.setAnimation(null);
        mUnconnectionHint.setVisibility(View.GONE);
        if (status == CONNECTED) {
            mConnectionStatusText.setText(R.string.connected);
            mConnectionStatusText.setTextColor(-9850343);
            mConnectionStatusImg.setImageDrawable(getResources().getDrawable(R.drawable.connection_success));
            mPrintTestView.setVisibility(View.VISIBLE);
        } else if (status == UNCONNECTED) {
            mConnectionStatusText.setText(R.string.unconnected);
            mConnectionStatusText.setTextColor(-2868173);
            mConnectionStatusImg.setImageDrawable(getResources().getDrawable(R.drawable.unconnected));
            mPrintTestView.setVisibility(View.GONE);
        } else if (status == CONNECTING) {
            mConnectionStatusText.setText(R.string.loading);
            mConnectionStatusText.setTextColor(-2868173);
            mConnectionStatusImg.setImageDrawable(getResources().getDrawable(R.drawable.loading));
            mConnectionStatusImg.setAnimation(mRotateAnimation);
            mConnectionStatusImg.startAnimation(mRotateAnimation);
            mPrintTestView.setVisibility(View.GONE);
        } else if (status == CONNECTED_FAIL) {
            mConnectionStatusText.setText(R.string.connected_fail);
            mConnectionStatusText.setTextColor(-2868173);
            mConnectionStatusImg.setImageDrawable(getResources().getDrawable(R.drawable.connection_fail));
            mUnconnectionHint.setVisibility(View.VISIBLE);
        }
        USB_CONNECTED_STATUS = status;

    }

    public void setPrintName(String name) {
        this.printName = name;
    }

    @Override
    protected void onPause() {
        // Turns off the transition animation when leaving; finish does the same.
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.print_test) {
            printTest();
        } else if (id == R.id.disconnect_txt) {
            callPhone();
        }
    }

    /**
     * 拨打电话
     */
    protected abstract void callPhone();

    /**
     * printName is null until setPrintName is called, and it is passed through as-is.
     */
    protected void printTest() {
        mFileOutputStyle.printTest(this, printName, null, false);
    }

    protected boolean showTagPrinterCheckBox() {
        return false;
    }

    /**
     * Returns null when the asset cannot be opened or decoded.
     */
    private Bitmap getImageFromAssetsFile(String fileName) {
        Bitmap image = null;
        AssetManager am = getResources().getAssets();
        try {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;

    }

    /**
     * Re-runs the subclass's status check when a USB device is detached; any other action is only
     * logged.
     */
    public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            Log.w(TAG, "intent.getAction():" + intent.getAction());
            if (ACTION_CALL_BACK.equals(intent.getAction())) {
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                KLog.i("USBPrint", "ACTION_USB_DEVICE_DETACHED ----- " + "PrintSettingActivity");
                updateConnectionStatus();
            }
        }
    };

    @Override
    public void putIntent(String value) {
        Intent intent = new Intent(this, EmptyActivity.class);
        if (value.equals("order")) {
            intent.putExtra("intentUrl", Constants.getSERVER() + "/merchant/orders,action=advance");
        } else {
            intent.putExtra("intentUrl", Constants.getSERVER() + "/merchant/setting");
        }
        startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
