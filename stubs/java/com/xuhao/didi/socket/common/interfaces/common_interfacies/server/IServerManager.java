package com.xuhao.didi.socket.common.interfaces.common_interfacies.server;

import com.xuhao.didi.socket.server.impl.OkServerOptions;

/**
 * Stand-in for the OkSocket library (com.xuhao.didi): a server on one port; listen opens it.
 */
public interface IServerManager extends IServerShutdown {
    void listen(OkServerOptions options);
}
