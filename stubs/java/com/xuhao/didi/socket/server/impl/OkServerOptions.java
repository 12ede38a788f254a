package com.xuhao.didi.socket.server.impl;

import com.xuhao.didi.core.protocol.IReaderProtocol;
import com.xuhao.didi.socket.common.interfaces.default_protocol.DefaultNormalReaderProtocol;

import java.nio.ByteOrder;

/**
 * Stand-in for the OkSocket library (com.xuhao.didi): a server's options, the reader protocol
 * that cuts frames (the default one unless set) and the byte order heads are read in.
 */
public class OkServerOptions {
    private final IReaderProtocol readerProtocol;

    private OkServerOptions(IReaderProtocol readerProtocol) {
        this.readerProtocol = readerProtocol;
    }

    public IReaderProtocol getReaderProtocol() {
        return readerProtocol;
    }

    /**
     * In this stub the byte order is always big-endian and the builder cannot change it, while the
     * library's options let it be set.
     */
    public ByteOrder getReadByteOrder() {
        return ByteOrder.BIG_ENDIAN;
    }

    public static class Builder {
        private IReaderProtocol readerProtocol = new DefaultNormalReaderProtocol();

        public Builder setReaderProtocol(IReaderProtocol readerProtocol) {
            this.readerProtocol = readerProtocol;
            return this;
        }

        public OkServerOptions build() {
            return new OkServerOptions(readerProtocol);
        }
    }
}
