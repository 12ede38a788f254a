/*
 * Manages the shop's printers from this device. On every resume, and whenever the
 * PRINTER_CONFIGS_ACTION broadcast arrives, it fetches the printer configuration from the server
 * and rebuilds the cached connected and disconnected printer lists and the two switches from the
 * reply. Each server call runs in a TimerTask that builds an HttpGetUtils or HttpPatchUtils with
 * this activity as the callback, so replies come back through the setResponseData,
 * setPatchResponseData and failure/timeout methods. Flipping a switch changes the local flag and
 * sends a PATCH to the server; a failed or timed-out PATCH flips the flag back. No request is sent
 * while selected_shop_no or auth_token, both loaded in initData, is null.
 */
package cn.valrano.shop;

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
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.adapter.CustomListView;
import cn.valrano.shop.adapter.PrintDeviceAdapter;
import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.dialog.ServerSelectDialog;
import cn.valrano.shop.item.NewTitleResult;
import cn.valrano.shop.item.PrintTypeItem;
import cn.valrano.shop.item.PrinterConfigsResult;
import cn.valrano.shop.item.Result;
import cn.valrano.shop.item.StateResult;
import cn.valrano.shop.networkprinter.NetworkPrintChengbaoService;
import cn.valrano.shop.print.PrintLocationFragment;
import cn.valrano.shop.print.PrintTypeFragment;
import cn.valrano.shop.usbprinter.USBPrintHelper;
import cn.valrano.shop.utils.ApplicationUtils;
import cn.valrano.shop.utils.CommonDialog;
import cn.valrano.shop.utils.FileUtils;
import cn.valrano.shop.utils.HttpGetUtils;
import cn.valrano.shop.utils.HttpPatchUtils;
import cn.valrano.shop.utils.JsonUtils;
import cn.valrano.shop.utils.LogUtils;
import cn.valrano.shop.utils.ToastUtils;
import cn.valrano.shop.view.SideBarView;
import cn.valrano.shop.view.TitleBarView;

import com.socks.library.KLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * manager print function and add printer.
 */
