package com.xuhao.didi.socket.common.interfaces.default_protocol;

import com.xuhao.didi.core.protocol.IReaderProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the OkSocket library (com.xuhao.didi): the default frame, a 4-byte head holding the
 * body's length as an int in the given byte order.
 */
public class DefaultNormalReaderProtocol implements IReaderProtocol {
    @Override
    public int getHeaderLength() {
        return 4;
    }

    @Override
    public int getBodyLength(byte[] header, ByteOrder byteOrder) {
        if (header == null || header.length < 4) {
            return 0;
        }
        return ByteBuffer.wrap(header).order(byteOrder).getInt();
    }
}
