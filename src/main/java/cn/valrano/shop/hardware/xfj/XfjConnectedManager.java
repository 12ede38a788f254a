/*
 * Runs a TCP server on port 8008 and tracks which clients are connected to it. The server is on or
 * off according to a flag saved in preferences: init reopens it when the flag is set, openService
 * sets the flag and close clears it. Each client gets a read callback. The callback decodes frames
 * shaped by XfjReaderProtocol and either echoes them back or passes them to the registered data
 * listener. Connect and disconnect events update connectedMap and then call the single connection
 * listener, which the settings screen uses to redraw its list. All state is static and is shared
 * by every caller in the process.
 */
package cn.valrano.shop.hardware.xfj;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import cn.valrano.shop.BuildConfig;
import cn.valrano.shop.utils.PreferencesUtils;

import com.xuhao.didi.core.iocore.interfaces.ISendable;
import com.xuhao.didi.core.pojo.OriginalData;
import com.xuhao.didi.core.utils.SLog;
import com.xuhao.didi.socket.client.sdk.OkSocket;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IClient;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IClientIOCallback;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IClientPool;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IServerActionListener;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IServerManager;
import com.xuhao.didi.socket.common.interfaces.common_interfacies.server.IServerShutdown;
import com.xuhao.didi.socket.server.impl.OkServerOptions;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 小飞鸡管理类
 */

public class XfjConnectedManager {
    /**
     * Used as the log tag for this class.
     */
    private static final String TAG = "XfjConnectedManager: ";
    /**
     * Preferences key for the saved on/off flag, read by init and isServiceOpened.
     */
    private static final String XFJ_SETTING_CONFIG = "xfj_setting_config";
    public static final int port = 8008;

    /**
     * Set by init; every preferences read and write here goes through this context.
     */
    public static Context context;
    private static IServerManager serverManager;
    /**
     * Keyed by each client's unique tag. LinkedHashMap keeps connection order, so
     * getConnectedXFJList returns the oldest connection first.
     */
    private static final Map<String, IClient> connectedMap = new LinkedHashMap<>();
    /**
     * Holds one listener at a time; registering another replaces it.
     */
    private static OnXFJConnectedListener onXFJConnectedListener;
    private static OnReceivedXFJData onReceivedXFJData;

    /**
     * Must run before any other call, since the preferences calls need context.
     */
    public static void init(Application application) {
        context = application;
        if (context == null) {
            return;
        }
        // Turns on the socket library's own logging only when the debug build flag is true.
        SLog.setIsDebug(BuildConfig.debug_webview_enable);
        // Restarts the server on launch when it was left on last time.
        if (PreferencesUtils.getBoolean(context, XFJ_SETTING_CONFIG)) {
            openService();
        }
    }

    /**
     * Each call builds a new server with fresh options and then listens. XfjReaderProtocol splits
     * the input into 256-byte frames.
     */
    public static void openService() {
        final OkServerOptions readerProtocol = new OkServerOptions.Builder()
                .setReaderProtocol(new XfjReaderProtocol())
                .build();
        serverManager = OkSocket.server(port)
                .registerReceiver(new IServerActionListener() {
                    @Override
                    public void onServerListening(int serverPort) {
                        Log.i(TAG, "onServerListening:");
                    }

                    @Override
                    public void onClientConnected(IClient client, int serverPort, IClientPool clientPool) {
                        Log.i(TAG, "onClientConnected " + client.getHostIp());
                        client.addIOCallback(new IClientIOCallback() {
                            @Override
                            public void onClientRead(OriginalData originalData, IClient client, IClientPool<IClient, String> clientPool) {
                                try {
                                    // The 4-byte header and the trimmed 252-byte body are decoded
                                    // as UTF-8 and joined, so a prefix such as "F:3" can be
                                    // matched from the start of the frame.
                                    String msg = new String(originalData.getHeadBytes(), "UTF-8") + new String(originalData.getBodyBytes(), "UTF-8").trim();
                                    Log.i(TAG, "onClientRead: " + msg);
                                    // Frames starting with "F:3" go straight back to the same
                                    // client as they arrived, and the data listener never sees
                                    // them.
                                    if (msg.startsWith("F:3")) {
                                        OkSocketUtils.sendData(client, msg);
                                    } else if(msg.startsWith("F:")){
                                        if (onReceivedXFJData != null) {
                                            onReceivedXFJData.onReceived(msg);
                                        }
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onClientWrite(ISendable iSendable, IClient client, IClientPool<IClient, String> clientPool) {
                            }
                        });
                        // A client that reuses a tag replaces the earlier entry, so the map holds
                        // one client per tag.
                        connectedMap.put(client.getUniqueTag(), client);
                        if (onXFJConnectedListener != null) {
                            onXFJConnectedListener.onRefresh();
                        }
                    }

                    @Override
                    public void onClientDisconnected(IClient client, int serverPort, IClientPool clientPool) {
                        // Removes the client by the same tag used in onClientConnected, then tells
                        // the listener so the list can refresh.
                        connectedMap.remove(client.getUniqueTag());
                        if (onXFJConnectedListener != null) {
                            onXFJConnectedListener.onRefresh();
                        }
                    }

                    @Override
                    public void onServerAlreadyShutdown(int serverPort) {

                    }

                    @Override
                    public void onServerWillBeShutdown(int serverPort, IServerShutdown serverShutdown, IClientPool clientPool, Throwable throwable) {

                    }
                });
        // The server only starts taking connections once listen is called with the reader
        // protocol.
        serverManager.listen(readerProtocol);
        // The flag is saved only after listen, so init will restart the server on the next launch.
        PreferencesUtils.putBoolean(context, XFJ_SETTING_CONFIG, true);
    }

    /**
     * Shuts down the server and empties the map only if a server was ever created. The saved flag
     * is cleared in every case.
     */
    public static void close() {
        if (serverManager != null) {
            serverManager.shutdown();
            connectedMap.clear();
            if (onXFJConnectedListener != null) {
                onXFJConnectedListener.onRefresh();
            }
        }
        PreferencesUtils.putBoolean(context, XFJ_SETTING_CONFIG, false);
    }

    /**
     * Returns a new list of client tags, so callers can iterate it while clients connect or
     * disconnect.
     */
    public static List<String> getConnectedXFJList() {
        List<String> list = new ArrayList<>();
        for (String s : connectedMap.keySet()) {
            list.add(s);
        }
        return list;
    }

    public static void registerClientConnectedListener(OnXFJConnectedListener listener) {
        onXFJConnectedListener = listener;
    }

    public static void registerOnReceivedClientData(OnReceivedXFJData listener) {
        onReceivedXFJData = listener;
    }

    public static void unregisterXFJConnectedListener() {
        onXFJConnectedListener = null;
    }

    public static void unregisterXFJReceiveDataListener() {
        onReceivedXFJData = null;
    }

    /**
     * Reports the saved flag, not whether a server object exists or is listening right now.
     */
    public static boolean isServiceOpened() {
        return PreferencesUtils.getBoolean(context, XFJ_SETTING_CONFIG);
    }

    public interface OnXFJConnectedListener {
        void onRefresh();
    }

    public interface OnReceivedXFJData {
        void onReceived(String data);
    }

}
