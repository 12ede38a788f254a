/*
 * Drives a label printer over one of two links, picked once when the single instance is built: a
 * USB device from the base class when a listed device name starts with a fixed prefix, or else a
 * serial line run by native methods. Open, Close, WriteData and ReadData each branch on that
 * choice, so Open has to come before any data call. GetStatus and PrintLabelBitmap are built on
 * WriteData and ReadData, and native code turns bitmap pixels into printer bytes.
 */
package ValneVex.Printer;

import android.content.Context;
import android.graphics.Bitmap;

public class LabelPrinter extends BaseUsbPrinter {
    /**
     * Matched only as a prefix, since indexOf must return 0, against the entries from
     * getPrinterList.
     */
    private final String USBPrinterVidPidDevice = "Vid_8401Pid_28680&";

    private static LabelPrinter instance = null;
    /**
     * Set only in the constructor; false sends all I/O through the native serial methods.
     */
    private boolean isUsbPrinterFlag = false;

    private LabelPrinter(Context context) {
        super(context);
        // The first matching entry wins; if none match, the flag stays false.
        String[] devices = getPrinterList();
        for (int i = 0; i < devices.length; i++) {
            if (devices[i].indexOf(USBPrinterVidPidDevice) == 0) {
                super.setsDevice(devices[i]);
                isUsbPrinterFlag = true;
                break;
            }
        }
    }

    /**
     * The context is used only on the first call; later calls get the same printer whatever they
     * pass.
     */
    public static synchronized LabelPrinter getInstance(Context context){
        if(instance == null)
            instance = new LabelPrinter(context);
        return instance;
    }

    @Override
    public boolean Open()
    {
        if(isUsbPrinterFlag) {
            return super.Open();
        }
        // The native open counts only 1 as success; the serial line is fixed at 921600 baud.
        return opoOpen("/dev/ttyS4", 921600) == 1;
    }

    @Override
    public void Close()
    {
        if(isUsbPrinterFlag)
             super.Close();
        else
            opoClose();
    }

    @Override
    public synchronized boolean WriteData(byte[] data, int timeout)
    {
        if(isUsbPrinterFlag)
            return super.WriteData(data,timeout);
        else {
            // Native write, like native open, reports success only as 1.
            return opoWriteData(data, timeout) == 1;
        }
    }

    @Override
    public synchronized byte[] ReadData(int byteCount)
    {
        if(isUsbPrinterFlag)
          return super.ReadData(byteCount);
        else
          return opoReadData( byteCount);
    }

    public int GetStatus() {
        // On the serial path no command is sent here and null goes to the native status call.
        if(isUsbPrinterFlag) {
            // Status request command: ESC ESC 'S'
            byte[] data = new byte[3];

            data[0] = 0x1b;
            data[1] = 0x1b;
            data[2] = 'S';

            if (!WriteData(data, 100))
                return -1;
            byte[] status = ReadData(500);

            // A null or empty reply gives -1, the same as a failed write.
            if (status == null || !(status.length > 0))
                return -1;
            return opoGetStatus(status);
        }else
            return opoGetStatus(null);
    }

    native private int opoOpen(String device, int baudRate);
    native private byte[] opoReadData( int byteCount);
    native private int opoWriteData( byte[] data, int timeout);
    native private void opoClose();
    native private int opoGetStatus(byte[] status);

    static {
        // Loaded when the class initializes, before any native method can run.
        System.loadLibrary("oposcalessdk");
    }

    public  boolean PrintLabelBitmap(Bitmap bm)
    {
        // Holds width*height ARGB ints row by row with a stride of width; a 384x200 bitmap gives
        // 76800 ints.
        int [] pixels = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(pixels,0,bm.getWidth(),0,0,bm.getWidth(),bm.getHeight() );
        byte[] escData = opoBmpARGBToESC(pixels,pixels.length ,bm.getWidth(),bm.getHeight());
        // 1000*10 = 10000, a hundred times the 100 used for the status write.
        return  WriteData(escData, 1000*10);
    }

    native  private byte[] opoBmpARGBToESC(int [] pixels,int pixelCount, int width,int height);

}
