/*
 * Hosts the merchant web app in a shared Turbolinks WebView and bridges it to native screens,
 * devices and background jobs. onCreate sets up the session, the JavaScript bridges, the broadcast
 * receiver, the shop number and token stored in the database, and a three-minute network check
 * timer. onResume then visits the URL from the launching intent. The page calls the
 * @JavascriptInterface methods for push binding, login, printer setup, the scale and scanning.
 * Native results come back through the receiver or device callbacks and are pushed into the page
 * with evaluateJavascript. The fields location and onSelectFileCallback and the statics isActive
 * and activity decide whether onResume reloads the page.
 */
package cn.valrano.shop;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.valrano.shop.bluetooth.scale.CommonScaleManager;
import cn.valrano.shop.bluetoothprinter.BluetoothPrintChengbaoService;
import cn.valrano.shop.bluetoothprinter.BluetoothPrinterActivity;
import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.ext.devices.ScanGunHelper;
import cn.valrano.shop.gprsprinter.GPRSPrinterActivity;
import cn.valrano.shop.hardware.xfj.XfjSettingActivity;
import cn.valrano.shop.item.DevicesResult;
import cn.valrano.shop.item.HeaderItem;
import cn.valrano.shop.meituan.MTSpider;
import cn.valrano.shop.meituan.MTTokenActivity;
import cn.valrano.shop.networkprinter.NetworkPrintActivity;
import cn.valrano.shop.networkprinter.NetworkPrintChengbaoService;
import cn.valrano.shop.usbprinter.USBPrintHelper;
import cn.valrano.shop.usbprinter.UsbFKPrintSettingAcitivy;
import cn.valrano.shop.usbprinter.UsbPrintSettingActivity;
import cn.valrano.shop.usbprinter.UsbTagPrintSettingActivity;
import cn.valrano.shop.utils.AliyunSDKUtils;
import cn.valrano.shop.utils.CommonDialog;
import cn.valrano.shop.utils.FileUtils;
import cn.valrano.shop.utils.HttpPostUtils;
import cn.valrano.shop.utils.JsonUtils;
import cn.valrano.shop.utils.LogUtils;
import cn.valrano.shop.utils.NetStateUtils;
import cn.valrano.shop.utils.NotificationUtils;
import cn.valrano.shop.utils.PreferencesUtils;
import cn.valrano.shop.utils.SoundMediaPlayer;
import cn.valrano.shop.utils.StringUtils;
import cn.valrano.shop.utils.ToastUtils;
import cn.valrano.shop.utils.VoiceUtils;
import cn.valrano.shop.view.SideBarView;
import cn.valrano.shop.view.TitleBarView;
import cn.valrano.shop.zxing.android.CaptureActivity;

import com.alibaba.fastjson.JSONObject;
import com.basecamp.turbolinks.TurbolinksAdapter;
import com.basecamp.turbolinks.TurbolinksSession;
import com.basecamp.turbolinks.TurbolinksView;
import com.brarezo.xserialprot.scale.ErrorType;
import com.brarezo.xserialprot.scale.ScaleCallback;
import com.brarezo.xserialprot.util.CLog;
import com.igexin.sdk.PushManager;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoActivity;
import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.model.TakePhotoOptions;
import com.socks.library.KLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the Turbolinks adapter, HTTP post, dialog return, side-bar jump and scan-gun
 * callbacks, so one activity instance receives all of them. turbolinksView is not assigned in this
 * class, so it must be set before onResume or any method that visits a page.
 */