public class PrintManagerActivity extends BasisActivity implements View.OnClickListener, CacheArrayList.CacheArrayListCallBack,
        BaseChengbaoService.ConnectinfoPrintFragmentCallback, HttpGetUtils.CallBack, HttpGetUtils.CallBackItem,
        PrintLocationFragment.location, PrintTypeFragment.type, CommonDialog.printerName, CommonDialog.hintReturn,
        HttpPatchUtils.CallBack ,SideBarView.jump {

    public static final String TAG = "PrintManagerActivity";
    /**
     * Readable aliases for the boolean values held in connect_state and printer_state.
     */
    private static final boolean OPEN = true;
    private static final boolean CLOSE = false;
    /**
     * Fragment currently shown in R.id.mainview, or null when none is shown; only switchFragment
     * sets it and hideFragment clears it.
     */
    private Fragment mCurrentFragment = null;
    private PrintTypeFragment mPrintTypeFragment = null;
    private PrintLocationFragment mPrintLocationFragment = null;
    private ImageView printManagerConnectBtn;
    private ImageView printManagerPrinterBtn;
    private TextView printManagerConnectTxt;
    private TextView printManagerConnectMinorTxt;
    private FrameLayout printManagerPrinterFly;
    private LinearLayout printManagerPrinterlistLiy;
    private CustomListView mConnectedList;
    private LinearLayout mAddPrintLiy;
    private PrintDeviceAdapter<PrintTypeItem> mConnectedAdapter;
    private Dialog mDisconnectDialog;
    private Dialog mReconnectSuccessDialog;
    private Dialog mReconnectFailDialog;
    private Dialog mSendDataSuccessDialog;
    private Dialog mSendDataFailDialog;
    private Dialog mInputPrinterNameDialog;
    private Dialog mHintPrinterDialog;
    private Dialog mLoadingDialog;
    /**
     * Message codes for MyHandler. The status callbacks send each SHOW code at once and its HIDE
     * partner 2000 ms later.
     */
    private final int UPDATE_VIEW = 0;
    private final int SHOW_DISCONNECT_SUCCESS = 1;
    private final int HIDE_DISCONNECT_SUCCESS = 2;
    private final int SHOW_RECONNECT_SUCCESS = 3;
    private final int HIDE_RECONNECT_SUCCESS = 4;
    private final int SHOW_RECONNECT_FAIL = 5;
    private final int HIDE_RECONNECT_FAIL = 6;
    private final int SHOW_SEND_DATA_SUCCESS = 7;
    private final int HIDE_SEND_DATA_SUCCESS = 8;
    private final int SHOW_SEND_DATA_FAIL = 9;
    private final int HIDE_SEND_DATA_FAIL = 10;
    private final int SHOW_LOADING_START = 11;
    private final int HIDE_LOADING_END = 12;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates the
     * activity (the main thread), so dialog work posted here runs on the UI thread.
     */
    private MyHandler myHandler = new MyHandler();
    /**
     * Request kinds passed to startTimer and compared with ==. Each kind has its own Timer field
     * and utility field below.
     */
    private static int TYPE_PRINTER_CONFIGS = 1;
    private static int TYPE_PRINTING_DEVICE = 2;
    private static int TYPE_SETTING = 3;
    private static int TYPE_NEW_TITLE = 4;
    private static int TYPE_STATE = 5;
    /**
     * Instance used only for createInputDialog; the other CommonDialog factories are called
     * statically.
     */
    private CommonDialog mCommonDialog = new CommonDialog();
    /**
     * Handed to every HTTP utility. Created on the main thread like myHandler.
     */
    private Handler mHandler = new Handler();
    /**
     * One Timer per request kind. For kinds 1 to 4, startTimer cancels the old Timer and creates a
     * new one for each request. The state Timer is created once and reused.
     */
    private Timer mPrinterConfigsTimer;
    private Timer mPrintingDeviceTimer;
    private Timer mSettingTimer;
    private Timer mNewTitleTimer;
    private Timer mStateTimer;
    private HttpGetUtils mPrinterConfigsUtils;
    private HttpPatchUtils mPrintingDeviceUtils;
    private HttpPatchUtils mSettingUtils;
    private HttpGetUtils mNewTitleUtils;
    private HttpGetUtils mStateUtils;
    private DataBaseOpenHelper mDataBaseOpenHelper;
    /**
     * Name typed into the name dialog, passed in through putValue.
     */
    private String printer_name;
    /**
     * Read from database class 1 in initData. While it is null, startTimer shows a re-login toast
     * and sends nothing.
     */
    private String selected_shop_no;
    /**
     * Read from database class 2 in initData. Sent as the token in every URL and PATCH body;
     * startTimer refuses to run while it is null.
     */
    private String auth_token;
    /**
     * This device's UUID, read once in initView from FileUtils. Compared with uuid to decide
     * whether this device is the main printing device.
     */
    private String devices_uuid;
    /**
     * UUID of the main printing device as last reported by the server. It is set to null after the
     * main-printing switch is turned off successfully, so the next click on the connect button
     * toggles without a warning.
     */
    private String uuid;
    /**
     * Auto-print flag. It is loaded from the server and flipped locally before each PATCH.
     */
    private boolean printer_state;
    /**
     * True when this device is the main printing device. It is set from the server reply and
     * flipped locally before each PATCH.
     */
    private boolean connect_state;
    /**
     * intentUrl extra of the launching intent. The back key reopens it when it contains the
     * root-stage marker.
     */
    private String location;
    /**
     * Location picked in the location fragment. Later formatted into the add-printer URL.
     */
    private String printer_location;
    private TextView tvCurServer;
    private TextView tvPrintTest;
    /**
     * Set to false when startTimer sends a request and to true by every response callback.
     * SHOW_LOADING_START is posted 500 ms late and is dropped once this is true, so a reply that
     * arrives within 500 ms never shows the loading dialog.
     */
    private boolean isFinish = false;
    private TitleBarView mTitleBarView;
    /**
     * Broadcast action that makes the receiver reload the printer configuration.
     */
    public static String PRINTER_CONFIGS_ACTION = "printer.configs.action";
    private SideBarView printManagerSidebarview;

    /**
     * Callback from the type fragment. It always hides that fragment and moves on to the location
     * fragment only for a non-null type, so a null type acts as a cancel. The chosen type itself
     * is not stored.
     */
    @Override
    public void selectType(String type) {
        hideFragment(mPrintTypeFragment);
        if (type != null){
            addPrintLocationFragment();
        }
    }

    /**
     * Callback from the location fragment. A non-null location is stored and passed as the json
     * argument of a TYPE_NEW_TITLE request, which NewTitleTask formats into the title URL. The
     * reply arrives in the else branch of setResponseData and opens the name dialog.
     */
    @Override
    public void selectLocation(String location) {
        hideFragment(mPrintLocationFragment);
        if (location != null){
            printer_location = location;
            startTimer(TYPE_NEW_TITLE, location);
        }
    }

    /**
     * Callback from the name dialog. The dialog is hidden first. Only a non-null name opens the
     * add-printer web page, built from printer_location and the name, inside EmptyActivity.
     */
    @Override
    public void putValue(String value) {
        printer_name = value;
        if (mInputPrinterNameDialog != null && mInputPrinterNameDialog.isShowing()){
            mInputPrinterNameDialog.hide();
        }
        if (printer_name != null){
            String url = String.format(Constants.MERCHANT_ADD_PRINTER_URL, printer_location, printer_name);
            LogUtils.w(TAG, url);
            // The same marker is set before each EmptyActivity launch made for printer pages and
            // for the back key.
            BaseActivity.activity = "baseActivity";
            Intent intent = new Intent(PrintManagerActivity.this, EmptyActivity.class);
            intent.putExtra("intentUrl", url);
            startActivity(intent);
        }
    }

    /**
     * Negative button of the hint dialog: it only dismisses the dialog and leaves connect_state
     * unchanged.
     */
    @Override
    public void cancel() {
        if (mHintPrinterDialog != null && mHintPrinterDialog.isShowing()){
            mHintPrinterDialog.dismiss();
        }
    }

    /**
     * Positive button of the hint dialog: it goes through putButtonBackground, which flips
     * connect_state and patches the server. The network check happens there.
     */
    @Override
    public void confirm() {
        if (mHintPrinterDialog != null && mHintPrinterDialog.isShowing()){
            mHintPrinterDialog.dismiss();
        }
        putButtonBackground(R.id.print_manager_connect_btn);
    }

    /**
     * A value of "order" opens the orders page; any other value, null included, opens the settings
     * page.
     */
    @Override
    public void putIntent(String value) {
        Intent intent = new Intent(PrintManagerActivity.this, EmptyActivity.class);
        if (value != null && value.equals("order")){
            intent.putExtra("intentUrl", Constants.getSERVER() + "/merchant/orders");
        } else {
            intent.putExtra("intentUrl", Constants.getSERVER() + "/merchant/setting");
        }
        startActivity(intent);
    }

    /**
     * Picks the layout from the orientation flag; only the landscape layout has the sidebar.
     * initView must run before initData, because initData uses mDataBaseOpenHelper and the text
     * views that initView sets.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Application.isLand) {
            setContentView(R.layout.activity_print_manager_land);
            printManagerSidebarview = (SideBarView) findViewById(R.id.print_manager_sidebarview);
            printManagerSidebarview.setView(this, "printer", false);
        } else {
            setContentView(R.layout.activity_print_manager_port);
        }
        initIntentFilter();
        initView();
        initData();
        //The application is permitted to execute the USB printing function
        //If you want to stop, set it to false
        USBPrintHelper.getInstance().enableConnectPrinter(true);
    }

    /**
     * Registers the receiver on every onCreate; onDestroy unregisters it, so the two calls stay
     * paired.
     */
    private void initIntentFilter() {
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(PRINTER_CONFIGS_ACTION);
        registerReceiver(receiver, intentFilter);
    }

    /**
     * A dynamically registered receiver runs on the main thread by default, so startTimer is
     * called here on the UI thread, just as it is from onResume.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PRINTER_CONFIGS_ACTION.equals(action)){
                startTimer(TYPE_PRINTER_CONFIGS, null);
            }
        }
    };

    /**
     * Binds the views and the list adapter. It also reads the device UUID and shows the
     * server-switch link only in debug builds.
     */
    private void initView() {
        if (!Application.isLand) {
            mTitleBarView = (TitleBarView) findViewById(R.id.printSetting_titleBarView);
            mTitleBarView.setTitleBar(getString(R.string.print_setting), true);
        }
        printManagerConnectBtn = (ImageView) findViewById(R.id.print_manager_connect_btn);
        printManagerPrinterBtn = (ImageView) findViewById(R.id.print_manager_printer_btn);
        printManagerConnectTxt = (TextView) findViewById(R.id.print_manager_connect_txt);
        printManagerConnectMinorTxt = (TextView) findViewById(R.id.print_manager_connect_minor_txt);
        mConnectedList = (CustomListView) findViewById(R.id.connected_devices);
        // Clicks on list rows go to mConnectionListener, which opens the edit page for that row.
        mConnectedAdapter = new PrintDeviceAdapter<>(this, mConnectionListener);
        mAddPrintLiy = (LinearLayout) View.inflate(this, R.layout.btn_add_printer, null);
        mAddPrintLiy.setOnClickListener(this);
        // The add-printer row is a list footer, so it scrolls with the rows and is hidden or shown
        // according to the remaining configuration count. The footer is added before setAdapter,
        // which older ListView versions require.
        mConnectedList.addFooterView(mAddPrintLiy);
        mConnectedList.setAdapter(mConnectedAdapter);
        printManagerConnectBtn.setOnClickListener(this);
        printManagerPrinterBtn.setOnClickListener(this);
        printManagerPrinterFly = (FrameLayout) findViewById(R.id.print_manager_printer_fly);
        printManagerPrinterlistLiy = (LinearLayout) findViewById(R.id.print_manager_printerlist_liy);
        mDataBaseOpenHelper = DataBaseOpenHelper.getInstance(getApplicationContext());
        devices_uuid = FileUtils.readUUID();
        tvCurServer = (TextView)findViewById(R.id.print_url_text);
        tvCurServer.setText(Html.fromHtml("<u> 点击此处切换服务端</u>"));
        // The link is visible only when DEBUG_WEBVIEW_ENABLE is set. The click handler checks the
        // flag again before opening the server selector.
        if(Constants.DEBUG_WEBVIEW_ENABLE){
            tvCurServer.setVisibility(View.VISIBLE);
        }else{
            tvCurServer.setVisibility(View.GONE);
        }
        findViewById(R.id.print_url_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Constants.DEBUG_WEBVIEW_ENABLE){
                    ServerSelectDialog dialog = new ServerSelectDialog(PrintManagerActivity.this);
                    dialog.show();
                }
            }
        });
    }

    /**
     * Shop number and token are loaded only when their database rows exist. Otherwise they stay
     * null and every request stops at the guards in startTimer.
     */
    private void initData() {
        if (mDataBaseOpenHelper.QueryBeingClass(1)) {
            selected_shop_no = mDataBaseOpenHelper.QueryClass(1);
        }
        if (mDataBaseOpenHelper.QueryBeingClass(2)) {
            auth_token = mDataBaseOpenHelper.QueryClass(2);
        }
        location = getIntent().getStringExtra("intentUrl");
        if (Application.isLand) {
            printManagerConnectTxt.setText(getString(R.string.equipment_connect_printer));
            printManagerConnectMinorTxt.setText(getString(R.string.multiple_devices_account_printer_devices));
        } else {
            printManagerConnectTxt.setText(getString(R.string.phone_connect_printer));
            printManagerConnectMinorTxt.setText(getString(R.string.multiple_devices_account_printer));
        }
    }

    /**
     * Registers this activity with both static callback holders while it is in the foreground;
     * onPause clears them. It hides any fragment left open, reloads the configuration on every
     * resume, and turns USB printing back on after onStop turned it off.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CacheArrayList.setmCallBack(this);
        BaseChengbaoService.setConnectinfoPrintFragmentCallback(this);
        if (mCurrentFragment != null) {
            hideFragment(mCurrentFragment);
        }
        startTimer(TYPE_PRINTER_CONFIGS, null);
        USBPrintHelper.getInstance().enableConnectPrinter(true);
    }

    /**
     * Puts the connected printers first and the disconnected ones after them in a new list.
     * Adapter position p therefore points into this joined list; for example, with 2 connected and
     * 3 disconnected, position 3 is the second disconnected printer. Raw List types are used.
     */
    public void updateList() {
        List list = new ArrayList();
        list.addAll(CacheArrayList.getmConnectedlist());
        KLog.i(TAG, "connectList.size(): " + CacheArrayList.getmConnectedlist().size());
        list.addAll(CacheArrayList.getmDisConnectedList());
        KLog.i(TAG, "disconnectList.size() " + CacheArrayList.getmDisConnectedList().size());
        KLog.i(TAG, "list.size: " + list.size());
        try {
            updateView(list, mConnectedList, mConnectedAdapter);
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }

    /**
     * CacheArrayList may call this from a background thread, so the rebuild is posted to the UI
     * thread.
     */
    @Override
    public void updateCurrentList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateList();
            }
        });
    }

    /**
     * Always makes the list visible. A null list leaves the adapter contents as they were. The
     * method is synchronized on the activity.
     */
    private synchronized void updateView(List list, ListView layout, PrintDeviceAdapter adapter) {
        layout.setVisibility(View.VISIBLE);
        if (list != null) {
            adapter.setList(list);
        }
    }

    /**
     * Clears the static callbacks before pausing, so list and connection events are not delivered
     * while another screen is on top.
     */
    @Override
    protected void onPause() {
        CacheArrayList.setmCallBack(null);
        BaseChengbaoService.setConnectinfoPrintFragmentCallback(null);
        super.onPause();
    }

    /**
     * Does nothing when the target is null or already current. Otherwise it hides the current
     * fragment and either adds the target the first time (tagged with its class name) or shows it
     * again. mCurrentFragment is updated before the asynchronous commit. Exceptions, such as a
     * commit after the state was saved, go to the crash reporter and do not propagate.
     */
    public void switchFragment(Fragment fragment) {
        try {
            if (mCurrentFragment == fragment || fragment == null)
                return;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (mCurrentFragment != null) {
                transaction.hide(mCurrentFragment);
            }
            if (!fragment.isAdded()) {
                transaction.add(R.id.mainview, fragment, fragment.getClass().getName());
            } else {
                transaction.show(fragment);
            }
            mCurrentFragment = fragment;
            transaction.commit();
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }

    /**
     * Hiding a fragment always clears mCurrentFragment, even if the hidden fragment was not the
     * current one.
     */
    public void hideFragment(Fragment fragment) {
        // A null argument is ignored, and mCurrentFragment is then left unchanged.
        if (fragment != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.hide(fragment);
                transaction.commit();
                mCurrentFragment = null;
            } catch (Exception e) {
                CrashReport.postCatchedException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * The fragment is created lazily and then reused, so its state survives being hidden and shown
     * again.
     */
    public void addPrintTypeFragment() {
        if (mPrintTypeFragment == null) {
            mPrintTypeFragment = new PrintTypeFragment();
        }
        switchFragment(mPrintTypeFragment);
    }

    /**
     * Same lazy single instance as the type fragment. The add-printer row and selectType both
     * start here.
     */
    public void addPrintLocationFragment() {
        if (mPrintLocationFragment == null) {
            mPrintLocationFragment = new PrintLocationFragment();
        }
        switchFragment(mPrintLocationFragment);
    }

    /**
     * Dispatches clicks by view id: the add-printer row, the cancel button, and the two switches.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_print:
                addPrintLocationFragment();
                break;
            case R.id.cancel_info:
                hideFragment(mCurrentFragment);
                break;
            case R.id.print_manager_connect_btn:
                // The current fragment is hidden only after the type fragment has been created at
                // least once; hideFragment ignores a null current fragment.
                if (mPrintTypeFragment != null) {
                    hideFragment(mCurrentFragment);
                }
                // Turning main printing off always asks for confirmation first. Turning it on goes
                // straight through when the server names no main device or names this device. When
                // another device holds the role it asks first: for example, uuid "A", devices_uuid
                // "B" and connect_state false show the hint dialog, and confirm then does the
                // toggle.
                if (connect_state == OPEN) {
                    mHintPrinterDialog = CommonDialog.createHintDialog(this, getString(R.string.shutdown_cannot_send_instructions),
                            getString(R.string.cancel), getString(R.string.confirm_close), this);
                    mHintPrinterDialog.show();
                } else if (uuid == null || uuid.equals("") || uuid.equals(devices_uuid)) {
                    putButtonBackground(R.id.print_manager_connect_btn);
                } else {
                    mHintPrinterDialog = CommonDialog.createHintDialog(this, getString(R.string.device_disconnected_printer),
                            getString(R.string.cancel), getString(R.string.continue_connect), this);
                    mHintPrinterDialog.show();
                }
                break;
            case R.id.print_manager_printer_btn:
                if (mPrintTypeFragment != null) {
                    hideFragment(mCurrentFragment);
                }
                putButtonBackground(R.id.print_manager_printer_btn);
                break;
        }
    }

    /**
     * Toggle made by the user. When offline it only shows a toast, and the flags and server stay
     * unchanged. Otherwise it shows the new state in the icon, broadcasts disconnect or reconnect
     * for the cached printers, flips the flag, and PATCHes the new value. A failed or timed-out
     * PATCH reverts the flag later.
     */
    public void putButtonBackground(int id) {
        if (ApplicationUtils.isNetworkAvailable(getApplicationContext())) {
            if (R.id.print_manager_connect_btn == id) {
                // connect_state still holds the old value here, so OPEN means it is being turned
                // off: the icon switches to the closed image and the printer area is hidden.
                if (connect_state == OPEN) {
                    printManagerConnectBtn.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.close));
                    printManagerPrinterFly.setVisibility(View.GONE);
                    printManagerPrinterlistLiy.setVisibility(View.GONE);
                    disConnect();
                } else {
                    printManagerConnectBtn.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.open));
                    printManagerPrinterFly.setVisibility(View.VISIBLE);
                    printManagerPrinterlistLiy.setVisibility(View.VISIBLE);
                    ReConnect();
                }
                // The flip happens after the broadcasts and before the PATCH, so the PATCH sends
                // the new value.
                connect_state = !connect_state;
                patch_main_printing_device(connect_state);
            } else if (R.id.print_manager_printer_btn == id) {
                if (printer_state == OPEN) {
                    printManagerPrinterBtn.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.close));
                } else {
                    printManagerPrinterBtn.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.open));
                }
                printer_state = !printer_state;
                patch_setting(printer_state);
            }
        } else {
            ToastUtils.showToast(getApplicationContext(), getString(R.string.network_disconnect_network_settings));
        }
    }

    /**
     * Renders the flags as they are, without flipping them or patching the server. The connect
     * branch still broadcasts reconnect or disconnect to match connect_state. It is called after a
     * configuration load and after a PATCH is reverted.
     */
    public void setButtonBackground(int id) {
        if (R.id.print_manager_connect_btn == id) {
            if (connect_state == OPEN) {
                printManagerConnectBtn.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.open));
                printManagerPrinterFly.setVisibility(View.VISIBLE);
                printManagerPrinterlistLiy.setVisibility(View.VISIBLE);
                ReConnect();
            } else {
                printManagerConnectBtn.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.close));
                printManagerPrinterFly.setVisibility(View.GONE);
                printManagerPrinterlistLiy.setVisibility(View.GONE);
                disConnect();
            }
        } else if (R.id.print_manager_printer_btn == id) {
            if (printer_state == OPEN) {
                printManagerPrinterBtn.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.open));
            } else {
                printManagerPrinterBtn.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.close));
            }
        }
    }

    /**
     * Status callbacks from the printing service. Each one posts a status dialog through
     * myHandler, so the dialog runs on the main thread whatever thread calls it, and removes it
     * 2000 ms later.
     */
    @Override
    public void disconnectsuccess() {
        myHandler.sendEmptyMessage(SHOW_DISCONNECT_SUCCESS);
        myHandler.sendEmptyMessageDelayed(HIDE_DISCONNECT_SUCCESS, 2000);
    }

    @Override
    public void reconnectsuccess() {
        myHandler.sendEmptyMessage(SHOW_RECONNECT_SUCCESS);
        myHandler.sendEmptyMessageDelayed(HIDE_RECONNECT_SUCCESS, 2000);
    }

    @Override
    public void reconnectfail() {
        myHandler.sendEmptyMessage(SHOW_RECONNECT_FAIL);
        myHandler.sendEmptyMessageDelayed(HIDE_RECONNECT_FAIL, 2000);
    }

    @Override
    public void sendsuccess() {
        myHandler.sendEmptyMessage(SHOW_SEND_DATA_SUCCESS);
        myHandler.sendEmptyMessageDelayed(HIDE_SEND_DATA_SUCCESS, 2000);
    }

    @Override
    public void sendfail() {
        myHandler.sendEmptyMessage(SHOW_SEND_DATA_FAIL);
        myHandler.sendEmptyMessageDelayed(HIDE_SEND_DATA_FAIL, 2000);
    }

    /**
     * Builds a JSON body with token, selected_shop_no and main_printing, then sends it as a
     * TYPE_PRINTING_DEVICE PATCH. Only when main printing is turned on is a loading dialog queued
     * for 500 ms later; an earlier reply cancels it through isFinish.
     */
    public void patch_main_printing_device(boolean main_printing) {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("token", auth_token);
            map.put("selected_shop_no", selected_shop_no);
            map.put("main_printing", main_printing);
            String json = JsonUtils.beanToJson(map);
            startTimer(TYPE_PRINTING_DEVICE, json);
            if (main_printing) {
                myHandler.sendEmptyMessageDelayed(SHOW_LOADING_START, 500);
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }

    /**
     * Same body shape with auto_print in place of main_printing, sent as a TYPE_SETTING PATCH. No
     * loading dialog is queued.
     */
    public void patch_setting(boolean auto_print) {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("token", auth_token);
            map.put("selected_shop_no", selected_shop_no);
            map.put("auto_print", auto_print);
            String json = JsonUtils.beanToJson(map);
            startTimer(TYPE_SETTING, json);
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }

    /**
     * Used by every request kind except TYPE_STATE, which needs the printer item.
     */
    public void startTimer(int type, String json) {
        startTimer(type, json, null);
    }

    /**
     * Entry point for every server request. The meaning of json depends on the kind: the PATCH
     * body for the two PATCH kinds, the location for TYPE_NEW_TITLE, the cloud printer number for
     * TYPE_STATE, and unused for TYPE_PRINTER_CONFIGS. Kinds that match no branch only reset
     * isFinish. Exceptions are caught and only printed.
     */
    public void startTimer(int type,  String json, PrintTypeItem item) {
        try {
            if (selected_shop_no == null) {
                ToastUtils.showToast(getApplicationContext(), "获取店铺编号失败，请重新登录");
                return;
            }
            if (auth_token == null) {
                ToastUtils.showToast(getApplicationContext(), "获取toekn失败，请重新登录");
                return;
            }
            if (ApplicationUtils.isNetworkAvailable(getApplicationContext())) {
                // Reset before sending, so a delayed SHOW_LOADING_START can tell whether a reply
                // has arrived since.
                isFinish = false;
                if (type == TYPE_PRINTER_CONFIGS) {
                    myHandler.sendEmptyMessageDelayed(SHOW_LOADING_START, 500);
                    // Cancelling the old Timer drops any task still waiting on it, so only the
                    // latest request of this kind is scheduled. A task that is already running is
                    // not interrupted.
                    if (mPrinterConfigsTimer != null) {
                        mPrinterConfigsTimer.cancel();
                    }
                    mPrinterConfigsTimer = new Timer();
                    mPrinterConfigsTimer.schedule(new PrinterConfigsTask(), 0);
                } else if (type == TYPE_PRINTING_DEVICE) {
                    if (mPrintingDeviceTimer != null) {
                        mPrintingDeviceTimer.cancel();
                    }
                    mPrintingDeviceTimer = new Timer();
                    mPrintingDeviceTimer.schedule(new PrintingDeviceTask(json), 0);
                } else if (type == TYPE_SETTING) {
                    if (mSettingTimer != null) {
                        mSettingTimer.cancel();
                    }
                    mSettingTimer = new Timer();
                    mSettingTimer.schedule(new SettingTask(json), 0);
                } else if (type == TYPE_NEW_TITLE) {
                    if (mNewTitleTimer != null) {
                        mNewTitleTimer.cancel();
                    }
                    mNewTitleTimer = new Timer();
                    mNewTitleTimer.schedule(new NewTitleTask(json), 0);
                } else if (type == TYPE_STATE){
                    // State queries share one Timer that is never cancelled here. Each query waits
                    // 500 ms, and queries for several GPRS printers run one after another on that
                    // Timer's thread.
                    if (mStateTimer == null){
                        mStateTimer = new Timer();
                    }
                    KLog.i(TAG, "启动查询gprs打印机连接: " + item.getDevice());
                    mStateTimer.schedule(new StateTask(json, item), 500);
                }
            } else {
                ToastUtils.showToast(getApplicationContext(), getString(R.string.network_disconnect_network_settings));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles both GET replies that carry no item. A body that contains "auto_print" is treated as
     * the printer configuration; any other body is treated as the new-title reply.
     */
    @Override
    public void setResponseData(String json) {
        isFinish = true;
        LogUtils.w(TAG, json);
        try {
            if (json.contains("auto_print")) {
                PrinterConfigsResult mResult = (PrinterConfigsResult) JsonUtils.jsonToBean(json, PrinterConfigsResult.class);
                // The IP map is cleared before the reply is checked, so an unsuccessful
                // configuration reply leaves it empty.
                NetworkPrintChengbaoService.mConnectedIpMap.clear();
                if (mResult != null && mResult.getSuccess() && mResult.getData() != null) {
                    KLog.i(TAG, "getRemaining_printer_configs_count: " + mResult.getData().getRemaining_printer_configs_count());
                    // The add-printer row shows only while the server allows more configurations:
                    // a count of 0 hides it, a count of 2 shows it.
                    if (mResult.getData().getRemaining_printer_configs_count() <= 0) {
                        mAddPrintLiy.setVisibility(View.GONE);
                    } else {
                        mAddPrintLiy.setVisibility(View.VISIBLE);
                    }
                    boolean auto_print = mResult.getData().getAuto_print();
                    uuid = mResult.getData().getMain_printing_device_uuid();
                    // This device counts as the main printing device only when the server's UUID
                    // equals devices_uuid; a null UUID means off.
                    if (uuid != null && uuid.equals(devices_uuid)) {
                        connect_state = OPEN;
                    } else {
                        connect_state = CLOSE;
                    }
                    printer_state = auto_print;
                    // Both icons are redrawn from the loaded flags. This also broadcasts reconnect
                    // or disconnect for the printers cached so far.
                    setButtonBackground(R.id.print_manager_connect_btn);
                    setButtonBackground(R.id.print_manager_printer_btn);
                    // The server map is rebuilt from this reply. Entries with no printer type are
                    // skipped entirely, and types matching no branch are recorded in the server
                    // map but not added to the list.
                    CacheArrayList.getmServerMap().clear();
                    if (mResult.getData().getPrinter_configs() != null && !mResult.getData().getPrinter_configs().isEmpty()) {
                        for (PrinterConfigsResult.Data.Printers item : mResult.getData().getPrinter_configs()) {
                            if (item.getPrinter_type() == null) {
                                continue;
                            }
                            CacheArrayList.setmServerlistMap(item);
                            PrintTypeItem type = new PrintTypeItem();
                            type.setAlias(item.getTitle());
                            type.setDevice(item.getSn());
                            type.setPrinter_config_no(item.getNo());
                            // USB and Bluetooth entries use the serial number as the device.
                            // Ethernet entries use the IP address instead and register it in
                            // mConnectedIpMap as not connected. GPRS entries are not added here; a
                            // state query is scheduled, and its callback adds them with their
                            // online flag.
                            if (item.getPrinter_type().equals(PrintTypeFragment.PRINTER_USB)) {
                                type.setType(PrintDeviceAdapter.TYPE_USB_PRINT);
                                CacheArrayList.updateList(type);
                            } else if (item.getPrinter_type().equals(PrintTypeFragment.PRINTER_BLE)) {
                                type.setType(PrintDeviceAdapter.TYPE_BLUETOOTH_PRINT);
                                CacheArrayList.updateList(type);
                            } else if (item.getPrinter_type().equals(PrintTypeFragment.PRINTER_ETH)) {
                                type.setType(PrintDeviceAdapter.TYPE_ETH_PRINT);
                                type.setDevice(item.getIp_address());
                                NetworkPrintChengbaoService.mConnectedIpMap.put(item.getIp_address(), false);
                                CacheArrayList.updateList(type);
                            } else if (item.getPrinter_type().equals(PrintTypeFragment.PRINTER_GPRS)){
                                type.setType(PrintDeviceAdapter.TYPE_GPRS_PRINT);
                                type.setCloud_printer_no(item.getCloud_printer_no());
                                KLog.i(TAG, "查询GPRS打印机连接状态 " + type.getDevice());
                                startTimer(TYPE_STATE, item.getCloud_printer_no(), type);
                            }
                        }
                    }
                    // Refreshes the cached lists once after the loop. The loading dialog is hidden
                    // after 2000 ms, and CONNECT_PRINTER_ACTION is broadcast for the printer
                    // services.
                    CacheArrayList.updateList();
                    myHandler.sendEmptyMessageDelayed(HIDE_LOADING_END, 2000);
                    sendBroadcast(new Intent(Application.CONNECT_PRINTER_ACTION));
                }
            } else {
                // New-title reply. On success, the name dialog opens with the title suggested by
                // the server; otherwise the server message is shown as a toast.
                NewTitleResult mResult = (NewTitleResult) JsonUtils.jsonToBean(json, NewTitleResult.class);
                if (mResult != null && mResult.getSuccess() && mResult.getData() != null) {
                    mInputPrinterNameDialog = mCommonDialog.createInputDialog(this, this, auth_token, selected_shop_no, mResult.getData().getTitle());
                    mInputPrinterNameDialog.show();
                } else {
                    ToastUtils.showToast(getApplicationContext(), mResult.getMessage());
                }
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }

    /**
     * A failed or timed-out GET without an item only marks the request finished and closes the
     * loading dialog. Lists and switches keep their previous state.
     */
    @Override
    public void setFailedResponse(String json) {
        isFinish = true;
        LogUtils.w(TAG, json);
        myHandler.sendEmptyMessage(HIDE_LOADING_END);
    }

    @Override
    public void setTimeoutResponse(String json) {
        isFinish = true;
        LogUtils.w(TAG, json);
        myHandler.sendEmptyMessage(HIDE_LOADING_END);
    }

    /**
     * The argument is the request path, an '@', and then the response body. The path tells a
     * main-printing PATCH from a settings PATCH.
     */
    @Override
    public void setPatchResponseData(String json) {
        isFinish = true;
        myHandler.sendEmptyMessage(HIDE_LOADING_END);
        try {
            String[] result = json.split("@");
            String path = result[0];
            json = result[1];
            LogUtils.w(TAG, json);
            Result mResult = (Result) JsonUtils.jsonToBean(json, PrinterConfigsResult.class);
            if (mResult != null && mResult.getSuccess() && path != null) {
                if (path.equals(Constants.MERCHANT_PRINTING_DEVICE_URL)) {
                    // After main printing is turned off, the stored UUID is cleared so the next
                    // click on the connect button needs no takeover warning. After it is turned
                    // on, the configuration is reloaded so uuid and the lists match the server.
                    if (!connect_state) {
                        uuid = null;
                    } else {
                        startTimer(TYPE_PRINTER_CONFIGS, null);
                    }
                } else if (path.equals(Constants.MERCHANT_SETTING_URL)) {

                }
            } else {
                // Unlike the failure and timeout callbacks, an unsuccessful result here only shows
                // the server message; the flag flipped in putButtonBackground stays flipped.
                ToastUtils.showToast(getApplicationContext(), mResult.getMessage());
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }

    /**
     * A failed PATCH reverts the flag it flipped and redraws the icon. For the connect switch,
     * setButtonBackground also broadcasts the opposite request. Example: turning main printing on
     * broadcast reconnect; a failure sets connect_state back to false and broadcasts disconnect.
     */
    @Override
    public void setPatchFailedResponse(String json) {
        isFinish = true;
        LogUtils.w(TAG, json);
        myHandler.sendEmptyMessage(HIDE_LOADING_END);
        ToastUtils.showToast(getApplicationContext(), "设置失败，请检查网络连接");
        try {
            String path = json.split("@")[0];
            if (path != null && path.equals(Constants.MERCHANT_PRINTING_DEVICE_URL)) {
                connect_state = !connect_state;
                setButtonBackground(R.id.print_manager_connect_btn);
            } else if (path != null && path.equals(Constants.MERCHANT_SETTING_URL)) {
                printer_state = !printer_state;
                setButtonBackground(R.id.print_manager_printer_btn);
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }


    /**
     * Same revert as a failed PATCH, with a different toast, for a PATCH that timed out.
     */
    @Override
    public void setPatchTimeoutResponse(String json) {
        isFinish = true;
        LogUtils.w(TAG, json);
        myHandler.sendEmptyMessage(HIDE_LOADING_END);
        ToastUtils.showToast(getApplicationContext(), "设置失败，服务器繁忙");
        try {
            String path = json.split("@")[0];
            if (path != null && path.equals(Constants.MERCHANT_PRINTING_DEVICE_URL)) {
                connect_state = !connect_state;
                setButtonBackground(R.id.print_manager_connect_btn);
            } else if (path != null && path.equals(Constants.MERCHANT_SETTING_URL)) {
                printer_state = !printer_state;
                setButtonBackground(R.id.print_manager_printer_btn);
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }

    /**
     * Reply to a GPRS state query. The printer counts as connected only when the reply succeeds
     * and its data says online; anything else marks it offline. The item is then merged into the
     * cached lists.
     */
    @Override
    public void setResponseData(String json, PrintTypeItem item) {
        isFinish = true;
        LogUtils.w(TAG, json + " " + item.getDevice());
        try {
            StateResult mResult = (StateResult) JsonUtils.jsonToBean(json, StateResult.class);
            if (mResult != null && mResult.getSuccess() && mResult.getData() != null) {
                item.setIsconnect(mResult.getData().getOnline());
            } else {
                item.setIsconnect(false);
            }
            CacheArrayList.updateDeviceList(item);
            CacheArrayList.updateList();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A failed state query marks the printer offline but still adds it to the cached lists, so it
     * appears under disconnected printers.
     */
    @Override
    public void setFailedResponse(String json, PrintTypeItem item) {
        isFinish = true;
        KLog.i(TAG, "请求网络失败");
        LogUtils.w(TAG, json);
        myHandler.sendEmptyMessage(HIDE_LOADING_END);
        try {
            item.setIsconnect(false);
            CacheArrayList.updateDeviceList(item);
            CacheArrayList.updateList();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A state query that timed out is treated like a failed one: the printer is marked offline and
     * listed.
     */
    @Override
    public void setTimeoutResponse(String json, PrintTypeItem item) {
        isFinish = true;
        LogUtils.w(TAG, json);
        myHandler.sendEmptyMessage(HIDE_LOADING_END);
        try {
            item.setIsconnect(false);
            CacheArrayList.updateDeviceList(item);
            CacheArrayList.updateList();
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Runs on the Timer thread. It formats the configuration URL from the token and shop number
     * and starts a GET whose reply reaches this activity's callbacks.
     */
    class PrinterConfigsTask extends TimerTask {
        @Override
        public void run() {
            mPrinterConfigsUtils = new HttpGetUtils(PrintManagerActivity.this, PrintManagerActivity.this,
                    String.format(Constants.MERCHANT_PRINTER_CONFIGS_URL, auth_token, selected_shop_no), mHandler);
            mPrinterConfigsUtils.start();
        }
    }

    /**
     * PATCH to the printing-device path. That same path comes back before the '@' in the PATCH
     * callbacks, which is how they recognise this request.
     */
    class PrintingDeviceTask extends TimerTask {
        private String json;

        public PrintingDeviceTask(String json) {
            this.json = json;
        }

        @Override
        public void run() {
            mPrintingDeviceUtils = new HttpPatchUtils(PrintManagerActivity.this, PrintManagerActivity.this,
                    Constants.MERCHANT_PRINTING_DEVICE_URL, mHandler, json);
            mPrintingDeviceUtils.start();
        }
    }

    /**
     * PATCH to the settings path, recognised the same way by the PATCH callbacks.
     */
    class SettingTask extends TimerTask {
        private String json;

        public SettingTask(String json) {
            this.json = json;
        }

        @Override
        public void run() {
            mSettingUtils = new HttpPatchUtils(PrintManagerActivity.this, PrintManagerActivity.this,
                    Constants.MERCHANT_SETTING_URL, mHandler, json);
            mSettingUtils.start();
        }
    }

    /**
     * kind holds the location passed from selectLocation. It is formatted into the title URL after
     * the token and shop number.
     */
    class NewTitleTask extends TimerTask {
        private String kind;

        public NewTitleTask(String json) {
            this.kind = json;
        }

        @Override
        public void run() {
            mNewTitleUtils = new HttpGetUtils(PrintManagerActivity.this, PrintManagerActivity.this,
                    String.format(Constants.MERCHANT_NEW_TITLE_URL, auth_token, selected_shop_no, kind), mHandler);
            mNewTitleUtils.start();
        }
    }

    /**
     * no is the cloud printer number. The item goes along with the request so that the reply
     * callback knows which list entry to update.
     */
    class StateTask extends TimerTask {
        private String no;
        private PrintTypeItem printTypeItem;

        public StateTask(String no, PrintTypeItem item) {
            this.no = no;
            this.printTypeItem = item;
        }

        @Override
        public void run() {
            // Logs the start of the printer connection state query.
            KLog.i(TAG, "查询打印机连接状态开始");
            mStateUtils = new HttpGetUtils(PrintManagerActivity.this, PrintManagerActivity.this,
                    String.format(Constants.MERCHANT_STATE_URL, no, auth_token, selected_shop_no), mHandler,
                    printTypeItem);
            mStateUtils.start();
        }
    }

    /**
     * Runs on the main thread. Each status dialog is created once and reused. No dialog is shown
     * while the activity is finishing. HIDE cases call hide() rather than dismiss() so the dialog
     * can be shown again, and onStop dismisses them all.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_VIEW://Refresh the device list
                    updateList();
                    break;
                case SHOW_DISCONNECT_SUCCESS://Display disconnection
                    if (mDisconnectDialog == null) {
                        mDisconnectDialog = createDialog(R.string.disconnected_success, R.drawable.connection_success);
                    }
                    if (!isFinishing())
                        mDisconnectDialog.show();
                    break;
                case HIDE_DISCONNECT_SUCCESS://Hide disconnected
                    if (mDisconnectDialog != null && mDisconnectDialog.isShowing())
                        mDisconnectDialog.hide();
                    break;
                case SHOW_RECONNECT_SUCCESS://Display reconnection
                    if (mReconnectSuccessDialog == null) {
                        mReconnectSuccessDialog = createDialog(R.string.connect_success, R.drawable.connection_success);
                    }
                    if (!isFinishing())
                        mReconnectSuccessDialog.show();
                    break;
                case HIDE_RECONNECT_SUCCESS://Hide reconnected
                    if (mReconnectSuccessDialog != null && mReconnectSuccessDialog.isShowing())
                        mReconnectSuccessDialog.hide();
                    break;
                case SHOW_RECONNECT_FAIL://show fail reconnection
                    if (mReconnectFailDialog == null) {
                        mReconnectFailDialog = createDialog(R.string.connected_fail, R.drawable.fail);
                    }
                    if (!isFinishing())
                        mReconnectFailDialog.show();
                    break;
                case HIDE_RECONNECT_FAIL://Hide reconnection failure
                    if (mReconnectFailDialog != null && mReconnectFailDialog.isShowing())
                        mReconnectFailDialog.hide();
                    break;
                case SHOW_SEND_DATA_SUCCESS://Show Success
                    if (mSendDataSuccessDialog == null) {
                        mSendDataSuccessDialog = createDialog(R.string.send_data_success, R.drawable.connection_success);
                    }
                    if (!isFinishing())
                        mSendDataSuccessDialog.show();
                    break;
                case HIDE_SEND_DATA_SUCCESS://Hide successful
                    if (mSendDataSuccessDialog != null && mSendDataSuccessDialog.isShowing())
                        mSendDataSuccessDialog.hide();
                    break;
                case SHOW_SEND_DATA_FAIL://Show failure
                    if (mSendDataFailDialog == null) {
                        mSendDataFailDialog = createDialog(R.string.send_data_fail, R.drawable.fail);
                    }
                    if (!isFinishing())
                        mSendDataFailDialog.show();
                    break;
                case HIDE_SEND_DATA_FAIL://Hide failure
                    if (mSendDataFailDialog != null && mSendDataFailDialog.isShowing())
                        mSendDataFailDialog.hide();
                    break;
                // Skipped when a reply has already arrived. Otherwise the loading dialog shows and
                // is closed after at most 2000 ms, even if no reply ever comes.
                case SHOW_LOADING_START:
                    if (isFinish) return;
                    if (mLoadingDialog == null) {
                        mLoadingDialog = CommonDialog.createLoadingDialog(PrintManagerActivity.this, "设备列表加载中", 1);
                    }
                    if (!isFinishing()) {
                        mLoadingDialog.show();
                    }
                    myHandler.sendEmptyMessageDelayed(HIDE_LOADING_END, 2000);
                    break;
                case HIDE_LOADING_END:
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Builds a status dialog from a string resource and an image resource.
         */
        public Dialog createDialog(int message, int image) {
            return CommonDialog.createStatusDialog(PrintManagerActivity.this, getResources().getString(message), image);
        }
    }

    /**
     * Row click handler. The position is looked up in the adapter's joined list (connected first,
     * then disconnected). It opens the edit page for that printer's config number in
     * EmptyActivity.
     */
    private PrintDeviceAdapter.MyClickListener mConnectionListener = new PrintDeviceAdapter.MyClickListener() {
        @Override
        public void myOnClick(int position, View v) {
            try {
                if (mCurrentFragment != null) {
                    hideFragment(mCurrentFragment);
                }
                PrintTypeItem item = mConnectedAdapter.getList().get(position);
                String url = String.format(Constants.MERCHANT_EDIT_PRINTER_URL, item.getPrinter_config_no());
                LogUtils.w(TAG, url);
                BaseActivity.activity = "baseActivity";
                Intent intent = new Intent(PrintManagerActivity.this, EmptyActivity.class);
                intent.putExtra("intentUrl", url);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Looks up the position in the disconnected list alone, not in the joined adapter list.
     */
    private PrintDeviceAdapter.MyClickListener mDisconnectionListener = new PrintDeviceAdapter.MyClickListener() {
        @Override
        public void myOnClick(int position, View v) {
            try {
                if (mCurrentFragment != null) {
                    hideFragment(mCurrentFragment);
                }
                PrintTypeItem item = CacheArrayList.getmDisConnectedList().get(position);
                String url = String.format(Constants.MERCHANT_EDIT_PRINTER_URL, item.getPrinter_config_no());
                LogUtils.w(TAG, url);
                BaseActivity.activity = "baseActivity";
                Intent intent = new Intent(PrintManagerActivity.this, EmptyActivity.class);
                intent.putExtra("intentUrl", url);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Dismisses every dialog so no window stays attached after the activity stops. It also turns
     * USB printing off until onResume or onCreate turns it on again.
     */
    @Override
    public void onStop() {
        KLog.i(TAG, "PrintManagerActivity onStop");
        if (mDisconnectDialog != null)
            mDisconnectDialog.dismiss();
        if (mReconnectSuccessDialog != null)
            mReconnectSuccessDialog.dismiss();
        if (mReconnectFailDialog != null)
            mReconnectFailDialog.dismiss();
        if (mSendDataSuccessDialog != null)
            mSendDataSuccessDialog.dismiss();
        if (mSendDataFailDialog != null)
            mSendDataFailDialog.dismiss();
        if (mInputPrinterNameDialog != null)
            mInputPrinterNameDialog.dismiss();
        if (mHintPrinterDialog != null)
            mHintPrinterDialog.dismiss();
        if (mLoadingDialog != null)
            mLoadingDialog.dismiss();
        //Disable USB print
        USBPrintHelper.getInstance().enableConnectPrinter(false);
        super.onStop();
    }

    // Broadcasts a disconnect request for every connected printer
    public void disConnect() {
        // Only Bluetooth, USB and Ethernet printers get a broadcast; GPRS and other types leave
        // printerName null and are skipped. The IP extra is set only for Ethernet and is null
        // otherwise.
        for (PrintTypeItem type : CacheArrayList.getmConnectedlist()) {
            String ip = null;
            String printerName = null;
            if (type.getType() == PrintDeviceAdapter.TYPE_BLUETOOTH_PRINT) {
                printerName = "BluePrint";
            } else if (type.getType() == PrintDeviceAdapter.TYPE_USB_PRINT) {
                printerName = "USBPrint";
            } else if (type.getType() == PrintDeviceAdapter.TYPE_ETH_PRINT) {
                ip = type.getDevice();
                printerName = "network";
            }
            if (printerName != null) {
                Intent intent = new Intent("action.disconnect.print");
                intent.putExtra("IP", ip);
                intent.putExtra("print.type", printerName);
                intent.putExtra("alias", type.getAlias());
                sendBroadcast(intent);
            }
        }
    }

    // Broadcasts a reconnect request for every disconnected printer
    public void ReConnect() {
        // Same mapping as disConnect, applied to the disconnected list and sent with the reconnect
        // action string.
        for (PrintTypeItem type : CacheArrayList.getmDisConnectedList()) {
            String printerName = null;
            String ip = null;
            if (type.getType() == PrintDeviceAdapter.TYPE_BLUETOOTH_PRINT) {
                printerName = "BluePrint";
            } else if (type.getType() == PrintDeviceAdapter.TYPE_USB_PRINT) {
                printerName = "USBPrint";
            } else if (type.getType() == PrintDeviceAdapter.TYPE_ETH_PRINT) {
                ip = type.getDevice();
                printerName = "network";
            }
            if (printerName != null) {
                Intent intent = new Intent("action.resconnect.print");
                intent.putExtra("print.type", printerName);
                intent.putExtra("IP", ip);
                intent.putExtra("alias", type.getAlias());
                sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration made in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens EmptyActivity with the launching URL when it contains the stage=android_root
        // marker, and the settings page otherwise, with "add" set to false, then finishes this
        // activity. The result of super is returned for every key, back included.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                LogUtils.w(TAG, "location=" + location);
                BaseActivity.activity = "baseActivity";
                Intent intent = new Intent(this, EmptyActivity.class);
                if (location != null && location.contains("stage=android_root")) {
                    intent.putExtra("intentUrl", location);
                } else {
                    intent.putExtra("intentUrl", Constants.getSERVER() + "/merchant/setting");
                }
                intent.putExtra("add", false);
                startActivity(intent);
               finish();
        } 
        return super.onKeyDown(keyCode, event);
    }
}
