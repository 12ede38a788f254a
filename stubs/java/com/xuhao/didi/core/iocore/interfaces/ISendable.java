package com.xuhao.didi.core.iocore.interfaces;

/**
 * Stand-in for the OkSocket library (com.xuhao.didi): something to send, as the bytes written to the socket.
 */
public interface ISendable {
    byte[] parse();
}
