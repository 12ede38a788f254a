/*
 * Lets the user type or scan a GPRS printer number, asks the server whether that printer may be
 * bound to the stored shop, and reports each outcome as a status code through a static callback.
 * The host must call putContext before a request is sent, because it loads the shop number and
 * auth token that both the request bodies and the URLs use. Pressing next stores the number in
 * deviceName, reports a connecting state and schedules PrinterTask. PrinterTask's POST reply
 * becomes a connected or specific failure code, plus an "add.new.printer" broadcast on success.
 * StateTask's GET reply becomes online or failed.
 */
package cn.valrano.shop.gprsprinter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrano.shop.Application;
import cn.valrano.shop.Constants;
import cn.valrano.shop.CustomDialog;
import cn.valrano.shop.R;
import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.item.Result;
import cn.valrano.shop.item.StateResult;
import cn.valrano.shop.networkprinter.PrintActivity;
import cn.valrano.shop.zxing.android.CaptureActivity;
import cn.valrano.shop.utils.HttpGetUtils;
import cn.valrano.shop.utils.HttpPostUtils;
import cn.valrano.shop.utils.JsonUtils;
import cn.valrano.shop.utils.LogUtils;
import cn.valrano.shop.utils.ToastUtils;

import com.socks.library.KLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
* 万能打印GPRS打印机编号录入
 */
