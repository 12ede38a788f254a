/*
 * Shows the connection result for one network printer. updateConnectView(ip, status) stores both
 * values and redraws. The private redraw returns early until an ip is known and the views exist,
 * which is why it also runs in initView and onViewCreated. A connected status shows the ip, a
 * success icon and the test-print entry, and a failed status shows the fail icon and hides test
 * print. Any other status leaves the views unchanged.
 */
package cn.valrano.shop.networkprinter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrano.shop.CustomDialog;
import cn.valrano.shop.FileOutputStyle;
import cn.valrano.shop.R;
import cn.valrano.shop.utils.LogUtils;

/**
 * Lint is silenced for the constructor that takes a FileOutputStyle. The system re-creates the
 * fragment (rotation, process restore) with the public no-argument one, and the style is then
 * fetched when the view is created.
 */
@SuppressLint("ValidFragment")
public class NetworkPrintStatusFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "NetworkPrintStatusFragment";
    private TextView mConnectIpTxt;
    private ImageView mConnectImg;
    private TextView mConnectedTextView;
    protected CustomDialog mCustomDialog;
    private TextView mDisconnectTxt;
    private View mPrintTest;
    
    private FileOutputStyle mFileOutputStyle ; 

    private String mCurrentIp = null;
    /**
     * Defaults to 0 and is compared only with PrintActivity.NET_CONNECTED and
     * NET_CONNECTED_FAIL_EDIT.
     */
    private int mCurrentStatus;

    public NetworkPrintStatusFragment() {
    }

    NetworkPrintStatusFragment(FileOutputStyle fileOutputStyle) {
        mFileOutputStyle = fileOutputStyle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).
                inflate(R.layout.fragment_network_print_status, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mFileOutputStyle == null) {
            mFileOutputStyle = FileOutputStyle.getInstance(getActivity().getApplicationContext());
        }
        initView(view);
        updateConnectView();
    }

    private void initView(View view) {
        // Any exception while finding views or building the dialog is printed and swallowed, so
        // the fragment still shows, possibly with some view fields left null.
        try {
            LogUtils.w(TAG, "initView");
            mConnectIpTxt = (TextView) view.findViewById(R.id.ipaddress);
            mConnectImg = (ImageView) view.findViewById(R.id.con_status_img);
            mConnectedTextView = (TextView) view.findViewById(R.id.con_status_text);
            mDisconnectTxt = (TextView) view.findViewById(R.id.disconnect_txt);
            mDisconnectTxt.setOnClickListener(this);
            mPrintTest = view.findViewById(R.id.print_test);
            mPrintTest.setOnClickListener(this);
            mCustomDialog = new CustomDialog(getContext());
            //在这里特意刷新界面
            updateConnectView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Can be called before the view exists; the values are kept and drawn once onViewCreated runs.
     */
    public void updateConnectView(String ip, int currentStatus) {
        mCurrentIp = ip;
        mCurrentStatus = currentStatus;
        updateConnectView();
    }

    private void updateConnectView() {
        // Returns before touching any view when no ip has been given yet or initView has not found
        // the views.
        if (mCurrentIp == null || mConnectIpTxt == null)
            return;
        // 3: 已连接, 7: 连接失败
        if (mCurrentStatus == PrintActivity.NET_CONNECTED) {
            mConnectIpTxt.setText(mCurrentIp);
            mConnectImg.setImageResource(R.drawable.connection_success);
            mConnectedTextView.setText(R.string.connected);
            // -9850343 and -2868173 are ARGB ints passed straight to setTextColor, not resource
            // ids.
            mConnectedTextView.setTextColor(-9850343);
            mPrintTest.setVisibility(View.VISIBLE);
        } else if (mCurrentStatus == PrintActivity.NET_CONNECTED_FAIL_EDIT) {
            mConnectIpTxt.setText(mCurrentIp);
            mConnectedTextView.setText(R.string.connected_fail);
            mConnectedTextView.setTextColor(-2868173);
            mConnectImg.setImageResource(R.drawable.connection_fail);
            // Hidden on failure so a test print is not offered for a printer that did not connect.
            mPrintTest.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.print_test) {
            // Prints to the ip last passed to updateConnectView.
            mFileOutputStyle.printTest(getActivity(),"network",mCurrentIp,false);
        }else if(v.getId() == R.id.disconnect_txt){
            callPhone();
        }
    }

    /**
     * Only shows mCustomDialog, which initView created; it is reached by tapping the disconnect
     * text.
     */
    public void callPhone() {
        mCustomDialog.showDialog();
    }
}
