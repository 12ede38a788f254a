/*
 * Mirrors the reply to the printer configs request. It adds a data object to the success and
 * message fields inherited from Result. Data carries the shop-wide print settings, and the
 * printer_configs list holds one Printers entry per configured printer. Field names are the JSON
 * keys, and every value is kept as given with no checks. Which Printers fields matter depends on
 * printer_type: sn for USB and Bluetooth, ip_address for network, cloud_printer_no for GPRS.
 */
package cn.valrano.shop.item;

import java.util.List;

/**
 * Reply of the shop's printer configs request ({@code Constants.MERCHANT_PRINTER_CONFIGS_URL}):
 * {@code {"success": ..., "message": ..., "data": {"remaining_printer_configs_count": n,
 * "auto_print": ..., "main_printing_device_uuid": "...", "printer_configs": [{"title", "sn",
 * "no", "printer_type", "ip_address", "cloud_printer_no"}, ...]}}}.
 */
public class PrinterConfigsResult extends Result {
    /**
     * Null when the reply has no "data" object, as on a failed request; check getSuccess and null
     * first.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /** The "data" object: shop print settings and its configured printers. */
    public static class Data {
        /** How many more printers may be added; 0 or less hides the add button. */
        private int remaining_printer_configs_count;
        /**
         * Shop-wide default for printing automatically; false when the key is absent.
         */
        private boolean auto_print;
        /**
         * uuid of the device chosen to print for the shop; null when none is set.
         */
        private String main_printing_device_uuid;
        /**
         * Null when the reply has no printer_configs array; an empty array gives an empty list.
         * Callers must handle both.
         */
        private List<Printers> printer_configs;

        public int getRemaining_printer_configs_count() {
            return remaining_printer_configs_count;
        }

        public void setRemaining_printer_configs_count(int remaining_printer_configs_count) {
            this.remaining_printer_configs_count = remaining_printer_configs_count;
        }

        /**
         * Named get rather than is for a boolean, unlike PrintTaskItem.Task.
         */
        public boolean getAuto_print() {
            return auto_print;
        }

        public void setAuto_print(boolean auto_print) {
            this.auto_print = auto_print;
        }

        public String getMain_printing_device_uuid() {
            return main_printing_device_uuid;
        }

        public void setMain_printing_device_uuid(String main_printing_device_uuid) {
            this.main_printing_device_uuid = main_printing_device_uuid;
        }

        public List<Printers> getPrinter_configs() {
            return printer_configs;
        }

        public void setPrinter_configs(List<Printers> printer_configs) {
            this.printer_configs = printer_configs;
        }

        /** One element of "printer_configs": a printer configured on the server. */
        public static class Printers {
            /** The printer's alias. */
            private String title;
            /** Serial number / device name (USB, Bluetooth). */
            private String sn;
            /** Printer config number. */
            private String no;
            /** One of the PrintTypeFragment.PRINTER_* values. */
            private String printer_type;
            /** IP address of an ethernet printer. */
            private String ip_address;
            /** Number of a GPRS (cloud) printer. */
            private String cloud_printer_no;

            /**
             * The alias shown to the user, the same value PrintTypeItem keeps as alias.
             */
            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getSn() {
                return sn;
            }

            public void setSn(String sn) {
                this.sn = sn;
            }

            public String getNo() {
                return no;
            }

            public void setNo(String no) {
                this.no = no;
            }

            /**
             * A String, so compare it with equals against the constants, for example "network" for
             * an ethernet printer. A value outside the four constants matches none of them.
             */
            public String getPrinter_type() {
                return printer_type;
            }

            public void setPrinter_type(String printer_type) {
                this.printer_type = printer_type;
            }

            public String getIp_address() {
                return ip_address;
            }

            public void setIp_address(String ip_address) {
                this.ip_address = ip_address;
            }

            public String getCloud_printer_no() {
                return cloud_printer_no;
            }

            public void setCloud_printer_no(String cloud_printer_no) {
                this.cloud_printer_no = cloud_printer_no;
            }
        }
    }
}
