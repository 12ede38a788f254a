/*
 * A LinearLayout that inflates layout_bluetooth_device into itself and keeps its icon and name
 * views. set writes a device name into the text view.
 */
package cn.valrano.shop.bluetooth;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrano.shop.R;

/** 蓝牙type view */
public class BluetoothView extends LinearLayout {

    private ImageView ivIcon;
    private TextView tvDeviceName;

    public BluetoothView(Context context) {
        this(context, null);
    }

    public BluetoothView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_bluetooth_device,this,true);
        ivIcon = findViewById(R.id.iv_icon);
        tvDeviceName = findViewById(R.id.tv_device_name);
    }

    public void set(CharSequence name) {
        // Empty or null names are ignored, so the previous text stays visible.
        if (TextUtils.isEmpty(name)) return;
        tvDeviceName.setText(name);
    }
}
