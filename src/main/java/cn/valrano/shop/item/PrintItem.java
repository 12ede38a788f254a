/*
 * Holds the fields of a print-result push other than the version and type header, which PushItem
 * carries. It has plain getters and setters with no checks, so any key missing from the JSON
 * leaves its field null.
 */
package cn.valrano.shop.item;

/**
 * A v1 "print_result" push ({@code PrintOpera.setDataThree}): {@code {"version": "v1",
 * "type": "print_result", "main_printing_device_uuid": "...", "state": "success"|...,
 * "printer_name": "..."}}.
 */
public class PrintItem {
    private String main_printing_device_uuid;
    /** "success" when the job printed. */
    private String state;
    private String printer_name;

    public String getMain_printing_device_uuid() {
        return main_printing_device_uuid;
    }

    public void setMain_printing_device_uuid(String main_printing_device_uuid) {
        this.main_printing_device_uuid = main_printing_device_uuid;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPrinter_name() {
        return printer_name;
    }

    public void setPrinter_name(String printer_name) {
        this.printer_name = printer_name;
    }
}
