/*
 * Subclass with the same constructor, so code that expects this package's SerialPort gets the same
 * open, stty setup and streams.
 */
package norlavio;

import java.io.File;
import java.io.IOException;

/**
 * The same serial port under this package; com.brarezo.xserialprot.SerialPort does the work.
 */
public class SerialPort extends com.brarezo.xserialprot.SerialPort {

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        super(device, baudrate, flags);
    }
}
