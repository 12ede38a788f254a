/*
 * Shows whether the GPRS printer is connected and lets the user send a test print to it. The host
 * pushes the status and the device name through updateConnectView(type, name). The stored values
 * are drawn at once if the view exists, or once onViewCreated runs if it does not, so an update
 * that arrives early is kept. onAttach loads the shop number and token from the local database.
 * The test button sends them as a JSON body to a test URL built from the stored device name, and
 * the result is shown as a toast.
 */
package cn.valrano.shop.gprsprinter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrano.shop.Constants;
import cn.valrano.shop.CustomDialog;
import cn.valrano.shop.R;
import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.item.Result;
import cn.valrano.shop.networkprinter.PrintActivity;
import cn.valrano.shop.utils.HttpPostUtils;
import cn.valrano.shop.utils.JsonUtils;
import cn.valrano.shop.utils.LogUtils;
import cn.valrano.shop.utils.ToastUtils;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 万能打印机连接状态
 */

public class GPRSPrintStatusFragment extends Fragment implements View.OnClickListener, HttpPostUtils.CallBack {

    private String TAG = "GPRSPrintStatusFragment";
    private Activity mActivity;
    private ImageView mConnectImg;
    private TextView mConnectedTextView;
    /**
     * Starts at 0. Only GPRS_CONNECTED and GPRS_CONNECTED_FAIL change the view; any other code
     * leaves it as it is.
     */
    private int mCurrentStatus;
    private String mDeviceName;
    private DataBaseOpenHelper mDataBaseOpenHelper;
    private TextView mDisconnectTxt;
    private HttpPostUtils mTestUtils;
    private Handler mHandler = new Handler();
    private String auth_token;
    private String selected_shop_no;
    private Timer mTestTimer;
    private View mPrintTest;
    protected CustomDialog mCustomDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_gprs_print_status, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        updateConnectView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an Activity; it serves as the context for the database, the HTTP helper
        // and the toasts.
        mActivity = (Activity) context;
        initData();
    }

    private void initView(View view) {
        mConnectImg = (ImageView) view.findViewById(R.id.gprs_con_status_img);
        mConnectedTextView = (TextView) view.findViewById(R.id.gprs_con_status_text);
        mDisconnectTxt = (TextView) view.findViewById(R.id.gprs_disconnect_txt);
        mDisconnectTxt.setOnClickListener(this);
        mPrintTest = view.findViewById(R.id.gprs_print_test);
        mPrintTest.setOnClickListener(this);
        mCustomDialog = new CustomDialog(getContext());
        updateConnectView();
    }

    private void initData() {
        //使用 context 作为参数
        mDataBaseOpenHelper = DataBaseOpenHelper.getInstance(mActivity);
        if (mDataBaseOpenHelper.QueryBeingClass(1)) {
            selected_shop_no = mDataBaseOpenHelper.QueryClass(1);
        }
        if (mDataBaseOpenHelper.QueryBeingClass(2)) {
            auth_token = mDataBaseOpenHelper.QueryClass(2);
        }
    }

    /**
     * 更新连接状态和设备名
     *
     * @param type
     * @param name
     */
    public void updateConnectView(int type, String name) {
        // Fields are stored before the redraw so the values survive until the view is built.
        mCurrentStatus = type;
        mDeviceName = name;
        updateConnectView();
    }

    /**
     * 更新UI
     */
    private void updateConnectView() {
        try {
            // A null image means the view is not built yet; the stored status is drawn later from
            // onViewCreated.
            if (mConnectImg != null) {
                if (mCurrentStatus == PrintActivity.GPRS_CONNECTED) {
                    mConnectImg.setImageResource(R.drawable.connection_success);
                    mConnectedTextView.setText(R.string.connected);
                    // Fully opaque ARGB literals: one color for the success text and another for
                    // the failure text.
                    mConnectedTextView.setTextColor(0xFF69B219);
                    // The test print button is shown only while connected, so a test cannot start
                    // after a failure has been shown.
                    mPrintTest.setVisibility(View.VISIBLE);
                } else if (mCurrentStatus == PrintActivity.GPRS_CONNECTED_FAIL) {
                    mConnectedTextView.setText(R.string.connected_fail);
                    mConnectedTextView.setTextColor(0xFFD43C33);
                    mConnectImg.setImageResource(R.drawable.connection_fail);
                    mPrintTest.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.gprs_print_test) {
            printTest();
        } else if (view.getId() == R.id.gprs_disconnect_txt) {
            callPhone();
        }
    }

    /**
     * 打电话
     */
    public void callPhone() {
        mCustomDialog.showDialog();
    }

    /**
     * 测试打印
     */
    public void printTest() {
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("token", auth_token);
            map.put("selected_shop_no", selected_shop_no);
            String value = JsonUtils.beanToJson(map);
            startTimer(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * body is the JSON body (token and shop number).
     */
    public void startTimer(String body) {
        // Cancelling first drops a test that has not started yet, so repeated taps queue at most
        // one new test.
        if (mTestTimer != null) {
            mTestTimer.cancel();
        }
        mTestTimer = new Timer();
        mTestTimer.schedule(new TestTask(body), 0);
    }

    @Override
    public void onDestroy() {
        // The timer would otherwise keep its idle thread alive after the screen is gone.
        if (mTestTimer != null) {
            mTestTimer.cancel();
        }
        super.onDestroy();
    }

    class TestTask extends TimerTask {

        private String value;

        public TestTask(String value) {
            this.value = value;
        }

        @Override
        public void run() {
            // The URL uses whatever name the last updateConnectView call stored, so a test before
            // any update formats null into it.
            mTestUtils = new HttpPostUtils(mActivity, GPRSPrintStatusFragment.this, String.format(Constants.MERCHANT_TEST_URL, mDeviceName), mHandler, value);
            mTestUtils.start();
        }
    }

    @Override
    public void setPostResponseData(String response) {
        LogUtils.w(TAG, response);
        try {
            Result result = (Result) JsonUtils.jsonToBean(response, Result.class);
            // A successful reply gives a success toast; otherwise the server message is appended
            // to the failure text.
            if (result != null&&result.getSuccess()) {
                ToastUtils.showToast(mActivity, "打印成功");
            } else {
                ToastUtils.showToast(mActivity, "打印失败" + result.getMessage());
            }

        } catch (Exception e) {
            ToastUtils.showToast(mActivity, "打印失败" + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void setPostFailedResponse(String response) {
        // Network failure and timeout both show the raw response after the failure text.
        ToastUtils.showToast(mActivity, "打印失败" + response);
    }

    @Override
    public void setPostTimeoutResponse(String response) {
        ToastUtils.showToast(mActivity, "打印失败" + response);
    }
}
