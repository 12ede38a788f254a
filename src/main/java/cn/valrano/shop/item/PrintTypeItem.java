/*
 * Describes one row of the printer list, filled in by the app through its setters rather than read
 * from JSON. It has no constructor arguments, so every field starts at its default: type 0,
 * strings null and isconnect false. Callers set whichever fields apply to the row's printer type
 * before the adapter shows it.
 */
package cn.valrano.shop.item;

/**
 * A printer row of the device list (kept in {@code CacheArrayList} and shown by
 * {@code PrintDeviceAdapter}). Built by the app rather than parsed; its properties mirror the
 * JSON names: {@code type}, {@code device}, {@code alias}, {@code isconnect},
 * {@code printer_config_no}, {@code cloud_printer_no}.
 */
public class PrintTypeItem {
    /** One of the PrintDeviceAdapter.TYPE_* codes. */
    private int type;
    /** Serial number / device name, or the IP address for an ethernet printer. */
    private String device;
    /** The printer's alias (server config title). */
    private String alias;
    /**
     * Connection state of the row; false until the app sets it.
     */
    private boolean isconnect;
    /**
     * Number of the server-side config this row stands for; null until the app sets it.
     */
    private String printer_config_no;
    /**
     * The GPRS printer's number, which the configs reply also uses.
     */
    private String cloud_printer_no;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isIsconnect() {
        return isconnect;
    }

    public void setIsconnect(boolean isconnect) {
        this.isconnect = isconnect;
    }

    public String getPrinter_config_no() {
        return printer_config_no;
    }

    public void setPrinter_config_no(String printer_config_no) {
        this.printer_config_no = printer_config_no;
    }

    public String getCloud_printer_no() {
        return cloud_printer_no;
    }

    public void setCloud_printer_no(String cloud_printer_no) {
        this.cloud_printer_no = cloud_printer_no;
    }
}