public class GPRSPrintSettingFragment extends Fragment implements View.OnClickListener, HttpPostUtils.CallBack, HttpGetUtils.CallBack {
    private static final String TAG = "GPRSPrintSettingFragment";
    private TextView mLegendTxt;
    private TextView mPrintInfoTxt;
    private EditText mIpEditText;
    private Button mNextButton;
    private FrameLayout mNetworkFly;
    private Context mContext;
    private FrameLayout mLegendFly;
    private DataBaseOpenHelper mDataBaseOpenHelper;
    private HttpPostUtils mBindPrinterUtils;
    private HttpGetUtils mStateUtils;
    /**
     * Static, so it is shared by every instance and the last registered receiver gets all updates;
     * while it is null, status changes are dropped without notice.
     */
    private static CallBack mCallBack;
    private String auth_token;
    private String selected_shop_no;
    /**
     * Selectors for startTimer. Any value other than TYPE_MAYBIND_PRINTER takes the state-query
     * path.
     */
    public static int TYPE_MAYBIND_PRINTER = 1;
    public static int TYPE_STATE = 2;
    /**
     * Trimmed printer number captured when next is pressed. PrinterTask.run and
     * setPostResponseData read it later for the URL and the broadcast, so both use the same
     * number.
     */
    private String deviceName;
    private EditText editText;
    private boolean isShow;
    /**
     * One timer per request type. startTimer replaces it on each call.
     */
    private Timer mBindPrinterTimer;
    private Timer mStateTimer;
    /**
     * Created with the fragment, so it is bound to the Looper of the constructing thread; it is
     * handed to every HTTP helper.
     */
    private Handler mHandler = new Handler();
    protected CustomDialog mCustomDialog;
    private ImageView ivScan;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_gprs_print_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }
    /**
     * Until this runs, auth_token and selected_shop_no stay null, and those nulls would go into
     * the request body and the state URL.
     */
    public void putContext(Context context) {
        this.mContext = context;
        initData();
    }


    private void initView(View view) {
        mPrintInfoTxt = (TextView) view.findViewById(R.id.print_info_txt);
        mIpEditText = (EditText) view.findViewById(R.id.inputip_edittext);
        mNextButton = (Button) view.findViewById(R.id.nextstep);
        mNetworkFly = (FrameLayout) view.findViewById(R.id.network_fly);
        mLegendFly = (FrameLayout) view.findViewById(R.id.legend_fly);
        mLegendTxt = (TextView) view.findViewById(R.id.legend_txt);
        ivScan = (ImageView) view.findViewById(R.id.iv_scan);
        // In landscape mode the scan shortcut is hidden, so the number can only be typed.
        if (Application.isLand) {
            ivScan.setVisibility(View.GONE);
        }
        // The scanner starts with request code 2, but onActivityResult does not check the code;
        // any returned "barCode" extra fills the field.
        ivScan.setOnClickListener(v -> {
            Intent newIntent = new Intent(getActivity(), CaptureActivity.class);
            newIntent.putExtra("isNormalScan", true);
            startActivityForResult(newIntent, 2);
        });
        // isShow is read only here, when the view is built. Calling setShowNetworkLayout after the view
        // exists does not change this visibility.
        if (isShow == false) {
            mNetworkFly.setVisibility(View.GONE);
        } else {
            mNetworkFly.setVisibility(View.VISIBLE);
        }
        mNextButton.setOnClickListener(this);
        mLegendTxt.setOnClickListener(this);
        mLegendFly.setOnClickListener(this);
        view.findViewById(R.id.disconnect_txt).setOnClickListener(this);
        mPrintInfoTxt.setText(Html.fromHtml("1、将打印机接通电源；<br>" +
                "2、按住FEED键不放，开机，获取自检小票；<br>" +
                "3、将自检小票中的[<font color='#ff0000'>DeviceName</font>]行中的编号输入至下框内"));
        // Created with the view, so callPhone works only after onViewCreated.
        mCustomDialog = new CustomDialog(getContext());
    }

    private void initData() {
        mDataBaseOpenHelper = DataBaseOpenHelper.getInstance(mContext);
        // Each value is read only if its record exists; otherwise the field keeps its earlier
        // value, null on the first call.
        if (mDataBaseOpenHelper.QueryBeingClass(1)) {
            selected_shop_no = mDataBaseOpenHelper.QueryClass(1);
        }
        if (mDataBaseOpenHelper.QueryBeingClass(2)) {
            auth_token = mDataBaseOpenHelper.QueryClass(2);
        }
    }

    @Override
    public void onClick(View view) {
        // legend_txt shows the legend overlay and tapping the overlay hides it again.
        if (view.getId() == R.id.nextstep) {
            doNext();
        } else if (view.getId() == R.id.legend_txt) {
            mLegendFly.setVisibility(View.VISIBLE);
        } else if (view.getId() == R.id.legend_fly) {
            mLegendFly.setVisibility(View.GONE);
        } else if (view.getId() == R.id.disconnect_txt) {
            callPhone();
        }
    }


    private void doNext() {
        try {
            deviceName = mIpEditText.getText().toString().trim();
            // Because of trim, input made only of spaces counts as empty and sends no request.
            if (deviceName == null || deviceName.equals("")) {
                ToastUtils.showToast(getActivity(), "打印机编号不能为空");
                return;
            }
            // Reported before the request starts so the host can show progress while the timer
            // thread works.
            updateNetworkViewStatus(PrintActivity.GPRS_CONNECTING);
            HashMap<String, Object> map = new HashMap<>();
            map.put("token", auth_token);
            map.put("selected_shop_no", selected_shop_no);
            String value = JsonUtils.beanToJson(map);
            // The body is JSON with two keys, token and selected_shop_no; the printer number
            // travels in the URL instead.
            startTimer(TYPE_MAYBIND_PRINTER, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing false also pushes a connecting status to the callback, even before any request is
     * made.
     */
    public void setShowNetworkLayout(boolean isShow) {
        this.isShow = isShow;
        if (isShow == false) {
            updateNetworkViewStatus(PrintActivity.GPRS_CONNECTING);
        }
    }


    /**
     * Cancelling the previous timer of the same type drops its pending task, so only the newest
     * request of each type waits. A task already running still finishes. The zero delay runs the
     * new task at once on the timer's own thread.
     */
    public void startTimer(int type, String value) {
        if (type == TYPE_MAYBIND_PRINTER) {
            if (mBindPrinterTimer != null) {
                mBindPrinterTimer.cancel();
            }
            mBindPrinterTimer = new Timer();
            mBindPrinterTimer.schedule(new PrinterTask(value), 0);
        } else {
            if (mStateTimer != null) {
                mStateTimer.cancel();
            }
            mStateTimer = new Timer();
            mStateTimer.schedule(new StateTask(value), 0);
        }
    }

    @Override
    public void onDestroy() {
        // The last timer of each type would otherwise keep its idle thread, and this fragment, alive.
        if (mBindPrinterTimer != null) {
            mBindPrinterTimer.cancel();
        }
        if (mStateTimer != null) {
            mStateTimer.cancel();
        }
        super.onDestroy();
    }


    class PrinterTask extends TimerTask {

        private String mPrinter;

        PrinterTask(String printer) {
            if (printer != null) {
                mPrinter = printer;
            }
        }

        @Override
        public void run() {
            // Formats the printer number into the bind URL when the task runs. The reply comes
            // back through setPostResponseData, setPostFailedResponse or setPostTimeoutResponse.
            mBindPrinterUtils = new HttpPostUtils(mContext, GPRSPrintSettingFragment.this, String.format(Constants.MERCHANT_MAYBIND_PRINTER_URL, deviceName), mHandler, mPrinter);
            mBindPrinterUtils.start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan returns no data, so the field is left unchanged.
        if (data == null || data.getExtras() == null) {
            return;
        }
        String barCode = data.getExtras().getString("barCode");
        KLog.i(TAG, "扫码结果：" + barCode);
        if (barCode != null) {
            mIpEditText.setText(barCode);
            mIpEditText.selectAll();
            mIpEditText.setSelection(mIpEditText.getText().length());  //将光标移至文字末尾
        }
    }

    class StateTask extends TimerTask {

        private String no;

        public StateTask(String no) {
            this.no = no;
        }

        @Override
        public void run() {
            // The state URL takes three values in this order: the number given to StateTask, the
            // token and the shop number. The reply arrives in setResponseData, setFailedResponse
            // or setTimeoutResponse.
            mStateUtils = new HttpGetUtils(mContext, GPRSPrintSettingFragment.this, String.format(Constants.MERCHANT_STATE_URL, no, auth_token, selected_shop_no), mHandler);
            mStateUtils.start();
        }
    }

    public static void setCallBack(CallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * The overload with a name is used only for the successful bind, so the host learns which
     * number was bound.
     */
    public interface CallBack {
        void updateConnectedStatus(int type, String deviceName);

        void updateConnectedStatus(int type);
    }


    @Override
    public void setPostResponseData(String response) {
        LogUtils.w(TAG, response);
        try {
            Result result = (Result) JsonUtils.jsonToBean(response, Result.class);
            if (result != null && result.getSuccess()) {
                // On success the same number goes out as both "print.sn" and "print.devicename",
                // with type "gprs", so listeners can add the printer.
                updateNetworkViewStatus(PrintActivity.GPRS_CONNECTED, deviceName);
                Intent intent = new Intent("add.new.printer");
                intent.putExtra("print.sn", deviceName);
                intent.putExtra("print.type", "gprs");
                intent.putExtra("print.devicename", deviceName);
                getActivity().sendBroadcast(intent);
            } else {
                // The server message is compared with string resources to pick a failure code; any
                // message that matches neither becomes the check-code failure.
                if (result.getMessage().equals(getString(R.string.coding_used))) {
                    updateNetworkViewStatus(PrintActivity.GPRS_CONNECTED_FAIL_CODINGUSED);
                } else if (result.getMessage().equals(getString(R.string.printer_position_signal_free))) {
                    updateNetworkViewStatus(PrintActivity.GPRS_CONNECTED_FAIL_POSITION);
                } else {
                    updateNetworkViewStatus(PrintActivity.GPRS_CONNECTED_FAIL_CHECKCODE);
                }
            }
        } catch (Exception e) {
            // A parse or broadcast error closes the progress dialog instead of giving a bind
            // result, and the error goes to the crash reporter.
            updateNetworkViewStatus(PrintActivity.ACTION_DISMISS_DIALOG);
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void setPostFailedResponse(String response) {
        // Network failure and timeout only close the dialog and give no specific failure code.
        updateNetworkViewStatus(PrintActivity.ACTION_DISMISS_DIALOG);
    }

    @Override
    public void setPostTimeoutResponse(String response) {
        updateNetworkViewStatus(PrintActivity.ACTION_DISMISS_DIALOG);

    }

    /**
     * Both overloads forward only while a callback is set.
     */
    public void updateNetworkViewStatus(int type, String deviceName) {
        if (mCallBack != null) {
            mCallBack.updateConnectedStatus(type, deviceName);
        }
    }

    public void updateNetworkViewStatus(int type) {
        if (mCallBack != null) {
            mCallBack.updateConnectedStatus(type);
        }
    }

    @Override
    public void setResponseData(String response) {
        LogUtils.w(TAG, response);
        try {
            StateResult result = (StateResult) JsonUtils.jsonToBean(response, StateResult.class);
            // Connected only when the reply succeeded, has data and says the printer is online;
            // every other case, including parse errors, failures and timeouts, reports
            // GPRS_CONNECTED_FAIL.
            if (result != null && result.getSuccess() && result.getData() != null) {
                if (result.getData().getOnline()) {
                    updateNetworkViewStatus(PrintActivity.GPRS_CONNECTED);
                } else {
                    updateNetworkViewStatus(PrintActivity.GPRS_CONNECTED_FAIL);
                }
            } else {
                updateNetworkViewStatus(PrintActivity.GPRS_CONNECTED_FAIL);
            }
        } catch (Exception e) {
            updateNetworkViewStatus(PrintActivity.GPRS_CONNECTED_FAIL);
            e.printStackTrace();
        }
    }

    @Override
    public void setFailedResponse(String response) {
        updateNetworkViewStatus(PrintActivity.GPRS_CONNECTED_FAIL);
    }

    @Override
    public void setTimeoutResponse(String response) {
        updateNetworkViewStatus(PrintActivity.GPRS_CONNECTED_FAIL);

    }

    //拨打电话
    public void callPhone() {
        // Only shows the dialog built in initView.
        mCustomDialog.showDialog();
    }
}
