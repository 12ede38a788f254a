/*
 * Abstract base of the printer services. Its single static callback slot lets one screen at a time
 * hear the connect, disconnect and send results of any of them.
 */
package cn.valrano.shop;

import cn.valrano.shop.base.BaseService;

/**
 * Base of the printer services (USB, network, Bluetooth). The screen in front, if any, registers
 * itself here to hear how the services' connect, disconnect and send requests end.
 */
public abstract class BaseChengbaoService extends BaseService {

    /**
     * Shared by every printer service; null while no screen listens.
     */
    protected static ConnectinfoPrintFragmentCallback mConnectinfoPrintFragmentCallback;

    /**
     * Replaces any earlier listener; passing null clears the slot so no screen is called.
     */
    public static void setConnectinfoPrintFragmentCallback(ConnectinfoPrintFragmentCallback callback) {
        mConnectinfoPrintFragmentCallback = callback;
    }

    /**
     * 打印机连接、发送结果回调
     */
    public interface ConnectinfoPrintFragmentCallback {
        void disconnectsuccess();

        void reconnectsuccess();

        void reconnectfail();

        void sendsuccess();

        void sendfail();
    }
}
