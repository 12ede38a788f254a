/*
 * Bluetooth printer settings screen built on PrintSettingActivity. It registers itself as the
 * service's static CallBack in onCreate and clears it in onDestroy. Status codes, which may arrive
 * on the service's worker thread, go through MyHandler so updateConnectionStatusView runs on the
 * main thread, and repeated values are skipped. Refresh requests are sent to the service as an
 * UPDATE_ACTION broadcast.
 */
package cn.valrano.shop.bluetoothprinter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;

import cn.valrano.shop.Application;
import cn.valrano.shop.CustomDialog;
import cn.valrano.shop.PrintSettingActivity;
import cn.valrano.shop.R;

public class BluetoothPrinterActivity extends PrintSettingActivity implements View.OnClickListener, BluetoothPrintChengbaoService.CallBack {
    private final static String TAG = "BluetoothPrinterActivity";
    protected CustomDialog mCustomDialog;
    /**
     * -1 matches none of the service's codes 1 to 4, so the first report always gets through.
     */
    private int mCurrentStatus = -1; //初始化为无效值
    private MyHandler myHandler;

    @Override
    public void updateBluetoothConnectionView(int value) {
        // Compares and sends the status as the message's what. Because MyHandler is created in
        // onCreate on the main thread, the view update always runs there.
        if (mCurrentStatus != value) {  //UI状态无变化，不需要触发handler
            mCurrentStatus = value;
            myHandler.sendEmptyMessage(value);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // "BluePrint" is the same type string the service's receiver checks for reconnect and
        // delete.
        this.setPrintName("BluePrint");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myHandler = new MyHandler();
        BluetoothPrintChengbaoService.setCallBack(this);
        initView();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            updateConnectionStatusView(msg.what);
        }
    }

    @Override
    protected void onDestroy() {

        // Clears the static reference so the service stops calling a finished activity.
        BluetoothPrintChengbaoService.setCallBack(null);
        super.onDestroy();
    }

    @Override
    public void initView() {
        super.initView();
        printSettingTitleBarView.setTitleBar(getString(R.string.bluetooth_print), true);
        if (mConnectionInfo != null) {
            if (Application.isLand)
                mConnectionInfo.setText(R.string.bluetooth_connection_info_device);
            else
                mConnectionInfo.setText(R.string.bluetooth_connection_info);
        }
        mCustomDialog = new CustomDialog(this);
    }


    @Override
    public void updateConnectionStatus() {
        Intent intent = new Intent(BluetoothPrintChengbaoService.UPDATE_ACTION);
        // A type of "new" makes the service try every bonded device. Any other value reconnects
        // only saved printers.
        intent.putExtra("type", type);
        sendBroadcast(intent);
    }


    @Override
    protected void callPhone() {
        // Skips showing the dialog while the activity is finishing.
        if (!this.isFinishing()) {
            mCustomDialog.showDialog();
        }

    }

    @Override
    protected void printTest() {
        if (!isLabel)
            super.printTest();
    }


}
