/*
 * Runs as a service that listens for app broadcasts to probe, re-probe, mark or drop network
 * receipt printers, and to push raw byte jobs to them over TCP. A connect request starts a
 * ConnectThread. That thread tries a socket up to three times and records the ip as reachable in
 * the shared static maps. It then updates the cached device lists through updateArrayList and
 * reports status through the static CallBack or a close.dialog broadcast. Print broadcasts call
 * send, which opens a new short-lived socket per job to the port remembered for that ip. Static
 * state is shared by every instance, and the global connected flag follows whichever probe or send
 * finished last.
 */
package cn.valrano.shop.networkprinter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import cn.valrano.shop.Application;
import cn.valrano.shop.BaseChengbaoService;
import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.FileOutputStyle;
import cn.valrano.shop.R;
import cn.valrano.shop.adapter.PrintDeviceAdapter;
import cn.valrano.shop.item.PrintTypeItem;
import cn.valrano.shop.item.PrinterConfigsResult;
import cn.valrano.shop.utils.AliyunSDKUtils;
import cn.valrano.shop.utils.LogUtils;
import cn.valrano.shop.utils.ToastUtils;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
* Description : 处理连接网络打印机及网络打印的事件
* */

public class NetworkPrintChengbaoService extends BaseChengbaoService {
    /**
     * Status codes handed to CallBack.updateConnectedStatus by updateNetworkViewStatus.
     * CONNECTED_FAIL_EDIT is chosen only for probes started by an edit update, and CONNECTED_FAIL
     * for every other failed probe.
     */
    final int UNCONNECTED = 1, CONNECTING = 2, CONNECTED = 3, CONNECTED_FAIL = 4,CONNECTED_FAIL_EDIT = 7;

    /**
     * One flag for all printers. Each finished probe sets it to that probe's result, and
     * disconnect or a failed send clears it, so it reflects the latest event rather than any
     * particular ip.
     */
    private static boolean mIsConnection;//全局变量，表示打印机是否已连接
    /**
     * Returned by getmCurrentIp; no method of this class assigns it.
     */
    private static String mCurrentIp;//当前连接的ip
    /**
     * Written by the receiver on each connect request. sendConnect reads this field rather than
     * the probing thread's own ip, so the greeting bytes go to the most recently requested
     * address.
     */
    private String ip;//最近一次要求连接的ip，连接小票发往它
    /**
     * Kept as text and parsed with Integer.parseInt when a socket is opened; null selects 9100.
     */
    private String port;//最近一次要求连接的端口，可为空

    //true表示当前ip连接成功，false表示当前ip为未连接状态, 断开连接或删除
    public static Map<String, Boolean> mConnectedIpMap = new HashMap<String, Boolean>();
    //ip最近一次连接成功时用的端口，为空表示默认的9100，打印发往该端口
    private static Map<String, String> mPortMap = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Created lazily on the first successful first-time probe and reused afterwards to build the
     * bytes sent by sendConnect.
     */
    public FileOutputStyle mFileOutputStyle;

    private static OutputStream mOutputStream;

    private final String TAG = "NetworkPrintChengbaoService";

    public static String getmCurrentIp() {
        return mCurrentIp;
    }

