package com.xuhao.didi.core.protocol;

import java.nio.ByteOrder;

/**
 * Stand-in for the OkSocket library (com.xuhao.didi): how a frame is cut from the stream: a head of
 * fixed length, then a body whose length the head gives.
 */
public interface IReaderProtocol {
    int getHeaderLength();

    int getBodyLength(byte[] header, ByteOrder byteOrder);
}
