/*
 * Network printing screen built on PrintActivity. It registers itself with
 * NetworkPrintChengbaoService as the status callback. On each resume it broadcasts the intent's
 * "new_edit" type and "ip" on the service's update action, then calls updateFragment with that
 * type. Status comes back through updateConnectedStatus, which stores it, posts it to myHandler as
 * the message code, and records the ip.
 */
package cn.valrano.shop.networkprinter;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.LinearLayout;

import cn.valrano.shop.R;
import cn.valrano.shop.view.TitleBarView;

public class NetworkPrintActivity extends PrintActivity implements NetworkPrintChengbaoService.CallBack {
    private MyHandler myHandler = new MyHandler();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkPrintChengbaoService.setCallBack(this);
        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reset on every resume, including returns from other screens, so the status reads
        // unconnected until updateConnectedStatus reports again.
        mConnectStatus = NET_UNCONNECTED;
        String type = getIntent().getStringExtra("new_edit");
        String ip = getIntent().getStringExtra("ip");
        Intent intent = new Intent(NetworkPrintChengbaoService.UPDATE_ACTION);
        intent.putExtra("type", type);
        intent.putExtra("ip", ip);
        sendBroadcast(intent);
        updateFragment(type);
    }

    private void initView() {
        mView = (LinearLayout) findViewById(R.id.main_content);
        mTitleBarView = (TitleBarView) findViewById(R.id.printSetting_titleBarView);
        mTitleBarView.setTitleBar(getString(R.string.network_print), true);
    }

    @Override
    public void updateConnectedStatus(int status, String ip) {
        this.mConnectStatus = status;
        myHandler.sendEmptyMessage(status);
        this.mCurrentIp = ip;
    }
}
