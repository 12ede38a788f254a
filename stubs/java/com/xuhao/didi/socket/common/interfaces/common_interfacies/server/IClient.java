package com.xuhao.didi.socket.common.interfaces.common_interfacies.server;

import com.xuhao.didi.core.iocore.interfaces.ISendable;

/**
 * Stand-in for the OkSocket library (com.xuhao.didi): one connected client as the server sees it.
 */
public interface IClient {
    String getHostIp();

    String getUniqueTag();

    void send(ISendable sendable);

    void addIOCallback(IClientIOCallback callback);
}
