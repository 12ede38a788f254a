/*
 * Holds process-wide static printer caches: a map of server printer configs and two lists that
 * split local device items into connected and disconnected. Items are matched by their getDevice()
 * string, which must equal the map key (IP address for Ethernet printers, serial number
 * otherwise). When an item is stored, a missing alias and config number are filled from the server
 * entry with the same key. Several mutating methods then fire the one registered callback so a
 * screen can redraw. The lists are copy-on-write, and each list's own monitor serializes the
 * writers.
 */
package cn.valrano.shop.Cache;

import cn.valrano.shop.item.PrintTypeItem;
import cn.valrano.shop.item.PrinterConfigsResult;
import cn.valrano.shop.print.PrintTypeFragment;
import cn.valrano.shop.utils.LogUtils;

import com.socks.library.KLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CacheArrayList {
    /**
     * Keyed by IP address for Ethernet printers and by serial number for all others (see
     * setmServerlistMap); updateList() drops any list item whose device has no entry here.
     */
    static Map<String, PrinterConfigsResult.Data.Printers> mServerMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Copy-on-write lists let the for-each loops below remove entries mid-loop without a
     * ConcurrentModificationException, because each loop walks a snapshot.
     */
    static List<PrintTypeItem> mConnectedlist = new CopyOnWriteArrayList<>();
    static List<PrintTypeItem> mDisConnectedList = new CopyOnWriteArrayList<>();
    static CacheArrayListCallBack mCallBack;
    private static final String TAG = "CacheArrayList";

    /**
     * Moves the item into the list that matches its connect flag. It first removes the first older
     * entry for the same device from the connected list, then fills the alias and config number
     * from the server map. A disconnected item also clears its old disconnected entry before being
     * added. A connected item clears every disconnected entry for the device. The callback fires
     * once at the end, while the disconnected-list lock is held, even when nothing changed.
     */
    public static void updateDeviceList(PrintTypeItem item) {
        if (item != null) {
            LogUtils.w(TAG, "updateDeviceList:" + item.getDevice());
            try {
                KLog.i(TAG, "updateDeviceList :" + item.getDevice() + " " + item.isIsconnect());
                synchronized (mConnectedlist) {
                    if (item.isIsconnect()) {
                        for (PrintTypeItem printTypeItem : mConnectedlist) {
                            if (printTypeItem.getDevice() != null && printTypeItem.getDevice().equals(item.getDevice())) {
                                mConnectedlist.remove(printTypeItem);
                                break;
                            }
                        }
                        // For example, an item with a null alias whose device has a server entry
                        // takes that entry's title as its alias; an alias the item already has is
                        // kept.
                        if (item.getAlias() == null && mServerMap.get(item.getDevice()) != null)
                            item.setAlias(mServerMap.get(item.getDevice()).getTitle());
                        if (item.getPrinter_config_no() == null && mServerMap.get(item.getDevice()) != null)
                            item.setPrinter_config_no(mServerMap.get(item.getDevice()).getNo());
                        // A connected item with no alias, either its own or from the server map,
                        // is not re-added; its old entry was already removed above, so that device
                        // ends up in neither list.
                        if (item.getAlias() != null) mConnectedlist.add(item);
                    } else {
                        for (PrintTypeItem printTypeItem : mConnectedlist) {
                            if (printTypeItem.getDevice() != null && printTypeItem.getDevice().equals(item.getDevice())) {
                                mConnectedlist.remove(printTypeItem);
                                break;
                            }
                        }
                    }
                }
                synchronized (mDisConnectedList) {
                    if (!item.isIsconnect()) {
                        for (PrintTypeItem printTypeItem : mDisConnectedList) {
                            if (printTypeItem.getDevice() != null && printTypeItem.getDevice().equals(item.getDevice())) {
                                mDisConnectedList.remove(printTypeItem);
                                break;
                            }
                        }
                        if (item.getAlias() == null && mServerMap.get(item.getDevice()) != null)
                            item.setAlias(mServerMap.get(item.getDevice()).getTitle());
                        if (item.getPrinter_config_no() == null && mServerMap.get(item.getDevice()) != null)
                            item.setPrinter_config_no(mServerMap.get(item.getDevice()).getNo());
                        // Unlike the connected path, disconnected items are added even when their
                        // alias is still null.
                        mDisConnectedList.add(item);
                    }else {
                        // This loop has no break, so it removes every disconnected entry for a
                        // device that is now connected.
                        for (PrintTypeItem printTypeItem : mDisConnectedList) {
                            if (printTypeItem.getDevice() != null && printTypeItem.getDevice().equals(item.getDevice())) {
                                mDisConnectedList.remove(printTypeItem);
                            }
                        }
                    }
                    if (mCallBack != null)
                        mCallBack.updateCurrentList();
                }
            } catch (Exception e) {
                // Any exception is reported to the crash reporter and swallowed, so the lists may
                // be left partly updated.
                CrashReport.postCatchedException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Also deletes the device's server config, so later updates can no longer fill its alias, and
     * updateList() will purge any entry left for it. Only the first matching entry is removed, and
     * the callback fires only when a match was found.
     */
    public synchronized static void removeConnectedList(PrintTypeItem item) {
        if (item == null) return;
        synchronized (mConnectedlist) {
            // The server entry is removed even when no connected entry matches.
            mServerMap.remove(item.getDevice());
            for (PrintTypeItem printTypeItem : mConnectedlist) {
                if (printTypeItem.getDevice() != null && printTypeItem.getDevice().equals(item.getDevice())) {
                    mConnectedlist.remove(printTypeItem);
                    if (mCallBack != null)
                        mCallBack.updateCurrentList();
                    break;
                }
            }
        }
    }

    /**
     * Mirrors removeConnectedList for the disconnected list: it drops the server config, removes
     * the first match, and notifies only on a match.
     */
    public synchronized static void removeDisconnectedList(PrintTypeItem item) {
        if (item == null) return;
        synchronized (mDisConnectedList) {
            mServerMap.remove(item.getDevice());
            for (PrintTypeItem printTypeItem : mDisConnectedList) {
                if (printTypeItem.getDevice() != null && printTypeItem.getDevice().equals(item.getDevice())) {
                    mDisConnectedList.remove(printTypeItem);
                    if (mCallBack != null)
                        mCallBack.updateCurrentList();
                    break;
                }
            }
        }
    }

    public static void setmCallBack(CacheArrayListCallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * Returns the live list itself, so callers see later changes, and any writes they make skip
     * this class's locks.
     */
    public static List<PrintTypeItem> getmConnectedlist() {
        return mConnectedlist;
    }

    public static List<PrintTypeItem> getmDisConnectedList() {
        return mDisConnectedList;
    }

    /**
     * The printer and its printer type must be non-null, or the log line or equals() throws. Only
     * the map changes; no callback fires.
     */
    public synchronized static void setmServerlistMap(PrinterConfigsResult.Data.Printers printer) {
        KLog.i(TAG, "缓存服务端的打印机 " + printer.getSn());
        if (printer.getPrinter_type().equals(PrintTypeFragment.PRINTER_ETH))
            mServerMap.put(printer.getIp_address(), printer);
        else mServerMap.put(printer.getSn(), printer);
    }


    public static Map<String, PrinterConfigsResult.Data.Printers> getmServerMap() {
        return mServerMap;
    }

    /**
     * Replaces an existing entry for the same device with this item and sets the item's connect
     * flag to match the list it lands in. For example, if device D is in the connected list, the
     * item is flagged true and swapped in, and notListed turns false. A device found in neither
     * list is added as disconnected. This overload never fires the callback.
     */
    public synchronized static void updateList(PrintTypeItem item) {
        if (item != null) {
            LogUtils.w(TAG, "updateList:" + item.getDevice());
            boolean notListed = true;
            synchronized (mConnectedlist) {
                for (PrintTypeItem printTypeItem : mConnectedlist) {
                    if (printTypeItem.getDevice() != null && printTypeItem.getDevice().equals(item.getDevice())) {
                        item.setIsconnect(true);
                        mConnectedlist.remove(printTypeItem);
                        mConnectedlist.add(item);
                        notListed = false;
                        break;
                    }
                }
            }
            synchronized (mDisConnectedList) {
                for (PrintTypeItem printTypeItem : mDisConnectedList) {
                    if (printTypeItem.getDevice() != null && printTypeItem.getDevice().equals(item.getDevice())) {
                        item.setIsconnect(false);
                        mDisConnectedList.remove(printTypeItem);
                        mDisConnectedList.add(item);
                        notListed = false;
                    }
                }
                if (notListed) {
                    mDisConnectedList.add(item);
                }
            }
        }
    }

    /**
     * Purges every entry whose device has no server config or whose alias is null, checking the
     * disconnected list first, then fires the callback once.
     */
    public static void updateList() {
        synchronized (mDisConnectedList) {
            for (PrintTypeItem item : mDisConnectedList) {
                if (mServerMap.get(item.getDevice()) == null || item.getAlias() == null) {
                    mDisConnectedList.remove(item);
                }
            }
        }
        synchronized (mConnectedlist) {
            for (PrintTypeItem item : mConnectedlist) {
                if (mServerMap.get(item.getDevice()) == null || item.getAlias() == null) {
                    mConnectedlist.remove(item);
                }
            }
            if (mCallBack != null)
                mCallBack.updateCurrentList();
        }
    }

    /**
     * A single hook that is called after the lists change; only one listener is held at a time.
     */
    public interface CacheArrayListCallBack {
        void updateCurrentList();
    }
}
