/*
 * Builds printer byte streams and delivers them either as broadcast Intents to printer services or
 * directly through USBPrintHelper. For template tasks, addPrintTask filters repeats by order
 * number using the static printtasklist. sendPrintTask then fills the template's placeholders from
 * the task's params and parses the result. It walks the header, column titles, goods rows, bill
 * and footer through chained private methods that each append to the shared commandString and
 * return this, then encodes the finished string, wraps it with initprint and end bytes, and
 * broadcasts it. Other methods build fixed test pages, pack a bitmap into a one-bit raster, route
 * caller-supplied content by printer type, and convert between bytes and hex strings; getInstance
 * hands out one shared instance, and template builds run inside the synchronized addPrintTask.
 */
package cn.valrano.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.bluetoothprinter.BluetoothPrintChengbaoService;
import cn.valrano.shop.item.PrintTaskItem;
import cn.valrano.shop.print.PrintTypeFragment;
import cn.valrano.shop.usbprinter.USBPrintHelper;
import cn.valrano.shop.utils.AliyunSDKUtils;
import cn.valrano.shop.utils.CenteredImage;
import cn.valrano.shop.utils.LogUtils;
import cn.valrano.shop.utils.PrintEncoding;
import cn.valrano.shop.utils.StringUtils;
import cn.valrano.shop.utils.ToastUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.socks.library.KLog;
import com.sublulu.escp.params.BarCode;
import com.sublulu.escp.params.Constant;
import com.sublulu.escp.params.Goods;
import com.sublulu.escp.params.Image;
import com.sublulu.escp.params.PosParam;
import com.sublulu.escp.params.PosTpl;
import com.sublulu.escp.params.QrCode;
import com.sublulu.escp.params.Text;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileOutputStyle {
    private final String TAG = "FileOutputStyle";
    /**
     * Written first into every byte stream this class assembles, ahead of any style bytes or text.
     */
    final byte[] initprint = {0x1b, 0x40};
    final byte[] printnext = {0xd, 0xa};
    private byte[] data;
    /**
     * Used for string resources, for the Aliyun logging helper and as the sender of every
     * broadcast; for the shared instance it is the context given on the first getInstance call.
     */
    private Context mContext;
    private BluetoothPrintChengbaoService mBluetoothPrintService;

    final byte[] printnext1 = {};
    final byte[] chinesebyte = {};
    final byte[] bytesize = {};
    final byte[] bytesize1 = {};
    final byte[] bytesize2 = {};
    final byte[] bytestyle0 = {};
    final byte[] bytestyle1 = {};
    final byte[] bytestyle2 = {};
    final byte[] end = {};
    /**
     * Two line-feed bytes written after the title block of both test pages to leave a gap before
     * the detail lines.
     */
    final byte[] doubleLineFeed = {(byte) 0x0a, (byte) 0x0a};
    final byte[] hul = {(byte) 0x2d, (byte) 0x2d, (byte) 0x2d, (byte) 0x2d, (byte) 0x2d, (byte) 0x2d, (byte) 0x2d, (byte) 0x2d, (byte) 0x2d, (byte) 0x2d, (byte) 0x2d, (byte) 0x2d, (byte) 0x0a,};
    /**
     * A single line-feed byte that ends each text row in the byte-stream builders.
     */
    final byte[] huanhang = {(byte) 0x0a,};
    /**
     * One space byte; setNewOutputStream repeats it to push the quantity and price columns to the
     * right.
     */
    final byte[] space = {(byte) 0x20};
    String enter = "\n";
    /**
     * Cache for getInstance; being static, it keeps the first instance for the life of the
     * process.
     */
    static FileOutputStyle mFileOutputStyle = null;
    final byte[][] byteCommands = {};

    /**
     * Only stores the context; no stream or command state is prepared until a build method runs.
     */
    public FileOutputStyle(Context context) {
        mContext = context;
    }

    /**
     * Repeated dividerCount times by divider() to draw a horizontal rule.
     */
    String dividerString = "-";
    /**
     * Appended num times by line(num); it is text inside commandString until sendPrintTask encodes
     * the whole string.
     */
    String newLine = "\n";
    /**
     * Shared accumulator for the chained template builders: each one appends to it. sendPrintTask
     * clears it before building and again after a successful broadcast, so output from one task
     * never carries into the next.
     */
    String commandString = "";
    /**
     * 获取类实例
     *
     * @param context 上下文变量
     * @return 类实例
     */
    public static FileOutputStyle getInstance(Context context) {
        // Created on the first call only; later calls ignore their context argument and return the
        // instance that holds the first one.
        if (mFileOutputStyle == null) {
            mFileOutputStyle = new FileOutputStyle(context);
        }

        return mFileOutputStyle;
    }

    /**
     * Delegates to the two-argument overload with this class's fixed charset name, so every text
     * write in the byte-stream builders uses the same encoding.
     */
    public static byte[] getBytes(String data) {
        String charsetName = "";
        return getBytes(data, charsetName);
    }

    /**
     * Order numbers already sent by addPrintTask. It is static, so the record is shared across
     * instances, and nothing in this class removes entries, so it grows with every printed task.
     */
    static ArrayList<String> printtasklist = new ArrayList<>();

    /**
     * 设置编码格式
     *
     * @param data        数据
     * @param charsetName 编码
     * @return 转换后的byte数组
     */
    public static byte[] getBytes(String data, String charsetName) {
        // Charset.forName throws an unchecked exception for an illegal or unsupported name; that
        // exception is not one of the IOExceptions the callers catch, so it leaves this method
        // unhandled.
        Charset charset = Charset.forName(charsetName);
        return data.getBytes(charset);
    }

    /**
     * Builds a self-test receipt from string resources: a title, connection and printer-number
     * lines, a font sample, three identical sample goods rows, a total, thanks and a closing note.
     */
    public byte[] setNewOutputStream() {
        String printNumber = "";
        // The number line shows the USB number followed by the Bluetooth number; either is left
        // out when null, and both appear back to back when both are set.
        if (Application.USBPrintNumber != null) {
            printNumber = printNumber + Application.USBPrintNumber;
        }
        if (Application.BluePrintNumber != null) {
            printNumber = printNumber + Application.BluePrintNumber;
        }
        // Any existing file at this path is deleted before building; the receipt itself is kept in
        // memory and never written to that file.
        File file = new File("/mnt/sdcard/demo_user");
        Resources res = mContext.getResources();
        String title = res.getString(R.string.printtest1);
        String connectionOk = res.getString(R.string.printtest2);
        String numberLine = res.getString(R.string.printtest3) + printNumber;
        String fontLabel = res.getString(R.string.printtest4);
        String boldLabel = res.getString(R.string.printtest5);
        String goodsName = res.getString(R.string.printtest6);
        String quantity = res.getString(R.string.printtest7);
        String price = res.getString(R.string.printtest8);
        String total = res.getString(R.string.printtest9);
        String thanks = res.getString(R.string.printtest10);
        String closingNote = res.getString(R.string.printtest11);
        if (file.exists()) {
            file.delete();
        }
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            // The order matters: the printer is initialised first, then style bytes are set before
            // the text they apply to, and each row ends with a line feed.
            outputStream.write(initprint);
            outputStream.write(chinesebyte);
            outputStream.write(bytesize1);
            outputStream.write(bytestyle1);
            outputStream.write(getBytes(title));
            outputStream.write(huanhang);
            //2
            outputStream.write(bytesize);
            outputStream.write(bytestyle0);
            outputStream.write(doubleLineFeed);
            outputStream.write(getBytes(connectionOk));
            outputStream.write(huanhang);
            outputStream.write(getBytes(numberLine));
            outputStream.write(huanhang);
            outputStream.write(getBytes(fontLabel));
            //1
            outputStream.write(bytestyle2);
            outputStream.write(getBytes(boldLabel));
            outputStream.write(huanhang);
            outputStream.write(huanhang);
            //3
            outputStream.write(bytestyle0);
            outputStream.write(bytesize2);
            // Columns are aligned with fixed runs of spaces (seven after the name, six after the
            // quantity) rather than measured widths, so longer localized labels will push the row
            // out of line.
            outputStream.write(getBytes(goodsName));
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(getBytes(quantity));
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(getBytes(price));
            outputStream.write(huanhang);
            outputStream.write(getBytes(goodsName));
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(getBytes(quantity));
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(getBytes(price));
            outputStream.write(huanhang);
            outputStream.write(getBytes(goodsName));
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(getBytes(quantity));
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(space);
            outputStream.write(getBytes(price));
            outputStream.write(huanhang);
            //4
            outputStream.write(bytesize);
            outputStream.write(getBytes(total));
            outputStream.write(huanhang);
            //5
            outputStream.write(huanhang);
            outputStream.write(huanhang);
            outputStream.write(bytesize1);
            outputStream.write(getBytes(thanks));
            outputStream.write(huanhang);
            //6
            outputStream.write(bytesize);
            outputStream.write(getBytes(closingNote));
            outputStream.write(huanhang);
            outputStream.write(end);
            outputStream.flush();
        } catch (FileNotFoundException e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        } catch (IOException e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        } finally {
            // Because the return sits in finally, it runs even when the try block throws; an
            // unchecked exception thrown there, such as one from Charset.forName, is discarded and
            // the partial bytes are returned instead.
            if (outputStream != null) {
                // whatever was written so far is returned, even after a failure
                byte[] result = outputStream.toByteArray();
                try {
                    outputStream.close();
                } catch (IOException e) {
                    CrashReport.postCatchedException(e);
                    e.printStackTrace();
                }
                return result;
            }

        }
        // Reached only when the stream was never created, because a non-null stream always returns
        // from finally.
        return null;
    }

    /**
     * Prints only when the item reports success and carries a task. With isnewtask set, an order
     * number already in printtasklist is skipped; without it, the task is printed again. For
     * example, a first new task "A1" prints and is recorded, a second new "A1" is skipped, and a
     * reprint of "A1" with isnewtask false prints and is recorded again. A null order number never
     * equals a stored entry, so it is never skipped.
     */
    public synchronized void addPrintTask(PrintTaskItem printTaskItem, boolean silent,boolean isnewtask) throws IOException {
        if (printTaskItem.isSuccess()) {
            PrintTaskItem.Data.Task task = printTaskItem.getData().getTask();
            if (task != null) {
                String orderno = task.getNo();
                boolean isprint = true;
                if (isnewtask){
                    for (String printedNo : printtasklist) {
                        if (printedNo.equals(orderno)) {
                            isprint = false;
                            break;
                        }
                    }
                }
                Log.w(TAG, "isprint:" + isprint);
                if (isprint) {
                    // The order number is recorded only after sendPrintTask returns. If building
                    // or sending throws, nothing is recorded and a later retry of the same order
                    // can still print.
                    sendPrintTask(printTaskItem, silent, orderno);
                    printtasklist.add(orderno);
                }
            }

        }
    }

    /**
     * Sends caller-supplied content to one printer by broadcast. Content is either decoded from
     * hex or encoded as text. If encoding fails, printcontent stays an empty array and the
     * broadcast still goes out. The printer type picks the action: USB, Bluetooth, or, for any
     * other type except GPRS, network with the ip as an extra; for GPRS nothing is sent.
     */
    public synchronized void PrintTask(String content, String macAddress, String printertype, boolean isHex, String ip, boolean silent, String orderno, String printername, String printerId, String subSheetNumber) {
        LogUtils.w(TAG, content);
        byte[] printcontent = new byte[0];
        try {
            if (isHex) {
                // An empty content string makes hexStringToBytes return null, and that null is
                // what lands in the data.pos extra.
                printcontent = FileOutputStyle.hexStringToBytes(content);
            } else {
                printcontent = content.getBytes("");
            }
        } catch (UnsupportedEncodingException e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
        Intent out = null;
        if (!printertype.equals(PrintTypeFragment.PRINTER_GPRS)) {
            if (printertype.equals(PrintTypeFragment.PRINTER_USB)) {
                out = new Intent("action.usb.print");
            } else if (printertype.equals(PrintTypeFragment.PRINTER_BLE)) {
                out = new Intent("action.bluetooth.print");
            } else {
                out = new Intent("action.network.print");
                out.putExtra("", ip);
            }
        }

        // out is null only for the GPRS type, so that type gets no log entry and no broadcast.
        if (out != null) {
            // Records a log entry built from the printer type and order number before the
            // broadcast is sent.
            AliyunSDKUtils.getInstance(mContext).putLogTst("" + printertype + "" + orderno, 2);
            out.putExtra("data.pos", printcontent);
            out.putExtra("data.callback.action", "");
            out.putExtra("data.silent", silent);
            out.putExtra("data.name", "Print");
            out.putExtra("data.orderno", orderno);
            out.putExtra("printer.sn", macAddress);
            out.putExtra("data.printerno", printerId);
            out.putExtra("data.suborderNumber", subSheetNumber);
            out.putExtra("printer.name", printername);
            // Marks this as a pushed print job; neither PrintTaskNULL nor the template and bitmap
            // paths set this extra.
            out.putExtra("action.push.print", true);
            mContext.sendBroadcast(out);
        }

    }

    /**
     * Its body matches PrintTask step for step, so a change to routing or extras in one is not
     * reflected in the other.
     */
    public synchronized void PrintTask2(String content, String macAddress, String printertype, boolean isHex, String ip, boolean silent, String orderno, String printername, String printerId, String subSheetNumber) {
        LogUtils.w(TAG, content);
        byte[] printcontent = new byte[0];
        try {
            if (isHex) {
                printcontent = FileOutputStyle.hexStringToBytes(content);
            } else {
                printcontent = content.getBytes("");
            }
        } catch (UnsupportedEncodingException e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }
        Intent out = null;
        if (!printertype.equals(PrintTypeFragment.PRINTER_GPRS)) {
            if (printertype.equals(PrintTypeFragment.PRINTER_USB)) {
                out = new Intent("action.usb.print");
            } else if (printertype.equals(PrintTypeFragment.PRINTER_BLE)) {
                out = new Intent("action.bluetooth.print");
            } else {
                out = new Intent("action.network.print");
                out.putExtra("", ip);
            }
        }

        if (out != null) {
            AliyunSDKUtils.getInstance(mContext).putLogTst("" + printertype + "" + orderno, 2);
            out.putExtra("data.pos", printcontent);
            out.putExtra("data.callback.action", "");
            out.putExtra("data.silent", silent);
            out.putExtra("data.name", "Print");
            out.putExtra("data.orderno", orderno);
            out.putExtra("printer.sn", macAddress);
            out.putExtra("data.printerno", printerId);
            out.putExtra("data.suborderNumber", subSheetNumber);
            out.putExtra("printer.name", printername);
            out.putExtra("action.push.print", true);
            mContext.sendBroadcast(out);
        }

    }

    /**
     * Sends only the initprint bytes, silently, to the USB action, to the Bluetooth action, and to
     * one network action per cached server entry. A network entry is sent only when its key is not
     * null and the whole key matches the pattern, since matches() requires a full match.
     */
    public synchronized void PrintTaskNULL() {
        Log.w("", "");
        Intent out;
        out = new Intent("action.usb.print");
        out.putExtra("data.pos", initprint);
        out.putExtra("data.callback.action", "");
        out.putExtra("data.silent", true);
        out.putExtra("data.name", "Print");
        out.putExtra("data.printerno", "");
        out.putExtra("data.suborderNumber", "");
        out.putExtra("printer.name", "");
        mContext.sendBroadcast(out);

        out = new Intent("action.bluetooth.print");
        out.putExtra("data.pos", initprint);
        out.putExtra("data.callback.action", "");
        out.putExtra("data.silent", true);
        out.putExtra("data.name", "Print");
        out.putExtra("data.printerno", "");
        out.putExtra("data.suborderNumber", "");
        out.putExtra("printer.name", "");
        mContext.sendBroadcast(out);

        for (String printerKey : CacheArrayList.getmServerMap().keySet()) {
            if (printerKey != null) {
                Pattern p = Pattern.compile("");
                Matcher m = p.matcher(printerKey);
                if (m.matches()) {
                    out = new Intent("action.network.print");
                    // Each network broadcast carries the IP address of the cached server entry
                    // whose key matched.
                    out.putExtra("", CacheArrayList.getmServerMap().get(printerKey).getIp_address());
                    out.putExtra("data.pos", initprint);
                    out.putExtra("data.callback.action", "");
                    out.putExtra("data.silent", true);
                    out.putExtra("data.name", "Print");
                    out.putExtra("data.printerno", "");
                    out.putExtra("data.suborderNumber", "");
                    out.putExtra("printer.name", "");
                    mContext.sendBroadcast(out);

                }
            }
        }
    }

    /**
     * Converts the bitmap with transPrintMode, wraps the raster with initprint and end, and
     * broadcasts it on the generic print action as a non-silent job. The bitmap must not be null,
     * because transPrintMode reads its width first.
     */
    public synchronized void addPrintTask(Bitmap bitmap, String orderno) {
        ByteArrayOutputStream outputStream = null;
        byte[] result = transPrintMode(bitmap);
        if (result != null && result.length > 0) {
            try {
                outputStream = new ByteArrayOutputStream();
                outputStream.write(initprint);
                outputStream.write(result);
                outputStream.write(end);
                byte[] printcontent = outputStream.toByteArray();
                if (printcontent != null) {
                    Intent out = new Intent("action.print");
                    out.putExtra("data.pos", printcontent);
                    out.putExtra("data.callback.action", "");
                    out.putExtra("data.silent", false);
                    out.putExtra("data.name", "Print");
                    out.putExtra("data.orderno", orderno);
                    mContext.sendBroadcast(out);
                    LogUtils.w(TAG, "send ACTION_USB_PRINT success");

                }
            } catch (IOException e) {
                CrashReport.postCatchedException(e);
                e.printStackTrace();
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                    }
                } catch (IOException e) {
                    CrashReport.postCatchedException(e);
                    e.printStackTrace();
                }
                // The bitmap is recycled here once the print bytes exist, so the caller must not
                // draw or reuse it after this call.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Returns true for any non-null string of length at least one; a string of spaces such as "  "
     * counts as not empty.
     */
    public boolean isStringNotEmpty(String data) {
        if (data != null && !data.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Fills the template with values from the task's params, lays out the receipt into
     * commandString, and broadcasts the encoded result. Callers reach it through the synchronized
     * addPrintTask, which keeps two builds from interleaving their appends.
     */
    private void sendPrintTask(PrintTaskItem printTaskItem, boolean silent, String orderno) throws IOException {
        // Clears output that an earlier build left behind when its broadcast failed.
        commandString = "";
        printTaskItem.getData().getTask();
        String paramsStr = printTaskItem.getData().getParams();
        String tpl = printTaskItem.getData().getTemplate();
        // The params JSON supplies two things: keys, a map of placeholder values, and goods, one
        // map per goods row.
        PosParam param = JSON.parseObject(paramsStr, PosParam.class);
        Map<String, Object> keys = param.getKeys();
        List<Map<String, Object>> goodsList = param.getGoods();
        Pattern pattern = Pattern.compile(Constant.REPLACE_PATTERN);
        Matcher matcher = pattern.matcher(tpl);
        StringBuffer sb = new StringBuffer();
        // Each match of REPLACE_PATTERN is replaced by the keys value named by its first group. A
        // missing or null value becomes an empty string. quoteReplacement keeps any $ or \ in a
        // value literal. Substitution works on the template text before it is parsed, so each
        // value is inserted as raw text into that JSON.
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(Objects.toString(keys.get(matcher.group(1)), "")));
        }
        matcher.appendTail(sb);

        // The layout order is header elements, a 25-character divider and newline, the column
        // titles, a newline, one row per goods map, another divider, the bill elements, the footer
        // elements, two newlines, and finally the cut command.
        PosTpl posTpl = JSON.parseObject(sb.toString(), PosTpl.class);
        for (JSONObject header : posTpl.getHeader()) {
            print(header);
        }
        // divider applies align(1) before drawing, and that alignment stays in effect until the
        // next element sets its own.
        divider(25).line(1);
        for (Goods goods : posTpl.getGoods()) {
            printTitle(goods);
        }
        line(1);
        for (Map<String, Object> goods : goodsList) {
            printGoods(goods, posTpl.getGoods());
        }
        divider(25).line(1);

        for (JSONObject bill : posTpl.getBill()) {
            print(bill);
        }
        for (JSONObject footer : posTpl.getFooter()) {
            print(footer);
        }
        line(2);
        feedAndCut();

        if (!TextUtils.isEmpty(commandString)) {
            ByteArrayOutputStream outputStream = null;
            try {
                outputStream = new ByteArrayOutputStream();
                outputStream.write(initprint);
                outputStream.write(chinesebyte);
                // The whole command string, including the control sequences appended by
                // PrintEncoding, is encoded in one pass with the class charset.
                outputStream.write(getBytes(commandString));
                outputStream.write(end);
                byte[] printcontent = outputStream.toByteArray();
                if (printcontent != null) {
                    Intent out = new Intent("action.print");
                    out.putExtra("data.pos", printcontent);
                    out.putExtra("data.callback.action", "");
                    out.putExtra("data.silent", silent);
                    out.putExtra("data.name", "Print");
                    out.putExtra("data.orderno", orderno);
                    mContext.sendBroadcast(out);
                    LogUtils.w(TAG, "send ACTION_USB_PRINT success");
                    // Reset only after the broadcast; on an IOException the string is kept until
                    // the next sendPrintTask clears it at its start.
                    commandString = "";
                }
            } catch (IOException e) {
                CrashReport.postCatchedException(e);
                e.printStackTrace();
                // The failure toast appears only for non-silent jobs; silent jobs are reported to
                // the crash reporter only.
                if (!silent) {
                    ToastUtils
                      .showToast(
                        mContext,
                        mContext.getString(R.string.print_failed)
                          + "," + e.toString());
                }
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                    }
                } catch (IOException e) {
                    CrashReport.postCatchedException(e);
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Packs the image into rows of one-bit pixels after a four-byte header. The header holds the
     * row width in bytes (low byte, then high byte) and the height (low byte, then high byte). For
     * a 100×50 image, each row takes (100+7)/8 = 13 bytes, the raster takes 650 bytes, the array
     * length is 654, and the header reads 13, 0, 50, 0.
     */
    public byte[] transPrintMode(Bitmap bitmap) {
        //处理图片

        CenteredImage image = new CenteredImage(bitmap,
                bitmap.getWidth());
        // Rounds up to whole bytes so a partial last group of pixels still gets a byte, for
        // example 9 pixels → 2 bytes.
        int width = (image.getWidth() + 7) / 8;
        int height = image.getHeight();
        int bWidth = image.getWidth();
        int offset = width * height;
        byte[] data = {};
        int head = data.length;
        int len = data.length + 4 + offset;

        byte[] result = new byte[len];
        // 将头部数据分拷贝到result中
        System.arraycopy(data, 0, result, 0, head);
        // Writing starts right after the copied header data, so the four size bytes and the raster
        // follow it directly.
        int k = head;
        // 宽度低位
        result[k++] = (byte) (width % 256);
        // 高位
        result[k++] = (byte) (width / 256);
        // 存放高度

        result[k++] = (byte) (height % 256);
        // The high byte holds height / 256, so a height of 300 is stored as 44 and 1.
        result[k++] = (byte) (height / 256);
        byte temp = 0;

        // 每8个像素打包成一个字节，黑色为1
        for (int i = 0; i < height; i++) {
            // The inner loop steps eight pixels at a time. For a width of 100, the last byte also
            // queries x positions 100 to 103, so whatever isBlack returns past the edge decides
            // those bits.
            for (int j = 0; j < bWidth; ) {
                for (int m = 0; m < 8; m++) {
                    // Shifting before setting puts the first pixel of each group in the highest
                    // bit; black, white×6, black gives 0x81.
                    temp = (byte) (temp << 1);
                    if (image.isBlack(j + m, i)) {
                        temp = (byte) (temp | 0x01);
                    }
                }
                result[k++] = temp;
                j += 8;
                temp = 0;
            }
        }
        return result;
    }

    /**
     * Dispatches one layout element by its type field: 0 text, 1 barcode, 2 QR code, 3 image. Any
     * other number is ignored. A missing type makes getInteger return null, and switching on that
     * null throws a NullPointerException.
     */
    private void print(JSONObject ele) throws IOException {
        switch (ele.getInteger("type")) {
            case 0:
                printText(JSON.toJavaObject(ele, Text.class));
                break;
            case 1:
                printBarCode(JSON.toJavaObject(ele, BarCode.class));
                break;
            case 2:
                printQrCode(JSON.toJavaObject(ele, QrCode.class));
                break;
            case 3:
                printImage(JSON.toJavaObject(ele, Image.class));
                break;
        }
    }

    /**
     * Turns bold, underline and size on around the text and then off again, so styling does not
     * leak into the next element. Alignment is not reset and carries forward.
     */
    private void printText(Text ele) throws IOException {
        align(ele.getFormat()).bold(ele.isBold()).underline(ele.isUnderline()).size(ele.getSize()).printStr(ele.getText())
          .boldOff(ele.isBold()).underlineOff(ele.isUnderline()).sizeReset().line(ele.getLine());
    }

    private void printImage(Image ele) throws IOException {
        align(ele.getFormat()).image(ele.getPath()).line(ele.getLine());
    }

    private void printQrCode(QrCode ele) throws IOException {

    }

    private void printBarCode(BarCode ele) throws IOException {

    }

    /**
     * Writes one column heading, padded by fillLength to that column's width and alignment. No
     * newline is added; sendPrintTask adds a single line after all the headings.
     */
    private void printTitle(Goods goods) throws IOException {

        // size(1) maps to font size 0, the same command sizeReset sends, so headings always print
        // at normal size.
        align(goods.getFormat()).bold(false).underline(false).size(1).printStr(fillLength(goods.getName(), goods)).boldOff(false).underlineOff(false).sizeReset();
    }

    /**
     * Writes one goods row with one cell per column definition. Each cell value is looked up in
     * the row map under the column's variable name; a missing value becomes "" padded to the full
     * width. For example, with a name column 16 wide in format 0, {"name":"Tea"} produces "Tea"
     * followed by 13 spaces.
     */
    private void printGoods(Map<String, Object> goods, List<Goods> goodsList) throws IOException {

        for (Goods key : goodsList) {
            align(key.getFormat()).bold(false).underline(false).size(1).printStr(fillLength(Objects.toString(goods.get(key.getVariable()), ""), key)).boldOff(false).underlineOff(false).line(0);
        }
        line(1);

    }

    /**
     * Appends PrintEncoding's alignment command for the given mode; what each mode number means is
     * decided there.
     */
    private FileOutputStyle align(int alignMode) {

        commandString = commandString + PrintEncoding.getAlignCmd(alignMode);
        return this;
    }

    private FileOutputStyle image(String image) throws IOException {
        return this;
    }

    /**
     * bold(true) appends getFontBoldCmd(0) and boldOff(true) appends getFontBoldCmd(1). With
     * false, both append nothing, so an off command is only emitted when the matching on command
     * was.
     */
    private FileOutputStyle bold(Boolean bold) {
        if (bold) {
            commandString = commandString + PrintEncoding.getFontBoldCmd(0);
        }
        return this;
    }

    private FileOutputStyle boldOff(Boolean bold) {
        if (bold) {
            commandString = commandString + PrintEncoding.getFontBoldCmd(1);
        }
        return this;
    }

    /**
     * Mirrors bold: underline(true) emits the underline-on command, and underlineOff(true) emits
     * the underline-off command.
     */
    private FileOutputStyle underline(Boolean underline) {
        if (underline) {
            commandString = commandString + PrintEncoding.getUnderlineCmd(underline);
        }
        return this;
    }

    private FileOutputStyle underlineOff(Boolean underlineOff) {
        if (underlineOff) {
            commandString = commandString + PrintEncoding.getUnderlineCmd(false);
        }
        return this;
    }

    /**
     * For sizes 1 to 8 the value sent is 17 × (size − 1), so size 1 → 0, size 4 → 51 and size 8 →
     * 119. Any other size falls through to 0, the same as sizeReset.
     */
    private FileOutputStyle size(int size) {
        int fs = 0;
        switch (size) {

            case 2:
                fs = 17;
                break;
            case 3:
                fs = 34;
                break;
            case 4:
                fs = 51;
                break;

            case 5:
                fs = 68;
                break;

            case 6:
                fs = 85;
                break;

            case 7:
                fs = 102;
                break;

            case 8:
                fs = 119;
                break;
        }
        commandString = commandString + PrintEncoding.getFontSizeCmd(fs);
        return this;
    }

    private FileOutputStyle sizeReset() {
        commandString = commandString + PrintEncoding.getFontSizeCmd(0);
        return this;
    }

    /**
     * Text is appended as a Java string; it is turned into bytes only when sendPrintTask encodes
     * the whole commandString.
     */
    private FileOutputStyle printStr(String content) {
        commandString = commandString + content;
        return this;
    }

    /**
     * Appends num newline strings; zero or a negative count appends nothing.
     */
    private FileOutputStyle line(int num) {
        for (int i = 0; i < num; i++) {
            commandString = commandString + newLine;
        }
        return this;
    }

    /**
     * Pads content with spaces to goods.getWidth(), measured in bytes under DEFAULT_ENCODING, so a
     * character that encodes to several bytes uses several columns. Format 0 pads on the right,
     * format 2 pads on the left, and format 1 splits the padding with the extra space on the
     * right. Content already at or beyond the width, or with any other format, comes back
     * unchanged and is never truncated.
     */
    private static String fillLength(String content, Goods goods) {
        try {
            int gap = goods.getWidth();
            byte[] contentBytes = content.getBytes(Constant.DEFAULT_ENCODING);
            int left = contentBytes.length;
            String padding = "";
            switch (goods.getFormat()) {
                case 0:
                    for (; left < gap; ) {
                        content = content + " ";
                        left++;
                    }
                    break;
                case 1:
                    if (left < gap) {
                        // Worked case: width 10 and 5 content bytes give totals 5, so 2 spaces go
                        // before and 3 after.
                        int totals = gap - left;
                        int before = totals / 2;
                        int after = totals - before;
                        for (int paddingLeftDone = 0; paddingLeftDone < before; ++paddingLeftDone) {
                            padding = padding + " ";
                        }
                        while (after > 0) {
                            content = content + " ";
                            --after;
                        }
                        content = padding + content;
                    }
                    break;
                case 2:
                    for (; left < gap; ) {
                        padding = padding + " ";
                        left++;
                    }
                    content = padding + content;
                    break;

            }
        } catch (UnsupportedEncodingException e) {
            // If the encoding is unsupported, the content is returned without padding.
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }


        return content;
    }

    /**
     * Appended as the last step of a template build so the cut follows all printed content.
     */
    private FileOutputStyle feedAndCut() {
        commandString = commandString + PrintEncoding.getCutPaperCmd();
        return this;
    }

    /**
     * Sets alignment with align(1) and then appends the divider string dividerCount times, for
     * example 25 dashes. No newline is added; callers chain line(1).
     */
    private FileOutputStyle divider(int dividerCount) {
        align(1);
        for (int i = 0; i < dividerCount; i++) {
            commandString = commandString + dividerString;
        }
        return this;
    }

    /**
     * Reads the bundled ep.txt asset into memory in 8 KB chunks and broadcasts it on the generic
     * print action. The broadcast carries a callback action and uses the caller's action string as
     * the job name; the IP extra is added only when ip is not null.
     */
    public void printTest(Activity activity, String action, String ip, boolean silent) {
        Intent out = new Intent("action.print");
        Log.w(TAG, "printtest");
        byte[] buffer = null;
        InputStream in = null;
        try {
            in = activity.getAssets().open("ep.txt");
        } catch (IOException e) {
            e.printStackTrace();
        }
        final byte[] data = new byte[8192];
        // 每次读取的字节个数
        int len = 0;
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            while ((len = in.read(data)) != -1) {
                outputStream.write(data, 0, len);
            }
            buffer = outputStream.toByteArray();
        } catch (IOException e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                CrashReport.postCatchedException(e);
                e.printStackTrace();
            }
        }

        // A read failure leaves buffer null, and then nothing is broadcast.
        if (buffer != null) {
            out.putExtra("data.pos", buffer);
            out.putExtra("data.callback.action", "com.usbprint.call");
            if (ip != null) {
                out.putExtra("", ip);
            }
            out.putExtra("data.silent", silent);
            out.putExtra("data.name", action);
            activity.sendBroadcast(out);
        }
    }

    /**
     * Builds a short connection-confirmation page. Type 1 selects the Bluetooth text, type 2 the
     * USB text, and any other value the network text. The page then shows a serial line with
     * macAddress and the current system time.
     */
    public byte[] setOutputStream(int type, String macAddress) {
        String connectionText;
        Resources res = mContext.getResources();
        if (type == 1) {
            connectionText = res.getString(R.string.bluetooth_printer_connection_normal);
        } else if (type == 2) {
            connectionText = res.getString(R.string.usb_printer_connection_normal);
        } else {
            connectionText = res.getString(R.string.network_printer_connection_normal);
        }
        String sn = res.getString(R.string.printtest3) + macAddress;
        String datetime = res.getString(R.string.time) + StringUtils.getSystemTime();
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            outputStream.write(initprint);
            outputStream.write(chinesebyte);
            outputStream.write(bytesize1);
            outputStream.write(bytestyle1);
            outputStream.write(getBytes(connectionText));
            outputStream.write(huanhang);
            outputStream.write(bytesize);
            outputStream.write(bytestyle0);
            outputStream.write(doubleLineFeed);
            outputStream.write(getBytes(sn));
            outputStream.write(huanhang);
            outputStream.write(getBytes(datetime));
            outputStream.write(huanhang);
            outputStream.write(huanhang);
            outputStream.write(end);
            outputStream.flush();
        } catch (FileNotFoundException e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        } catch (IOException e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        } finally {
            // As in setNewOutputStream, returning from finally yields whatever was written, even
            // after a failure.
            if (outputStream != null) {
                byte[] result = null;
                try {
                    result = outputStream.toByteArray();
                    outputStream.close();
                } catch (IOException e) {
                    CrashReport.postCatchedException(e);
                    e.printStackTrace();
                }
                return result;
            }
        }
        // Reached only when the stream was never created.
        try {
            return connectionText.getBytes("");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 将bytes转换为字符串
     *
     * @param src bytes数组
     * @return 字符串数据
     */
    public static String bytesToHexString(byte[] src) {
        // Each byte is masked to 0–255 and written as two lowercase hex digits, so {0x1b, 0x40,
        // (byte) 0xff} becomes "1b40ff". A null or empty array returns null rather than "".
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Convert hex string to byte[]
     *
     * @param hexString the hex string
     * @return byte[]
     */
    public static byte[] hexStringToBytes(String hexString) {
        // Upper-cases the input and decodes it two characters at a time; a trailing odd character
        // is dropped, so "1B4" yields just {0x1B}. For "1b40", the result is 1<<4|11 = 0x1B
        // followed by 4<<4|0 = 0x40. Null or "" returns null.
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // Characters outside 0–9 and A–F are not rejected: their index is -1, so the pair "G1"
            // becomes -16 | 1 = 0xF1 and "1G" becomes 0xFF.
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }


    /**
     * Convert char to byte
     *
     * @param c char
     * @return byte
     */
    private static byte charToByte(char c) {
        // Returns the character's position in the digit string, or -1 when it is not one of the
        // sixteen upper-case hex digits.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Reads the same ep.txt asset as printTest but sends the bytes straight to the named USB
     * device through USBPrintHelper instead of broadcasting them.
     */
    public void usbPrinterTest(String deviceName) {
        Log.w(TAG, "usbPrinterTest");
        byte[] buffer = null;
        InputStream in = null;
        try {
            in = Application.getInstance().getAssets().open("ep.txt");
        } catch (IOException e) {
            e.printStackTrace();

        }
        final byte[] data = new byte[8192];
        // 每次读取的字节个数
        int len = 0;
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            while ((len = in.read(data)) != -1) {
                outputStream.write(data, 0, len);
            }
            buffer = outputStream.toByteArray();
            KLog.i(TAG, "");
            USBPrintHelper.getInstance().print(deviceName, buffer);
        } catch (IOException e) {
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                CrashReport.postCatchedException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes its parts in a fixed order: pin, centerp, the content bytes, a single zero byte,
     * position, then centern. The result is sent straight to the named USB device.
     */
    public void tagPrinterTest(String deviceName) {
        byte[] content = null;
        try {
            // If the encoding is not available, the method logs and returns before anything is
            // sent to the printer.
            content = "".getBytes("");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            KLog.i(TAG,"");
            return;
        }
        byte[] start = new byte[1];
        start[0] = (byte) 0;
        byte[] position = {};
        byte[] centerp = {};
        byte[] centern = {};
        byte[] pin = new byte[0];
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(pin);
            outputStream.write(centerp);
            outputStream.write(content);
            outputStream.write(start);
            outputStream.write(position);
            outputStream.write(centern);
            outputStream.flush();
            byte[] printcontent = outputStream.toByteArray();
            USBPrintHelper.getInstance().print(deviceName, printcontent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
