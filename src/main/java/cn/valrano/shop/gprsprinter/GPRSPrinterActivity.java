/*
 * Hosts the GPRS printer screens on top of PrintActivity and receives the status codes sent by
 * GPRSPrintSettingFragment. Each code is stored in mConnectStatus and sent to myHandler as an
 * empty message whose what is the code. On each resume the status goes back to GPRS_UNCONNECTED,
 * and the "new_edit" and "devicename" extras decide what updateFragment shows.
 */
package cn.valrano.shop.gprsprinter;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.LinearLayout;

import cn.valrano.shop.R;
import cn.valrano.shop.networkprinter.PrintActivity;
import cn.valrano.shop.view.TitleBarView;

/**
 * 万能打印机
 */

public class GPRSPrinterActivity extends PrintActivity implements GPRSPrintSettingFragment.CallBack {

    private static final String TAG = "GPRSPrinterActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is static, so registering here makes the most recently created activity the
        // receiver of all setting-fragment updates.
        GPRSPrintSettingFragment.setCallBack(this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on every resume, so a status from before the pause is not carried over.
        mConnectStatus = GPRS_UNCONNECTED;
        String type = getIntent().getStringExtra("new_edit");
        deviceName = getIntent().getStringExtra("devicename");
        updateFragment(type);
    }

    private void initView() {
        mView = (LinearLayout) findViewById(R.id.main_content);
        mTitleBarView = (TitleBarView) findViewById(R.id.printSetting_titleBarView);
        mTitleBarView.setTitleBar(getString(R.string.gprs_print), true);
    }

    @Override
    public void updateConnectedStatus(int type, String name) {
        // Stores the name before the message is sent, so the handler can read the bound device
        // name.
        this.mConnectStatus = type;
        this.deviceName = name;
        myHandler.sendEmptyMessage(type);
    }

    @Override
    public void updateConnectedStatus(int type) {
        this.mConnectStatus = type;
        myHandler.sendEmptyMessage(type);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
