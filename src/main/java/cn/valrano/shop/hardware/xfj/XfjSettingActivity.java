/*
 * Screen for switching the TCP server on or off. It also shows the device's Wi-Fi IP, netmask,
 * gateway and the server port, and lists the connected clients. The switch calls
 * XfjConnectedManager.openService or close. The activity registers itself as both listeners and
 * clears them in onDestroy. When a client connects or disconnects, onRefresh rebuilds the list
 * from the manager's current client tags on the UI thread.
 */
package cn.valrano.shop.hardware.xfj;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrano.shop.R;
import cn.valrano.shop.view.TitleBarView;

import com.kyleduo.switchbutton.SwitchButton;
import com.socks.library.KLog;

public class XfjSettingActivity extends AppCompatActivity implements XfjConnectedManager.OnXFJConnectedListener, XfjConnectedManager.OnReceivedXFJData {
    private static final String TAG = "XfjSettingActivity: ";

    SwitchButton sbOpen;
    TextView tvConnectTip;

    TextView tvIp;
    TextView tvSubnetMask;
    TextView tvGateway;
    LinearLayout llConnectContainer;
    TextView tvPort;

    /**
     * initView must run before initData, because initData reads and sets the views found in
     * initView.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xfj_setting);
        initView();
        initData();
    }

    private void initView() {
        sbOpen = findViewById(R.id.sb_open_xfj);
        tvConnectTip = findViewById(R.id.tv_connect_tip);
        tvIp = findViewById(R.id.tv_ip);
        tvSubnetMask = findViewById(R.id.tv_subnet_mask);
        tvGateway = findViewById(R.id.tv_gateway);
        llConnectContainer = findViewById(R.id.ll_connected_container);
        tvPort = findViewById(R.id.tv_port);
        TitleBarView titleBarView = findViewById(R.id.mt_titleBarView);
        titleBarView.setTitleBar(getString(R.string.xiaofeiji_page_title), true);
    }

    private void initData() {
        // The switch is set to the saved state before its listener is attached, so this first
        // setChecked does not open or close the server.
        sbOpen.setChecked(XfjConnectedManager.isServiceOpened());
        sbOpen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on starts a new server and saves the flag; turning it off
                // shuts the server down and clears the flag.
                if (isChecked) {
                    XfjConnectedManager.openService();
                } else {
                    XfjConnectedManager.close();
                }
            }
        });

        // The IP, netmask and gateway come from the current Wi-Fi DHCP lease and are read once,
        // when the screen opens.
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        DhcpInfo info = manager.getDhcpInfo();
        String ip = intToIp(info.ipAddress);
        tvIp.setText(getString(R.string.local_ip, ip));

        String subnetMask = intToIp(info.netmask);
        tvSubnetMask.setText(getString(R.string.subnet_mask, subnetMask));

        String gateway = intToIp(info.gateway);
        tvGateway.setText(getString(R.string.gateway, gateway));

        tvPort.setText(getString(R.string.xfj_port, String.valueOf(XfjConnectedManager.port)));

        // Draws the clients already connected before this screen registered for updates.
        updateConnectedList();

        tvConnectTip.setOnClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.how_to_connect_xfj_tip)
                    .setMessage(R.string.xfj_connect_step)
                    .setPositiveButton(R.string.xfj_dialog_ok, (dialog,which)->{
                         dialog.dismiss();
                    })
                    .create()
                    .show();
        });

        // The manager holds one listener of each kind, so this replaces whatever was registered
        // before.
        XfjConnectedManager.registerClientConnectedListener(this);
        XfjConnectedManager.registerOnReceivedClientData(this);
    }

    /**
     * Rebuilds the whole list each time, one row per connected client tag.
     */
    private void updateConnectedList() {
        llConnectContainer.removeAllViews();
        for (String xfj : XfjConnectedManager.getConnectedXFJList()) {
            TextView tv = createXFJViewItem(xfj);
            llConnectContainer.addView(tv);
        }
    }

    private TextView createXFJViewItem(String xfj) {
        // Inflated with attachToRoot false, so the row is added only once, by the addView in
        // updateConnectedList.
        TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.item_xfi, llConnectContainer, false);
        textView.setText(xfj);
        return textView;
    }

    /**
     * Called from the manager's server callbacks, so the view work is posted to the UI thread.
     */
    @Override
    public void onRefresh() {
        KLog.i(TAG, "onRefresh");
        runOnUiThread(() -> updateConnectedList());
    }

    private String intToIp(int i) {

        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears both listener slots in the manager, whoever registered them last.
        XfjConnectedManager.unregisterXFJConnectedListener();
        XfjConnectedManager.unregisterXFJReceiveDataListener();
    }

    @Override
    public void onReceived(String data) {

    }
}
