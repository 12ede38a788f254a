package com.xuhao.didi.socket.common.interfaces.common_interfacies.server;

/**
 * Stand-in for the OkSocket library (com.xuhao.didi): the server's connected clients, by tag.
 */
public interface IClientPool<T, K> {
}