    /**
     * The listener is static, so the latest caller replaces any earlier one for all instances.
     * Passing null makes status updates fall back to the close.dialog broadcast.
     */
    public static void setCallBack(CallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * Returns the shared flag, which tracks the latest probe or send outcome across all ips rather
     * than one printer.
     */
    public static boolean isConnected(){
        return mIsConnection;
    }
    static CallBack mCallBack;

    public interface CallBack{
        /**
         * Called from the ConnectThread worker thread, so an implementation that touches views
         * must move to the main thread itself.
         */
        void updateConnectedStatus(int status, String ip);
    }

    /**
     * Extras for this action are the ip string and an optional port string.
     */
    public static final String ACTION_CONNECT_PRINT = "action.connect.network.print";
    /**
     * Extras are data.pos bytes, data.name (which must be network or Print), an optional IP,
     * data.silent, the order and printer identifiers, and action.push.print.
     */
    public static final String ACTION_NETWORK_PRINT = "action.network.print";
    public static String UPDATE_ACTION = "networkprint.update";

    Handler mainHandler = new Handler();
    /**
     * Registers one receiver for all handled actions. It is called from onCreate and undone in
     * onDestroy, so each created service instance holds exactly one registration.
     */
    private void initIntentFilter(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CONNECT_PRINT);
        filter.addAction(ACTION_NETWORK_PRINT);
        filter.addAction("action.print");
        filter.addAction("action.disconnect.print");
        filter.addAction("action.resconnect.print");
        filter.addAction("action.delete.print");
        filter.addAction(Application.CONNECT_PRINTER_ACTION);
        filter.addAction(UPDATE_ACTION);

        // From API 33 a dynamically registered receiver must declare whether it is exported;
        // NOT_EXPORTED keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

    }

    @Override
    protected String getServiceDesc() {
        return "网络打印服务正在运行";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started, not bound: returning null refuses bind requests.
        return null;
    }

