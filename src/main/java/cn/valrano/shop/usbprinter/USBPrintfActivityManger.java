/*
 * Lets the user choose between two USB print setting screens, passing along the ip and device name
 * received in its own intent.
 */
package cn.valrano.shop.usbprinter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.valrano.shop.R;

public class USBPrintfActivityManger extends AppCompatActivity {
    @BindView(R.id.btn_printmanger_normalprint)
    Button btnPrintmangerNormalprint;
    @BindView(R.id.btn_printmanger_fukuiprint)
    Button btnPrintmangerFukuiprint;
    private Intent mIntent;
    private String ip = "";
    private String deviceName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usbprintf_manger);
        ButterKnife.bind(this);
        mIntent = getIntent();
        // Both extras may be null and are forwarded unchanged; the incoming key is "deivceName",
        // the outgoing one "devicename".
        ip = mIntent.getStringExtra("ip");
        deviceName = mIntent.getStringExtra("deivceName");
    }

    /**
     * ButterKnife routes clicks on both buttons here once bind() has run in onCreate.
     */
    @OnClick({R.id.btn_printmanger_fukuiprint, R.id.btn_printmanger_normalprint})
    public void onViewClicked(View view) {
        // Both buttons open their screen in "new" mode with the same ip and device name; only the
        // target activity differs.
        switch (view.getId()) {
            case R.id.btn_printmanger_normalprint:
                Intent newIntent = new Intent(USBPrintfActivityManger.this, UsbPrintSettingActivity.class);
                newIntent.putExtra("new_edit", "new");
                newIntent.putExtra("ip",ip);
                newIntent.putExtra("devicename",deviceName);
                startActivity(newIntent);
                break;
            case R.id.btn_printmanger_fukuiprint:
                Intent fkIntent = new Intent(USBPrintfActivityManger.this, UsbFKPrintSettingAcitivy.class);
                fkIntent.putExtra("new_edit", "new");
                fkIntent.putExtra("ip",ip);
                fkIntent.putExtra("devicename",deviceName);
                startActivity(fkIntent);
                break;
        }
    }
}