@SuppressLint("Registered")
public class BaseActivity extends TakePhotoActivity  implements TurbolinksAdapter, HttpPostUtils.CallBack, CommonDialog.hintReturn2, CommonDialog.networkTypeCheckReturn,
        CommonDialog.networkStateCheckReturn, SideBarView.jump, ScanGunHelper.OnScanSuccessListener{

    public static final String TAG = "BaseActivity";
    /**
     * Selects which job startTimer runs: TYPE_ALIAS posts the device registration on mUUIDTimer,
     * and any other value posts a printed report on mPrintedTimer.
     */
    public static final int TYPE_ALIAS = 1;
    public static final int TYPE_PRINTED = 2;
    /**
     * Read from the VISIBLE extra in onResume; visitProposedToLocationWithAction sets that extra
     * to "gone" or "visible" depending on the path.
     */
    protected String visible = "gone";
    /**
     * URL of the page this activity shows, taken from the "intentUrl" extra in onResume; it stays
     * null until an intent supplies one.
     */
    protected String location;
    protected TitleBarView mTitleBarView = null;
    protected SideBarView mSideBarView = null;
    private ValueCallback<Uri[]> mFilePathCallback;
    private String mCM;
    /**
     * Extra keys read from ADD_NEW_PRINTER broadcasts in the receiver and written by
     * removePrinter's delete broadcast.
     */
    public static final String PRINT_SN = "print.sn";
    public static final String PRINT_TYPE = "print.type";
    public static final String PRINT_RESULT = "print_result";
    public static final String PRINT_IPADDRESS = "print.ipaddress";
    public static final String PRINT_DEVICENAME = "print.devicename";
    /**
     * Action names for broadcasts; of these, the receiver registered in onCreate listens for
     * PRINT_RESULT, ADD_NEW_PRINTER, SHOW_DIALOG2, SHOW_NOTIFICATION and PLAY_VOICE.
     */
    public static final String ACTION_PUSH_PRINT = "action.push.print";
    public static final String CLOSE_DIALOG = "close.dialog";
    public static final String OPEN_DIALOG = "open.dialog";
    public static final String SHOW_DIALOG = "show.dialog";
    public static final String SHOW_DIALOG2 = "show.dialog2";
    public static final String SHOW_NOTIFICATION = "show.notification";
    public static final String ORDER_PAYMENT_TOTAL = "order.payment.total";
    public static final String PLAY_VOICE = "play.voice";
    /**
     * Printer type strings the page passes to newPrinter, editPrinter and removePrinter; those
     * methods compare mostly against equal string literals.
     */
    public static final String PRINT_FK_USB = "fk_usb";
    public static final String PRINTER_GPRS = "gprs";
    public static final String PRINTER_NETWORK = "network";
    public static final String PRINTER_BLUETOOTH = "bluetooth";
    public static final String PRINTER_TAG_USB = "usb_tag";
    public static final String PRINTER_USB = "usb";
    public static final String PRINTER_USB_LABEL = "usb_label";
    /**
     * Boolean extra; when false, onResume does not append location to loadHistoryUrls, which is
     * how "replace" visits stay out of history.
     */
    public static final String ADD = "add";
    public static final String VISIBLE = "visible";
    public static final String ADD_NEW_PRINTER = "add.new.printer";
    /**
     * setPrintResult skips the page callback for any order number held in this list.
     */
    private ArrayList<String> printimagetasklist = new ArrayList<>();
    //Handler更新标题
    public static final int  UPDATE_TITLE_VIEW=0;
    //可见
    public static final int UPDATE_TITLE_VISIBLE=1;
    /**
     * Lets onReceivedTitle drop a title equal to the previous one, so each title change posts only
     * one update.
     */
    private String lastTitle; // 上一个view的title
    /**
     * Built while the activity is constructed on the main thread, so its messages, and the title
     * bar updates, run on the UI thread.
     */
    TitleHandler titleHandler = new TitleHandler();
    /**
     * Pending WebView upload callbacks: the single-URI one on old API levels and the array one on
     * Lollipop and later; each is answered once and then nulled.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessageArray;
    private Handler mHandler = new Handler();
    private Timer mUUIDTimer;
    private Timer mPrintedTimer;
    private HttpPostUtils mUUIDUtils;
    private HttpPostUtils mPrintedUtils;
    /**
     * URLs visited by onResume in order, excluding printer config pages and visits made with ADD
     * set to false.
     */
    protected ArrayList<String> loadHistoryUrls = new ArrayList<>();
    private SoundMediaPlayer mSoundMediaPlayer = null;
    private String selected_shop_no;
    private String auth_token;
    private DataBaseOpenHelper mDataBaseOpenHelper;
    private Dialog mHintDialog;
    private Dialog mNoticeDialog;
    private Dialog mNetworkTypeCheckDialog;
    /**
     * Small key/value cache used for "result_url", "type_date", "hinted_M", "hinted_N", "hinted_E"
     * and "isHint".
     */
    private ACache mCache;
    private Dialog mNetworkStateCheckDialog;
    /**
     * Fires networkStateCheck every three minutes; onDestroy cancels it.
     */
    private Timer timer = new Timer();
    /**
     * Set whenever the activity leaves for a picker, scanner or photo flow, so the next onResume
     * resets it instead of re-visiting location and losing the page state.
     */
    private boolean onSelectFileCallback = false;
    /**
     * Once true, initAlias stops reading the UUID file and never posts the device registration
     * again for this instance.
     */
    private boolean isUUID = false;
    /**
     * Static and shared by all instances: onStop clears it when the whole app goes to the
     * background, and onResume then keeps the current page instead of reloading it.
     */
    public static boolean isActive = true;
    /**
     * Static marker: newPrinter sets "PrintActivity" so the next onResume returns early, and
     * visitProposedToLocationWithAction resets it to "baseActivity".
     */
    public static String activity;

    /**
     * On cancel or failure, answers the pending WebView upload callback with null. Without that
     * answer the page's file input would not open again. Successful picks are delivered through
     * takeSuccess instead.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if( resultCode != Activity.RESULT_OK ){
            if (Build.VERSION.SDK_INT >= 21) {
                if( mUploadMessageArray!=null ) mUploadMessageArray.onReceiveValue(null);
                mUploadMessageArray = null;
            } else {
                if( mUploadMessage!=null ) mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
            }
        }
        Log.d(TAG, "FXXK");
    }

    /**
     * Decodes the image at full resolution and overwrites it at the same file path as a
     * low-quality JPEG through saveBitmapToSDCard. Any failure is reported to the crash reporter
     * and swallowed.
     */
    public void getBitmapFromUri(Uri uri) {
        try{
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 means no downscaling while decoding.
            options.inSampleSize = 1;
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            InputStream input = this.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            input.close();
            saveBitmapToSDCard(bitmap, uri);
        }catch (Exception e){
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }

    public void saveBitmapToSDCard(Bitmap bitmap, Uri uri){
        try{
            // Turns a file URI string into a plain path: "file:/sdcard/a.jpg" becomes
            // "/sdcard/a.jpg".
            String path = uri.toString().replaceAll("file:", "");
            FileOutputStream out = new FileOutputStream(path);
            if (out != null) {
                // Quality 20 on the 0–100 JPEG scale, so the rewritten file is much smaller than
                // the decoded bitmap.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 20, out);
                out.close();
            }
        }catch (Exception e){
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }

    public Uri getImageContentUri(Uri imageFile) {
        try{
            String filePath = imageFile.getEncodedPath();
            Cursor cursor = this.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media._ID },
                    MediaStore.Images.Media.DATA + "=? ",
                    new String[] { filePath }, null);

            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/images/media");
                return Uri.withAppendedPath(baseUri, "" + id);
            } else {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return Application.getInstance().getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }catch (Exception e){
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }

        return null;
    }

    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Remote WebView debugging needs both the build flag and the constant, plus API 19 or
        // later where the call exists. It is set before super.onCreate so it applies to WebViews
        // created from here on.
        if (BuildConfig.debug_webview_enable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Constants.DEBUG_WEBVIEW_ENABLE){
            WebView.setWebContentsDebuggingEnabled(true);
        }
        super.onCreate(savedInstanceState);
        // Landscape devices are locked to landscape before any page loads.
        if ( Application.isLand ) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // The launching intent must carry an extras bundle, because the result of getExtras() is
        // dereferenced directly.
        Log.i(TAG, "intentUrl= " + getIntent().getExtras().getString("intentUrl"));
        // The default session is shared, so the bridges, user agent and settings configured here
        // apply to the one WebView it owns.
        TurbolinksSession turbolinksSession = TurbolinksSession.getDefault(this);
        TurbolinksSession.setDebugLoggingEnabled(true);
        turbolinksSession.setPullToRefreshEnabled(false);
        // Exposes this activity to page scripts under that name. Every @JavascriptInterface method
        // below is called on the WebView's bridge thread, which is why UI work inside them goes
        // through runOnUiThread.
        turbolinksSession.addJavascriptInterface(this, "TurbolinksJavaScriptObject");
        turbolinksSession.addJavascriptInterface(new JSPrintInterface(this), "JSPrint");

        WebSettings turbolinksWebSettings = TurbolinksSession.getDefault(this).getWebView().getSettings();

        String userAgent = turbolinksWebSettings.getUserAgentString();
        KLog.i(TAG, "UA:  " + userAgent);
        String ua;
        // Above API 21 the prefix is put in front of the WebView's own user agent; otherwise the
        // prefix is followed by a fixed user agent string.
        if (Build.VERSION.SDK_INT > 21) {
            ua = "[huopu] [shop] [android]" + userAgent;
        }else {
            ua = "[huopu] [shop] [android]Mozilla/5.0 (Linux; Android 4.1.1; HTC One X Build/JRO03C) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.58 Mobile Safari/537.31";
        }
        // When the stored display-type preference equals that specific value, " mobile" is
        // appended so the server can serve the phone layout.
        if (PreferencesUtils.getString(this, "land_show_type", "").equals("手机版")){
            ua += " mobile";
        }
        turbolinksWebSettings.setUserAgentString(ua);

        mWebView = turbolinksSession.getWebView();
        // The inner WebChromeClient below also handles titles and file choosers; this override
        // grants geolocation to every origin.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Arguments are origin, allow = true and retain = false, so the grant is not
                // remembered across sessions.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });
        // Cache and history are wiped on each creation; onResume clears the cache again on newer
        // API levels.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        turbolinksWebSettings.setGeolocationEnabled(true);
        // 设置定位的数据库路径
        turbolinksWebSettings.setGeolocationDatabasePath(getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
        // 开启DomStorage缓存
        turbolinksWebSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, HTTP resources are blocked on HTTPS pages.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Actions handled by mBroadcastReceiver: printer link status, print results, newly added
        // printers, the push failure dialog, the order notification and voice playback.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("printer_link_status");
        intentFilter.addAction(PRINT_RESULT);
        intentFilter.addAction(BaseActivity.ADD_NEW_PRINTER);
        intentFilter.addAction(SHOW_DIALOG2);
        intentFilter.addAction(SHOW_NOTIFICATION);
        intentFilter.addAction(PLAY_VOICE);
        // From API 33 the flag overload is used; RECEIVER_NOT_EXPORTED means broadcasts from other
        // apps never reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, intentFilter);
        }

        mSoundMediaPlayer = SoundMediaPlayer.getInstance(getApplicationContext());

        mCache = ACache.get(this);

        // Database slots used throughout: 1 holds the selected shop number, 2 the auth token and 3
        // the push alias. Copies go into the Application singleton so other components see the
        // same values.
        mDataBaseOpenHelper = DataBaseOpenHelper.getInstance(getApplicationContext());
        if (mDataBaseOpenHelper.QueryBeingClass(1)) {
            selected_shop_no = mDataBaseOpenHelper.QueryClass(1);
            Application.getInstance().selected_shop_no = selected_shop_no;
        }
        if (mDataBaseOpenHelper.QueryBeingClass(2)) {
            auth_token = mDataBaseOpenHelper.QueryClass(2);
            Application.getInstance().auth_token = auth_token;
        }

        // First run after 3 minutes (1000 × 60 × 3 = 180000 ms), then every 180000 ms on the
        // timer's own thread.
        timer.schedule(timerTask, 1000 * 60 * 3, 1000 * 60 * 3);
        // Only logs an intent URI; see getIntentUri.
        getIntentUri();

    }

    private boolean scanCodeGunInsert;

    protected void onSaveInstanceState(Bundle outstate){
        super.onSaveInstanceState(outstate);
        // Keeps the scan-gun flag across activity recreation; onRestoreInstanceState reads it
        // back.
        outstate.putBoolean("scanCodeGunInsert", scanCodeGunInsert);
    }


    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        scanCodeGunInsert = savedInstanceState.getBoolean("scanCodeGunInsert");
    }

    /**
     * Subclass layouts must contain both view ids. Both bars start hidden and are shown later by
     * onResume or by the page through webvController and desktopWebvController.
     */
    @SuppressLint("WrongConstant")
    public void initView(){
        mTitleBarView = findViewById(R.id.printSetting_titleBarView);
        mTitleBarView.setVisibility(View.GONE);
        mSideBarView = findViewById(R.id.printSetting_sideBarView);
        mSideBarView.setVisibility(View.GONE);
        mSideBarView.setView(this, "order");
    }

    @JavascriptInterface
    public void openScale(String com, String baudrate, String database, String timeout){
        KLog.i("BaseActivity", "openScale: " + com + " " + baudrate + " " + database  + " " + timeout);
        runOnUiThread(() -> CommonScaleManager.open(this, com, baudrate, database, timeout, new ScaleCallback() {
            @Override
            public void onReceiveWeightData(boolean b, String weightDataString) {
                JSONObject weightObject = new JSONObject();
                weightObject.put("value", weightDataString);
                weightObject.put("isSteady", Boolean.valueOf(b));
                runOnUiThread(() -> setWeightJS(JSONObject.toJSONString(weightObject)));
            }

            @Override
            public void onError(String errMsg, int errType) {
                // Data errors of the DAHUA_DATA_ERROR type are ignored. Any other error sends
                // {"value":"---","isSteady":false} to the page, and an over-weight error also
                // shows a toast.
                if (errType != ErrorType.DAHUA_DATA_ERROR){
                    CLog.i(TAG, errMsg);
                    JSONObject weightObject = new JSONObject();
                    weightObject.put("value", "---");
                    weightObject.put("isSteady", Boolean.valueOf(false));
                    runOnUiThread(() -> setWeightJS(JSONObject.toJSONString(weightObject)));
                    if (errType == ErrorType.OVER_WEIGHT){
                        runOnUiThread(() -> ToastUtils.showToast(Application.getInstance(), "已超出支持的最大称重重量"));
                    }
                }

            }
        }));
    }


    /**
     * When coming back to the settings page, both printer statuses are written into localStorage
     * again, so the page shows the current connection state.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        KLog.i(TAG, "onRestart");
        if (location != null) {
            if ( location.contains("/merchant/setting")) {
                setPrintLocalStorage("bluetooth_printer_status", BluetoothPrintChengbaoService.BT_CONNECTED_STATUS);
                setPrintLocalStorage("usb_printer_status", PrintSettingActivity.USB_CONNECTED_STATUS);
            }
        }
    }

    // 保存新的 Intent，onResume 中从中读取跳转地址
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Re-initialises the push SDK and the device registration on every resume. It then decides
     * between three paths: restore after the app was in the background, return early from printer
     * setup, or visit the URL from the current intent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PushManager.getInstance().initialize(this.getApplicationContext(), CorePushService.class);
        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), DemoIntentService.class);

        KLog.i(TAG, "onResume,isLogin = " + Application.getInstance().isLogin);

        if ( Build.VERSION.SDK_INT > 21 ){
            mWebView.clearCache(true);
        }
        // Posts the device registration if no UUID has been saved yet.
        initAlias();
        networkTypeCheck();
        // A scan result handed over through the cache is read once and cleared, then passed to
        // window.handleQrCode. Setting onSelectFileCallback makes the branch below skip the page
        // reload in this same onResume.
        String value = mCache.getAsString("result_url");
        if (value != null && !value.equals("")) {
            Log.w(TAG, "value=" + value);
            mCache.put("result_url", "");
            String js = "window.localStorage.setItem(\'stickerUrl\', \'" + value + "\')";
            Log.d(TAG, "/chrom 真正执行的是这里, fuck: " + js);

            Log.d(TAG, "/chrom js, fuck: " + js);
            onSelectFileCallback = true;
            TurbolinksSession.getDefault(this).runJavascript("window.handleQrCode", value);
        }
        // The app came back from the background with a page already loaded: the page is kept as it
        // is and only the back button is restored.
        if (!isActive &&  location != null) {
            isActive = true;
            if (mTitleBarView != null) {
                mTitleBarView.setBackButton();
            }
        }else {
            Log.d(TAG, "onResume, location1=" + location);
            Log.d(TAG, "activity=" + activity);
            // Returning from a printer settings screen opened by newPrinter leaves the page
            // untouched and skips the side bar update at the end.
            if ( activity!=null && activity.equals("PrintActivity")){
                return;
            }
            // Reads from getIntent(), which onNewIntent replaces, so a re-launched activity visits
            // the newest URL.
            location = getIntent().getStringExtra("intentUrl");
            visible = getIntent().getStringExtra(VISIBLE);
            boolean add = getIntent().getBooleanExtra(ADD, true);

            // After a picker or scanner round trip the flag is only reset and nothing is visited.
            // A null location also visits nothing.
            if (onSelectFileCallback || location == null) {
                onSelectFileCallback = false;
            }else {
                // Highlights the side bar entry matching the orders or settings page.
                if (location.equals(Constants.getSERVER() + "/merchant/orders") || location.equals(Constants.MERCHANT_ORDERS_URL)) {
                    mSideBarView.setView(this, "order");
                } else if (location.equals(Constants.getSERVER() + "/merchant/setting")) {
                    mSideBarView.setView(this, "other");
                }
                // Printer config pages and "replace" visits (ADD false) are not recorded;
                // everything else is appended, including repeats.
                if (add && !location.contains("/merchant/printer_configs")) {
                    Log.w("EmptyActivity", "add location1: " + location);
                    loadHistoryUrls.add(location);
                }

                // Needs turbolinksView to be set by the subclass, or the visit has no view to
                // render into.
                TurbolinksSession.getDefault(this).activity(this).adapter(this).view(turbolinksView).visit(location);
            }
        }

        AliyunSDKUtils.getInstance(getApplicationContext()).putLogTst("[接收跳转url]" + location, 2);
        Log.d(TAG, "onResume, location3=" + location);
        // The inner if is the whole body of this unbraced if, so the side bar is shown only on
        // landscape devices that have one and only when logged in.
        if ( Application.isLand && mSideBarView!=null )
        if (Application.getInstance().isLogin){
            KLog.i(TAG, "isLogin = " + Application.getInstance().isLogin);
            mSideBarView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Runs on the Timer thread, so it only posts message 1; the handler then runs
     * networkStateCheck on the main thread, where dialogs may be shown.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    };

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                networkStateCheck();
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Loads the orders page into turbolinksView in place of the current page.
     */
    @JavascriptInterface
    public void refreshOrderPage() {
        TurbolinksSession.getDefault(this).activity(this).adapter(this).view(turbolinksView).visit(Constants.MERCHANT_ORDERS_URL);
    }

    /**
     * Flushes cookies to storage after each page. MTSpider is started only once both the auth
     * token and the shop number are known.
     */
    @Override
    public void onPageFinished() {
        Log.d(TAG, "onPageFinished");
        CookieSyncManager.getInstance().sync();
        if (!TextUtils.isEmpty(auth_token) && !TextUtils.isEmpty(selected_shop_no)) {
            MTSpider.getInstance().init(this);
        }
    }

    /**
     * Logs how many cookies exist for location and only their names; returns early when there are
     * none.
     */
    @Override
    public void visitCompleted() {
        Log.d(TAG, "visitCompleted");
        CookieSyncManager.getInstance().sync();
        String cookies = CookieManager.getInstance().getCookie(location);
        if (cookies == null) {
            return;
        }
        String[] cookieSplit = cookies.split("; ");
        KLog.i(TAG, "cookies: " + cookieSplit.length);
        for(String str : cookieSplit){
            // 只记录名称，不记录值
            Log.i(TAG, str.split("=")[0]);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void pageInvalidated() {
        Log.d(TAG, "pageInvalidated");
    }

    /**
     * isActive is cleared only when no process of this package has foreground importance, so
     * moving between this app's own activities keeps it true. Open dialogs are dismissed before
     * the activity stops.
     */
    @Override
    protected void onStop() {
        if(!isAppOnForeground()) {
            isActive = false;
            Log.i("ACTIVITY", "程序进入后台");
        }
        if (mHintDialog !=  null) {mHintDialog.dismiss();}
        if (mNoticeDialog != null) {mNoticeDialog.dismiss();}
        if (mNetworkTypeCheckDialog != null) {mNetworkTypeCheckDialog.dismiss();}
        if (mNetworkStateCheckDialog != null) {mNetworkStateCheckDialog.dismiss();}
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Passing 0, 0 turns off the transition animation when the activity is paused.
        overridePendingTransition(0, 0);
        super.onPause();
    }

    /**
     * Unregisters the receiver added in onCreate and stops the three-minute network check.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(mBroadcastReceiver);
        timer.cancel();
        super.onDestroy();
    }


    /**
     * Any load error opens ErrorActivity; the error code is only logged.
     */
    @Override
    public void onReceivedError(int errorCode) {
        Log.e(TAG, "/chrom /turbo onReceivedError " + errorCode);
        Intent intent = new Intent(this, ErrorActivity.class);
        startActivity(intent);
    }

    /**
     * A 401 sends the user to the login page as a new "advance" visit, which the routing below
     * opens in EmptyActivity.
     */
    @Override
    public void requestFailedWithStatusCode(int statusCode) {
        if (statusCode == 401) {
            visitProposedToLocationWithAction(Constants.getSERVER()+ "/users/new", "advance");
        }

    }

    /**
     * Routes every link the page follows to a native screen. Paths are compared with matches(),
     * which needs a full match: "/merchant/desks/12/edit" opens EmptyActivity, while
     * "/merchant/orders/5" misses the orders case and gets VISIBLE "visible". Links outside the
     * server go to WebViewActivity when they contain that host, and to the system viewer
     * otherwise.
     */
    @Override
    public void visitProposedToLocationWithAction(String location, String action) {
        LogUtils.d(TAG, "visitProposedToLocationWithAction location=" + location + ",action=" + action);
        AliyunSDKUtils.getInstance(getApplicationContext()).putLogTst("[发送跳转url]"+location, 2);
        Intent intent;

        Uri uri = Uri.parse(location);
        // Only URLs under the configured server get path-based routing; uri.getPath() is evaluated
        // only in this branch.
        if (location.startsWith(Constants.getSERVER())) {
            String path = uri.getPath();
            if (path.matches("/merchant/desks/\\d+/edit")) {
                intent = new Intent(this, EmptyActivity.class);
                intent.putExtra("intentUrl", location);
            } else if (path.matches("/wechat/index") || path.matches("/wechat/design_market")) {
                // These two paths are handed to an external app through ACTION_VIEW in a new task.
                intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(uri);
            } else if (path.matches("/merchant/printer_configs")) {
                intent = new Intent(this, PrintManagerActivity.class);
                // Passes this.location, the page currently shown, not the proposed URL; the method
                // parameter shadows the field.
                intent.putExtra("intentUrl", this.location);
            } else {
                intent = new Intent(this, EmptyActivity.class);
                intent.putExtra("intentUrl", location);

                // Dashboard-style pages hide the title bar. Settings also refreshes the printer
                // statuses in localStorage before leaving.
                if (path.matches("/merchant/orders") || path.matches("/merchant/dashboard") || path.matches("/merchant/desk_orders") || path.matches("/merchant/orders/cancelled")) {
                    intent.putExtra(VISIBLE, "gone");
                }
                else if ((path.matches("/merchant/setting"))) {
                    intent.putExtra(VISIBLE, "gone");
                    setPrintLocalStorage("bluetooth_printer_status", BluetoothPrintChengbaoService.BT_CONNECTED_STATUS);
                    setPrintLocalStorage("usb_printer_status", PrintSettingActivity.USB_CONNECTED_STATUS);
                } else {
                    intent.putExtra(VISIBLE, "visible");
                }
                // Each in-app route retries the device registration if no UUID has been saved yet.
                initAlias();
            }
        }  else if (location.contains("ele.me")) {
            intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("intentUrl", location);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
        }
        // Cleared here so that coming back from this navigation is not mistaken for a return from
        // printer setup in onResume.
        activity = "baseActivity";
        // replace 跳转不记入历史
        if (action.equals("replace")) {
            intent.putExtra(ADD, false);
        }

        // An ACTION_VIEW link that no installed app can handle is only logged.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            KLog.e(TAG, e);
        }
    }

    /**
     * Creates an empty file named img_<yyyyMMdd_HHmmss>_<random digits>.jpg in the public Pictures
     * directory; createTempFile adds the random part so names never clash.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    @JavascriptInterface
    public void scanQrCode(String id) {
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("id", id);
        onSelectFileCallback = true;
        Log.d(TAG, "/chromium, id: " + id);
        startActivityForResult(intent, 1);
    }

    @JavascriptInterface
    public void print(String orderNo, String printerNo, String suborderNo) {
        // A new JSPrintInterface is built for each call instead of reusing the one registered as
        // "JSPrint".
        new JSPrintInterface(this).printNo(orderNo,printerNo, suborderNo);
    }

    /**
     * Updates the side bar on the UI thread and stores the shop number in slot 1, updating the row
     * or adding it. A non-empty alias is bound with the push SDK and stored in slot 3; an empty
     * one shows the binding-failed dialog. The PRINTER_CONFIGS_ACTION broadcast goes out in both
     * cases.
     */
    @JavascriptInterface
    public void pushBind(final String alias, final String selected_shop_no) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSideBarView != null) {
                    mSideBarView.setView(BaseActivity.this,"order");
                }
            }
        });
        this.selected_shop_no = selected_shop_no;
        Application.getInstance().selected_shop_no = selected_shop_no;
        Log.d(TAG, "selected_shop_no=" + selected_shop_no + ";alias=" + alias);
        // Slots are written by checking for an existing row first; the same update-or-add pattern
        // is used for slots 2 and 3.
        if (mDataBaseOpenHelper.QueryBeingClass(1)) {
            mDataBaseOpenHelper.UpdateClass(1, selected_shop_no);
        } else {
            mDataBaseOpenHelper.AddClass(1, selected_shop_no);
        }
        if (!TextUtils.isEmpty(alias)) {
            PushManager.getInstance().bindAlias(this.getApplicationContext(), alias, "merchant");
            if (mDataBaseOpenHelper.QueryBeingClass(3)) {
                mDataBaseOpenHelper.UpdateClass(3, alias);
            } else {
                mDataBaseOpenHelper.AddClass(3, alias);
            }
        } else {
            // the bridge calls from its own thread; a dialog is made on the UI thread
            runOnUiThread(() -> {
                mHintDialog = CommonDialog.createHintDialog2(this, getString(R.string.push_service_binding_failed), getString(R.string.good), this);
                if (!mHintDialog.isShowing() && !isFinishing()) {
                    mHintDialog.show();
                }
            });
        }
        Intent intent = new Intent();
        intent.setAction(PrintManagerActivity.PRINTER_CONFIGS_ACTION);
        sendBroadcast(intent);
    }

    @JavascriptInterface
    public void userLogin(final String auth_token) {

        Log.d(TAG, "auth_token received");
        this.auth_token = auth_token;
        Application.getInstance().auth_token = auth_token;
        if (mDataBaseOpenHelper.QueryBeingClass(2)) {
            mDataBaseOpenHelper.UpdateClass(2, auth_token);
        } else {
            mDataBaseOpenHelper.AddClass(2, auth_token);
        }
    }

    @JavascriptInterface
    public void webvController(final String show) {
        Log.w("EmptyActivity", "navShow=" + show);
        runOnUiThread(() -> {
            if (mTitleBarView != null) {
                if ("hide".equals(show)) {
                    mTitleBarView.setVisibility(View.GONE);
                } else {
                    mTitleBarView.setBackButton();
                    mTitleBarView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @JavascriptInterface
    public void desktopWebvController(final String show) {
        Log.d(TAG, "sidenavShow=" + show);
        runOnUiThread(() -> {
            if (mSideBarView != null) {
                if ("hide".equals(show)) {
                    mSideBarView.setVisibility(View.GONE);
                } else {
                    mSideBarView.setVisibility(View.VISIBLE);
                    Application.getInstance().isLogin = true;
                }
                updateSideBarSwitch();
            }
        });
    }

    /**
     * Hook for subclasses, called after every side bar visibility change from the page or on
     * logout.
     */
    protected void updateSideBarSwitch(){}

    @JavascriptInterface
    public void newPrinter(String printertype) {
        Intent intent;
        if ("usb".equals(printertype)) {
            intent = new Intent(this, UsbPrintSettingActivity.class);
        }
        else if ("usb_tag".equals(printertype)){
            intent = new Intent(this, UsbTagPrintSettingActivity.class);
        }
        else if (PRINT_FK_USB.equals(printertype)) {
            intent = new Intent(this, UsbFKPrintSettingAcitivy.class);
        }
        else if ("network".equals(printertype)) {
            intent = new Intent(this, NetworkPrintActivity.class);
        }
        else if ("bluetooth".equals(printertype)) {
            intent = new Intent(this, BluetoothPrinterActivity.class);
        }
        else {
            intent = new Intent(this, GPRSPrinterActivity.class);
        }
        activity = "PrintActivity";
        intent.putExtra("new_edit", "new");
        startActivity(intent);
    }

    @JavascriptInterface
    public void editPrinter(String printertype, String devicename, String ip, String partnerId) {
        Intent intent;
        if ("usb".equals(printertype)) {
            intent = new Intent(this, UsbPrintSettingActivity.class);
        }
        else if ("usb_tag".equals(printertype)){
            intent = new Intent(this, UsbTagPrintSettingActivity.class);
        }
        else if (PRINT_FK_USB.equals(printertype)) {
            intent = new Intent(this, UsbFKPrintSettingAcitivy.class);
        }
        else if ("network".equals(printertype)) {
            intent = new Intent(this, NetworkPrintActivity.class);
        }
        else if ("bluetooth".equals(printertype)) {
            intent = new Intent(this, BluetoothPrinterActivity.class);
        }
        else {
            intent = new Intent(this, GPRSPrinterActivity.class);
        }
        intent.putExtra("new_edit", "edit");
        intent.putExtra("ip", ip);
        intent.putExtra("devicename", partnerId);
        startActivity(intent);
    }

    @JavascriptInterface
    public void removePrinter(String printertype, String devicename, String ip) {
       String type = "BluePrint";
       String ipAddress = null;
       if ("bluetooth".equals(printertype)){
           type = "BluePrint";
       }
       else if ("usb".equals(printertype)){
           type = "USBPrint";
       }
       else if ("network".equals(printertype)){
           type = "network";
           ipAddress = ip;
       }

        Intent intent = new Intent("action.delete.print");
        intent.putExtra(PRINT_TYPE, type);
        intent.putExtra("IP", ipAddress);
        intent.putExtra("alias", devicename);
        intent.putExtra("device", devicename);
        sendBroadcast(intent);

    }

    /**
     * True only if a running process named like this package has IMPORTANCE_FOREGROUND. A null
     * process list counts as background.
     */
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device

        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    public void login(){
        Intent intent = new Intent(this,LoginActivity.class);
        startActivity(intent);
    }

    /**
     * A cancelled or failed pick still marks the round trip, so onResume does not reload the page.
     */
    @Override
    public void takeCancel() {
        super.takeCancel();
        onSelectFileCallback = true;
    }

    @Override
    public void takeFail(TResult result, String msg) {
        super.takeFail(result, msg);
        onSelectFileCallback = true;
    }

    @Override
    public void takeSuccess(TResult result) {
        // Hands the picked images to showImg, which answers the WebView upload callback.
        super.takeSuccess(result);
        showImg(result.getImages());
    }

    /**
     * Only the first image's compressed path is returned, as a file: URI. Each callback is nulled
     * after use so it is answered exactly once.
     */
    private void showImg(ArrayList<TImage> images) {
        onSelectFileCallback = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            Uri[] path = {Uri.parse("file:" + images.get(0).getCompressPath())};
            if (mUploadMessageArray != null) {
                mUploadMessageArray.onReceiveValue(path);
                mUploadMessageArray = null;
            }
        }else {
            if (mUploadMessage != null) {
                Uri uri = Uri.parse("file:" + images.get(0).getCompressPath());
                mUploadMessage.onReceiveValue(uri);
                mUploadMessage = null;
            }
        }
    }

    /**
     * Makes sure a temp directory exists under external storage, applies the compression and
     * option settings, and then opens the gallery picker. The order matters because the settings
     * must be on the TakePhoto instance before the pick starts.
     */
    public void onClick(TakePhoto takePhoto) {
        File file=new File(Environment.getExternalStorageDirectory(),
                "/temp/"+System.currentTimeMillis() + ".jpg");
        if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();
        configCompress(takePhoto);
        configTakePhotoOption(takePhoto);
        takePhoto.onPickFromGallery();
    }

    private void configTakePhotoOption(TakePhoto takePhoto) {
        TakePhotoOptions.Builder builder = new TakePhotoOptions.Builder();
        takePhoto.setTakePhotoOptions(builder.create());
    }

    private void configCompress(TakePhoto takePhoto) {
        // Compressed output is capped at 400000 bytes and 800 pixels, and the raw original is not
        // kept.
        takePhoto.onEnableCompress(new CompressConfig.Builder().setMaxSize(400000).setMaxPixel(800).enableReserveRaw(false).create(),false);
    }

    // 转成带引号并已转义的 JS 字符串字面量，null 按 "null" 处理
    private static String toJsString(String value) {
        return JSONObject.toJSONString(String.valueOf(value));
    }

    private void setPrintLocalStorage(String key, int statusCode) {
        // For key "usb_printer_status" and status 1 this produces
        // window.localStorage.setItem("usb_printer_status","1"); the status is always stored as a
        // string.
        String js = "window.localStorage.setItem(" + toJsString(key) + "," + toJsString(String.valueOf(statusCode)) + ");";
        mWebView.evaluateJavascript(js, null);
    }

    /**
     * Reports a finished print to the page unless the order number is empty, null or listed in
     * printimagetasklist. A null suborder gives a two-argument order_printed call; an empty
     * suborder still gives three arguments.
     */
    private void setPrintResult(String orderNo, String printerNo, String suborderNo) {
        boolean notImageTask = true;
        for (String task : printimagetasklist) {
            if (task.equals(orderNo)) {
                notImageTask = false;
                break;
            }
        }
        if (notImageTask && orderNo != null && !orderNo.equals("")) {
            String js;
            if (suborderNo != null) {
                js = "App.merchant.order_printed(" + toJsString(orderNo) + "," + toJsString(printerNo) + "," + toJsString(suborderNo) + ")";
            }else {
                js = "App.merchant.order_printed(" + toJsString(orderNo) + "," + toJsString(printerNo) + ")";
            }
            LogUtils.w(TAG, "js=" + js);
            mWebView.evaluateJavascript(js, null);
        }
    }

    private void setAddNewPrinter(String print_type, String print_sn, String print_ipaddress, String print_devicename) {
        String js = "App.merchant.androidNewPrinterCallback( " + toJsString(print_type) + "," + toJsString(print_sn) + "," + toJsString(print_ipaddress) + "," + toJsString(print_devicename) + ")";
        LogUtils.w(TAG, "js=" + js);
        mWebView.evaluateJavascript(js, null);
    }

    /**
     * Warns when media volume is below 30% of the maximum. On one brand both values come from the
     * music stream; elsewhere the music volume is compared with the system stream's maximum. For a
     * maximum of 15 the threshold is 4.5, so a volume of 4 shows the dialog.
     */
    protected void getMediaVolume() {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        LogUtils.w(TAG, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + ":" + audio.getStreamVolume(AudioManager.STREAM_SYSTEM) + ":" + audio.getStreamVolume(AudioManager.STREAM_RING) + ":" + audio.getStreamVolume(AudioManager.STREAM_MUSIC) + ":" + audio.getStreamVolume(AudioManager.STREAM_ALARM) + ":" + audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) + Build.BRAND);
        int maxVolume = 0;
        int currentVolume = 0;
        if (Build.BRAND.equals("Meizu")) {
            maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        } else {
            maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
            currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        if (currentVolume < maxVolume * 0.3) {
            LogUtils.w(TAG, "<30%:" + maxVolume + ":" + currentVolume);
            if (Application.isLand) {
                // Landscape devices get the equipment-volume wording and phones the phone-volume
                // wording.
                mHintDialog = CommonDialog.createHintDialog2(this, getString(R.string.volume_low_adjust_equipment_volume), getString(R.string.good), this);
            }else {
                mHintDialog = CommonDialog.createHintDialog2(this, getString(R.string.volume_low_adjust_phone_volume), getString(R.string.good), this);
            }
            if (!mHintDialog.isShowing() && !isFinishing()) mHintDialog.show();
        } else {
            LogUtils.w(TAG, ">30%:" + maxVolume + ":" + currentVolume);
        }
    }

    /**
     * Registered in onCreate without a handler, so it runs on the main thread. Every branch is
     * inside one try, so a bad extra is reported to the crash reporter instead of crashing the
     * app.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try{
                if (action.equals("printer_link_status")) {
                    if (mWebView != null) {
                        // The extra "type" is the localStorage key to write, such as
                        // "usb_printer_status", and "status" is its numeric value.
                        String type = intent.getExtras().getString("type");
                        int status = intent.getExtras().getInt("status");
                        setPrintLocalStorage(type, status);
                        // For status values 1 or 4, the remembered USB or Bluetooth printer number
                        // in Application is cleared.
                        if (type.equals("usb_printer_status") && (status == 4 || status == 1)) {
                            Application.USBPrintNumber = null;
                        }
                        if (type.equals("bluetooth_printer_status") && (status == 4 || status == 1)) {
                            Application.BluePrintNumber = null;
                        }
                        // On the settings page, both statuses are written again and the page is
                        // re-visited so it redraws with them.
                        if (location.contains("/merchant/setting")) {
                            setPrintLocalStorage("bluetooth_printer_status", BluetoothPrintChengbaoService.BT_CONNECTED_STATUS);
                            setPrintLocalStorage("usb_printer_status", PrintSettingActivity.USB_CONNECTED_STATUS);
                            TurbolinksSession.getDefault(BaseActivity.this).activity(BaseActivity.this).adapter(BaseActivity.this).view(turbolinksView).visit(location);
                        }
                    }
                } else if (action.equals(PRINT_RESULT)) {
                    // A finished print is shown on the page right away and also queued as a server
                    // report through postPrinted.
                    String orderNo = intent.getExtras().getString("data.orderno");
                    String printerNo = intent.getExtras().getString("data.printerno");
                    String suborderNo = intent.getExtras().getString("data.suborderNumber");
                    setPrintResult(orderNo, printerNo, suborderNo);
                    postPrinted(orderNo, printerNo, suborderNo);
                } else if (action.equals(ADD_NEW_PRINTER)) {
                    String print_type = intent.getExtras().getString(PRINT_TYPE, "");
                    String print_sn = intent.getExtras().getString(PRINT_SN, "");
                    String print_ipaddress = intent.getExtras().getString(PRINT_IPADDRESS, "");
                    String print_devicename = intent.getExtras().getString(PRINT_DEVICENAME, "");
                    setAddNewPrinter(print_type, print_sn, print_ipaddress, print_devicename);
                } else if (action.equals(SHOW_DIALOG2)) {
                    // The notice dialog is created once and reused; it is shown only if it is not
                    // already visible and the activity is not finishing.
                    if (mNoticeDialog == null) {
                        mNoticeDialog = CommonDialog.createHintDialog2(BaseActivity.this, getString(R.string.push_service_binding_failed), getString(R.string.good), BaseActivity.this);
                    }
                    if (!mNoticeDialog.isShowing() && !isFinishing()) mNoticeDialog.show();
                } else if (action.equals(SHOW_NOTIFICATION)) {
                    // Posts an auto-cancelling notification whose tap opens LoginActivity; the
                    // PendingIntent uses request code 0 and no flags.
                    Intent notificationIntent = new Intent(BaseActivity.this, LoginActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(BaseActivity.this, 0, notificationIntent, 0);
                    new NotificationUtils(getApplicationContext()).sendNotification(2, null, "来新订单了，请及时处理!", pendingIntent, Notification.FLAG_AUTO_CANCEL, true);
                } else if (action.equals(PLAY_VOICE)){
                    // The payment total is spoken through play, which waits while another
                    // announcement is playing.
                    String total = intent.getExtras().getString(ORDER_PAYMENT_TOTAL);
                    play(total);
                }
            } catch (Exception e){
                CrashReport.postCatchedException(e);
                e.printStackTrace();
            }
        }
    };

    /**
     * Visits location again in turbolinksView, which reloads the current page.
     */
    public void refreshView() {
        TurbolinksSession.getDefault(this).activity(this).adapter(this).view(turbolinksView).visit(location);
    }


    protected TurbolinksView turbolinksView;

    /**
     * Checks for a saved UUID at most until one is found. Without one, the device registration is
     * posted at once with empty params, and setPostResponseData writes the UUID that later calls
     * will find.
     */
    private void initAlias() {
        if (isUUID || (FileUtils.readUUID()!= null && !FileUtils.readUUID().equals(""))) {
            isUUID = true;
        }
        else {
            startTimer(TYPE_ALIAS, "");
        }
    }

    /**
     * Builds the JSON body from the stored token and shop number plus the order and printer config
     * numbers. suborder_number is added only when non-empty, and the body is queued on the printed
     * timer.
     */
    private void postPrinted(String orderNo, String printerNo, String suborderNo) {
        String params;
        try {

            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("token", auth_token);
            parameters.put("selected_shop_no", selected_shop_no);
            parameters.put("order_no", orderNo);
            parameters.put("printer_config_no", printerNo);
            if (suborderNo != null && !suborderNo.equals("")) {
                parameters.put("suborder_number", suborderNo);
            }
            params = JsonUtils.beanToJson(parameters);
            LogUtils.w(TAG, "postPrinted order_no=" + orderNo);
            startTimer(TYPE_PRINTED, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registration: any earlier timer is cancelled, which drops a registration that has not
     * started yet, and a new one runs immediately. Printed reports share one lazily created Timer,
     * so their tasks start one after another in submission order.
     */
    public void startTimer(int type, String params) {
        if (type == TYPE_ALIAS) {
            if (mUUIDTimer != null) {
                mUUIDTimer.cancel();
            }

            mUUIDTimer = new Timer();
            mUUIDTimer.schedule(new DevicesTask(params), 0);
        }
        else {
            if (mPrintedTimer == null) {
                mPrintedTimer = new Timer();
            }
            mPrintedTimer.schedule(new PrintedTask(params), 0);
        }
    }

    @Override
    public void putIntent(String intent) {
        Intent jumpIntent;
        if (intent.equals("order")) {
            mSideBarView.setView(this, "order");
            jumpIntent = new Intent(this, EmptyActivity.class);
            jumpIntent.putExtra("intentUrl", Constants.getSERVER() + "/merchant/orders");
        } else if (intent.equals("other")){
            mSideBarView.setView(this, "other");
            jumpIntent = new Intent(this, EmptyActivity.class);
            jumpIntent.putExtra("intentUrl", Constants.getSERVER() + "/merchant/setting");
        } else {
            mSideBarView.setView(this, "printer");
            jumpIntent = new Intent(this, PrintManagerActivity.class);
            jumpIntent.putExtra("intentUrl", location);
        }
        startActivity(jumpIntent);
    }

    @Override
    public void setPostResponseData(String responseData) {
        LogUtils.w(TAG, responseData);
        try {
            DevicesResult r = (DevicesResult) JsonUtils.jsonToBean(responseData, DevicesResult.class);
            if (r != null && r.getSuccess() && r.getData() != null) {
                String uuid = r.getData().getUuid();
                if ( uuid!=null && !uuid.equals("") ){
                    FileUtils.writeUUID(uuid);
                }
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void setPostFailedResponse(String failedResponse) {
        // Failed and timed-out posts are only logged; nothing retries them here.
        LogUtils.w(TAG, failedResponse);
    }

    @Override
    public void setPostTimeoutResponse(String timeoutResponse) {
        LogUtils.w(TAG, timeoutResponse);
    }

    /**
     * Runs on the Timer thread and starts an HttpPostUtils for the devices URL. mHandler and this
     * activity receive the callbacks.
     */
    class DevicesTask extends TimerTask {

        private String params;

        DevicesTask(String params){
            this.params = params;
        }

        @Override
        public void run() {
            mUUIDUtils = new HttpPostUtils(BaseActivity.this, BaseActivity.this, Constants.MERCHANT_DEVICES_URL, mHandler, params);
            mUUIDUtils.start();
        }
    }

    /**
     * Same pattern as DevicesTask but for the printed URL; each report gets its own HttpPostUtils
     * instance.
     */
    class PrintedTask extends TimerTask {

        private String params;

        PrintedTask(String params){
            this.params = params;
        }

        @Override
        public void run() {
            mPrintedUtils = new HttpPostUtils(BaseActivity.this, BaseActivity.this, Constants.MERCHANT_PRINTED_URL, mHandler, params);
            mPrintedUtils.start();
        }
    }


    @JavascriptInterface
    public void pushUnbind(String alias) {
        PushManager.getInstance().unBindAlias(this.getApplicationContext(), alias, true, "merchant");
        mDataBaseOpenHelper.DeleteClass(1);
        mDataBaseOpenHelper.DeleteClass(2);
        mDataBaseOpenHelper.DeleteClass(3);
        Application.getInstance().selected_shop_no = null;
        Application.getInstance().auth_token = null;
        NetworkPrintChengbaoService.mConnectedIpMap.clear();
        // CookieSyncManager requires createInstance before getInstance, or getInstance throws.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        runOnUiThread(() -> {
            if (mSideBarView != null) {
                KLog.i(TAG, "退出登录,隐藏侧边栏");
                mSideBarView.setVisibility(View.GONE);
                Application.getInstance().isLogin = false;
            }
            updateSideBarSwitch();
        });
        MTSpider.getInstance().clearCachedCookie();
        MTSpider.getInstance().stopService(this);
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        HeaderItem header;

        String deviceStr = null;
        try {

            header = new HeaderItem();
            header.setApp_version(android.os.Build.VERSION.RELEASE);
            header.setModel(android.os.Build.MODEL);
            if (mDataBaseOpenHelper.QueryBeingClass(3)) {
                header.setGetui_client_id(mDataBaseOpenHelper.QueryClass(3));
            } else {
                header.setGetui_client_id("456");
            }
            header.setPlatform("Android");
            header.setUuid(FileUtils.readUUID());
            header.setUmeng_client_id("123");
            header.setSn(android.os.Build.SERIAL);
            header.setSoft_version(StringUtils.getAppVersion(getApplicationContext()));

            deviceStr = JsonUtils.beanToJson(header);
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
        return deviceStr;
    }

    @JavascriptInterface
    public void openMT(){
        Intent intent = new Intent(this, MTTokenActivity.class);
        startActivity(intent);
    }

    @JavascriptInterface
    public void openXFJ(){
        Intent intent = new Intent(this, XfjSettingActivity.class);
        startActivity(intent);
    }

    @JavascriptInterface
    public void startRequestMTData(){
        MTSpider.getInstance().init(this);
    }

    @JavascriptInterface
    public void stopRequestMTData(){
        MTSpider.getInstance().stopService(this);
    }

    /**
     * Splits the server's cookie header on ";" and returns the text after "=" in the first piece
     * containing key, or "" when there are no cookies or no match. For "a=1; token=xyz" and key
     * "token" the piece " token=xyz" yields "xyz".
     */
    private String getCookie(String key){
        String cookies = CookieManager.getInstance().getCookie(Constants.getSERVER());
        if (TextUtils.isEmpty(cookies)){
            return "";
        }
        String[] cookieSplit = cookies.split(";");
        String value = "";
        for(String str : cookieSplit){
            if (str.contains(key)){
                value = str.split("=")[1];
                break;
            }
        }
        return value;
    }

    @Override
    public void cancel() {
        if (mHintDialog!=null && mHintDialog.isShowing()) {
            mHintDialog.dismiss();
        }
        if (mNoticeDialog!=null && mNoticeDialog.isShowing()) {
            mNoticeDialog.dismiss();
        }
    }

    /**
     * Landscape devices only: at most once per calendar day, using the date stored under
     * "type_date", a Wi-Fi connection triggers the stability notice. The date is stored even
     * without Wi-Fi, so the check does not run again that day.
     */
    public void networkTypeCheck() {
        if ( Application.isLand ) {
            String date = mCache.getAsString("type_date");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String now_date = sdf.format(new Date());
            if (date == null || !date.equals(now_date)) {
                if ( NetStateUtils.hasWifiConnection(this) ){
                    if (mNetworkTypeCheckDialog == null) {
                        mNetworkTypeCheckDialog = CommonDialog.createNetworkTypeCheckDialog(this, getString(R.string.recommended_network_connection_unstable), getString(R.string.iknow), this);
                    }
                    if (!mNetworkTypeCheckDialog.isShowing() && !isFinishing()) mNetworkTypeCheckDialog.show();
                }
                mCache.put("type_date", now_date);
            }
        }
    }

    @Override
    public void know() {
        if (mNetworkTypeCheckDialog!=null && mNetworkTypeCheckDialog.isShowing()) {
            mNetworkTypeCheckDialog.dismiss();
        }
    }

    /**
     * Landscape devices only, and only while the push service reports offline. The day is split by
     * hour into three slots: before 10 uses hinted_M, 10–14 hinted_N and 15 onward hinted_E. An
     * unhinted slot always shows the dialog; a hinted slot shows it again unless "isHint" is
     * "true". For example, at 13 o'clock the slot key is hinted_N.
     */
    public void networkStateCheck() {
        if ( Application.isLand && !DemoIntentService.isOnline ) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH");
            int now_date = Integer.parseInt(sdf.format(new Date()));
            String date;
            if (now_date < 10){
                date = mCache.getAsString("hinted_M");
            }else if (now_date < 15){
                date = mCache.getAsString("hinted_N");
            }else{
                date = mCache.getAsString("hinted_E");
            }

            String isHint = mCache.getAsString("isHint");
            if (date == null || date.equals("false")) {
                if (mNetworkStateCheckDialog == null) {
                    mNetworkStateCheckDialog = CommonDialog.createNetworkStateCheckDialog(this, getString(R.string.iknow), this);
                }
                if (!mNetworkStateCheckDialog.isShowing() && !isFinishing()) mNetworkStateCheckDialog.show();
                if (now_date < 10){
                    mCache.put("hinted_M","true");
                }else if (now_date < 15){
                    mCache.put("hinted_N","true");
                }else{
                    mCache.put("hinted_E","true");
                }

            } else if (isHint==null || !isHint.equals("true")) {
                if (mNetworkStateCheckDialog == null) {
                    mNetworkStateCheckDialog = CommonDialog.createNetworkStateCheckDialog(this, getString(R.string.iknow), this);
                }
                if (!mNetworkStateCheckDialog.isShowing() && !isFinishing()) mNetworkStateCheckDialog.show();
                if (now_date < 10){
                    mCache.put("hinted_M","true");
                }else if (now_date < 15){
                    mCache.put("hinted_N","true");
                }else{
                    mCache.put("hinted_E","true");
                }
            }

        }
    }

    @Override
    public void putHint(boolean isHint) {
        if (mNetworkStateCheckDialog!=null && mNetworkStateCheckDialog.isShowing()) {
            mNetworkStateCheckDialog.dismiss();
        }
        if ( isHint ) {
            mCache.put("isHint","true");
        } else {
            mCache.put("isHint","false");
        }

    }

    /**
     * If a voice announcement is playing, a new thread waits 100 ms and calls play again,
     * repeating until the player is free. The synchronized lock is held only while checking and
     * spawning, not while waiting.
     */
    private synchronized void play(String total){

        if (VoiceUtils.with(BaseActivity.this).GetIsPlay()) {
            System.out.println("正在播放语音 ");
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        Thread.sleep(100); //毫秒
                        play(total);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else{
            System.out.println("不冲突");
            VoiceUtils.with(BaseActivity.this).Play(total, true);
        }
    }

    @JavascriptInterface
    public void playSound(String moneyReceived){

        if (mSoundMediaPlayer != null && "moneyReceived".equals(moneyReceived) && (System.currentTimeMillis() - PrintOpera.printTime > 2500)){
            PrintOpera.printTime = System.currentTimeMillis();
            mSoundMediaPlayer.playSounds(1, 0);
        }
    }

    @JavascriptInterface
    public void openCashBox() {
        Intent intent = new Intent("android.intent.action.CASHBOX");
        intent.putExtra("cashbox_open",true);
        sendBroadcast(intent);
        /** usb打印机开钱箱*/
        USBPrintHelper.getInstance().openPrinterCashBox();
    }

    @JavascriptInterface
    public String getWight() {
        return weight;
    }

    @JavascriptInterface
    public void setZero(){
        runOnUiThread(() -> CommonScaleManager.setZero());
    }

    @JavascriptInterface
    public void setTare() {
        runOnUiThread(() -> CommonScaleManager.setTare());
    }

    private volatile String weight = "0.00";
    /**
     * Builds an explicit intent for LoginActivity in this package and only logs its intent: URI
     * form; nothing is started.
     */
    public void getIntentUri(){
        Intent intent = new Intent();
        intent.setPackage("cn.valrano.shop");
        intent.setComponent(new ComponentName("cn.valrano.shop","cn.valrano.shop.LoginActivity"));
        LogUtils.w(TAG, intent.toUri(Intent.URI_INTENT_SCHEME));
    }

    /**
     * Sends scale JSON to the page; toJsString quotes the whole JSON text, so the page receives it
     * as a string.
     */
    private void setWeightJS(String weight){
        String js = "App.merchant.wightFromJava(" + toJsString(weight) + ")";
        LogUtils.w(TAG, "js=" + js);
        mWebView.evaluateJavascript(js, null);
    }


    /**
     * Reports a card read to the page, with the numeric code converted to a string literal.
     */
    protected void readIc(String error, int code, String data) {
        String js = "App.merchant.readIc(" + toJsString(error) + "," + toJsString(String.valueOf(code)) + "," + toJsString(data) + ")";
        LogUtils.w(TAG, "js=" + js);
        mWebView.evaluateJavascript(js, null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        KLog.i(TAG, "dispatchKeyEvent: " + event.getDevice().getName());
        if (!event.getDevice().getName().equals("Virtual")){
            ScanGunHelper.getInstance().analysisKeyEvent(event, BaseActivity.this);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onSuccess(String result) {
        if ( BuildConfig.debug_webview_enable ){
            ToastUtils.showToast(this, result);
        }
        String js = "App.merchant.getScanCodeData(" + toJsString(result) + ")";
        LogUtils.w(TAG, "js=" + js);
        mWebView.evaluateJavascript(js, null);
    }

    /**
     * Applies a title sent by onReceivedTitle to the title bar; messages with other what values
     * are ignored.
     */
    public class TitleHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==UPDATE_TITLE_VIEW){
                String title=msg.getData().getString("title");
                if (mTitleBarView != null) {
                    mTitleBarView.setTitleBar(title, true);
                }
            }
        }
    }


    /**
     * Chrome client set in onCreate. It forwards page titles to titleHandler and sends file inputs
     * to the TakePhoto gallery flow.
     */
    class WebChromeClient extends android.webkit.WebChromeClient{

        @Override
        public void onReceivedTitle(WebView view, final String title) {// 接收标题

                    // Empty titles and a title equal to the previous one are dropped, so the title
                    // bar is updated only on a real change.
                    if (title != null && !title.equals("") && !title.equals(lastTitle)){
                        Message msg = new Message();
                        msg.what = BaseActivity.UPDATE_TITLE_VIEW;
                        Bundle bundle=new Bundle();
                        bundle.putString("title",title);
                        LogUtils.w("tracer1234", "onReceivedTitle:"+title);
                        msg.setData(bundle);
                        titleHandler.sendMessage(msg);
                        // 保存上一个view的title
                        lastTitle=title;

                    }

        }

        /**
         * Old-API file chooser entry point, found by name rather than overridden. It stores the
         * single-URI callback and opens the gallery picker.
         */
        public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadMessage = uploadMsg;
            onSelectFileCallback = true;
            onClick(getTakePhoto());
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            onSelectFileCallback = true;
            if (mUploadMessageArray != null) {
                mUploadMessageArray.onReceiveValue(null);
            }
            mUploadMessageArray = filePathCallback;
            onClick(getTakePhoto());
            return true;
        }

    }

    /**
     * Annotated for the bridge, so page scripts that stringify the injected object get
     * "injectedObject".
     */
    @Override
    @JavascriptInterface
    public String toString() {
        return "injectedObject";
    }

}
