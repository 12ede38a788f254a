package com.xuhao.didi.socket.common.interfaces.common_interfacies.server;

/**
 * Stand-in for the OkSocket library (com.xuhao.didi): stops a server.
 */
public interface IServerShutdown {
    void shutdown();
}
