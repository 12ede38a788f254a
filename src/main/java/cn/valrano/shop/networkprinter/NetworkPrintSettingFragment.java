/*
 * Lets the user enter a printer IP, optionally followed by a colon and a port, and passes it on by
 * broadcast. Tapping next runs doNext, which logs the raw text, rejects empty input and checks the
 * part before the colon against a dotted IPv4 pattern. On a match it broadcasts
 * "action.connect.network.print" with the ip extra and, when one was typed, a port extra.
 */
package cn.valrano.shop.networkprinter;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrano.shop.R;
import cn.valrano.shop.utils.AliyunSDKUtils;
import cn.valrano.shop.utils.LogUtils;
import cn.valrano.shop.utils.ToastUtils;

import java.util.regex.Pattern;

public class NetworkPrintSettingFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "NetworkPrintSettingFragment";
    private TextView mPrintInfoTxt;
    private EditText mIpEditText;
    private Button mNextButton;
    /**
     * False by default, so the network layout stays hidden unless setShowNetworkLayout(true) is
     * called first.
     */
    private boolean isShow;
    private LinearLayout mNetworkLiy;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).
                inflate(R.layout.fragment_network_print_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view) {
        mPrintInfoTxt = (TextView) view.findViewById(R.id.print_info_txt);
        mIpEditText = (EditText) view.findViewById(R.id.inputip_edittext);
        mNextButton = (Button) view.findViewById(R.id.nextstep);
        mNetworkLiy = (LinearLayout) view.findViewById(R.id.network_liy);
        // Visibility is read only here, so setShowNetworkLayout must be called before the view is
        // created. A later call has no effect on the view already shown.
        if (!isShow)
            mNetworkLiy.setVisibility(View.GONE);
        else
            mNetworkLiy.setVisibility(View.VISIBLE);
        mNextButton.setOnClickListener(this);
        // Html.fromHtml renders the <br> breaks and the red <font> spans in the four instruction
        // steps.
        mPrintInfoTxt.setText(Html.fromHtml("1、将打印机通电并通过Wi-Fi或者网线连接网络；<br>" +
                "2、长按打印机菜单键<font color='#ff0000'>打印测试小票；</font><br>" +
                "3、<font color='#ff0000'>从测试小票中获取IP地址</font>，并填入以下框内，并点击下一步；<br>" +
                "4、若打印机无法正常连接，请咨询当地城市经理。"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nextstep:
                doNext();
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            LogUtils.w(TAG, "hide_NetworkPrintSettingFragment");
        } else {
            LogUtils.w(TAG, "show_NetworkPrintSettingFragment");
        }
    }

    private void doNext() {
        String ip = mIpEditText.getText().toString().trim();
        // Runs before validation, so rejected input is logged too.
        AliyunSDKUtils.getInstance(getContext()).putLogTst("[连接网络打印机]ip:"+ip, 2);
        // After trim(), input made only of spaces becomes "" and is rejected here.
        if (ip == null || ip.equals("")) {
            ToastUtils.showToast(getActivity(), "IP地址不能为空");
        } else {
            String[] ips = ip.split(":");
            String REGEX = "(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]\\d|[1-9])\\."
                    + "(25[0-5]|2[0-4]\\d|1\\d{1,2}|\\d{2}|\\d)\\."
                    + "(25[0-5]|2[0-4]\\d|1\\d{1,2}|\\d{2}|\\d)\\."
                    + "(25[0-5]|2[0-4]\\d|1\\d{1,2}|\\d{2}|\\d)";
            Pattern pattern = Pattern.compile(REGEX);
            if (pattern.matcher(ips[0]).matches()) {
                Intent mIntent = new Intent();
                mIntent.setAction("action.connect.network.print");
                mIntent.putExtra("ip", ips[0]);
                // The port goes out as an unchecked String and is left out entirely when no colon
                // was typed, so receivers must handle a missing port.
                if(ips.length>1)
                mIntent.putExtra("port", ips[1]);
                AliyunSDKUtils.getInstance(getContext()).putLogTst("[发送IP]ip:"+ip, 2);
                getActivity().sendBroadcast(mIntent);
            } else {
                ToastUtils.showToast(getActivity(), "IP格式输入错误");
            }
        }
    }

    public void setShowNetworkLayout(boolean isShow) {
        this.isShow = isShow;
    }
}
