/*
 * Screen for choosing and connecting a Bluetooth scale through the shared CBBluetoothManager. A
 * header view shows the known scale and its state; tapping it offers a reconnect or a disconnect.
 * Discovered devices arrive through the manager's list-changed listener, become UNCONNECTED items
 * and fill a BluetoothListAdapter. Tapping a row runs connect, which tracks one attempt in
 * connectingItem and, on success, moves the device into the header and saves its address.
 * updateConnectedView clears mBluetoothItem, so callers assign it after that call. Discovery
 * starts on first window focus, and its start and finish drive a rotating refresh icon.
 */
package cn.valrano.shop.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.valrano.shop.R;
import cn.valrano.shop.bluetooth.printer.GlobalDeviceConfigManager;
import cn.valrano.shop.bluetooth.scale.AclasBluetoothScale;
import cn.valrano.shop.utils.ToastUtils;
import cn.valrano.shop.view.TitleBarView;

import com.kyleduo.switchbutton.SwitchButton;
import com.socks.library.KLog;

import java.util.ArrayList;
import java.util.List;

public class BluetoothScaleSettingActivity extends AppCompatActivity {

    private BluetoothListAdapter bluetoothListAdapter;
    private static final String TAG = "BuleScaleSettingActivity: ";
    private List<BluetoothItem> mBluetoothItemList;
    private RecyclerView rvUseableDeviceList;
    private TitleBarView mTitleBarView;
    private SwitchButton sbOpenDefault;
    private Animation animation;
    private ImageView ivRefresh;
    private boolean animationStarted;
    private BluetoothView bvConnected;
    private BluetoothItem mBluetoothItem;
    private LinearLayout llRefresh;
    private BluetoothItem connectingItem;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is set up with this activity before any view or listener is wired, since
        // initData reads its connected scale right away.
        CBBluetoothManager.getInstance().init(this);
        setContentView(R.layout.activity_bluetooth_setting);
        // initView must run first: initData uses the recycler view and header view it looks up,
        // and the refresh click uses the adapter that initData creates.
        initView(savedInstanceState);
        initData();

    }

    private void initView(Bundle savedInstanceState) {
        KLog.i(TAG, "initView");
        mTitleBarView = findViewById(R.id.printSetting_titleBarView);
        mTitleBarView.setTitleBar("蓝牙电子秤设置", true);
        //默认打开开关
        sbOpenDefault = findViewById(R.id.sb_default);
        // The switch shows the stored connect-on-start setting, and every toggle writes it
        // straight back.
        boolean isDefaultConnect = GlobalDeviceConfigManager.isDefaultConnectBluetoothScale(this);
        sbOpenDefault.setChecked(isDefaultConnect);
        //保存当前的设置
        sbOpenDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //保存当前的设置
                GlobalDeviceConfigManager.saveConnectBluetoothScaleWithAppStart(BluetoothScaleSettingActivity.this, isChecked);
            }
        });
        bvConnected = findViewById(R.id.bv_connected);
        bvConnected.setOnClickListener((v) -> {
            // An existing UNCONNECTED item gets a reconnect offer; every other case, CONNECTED
            // included, gets a disconnect offer.
            if(mBluetoothItem!=null&&mBluetoothItem.connectState==BluetoothListAdapter.UNCONNECTED){
                AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothScaleSettingActivity.this);
                builder.setCancelable(false);
                builder.setTitle("蓝牙");
                builder.setMessage("重新连接?");
                builder.setNegativeButton("连接",(dialogInterface,which)->{
                    // Any open scale link is closed before connecting again by the item's name,
                    // which is the serial from getBluetoothDevicesSn.
                    CBBluetoothManager.getInstance().closeBluetoothScale();
                    CBBluetoothManager.getInstance().connectDeviceWithBLEProtocol(mBluetoothItem.bluetoothName, (connectSuccess, msg) -> {
                        if (connectSuccess) {
                            BluetoothItem reconnected = mBluetoothItem;
                            reconnected.connectState=BluetoothListAdapter.CONNECTED;
                            updateConnectedView(reconnected);
                            // Assigned after updateConnectedView, because that call clears this field.
                            mBluetoothItem=reconnected;
                        } else {
                            ToastUtils.showToast(BluetoothScaleSettingActivity.this,"连接失败："+msg);
                        }
                    });
                });
                builder.setPositiveButton("取消",(dialogInterface,which)->{
                    dialogInterface.dismiss();
                });
                builder.create().show();
            }else {
                AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothScaleSettingActivity.this);
                builder.setCancelable(false);
                builder.setTitle("蓝牙");
                builder.setMessage("确定要断开该蓝牙设备的连接吗?");
                builder.setNegativeButton("断开连接",(dialogInterface,which)->{
                    // Disconnecting closes the scale, clears and hides the header, then restarts
                    // discovery to refill the list.
                    CBBluetoothManager.getInstance().closeBluetoothScale();
                    mBluetoothItem=null;
                    updateConnectedView(null);
                    CBBluetoothManager.getInstance().startDiscover();
                });
                builder.setPositiveButton("取消",(dialogInterface,which)->{
                    dialogInterface.dismiss();
                });
                builder.create().show();
            }
        });
        //可用设备列表
        rvUseableDeviceList = findViewById(R.id.rv_useable_device_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvUseableDeviceList.setLayoutManager(linearLayoutManager);

        llRefresh = findViewById(R.id.ll_refresh);
        ivRefresh = findViewById(R.id.iv_refresh);
        llRefresh.setOnClickListener((v)->{
            // animationStarted follows the discovery callbacks, so the same control either stops a
            // running scan or clears the list and starts a new one.
            if(animationStarted){
                CBBluetoothManager.getInstance().stopDiscover();
            }else {
                bluetoothListAdapter.submitList(null);
                CBBluetoothManager.getInstance().startDiscover();
            }
        });
    }


    /**
     * Clears mBluetoothItem on every call, even when it shows an item. A null item hides the
     * header. Otherwise the header shows the name plus a state suffix (CONNECTING adds none), and
     * the text is parsed as HTML.
     */
    private void updateConnectedView(BluetoothItem item) {
        KLog.i(TAG, "updateBvconnect");
        this.mBluetoothItem=null;
        if (item == null) {
            bvConnected.setVisibility(View.INVISIBLE);
            return;
        } else {
            bvConnected.setVisibility(View.VISIBLE);
        }
        String stateSuffix = "";
        if(item.connectState==BluetoothListAdapter.CONNECTED){
            stateSuffix+=getString(R.string.bluetooth_scale_connected);
        }else if(item.connectState==BluetoothListAdapter.UNCONNECTED){
            stateSuffix+=getString(R.string.bluetooth_scale_unconnect);
        }
        bvConnected.set(Html.fromHtml(item.bluetoothName + stateSuffix));
    }

    private void initData() {
        //已连接的设备即初始化
        AclasBluetoothScale connectedScale = CBBluetoothManager.getInstance().getConnectedScale();
        if(connectedScale!=null){
            BluetoothItem bluetoothItem = new BluetoothItem();
            // isConnected decides the state, so a scale the manager still holds but whose link has
            // dropped shows as UNCONNECTED and can be reconnected from the header.
            bluetoothItem.connectState=connectedScale.isConnected()?BluetoothListAdapter.CONNECTED:BluetoothListAdapter.UNCONNECTED;
            bluetoothItem.bluetoothName=CBBluetoothManager.getInstance().getBluetoothDevicesSn(connectedScale.getBluetoothDevice());
            bluetoothItem.bluetoothAddress=connectedScale.getBluetoothDevice().getAddress();
            updateConnectedView(bluetoothItem);
            // Assigned after updateConnectedView, because that call clears this field.
            this.mBluetoothItem=bluetoothItem;
        }

        bluetoothListAdapter = new BluetoothListAdapter();
        rvUseableDeviceList.setAdapter(bluetoothListAdapter);
        mBluetoothItemList = new ArrayList<>();


        bluetoothListAdapter.setOnItemClickListener((view, position) -> {
            CBBluetoothManager.getInstance().stopDiscover();
            // Only a CONNECTED header item needs confirmation. Continuing closes it, marks it
            // UNCONNECTED and hides the header before connecting to the tapped row.
            if(mBluetoothItem!=null&&mBluetoothItem.connectState==BluetoothListAdapter.CONNECTED){
                AlertDialog.Builder builder = new AlertDialog.Builder(BluetoothScaleSettingActivity.this);
                builder.setTitle("蓝牙");
                builder.setMessage("当前已有已连接的设备，确定继续连接并断开之前的连接吗?");
                builder.setNegativeButton("继续连接",(dialogInterface, which) -> {
                    //断开链接
                    CBBluetoothManager.getInstance().closeBluetoothScale();
                    mBluetoothItem.connectState=BluetoothListAdapter.UNCONNECTED;
                    updateConnectedView(null);
                    connect(position);
                });
                builder.setPositiveButton("取消",(dialogInterface, which) -> {
                    dialogInterface.dismiss();
                });
                builder.show();
            }else {
                connect(position);
            }
        });

        CBBluetoothManager.getInstance().setBluetoothDeviceDiscoverListener(new CBBluetoothManager.BluetoothDeviceDiscoverListener() {
            @Override
            public void onStart() {
                KLog.i(TAG,"onStart");
                startRefresh();
                // The flag is set here as well, since startRefresh leaves it untouched while the
                // animation does not exist yet.
                animationStarted=true;
            }

            @Override
            public void onFinish() {
                KLog.i(TAG,"onFinish");
                stopRefresh();
                animationStarted=false;
            }
        });

        CBBluetoothManager.getInstance().setBluetoothDeviceListChangedListener((deviceList) -> {
            if(bluetoothListAdapter!=null){
                // Each discovery update rebuilds the whole list from new UNCONNECTED scale items.
                // Because the adapter matches rows by address, devices already shown keep their
                // rows.
                List<BluetoothItem> originList = new ArrayList<>();
                for(BluetoothDevice device:deviceList){
                    BluetoothItem bluetoothItem = new BluetoothItem();
                    bluetoothItem.connectState=BluetoothListAdapter.UNCONNECTED;
                    bluetoothItem.bluetoothAddress=device.getAddress();
                    bluetoothItem.bluetoothName=CBBluetoothManager.getInstance().getBluetoothDevicesSn(device);
                    bluetoothItem.bluetoothType= BluetoothDeviceType.ACLAS_SCALE.getType();
                    originList.add(bluetoothItem);
                }
                KLog.i(TAG,"submitList: "+originList.size());
                mBluetoothItemList = originList;
                KLog.i(TAG,"搜到的设备："+mBluetoothItemList);
                bluetoothListAdapter.submitList(mBluetoothItemList);
            }
        });
    }

    /**
     * Keeps at most one attempt in connectingItem. Tapping the device already connecting does
     * nothing; tapping another cancels the old attempt and resets its row if it is still listed.
     * Example: A is connecting at row 0 and B at row 2 is tapped; A is cancelled, getPosition
     * finds A at 0 and sets it UNCONNECTED, then row 2 becomes CONNECTING.
     */
    private void connect(int position) {
        BluetoothItem bluetoothItem = bluetoothListAdapter.getPositionItem(position);
        if(connectingItem!=null){
            if(connectingItem.bluetoothAddress.equals(bluetoothItem.bluetoothAddress)){
                KLog.i(TAG,"正在连接中，请勿重复点击");
                return;
            }
            CBBluetoothManager.getInstance().cancelConnect(connectingItem.bluetoothName);
            int connectingPosition = bluetoothListAdapter.getPosition(connectingItem.bluetoothAddress);
            if(connectingPosition>=0){
                BluetoothItem positionItem = bluetoothListAdapter.getPositionItem(connectingPosition);
                positionItem.connectState=BluetoothListAdapter.UNCONNECTED;
                bluetoothListAdapter.notifyItemChanged(connectingPosition);
            }
        }
        // The item is changed in place, and the differ holds this same object, so no diff would
        // see the change. The row is redrawn with notifyItemChanged instead, which with no payload
        // rebinds it in full.
        bluetoothItem.connectState=BluetoothListAdapter.CONNECTING;
        KLog.i(TAG,"connect: "+bluetoothListAdapter.getPositionItem(position)+" "+bluetoothListAdapter.getPositionItem(position).hashCode());
        KLog.i(TAG,"connect: "+bluetoothListAdapter.getItems());
        connectingItem=bluetoothItem;
        bluetoothListAdapter.notifyItemChanged(position);
        CBBluetoothManager.getInstance().connectDeviceWithBLEProtocol(bluetoothItem.bluetoothName, (connectSuccess, msg) -> {
            KLog.i(TAG," connect result: "+connectSuccess+" msg: "+msg);
            // Cleared on either result, so the next tap starts a fresh attempt.
            connectingItem=null;
            if (connectSuccess) {
                bluetoothItem.connectState=BluetoothListAdapter.CONNECTED;
                // On success the item moves to the header and its address is saved as the scale to
                // use. It becomes mBluetoothItem after updateConnectedView has cleared that field,
                // and then discovery resumes.
                updateConnectedView(bluetoothItem);
                GlobalDeviceConfigManager.saveBluetoothScale(BluetoothScaleSettingActivity.this, bluetoothItem.bluetoothAddress);
                mBluetoothItem=bluetoothItem;
                bluetoothItem.connectState=BluetoothListAdapter.CONNECTED;
                CBBluetoothManager.getInstance().startDiscover();
            } else {
                //状态变为连接失败
                bluetoothItem.connectState=BluetoothListAdapter.UNCONNECTED;
                ToastUtils.showToast(BluetoothScaleSettingActivity.this,"连接失败:"+msg);
            }
            // Redraws the row at the position captured when connect began.
            bluetoothListAdapter.notifyItemChanged(position);
        });
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once. The first focus comes after layout, so the icon has its real size for the
        // pivot, and later focus changes find the animation already built.
        if (animation == null) {
            createAnimation();
            //开始扫描蓝牙
            CBBluetoothManager.getInstance().startDiscover();
        }
    }

    private void startRefresh() {
        // Both refresh helpers do nothing until the animation exists.
        if (animation != null) {
            ivRefresh.startAnimation(animation);
            animationStarted = true;
        }
    }

    private void stopRefresh() {
        if (animation != null) {
            ivRefresh.clearAnimation();
            animationStarted = false;
        }
    }

    private void createAnimation() {
        KLog.i(TAG, "createAnimation");
        // The pivot is the icon's center in pixels; for example, a 48 by 48 icon rotates about
        // (24, 24). One turn takes 2000 ms and repeats until cleared.
        int pivotX = ivRefresh.getWidth() / 2;
        int pivotY = ivRefresh.getHeight() / 2;
        KLog.i(TAG, "preX: " + pivotX + "preY: " + pivotY);
        animation = new RotateAnimation(0f, 360f, pivotX, pivotY);
        animation.setFillAfter(true);
        animation.setDuration(2000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        //停止搜索蓝牙
        CBBluetoothManager.getInstance().stopDiscover();
        CBBluetoothManager.getInstance().setBluetoothDeviceDiscoverListener(null);
        CBBluetoothManager.getInstance().setBluetoothDeviceListChangedListener(null);

    }
}
