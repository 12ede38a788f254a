/*
 * Splits incoming bytes into fixed frames of a 4-byte header followed by a 252-byte body, 256
 * bytes in total.
 */
package cn.valrano.shop.hardware.xfj;

import com.xuhao.didi.socket.common.interfaces.default_protocol.DefaultNormalReaderProtocol;

import java.nio.ByteOrder;

public class XfjReaderProtocol extends DefaultNormalReaderProtocol {
    @Override
    public int getHeaderLength() {
        return 4;
    }

    @Override
    public int getBodyLength(byte[] header, ByteOrder byteOrder) {
        // The header and byte order are ignored, so every body is taken as 252 bytes.
        return 252;
    }
}
