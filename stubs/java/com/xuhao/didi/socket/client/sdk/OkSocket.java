package com.xuhao.didi.socket.client.sdk;

import com.xuhao.didi.socket.server.impl.ServerManager;

/**
 * Stand-in for the OkSocket library (com.xuhao.didi): the entry point; server(port) gives a TCP
 * server on that port, to register a listener on and then open.
 */
public class OkSocket {
    public static ServerManager server(int port) {
        return new ServerManager(port);
    }
}
