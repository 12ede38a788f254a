/*
 * Opens a serial device file for reading and writing and hands out streams over its one file
 * descriptor. Construction runs stty to set the baud rate and raw mode, and carries on if that
 * fails.
 */
package com.brarezo.xserialprot;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * 串口：以读写方式打开设备文件，设备是终端时用 stty 设为原始模式并设置波特率。
 * 输入流和输出流共用同一个文件描述符，close 后两者都不可再用。
 */
public class SerialPort {

    private static final String TAG = "SerialPort";

    private RandomAccessFile file;
    private FileInputStream inputStream;
    private FileOutputStream outputStream;

    /**
     * @param flags 额外的打开标志，这里不使用
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        // A device that exists but cannot be opened read-write also fails, in RandomAccessFile
        // with FileNotFoundException.
        if (!device.exists()) {
            throw new FileNotFoundException(device + " does not exist");
        }
        file = new RandomAccessFile(device, "rw");
        inputStream = new FileInputStream(file.getFD());
        outputStream = new FileOutputStream(file.getFD());
        setSpeed(device, baudrate);
    }

    /**
     * 不是终端的设备（普通文件、管道）stty 会失败，保持原样。
     */
    private void setSpeed(File device, int baudrate) {
        try {
            // raw turns off line editing and character translation so bytes pass unchanged, and
            // -echo stops the terminal from sending received bytes back.
            Process p = new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudrate), "raw", "-echo")
                    .redirectErrorStream(true).start();
            // The merged output is not read; only the exit status is used.
            p.getInputStream().close();
            if (p.waitFor() != 0) {
                Log.i(TAG, device + " is not a terminal or speed " + baudrate + " is not supported");
            }
        } catch (IOException | InterruptedException e) {
            Log.w(TAG, "stty: " + e);
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        try {
            file.close();
        } catch (IOException e) {
            Log.w(TAG, "close: " + e);
        }
    }
}