    @Override
    public void onCreate() {
        initIntentFilter();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Returns true for any key in mConnectedIpMap, including ips marked false by disconnect, and
     * shows a toast when it does. Only a delete, which removes the key, lets the same ip be
     * connected again.
     */
    private boolean isBound(String ip){
        Set<String> ips = mConnectedIpMap.keySet();
        Iterator<String> iterator = ips.iterator();
        while(iterator.hasNext()){
            String s = iterator.next();
            if(s.equals(ip)){
                ToastUtils.showToast(this.getApplicationContext(),"IP已绑定");
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the main thread; every network operation it triggers is handed to a new thread so
     * socket timeouts never block it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A user-initiated connect runs with mFirst true. Success sends the greeting and
            // broadcasts add.new.printer, while failure reports CONNECTED_FAIL without a toast.
            if(ACTION_CONNECT_PRINT.equals(action)){
                Bundle bundle = intent.getExtras();
                if(bundle== null)
                    return;
                ip = bundle.getString("ip");

                port = bundle.getString("port");

                AliyunSDKUtils.getInstance(getApplicationContext()).putLogTst("[接收IP]" + "ip:" +ip,
                        2);
                // Returning here leaves the view status untouched, so no CONNECTING is shown for
                // an already known ip.
                if(isBound(ip))
                    return;//已经绑定该ip

                updateNetworkViewStatus(CONNECTING, ip);
                new ConnectThread(ip, true,"",port).start();

            }else if(ACTION_NETWORK_PRINT.equals(action)){
                Log.w("huopu", "网络接受空指令");
                byte[] data = intent.getByteArrayExtra("data.pos");

                boolean silent = intent.getBooleanExtra("data.silent", true);

                boolean pushPrint = intent.getBooleanExtra("action.push.print", false);
                String name = intent.getStringExtra("data.name");
                String orderNo = intent.getStringExtra("data.orderno");
                String printerNo = intent.getStringExtra("data.printerno");
                String suborderNumber = intent.getStringExtra("data.suborderNumber");
                String printerName = intent.getStringExtra("printer.name");
                printerName = printerName == null ? "" : printerName;

                // Without an IP extra the job is fanned out to every ip whose map value is true.
                // With one it goes only to that ip, even if it is marked false or unknown.
                String ip = intent.getStringExtra("IP");
                if(ip == null){
                    Set<String> ips = mConnectedIpMap.keySet();
                    Iterator<String> iterator = ips.iterator();
                    while(iterator.hasNext()){
                        String s = iterator.next();
                        if(mConnectedIpMap.get(s)){
                            // When no ip is marked true, nothing is sent and no failure is
                            // reported.
                            if(data != null && (name.equals("network") || name.equals("Print")))
                                send(data, s, silent, orderNo, printerName, printerNo,suborderNumber, pushPrint);
                        }
                    }
                }else{
                    if(data != null && (name.equals("network") || name.equals("Print")))
                        send(data, ip, silent, orderNo, printerName, printerNo,suborderNumber, pushPrint);
                }


            }else if("action.print".equals(action)){//网络继续打印flag
                // Same routing as ACTION_NETWORK_PRINT, except that pushPrint is always false.
                byte[] data = intent.getByteArrayExtra("data.pos");

                boolean silent = intent.getBooleanExtra("data.silent", true);

                String name = intent.getStringExtra("data.name");
                String orderNo = intent.getStringExtra("data.orderno");
                String printerNo = intent.getStringExtra("data.printerno");
                String suborderNumber = intent.getStringExtra("data.suborderNumber");
                String printerName = intent.getStringExtra("printer.name");
                printerName = printerName == null ? "" : printerName;

                String ip = intent.getStringExtra("IP");
                if(ip == null){
                    Set<String> ips = mConnectedIpMap.keySet();
                    Iterator<String> iterator = ips.iterator();
                    while(iterator.hasNext()){
                        String s = iterator.next();
                        if(mConnectedIpMap.get(s)){
                            if(data != null && (name.equals("network") || name.equals("Print")))
                                send(data, s, silent, orderNo, printerName, printerNo, suborderNumber,false);
                        }
                    }
                }else{
                    if(data != null && (name.equals("network") || name.equals("Print")))
                        send(data, ip, silent, orderNo, printerName, printerNo, suborderNumber,false);
                }

            }else if("action.resconnect.print".equals(action)){
                // A manual reconnect runs with mFirst false, so no greeting is sent and a failed
                // probe toasts with the alias. A null port means 9100 is probed and null is stored
                // as this ip's port.
                String name = intent.getStringExtra("print.type");
                String ip = intent.getStringExtra("IP");
                String alias = intent.getStringExtra("alias");
                LogUtils.w(TAG, "name:"+name+",ip:"+ip+",alias"+alias);
                alias = alias == null ? "" : alias;
                if(name != null && name.equals("network") && ip != null){
                    new ConnectThread(ip, false, alias, null).start();
                }
            }else if(Application.CONNECT_PRINTER_ACTION.equals(action)){
                //将服务器配置中符合ip地址格式的重新建立连接
                Set<String> keys = CacheArrayList.getmServerMap().keySet();
                // Each server-configured key that parses as a dotted IPv4 address is re-probed on
                // port 9100; other keys are skipped.
                for(String keyStr : keys){
                    if(keyStr != null){
                        String regex="(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]\\d|[1-9])\\."+
                                "(25[0-5]|2[0-4]\\d|1\\d{1,2}|\\d{2}|\\d)\\."+
                                "(25[0-5]|2[0-4]\\d|1\\d{1,2}|\\d{2}|\\d)\\."+
                                "(25[0-5]|2[0-4]\\d|1\\d{1,2}|\\d{2}|\\d)";
                        Pattern p = Pattern.compile(regex);
                        Matcher m = p.matcher(keyStr);
                        if(m.matches()){//判断得出格式满足ip地址规则的ip
                            PrinterConfigsResult.Data.Printers printers = CacheArrayList.getmServerMap().get(keyStr);
                            // The config's ip_address is passed only as the alias shown in the
                            // failure toast; the probe itself uses the map key.
                            new ConnectThread(keyStr, false, printers.getIp_address(), null).start();
                        }
                    }
                }

            }else if(UPDATE_ACTION.equals(action)){
                String type = intent.getStringExtra("type");
                String ip = intent.getStringExtra("ip");
                // Only type edit starts a probe, whose failure is reported as CONNECTED_FAIL_EDIT;
                // other types are ignored.
                if(type.equals("edit")){//编辑中
                    new ConnectThread(ip, false, "", null, type).start();
                }
            }
            else if("action.delete.print".equals(action)){
                String name = intent.getStringExtra("print.type");
                String ip = intent.getStringExtra("IP");

                if(name != null && name.equals("network") && ip != null){
                    // Deleting removes the ip from the map and from the cached lists, which also
                    // lets a later connect request for it pass isBound.
                    disconnect(ip, true);
                }
            }
        }
    };

    /**
     * Probes one ip on its own thread and then updates the flag, cached lists and listeners with
     * the result.
     */
    private class ConnectThread extends Thread{

        String mIp;
        String mPort;
        String mType;
        String mAlias;
        boolean mFirst;

        int num = 0;

        /**
         * first selects the add-new-printer path, alias is shown only in the failure toast, and a
         * null port means 9100.
         */
        ConnectThread(String ip, Boolean first, String alias,String port){
            mIp = ip;
            mFirst = first;
            mAlias = alias;
            mPort = port;
            num = 0;
        }
        ConnectThread(String ip, Boolean first, String alias,String port,String type){
            mIp = ip;
            mFirst = first;
            mAlias = alias;
            mPort = port;
            mType = type;
            num = 0;
        }
        @Override
        public void run() {
            boolean connected = false;
            // Up to three attempts, each limited to a 3 s connect timeout, so a silent printer is
            // reported after roughly 9 s. The first success stops the loop.
            for(int i = 0;i < 3;i++){
                if(connect(mIp)) {
                    connected = true;
                    break;
                }
            }
            // Set before the callbacks below, so a listener that reads isConnected sees this
            // probe's result.
            mIsConnection = connected;
            if(connected){
                AliyunSDKUtils.getInstance(getApplicationContext()).putLogTst(
                        "[连接网络打印机成功]" +mIp, 2);
                LogUtils.w(TAG,"[连接网络打印机成功]" +mIp);
                if(mFirst){

                    //第一次连接
                    if(mFileOutputStyle == null)
                        mFileOutputStyle = FileOutputStyle.getInstance(getApplicationContext());
                    // setOutputStream(3, ip) builds the bytes for this printer. sendConnect then
                    // delivers them on a separate thread to the service's ip and port fields.
                    sendConnect(mFileOutputStyle.setOutputStream(3,
                            mIp));
                    // Both print.ipaddress and print.sn carry the ip, since a network printer is
                    // identified by its address.
                    Intent intent = new Intent("add.new.printer");
                    intent.putExtra("print.ipaddress", mIp);
                    intent.putExtra("print.sn", mIp);
                    intent.putExtra("print.type", "network");
                    sendBroadcast(intent);
                }
                updateNetworkViewStatus(CONNECTED, mIp);

            }else{
                if(!mFirst)
                    showToast(mAlias);
                if (mType != null && mType.equals("edit")){
                    updateNetworkViewStatus(CONNECTED_FAIL_EDIT, mIp);
                }else{
                    updateNetworkViewStatus(CONNECTED_FAIL, mIp);
                }
            }
            // Runs after success and failure alike. A failed probe of an ip absent from the cached
            // lists adds nothing there.
            updateArrayList(mIp, false, connected);
            // The fragment callback gets reconnectfail whenever the probe failed, first-time
            // probes included.
            if (connected && mConnectinfoPrintFragmentCallback != null){
                mConnectinfoPrintFragmentCallback.reconnectsuccess();
            }else {
                if (mConnectinfoPrintFragmentCallback != null){
                    mConnectinfoPrintFragmentCallback.reconnectfail();
                }
            }
        }
        /**
         * A reachability probe only: the socket is closed in finally, so no connection stays open
         * and send later opens its own. The ip parameter is used only as the map key, while the
         * socket targets mIp; run passes mIp, so they match.
         */
        private boolean connect(String ip){

            Socket socket = null;
            OutputStream os =null;
            boolean isConnected = true;
            try{
                socket = new Socket();

                AliyunSDKUtils.getInstance(getApplicationContext()).putLogTst(
                        "[网络打印机连接中]" + "ip:" +mIp, 2);
                // An unparsable port makes parseInt throw, and the catch counts that as a failed
                // attempt.
                if(mPort != null){
                    socket.connect(new InetSocketAddress(mIp, Integer.parseInt(mPort)), 3*1000);
                }else{
                    socket.connect(new InetSocketAddress(mIp, 9100), 3*1000);
                }
                os = socket.getOutputStream();
                // Entries are written only after a successful connect, so a failure leaves an
                // earlier stored port and flag unchanged.
                mConnectedIpMap.put(ip, true);
                mPortMap.put(ip, mPort);

            }catch (Exception e){
                isConnected = false;

                AliyunSDKUtils.getInstance(getApplicationContext()).putLogTst("[连接网络打印机失败1]:" + e.toString()
                        , 3);
                CrashReport.postCatchedException(e);
                e.printStackTrace();
            }finally {
                // Close errors are logged but do not change the returned result.
                try {
                    if (socket != null){
                        socket.close();
                    }
                    if (os != null){
                        os.close();
                    }
                }catch (Exception e){
                    AliyunSDKUtils.getInstance(getApplicationContext()).putLogTst("[连接网络打印机失败2]:" + e.toString()
                            , 3);
                    CrashReport.postCatchedException(e);
                    e.printStackTrace();
                }
            }

            return isConnected;
        }
    };

    /*
    * Description 将ip对应的网络打印机更新到缓存列表或从缓存列表中删除
    *
    * ip  String 目标
    * connected  boolean 该ip是否已连接
    *
    * */
    public synchronized void updateArrayList(String ip, boolean isdel, boolean connected){
        // Looks the ip up among network-type items in the connected list, then in the disconnected
        // list. A match in the second list overrides one in the first.
        List<PrintTypeItem> connectList = CacheArrayList.getmConnectedlist();
        List<PrintTypeItem> disConnectList = CacheArrayList.getmDisConnectedList();
        PrintTypeItem item = null;
        for(PrintTypeItem printTypeItem : connectList){
            if(printTypeItem.getType() == PrintDeviceAdapter.TYPE_ETH_PRINT){
                if(printTypeItem.getDevice().equals(ip)){
                    item = printTypeItem;
                    break;
                }
            }
        }
        for(PrintTypeItem printTypeItem : disConnectList){
            if(printTypeItem.getType() == PrintDeviceAdapter.TYPE_ETH_PRINT){
                if(printTypeItem.getDevice().equals(ip)){
                    item = printTypeItem;
                    break;
                }
            }
        }
        // Delete removes the item from both lists so no stale copy remains in either.
        if(isdel && item != null){
            CacheArrayList.removeConnectedList(item);
            CacheArrayList.removeDisconnectedList(item);
        }else{
            // A known item is passed to updateDeviceList with its new flag. A failed update for an
            // unknown ip creates nothing, so only reachable printers get new entries.
            if (item != null) {
                item.setIsconnect(connected);
                CacheArrayList.updateDeviceList(item);
            }else{
                if(connected){
                    item = new PrintTypeItem();
                    item.setDevice(ip);
                    item.setType(PrintDeviceAdapter.TYPE_ETH_PRINT);
                    item.setIsconnect(connected);
                    CacheArrayList.updateDeviceList(item);
                }
            }
        }
    }

    /**
     * 断开连接
     * */
    public void disconnect(String ip, boolean isdel){
        // Clears the global flag no matter which ip is dropped.
        mIsConnection = false;
        updateArrayList(ip, isdel, false);
        // Without deletion the key stays with false. Print fan-out then skips it, but isBound
        // still treats it as bound.
        if(isdel){
            mConnectedIpMap.remove(ip);
        }else{
            mConnectedIpMap.put(ip, false);
        }
    }

    /**
     * 发送指令
     * */
    public void send(byte[] data, String ip, boolean silent, String orderNo, String printerName, String printerNo,
                     String suborderNumber, boolean pushPrint){
        // The port stored by the last successful probe of this ip. It is null when none was stored
        // or 9100 was used, and null gives 9100 below.
        final String portNo = mPortMap.get(ip);
        // Each job runs on its own thread with a fresh connection. Jobs to different printers run
        // in parallel, and their order of arrival is not fixed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = new Socket();
                try {
                    // Uses a 1 s connect timeout, shorter than the 3 s probe timeout; a timeout
                    // lands in the catch.
                    socket.connect(new InetSocketAddress(ip, portNo != null ? Integer.parseInt(portNo) : 9100), 1*1000);
                    OutputStream os = socket.getOutputStream();
                    os.write(data);
                    os.flush();
                    os.close();
                    // Payloads of two bytes or fewer trigger neither sendsuccess, sendfail nor the
                    // failure log. For example, a 2-byte write is silent to the fragment callback,
                    // while a 3-byte one is reported.
                    if(mConnectinfoPrintFragmentCallback != null && data.length > 2){
                        mConnectinfoPrintFragmentCallback.sendsuccess();
                    }
                    if(!silent){
                        // Toasts must be shown on the main thread. mainHandler was created with
                        // the looper of the thread that built the service, which for an Android
                        // service is the main thread.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(NetworkPrintChengbaoService.this,printerName + getString(R.string.print_success));
                            }
                        });
                    }
                    // The print_result broadcast is sent only on success and only when an order
                    // number was given.
                    if(orderNo != null){
                        Intent i = new Intent("print_result");
                        i.putExtra("data.orderno", orderNo);
                        i.putExtra("data.printerno", printerNo);
                        i.putExtra("data.suborderNumber", suborderNumber);
                        sendBroadcast(i);
                    }

                } catch (Exception e) {
                    if(data.length > 2){
                        AliyunSDKUtils.getInstance(getApplicationContext()).putLogTst("[网口打印机打印失败]" + e.toString()
                                , 3);
                    }

                    CrashReport.postCatchedException(e);
                    e.printStackTrace();
                    // A failed job marks the cached item disconnected and clears the global flag,
                    // but leaves mConnectedIpMap true, so later fan-out still targets this ip.
                    mIsConnection = false;

                    updateArrayList(ip, false, false);

                    if(mConnectinfoPrintFragmentCallback != null && data.length > 2){
                        mConnectinfoPrintFragmentCallback.sendfail();
                    }
                    if(!silent){
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(NetworkPrintChengbaoService.this,printerName +"打印失败，请检查网络是否正常连接！");
                            }
                        });
                    }
                }finally {
                    if (socket != null){
                        try {
                            socket.close();
                        }catch (Exception e){
                            CrashReport.postCatchedException(e);
                        }

                    }
                }
            }


        }).start();
    }

    /**
     * Fire-and-forget delivery of the greeting bytes. Failures are only reported to the crash
     * reporter and do not change the probe's success status.
     */
    public void sendConnect(byte[] data){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(ip, port != null ? Integer.parseInt(port) : 9100), 1*1000);
                    OutputStream os = socket.getOutputStream();
                    os.write(data);
                    os.flush();
                    os.close();

                } catch (Exception e) {
                    CrashReport.postCatchedException(e);
                    e.printStackTrace();
                }finally {
                    if (socket != null){
                        try {
                            socket.close();
                        }catch (Exception e){
                            CrashReport.postCatchedException(e);
                        }

                    }
                }
            }


        }).start();

    }

    /**
     * Called from worker threads. With no CallBack registered it broadcasts close.dialog instead,
     * whatever the status.
     */
    public void updateNetworkViewStatus(int status, String ip){
        if(mCallBack != null){
            mCallBack.updateConnectedStatus(status, ip);
        }else{
            Intent i = new Intent();
            i.setAction("close.dialog");
            sendBroadcast(i);
        }
    }

    /**
     * Posts to the main looper because ConnectThread calls it from a worker thread.
     */
    public void showToast(final String alias){
        LogUtils.w("pipa", "NETWORK");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(getApplicationContext(), alias + "打印机无法连接，请检查设置项或重启网络打印机");
            }
        });

    }

}
