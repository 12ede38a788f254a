/*
 * Model of one v1 order push. It carries the voice and payment-announcement fields, the main
 * printing device, and whether to print automatically. The print jobs come either inline, as plain
 * or compressed text, or as a path to fetch them from. The field names are the push's JSON keys.
 */
package cn.valrano.shop.item;

/**
 * A v1 "order" push ({@code PrintOpera.setDataThree}): {@code {"version": "v1", "type": "order",
 * "voice_broadcast", "order_payment_total", "main_printing_device_uuid", "auto_print",
 * "printer_contents", "printer_contents_compressed", "remote_printer_contents_uri", "order_no",
 * "suborder_number"}}.
 */
public class OrderItem {
    /** Whether to play a sound for the order. */
    private boolean voice_broadcast;
    /** Paid amount; when present a payment announcement is played instead. */
    private String order_payment_total;
    /**
     * uuid naming the device the server marks as the main printing device.
     */
    private String main_printing_device_uuid;
    /**
     * Stays false when it is not set.
     */
    private boolean auto_print;
    /** Text of a JSON array of print jobs, or its compressed Base64 form; may be absent. */
    private String printer_contents;
    /**
     * True when printer_contents holds the compressed Base64 form instead of the JSON text.
     */
    private boolean printer_contents_compressed;
    /** Path (with query string) to fetch the contents from when printer_contents is absent. */
    private String remote_printer_contents_uri;
    private String order_no;
    private String suborder_number;

    public boolean getVoice_broadcast() {
        return voice_broadcast;
    }

    public void setVoice_broadcast(boolean voice_broadcast) {
        this.voice_broadcast = voice_broadcast;
    }

    public String getOrder_payment_total() {
        return order_payment_total;
    }

    public void setOrder_payment_total(String order_payment_total) {
        this.order_payment_total = order_payment_total;
    }

    public String getMain_printing_device_uuid() {
        return main_printing_device_uuid;
    }

    public void setMain_printing_device_uuid(String main_printing_device_uuid) {
        this.main_printing_device_uuid = main_printing_device_uuid;
    }

    public boolean getAuto_print() {
        return auto_print;
    }

    public void setAuto_print(boolean auto_print) {
        this.auto_print = auto_print;
    }

    public String getPrinter_contents() {
        return printer_contents;
    }

    public void setPrinter_contents(String printer_contents) {
        this.printer_contents = printer_contents;
    }

    public boolean getPrinter_contents_compressed() {
        return printer_contents_compressed;
    }

    public void setPrinter_contents_compressed(boolean printer_contents_compressed) {
        this.printer_contents_compressed = printer_contents_compressed;
    }

    public String getRemote_printer_contents_uri() {
        return remote_printer_contents_uri;
    }

    public void setRemote_printer_contents_uri(String remote_printer_contents_uri) {
        this.remote_printer_contents_uri = remote_printer_contents_uri;
    }

    public String getOrder_no() {
        return order_no;
    }

    public void setOrder_no(String order_no) {
        this.order_no = order_no;
    }

    public String getSuborder_number() {
        return suborder_number;
    }

    public void setSuborder_number(String suborder_number) {
        this.suborder_number = suborder_number;
    }
}
