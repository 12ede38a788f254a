/*
 * Developer test screen that opens Bluetooth scale and printer settings, a token screen, a
 * hardware settings screen and a QR scanner, and starts or stops an MTSpider service. Its public
 * methods take a View, which is the signature Android needs for android:onClick handlers declared
 * in a layout. A text area sits under an input field for output.
 */
package cn.valrano.shop;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.valrano.shop.bluetooth.BluetoothScaleSettingActivity;
import cn.valrano.shop.bluetooth.CBBluetoothManager;
import cn.valrano.shop.hardware.xfj.XfjSettingActivity;
import cn.valrano.shop.meituan.MTSpider;
import cn.valrano.shop.meituan.MTTokenActivity;
import cn.valrano.shop.zxing.android.CaptureActivity;

public class TestActivity extends AppCompatActivity {
    private static final String TAG = "TestActivity: ";
    private EditText etInput;
    private TextView tvOutput;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test);

        etInput = findViewById(R.id.et_data);
        tvOutput = findViewById(R.id.tv_output_area);
    }

    /**
     * Appends the message on a new line below the existing output; when the output is empty, the
     * result starts with a newline.
     */
    private void printText(String msg){
        String oldMsg = tvOutput.getText().toString();
        String newMsg = oldMsg + "\n" + msg;
        tvOutput.setText(newMsg);

    }

    @Override
    protected void onResume() {
        super.onResume();
       // Refreshes the Bluetooth manager on every resume, including each return from the settings
       // screens opened here.
       CBBluetoothManager.getInstance().update();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void openBluetoothScaleActivity(View view) {
        Intent intent = new Intent(this, BluetoothScaleSettingActivity.class);
        startActivity(intent);
    }

    public void openBluetoothPrinterSettings(View view){
        CBBluetoothManager.getInstance().openBluetoothPrinterSettings(this);
    }

    public void openMTTokenActivity(View view) {
        Intent intent = new Intent(this, MTTokenActivity.class);
        startActivity(intent);
    }

    public void startMTService(View view) {
        MTSpider.getInstance().startService(this);
    }

    public void stopMTService(View view) {
        MTSpider.getInstance().stopService(this);
    }

    public void openXfjSettingActivity(View view) {
        Intent intent = new Intent(this, XfjSettingActivity.class);
        startActivity(intent);
    }

    public void openScanQr(View view) {
        Intent intent = new Intent(this, CaptureActivity.class);
        // The current time in milliseconds gives each scan launch a distinct id; the result comes
        // back under request code 1.
        intent.putExtra("id", String.valueOf(System.currentTimeMillis()));
        startActivityForResult(intent, 1);


    }

    public void openBluetoothScaleSettings(View view) {
        CBBluetoothManager.getInstance().openBluetoothScaleSettings(this);
    }


}
