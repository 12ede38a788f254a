/*
 * Mirrors one order's print jobs with its settings. It comes either from the page or from a remote
 * URI, in the same shape. It adds a data object to the Result envelope. The jobs are not objects
 * here: printer_contents is text that has to be unpacked according to printer_contents_compressed
 * and then parsed as a JSON array. Field names are the JSON keys, including the misspelled
 * voice_bradcast.
 */
package cn.valrano.shop.item;

/**
 * Print contents of an order, either passed in from the page ({@code PrintOpera.setDataTwo}) or
 * fetched from the remote printer contents URI ({@code PrintOpera.setResponseData}):
 * {@code {"success": ..., "message": ..., "data": {"main_printing_device", "auto_print",
 * "printer_contents_compressed", "printer_contents", "suborder_number", "voice_bradcast",
 * "order_no"}}}.
 */
public class PrinterContentsResult extends Result {
    /**
     * Null when the reply has no "data" object, as on a failed request.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /** The "data" object with the print jobs of one order. */
    public static class Data {
        /** uuid of the device that is to print; compared with this device's uuid. */
        private String main_printing_device;
        /** Whether the jobs are printed automatically (also on a retry). */
        private boolean auto_print;
        /** Whether printer_contents is Base64 of compressed data. */
        private boolean printer_contents_compressed;
        /** Text of a JSON array of print jobs, or its compressed Base64 form. */
        private String printer_contents;
        /**
         * Suborder number as sent; null when absent.
         */
        private String suborder_number;
        /** Whether to play the voice prompt; the key is spelled "voice_bradcast". */
        private boolean voice_bradcast;
        /**
         * Order number as sent; null when absent.
         */
        private String order_no;

        public String getMain_printing_device() {
            return main_printing_device;
        }

        public void setMain_printing_device(String main_printing_device) {
            this.main_printing_device = main_printing_device;
        }

        /**
         * Named get rather than is, like the other boolean getters in this class.
         */
        public boolean getAuto_print() {
            return auto_print;
        }

        public void setAuto_print(boolean auto_print) {
            this.auto_print = auto_print;
        }

        /**
         * Read this before getPrinter_contents. When it is true, the text must be Base64-decoded
         * and decompressed before it parses as an array. Parsing it directly would fail.
         */
        public boolean getPrinter_contents_compressed() {
            return printer_contents_compressed;
        }

        public void setPrinter_contents_compressed(boolean printer_contents_compressed) {
            this.printer_contents_compressed = printer_contents_compressed;
        }

        /**
         * Null when the key is absent; an empty array text means the order has no jobs.
         */
        public String getPrinter_contents() {
            return printer_contents;
        }

        public void setPrinter_contents(String printer_contents) {
            this.printer_contents = printer_contents;
        }

        public String getSuborder_number() {
            return suborder_number;
        }

        public void setSuborder_number(String suborder_number) {
            this.suborder_number = suborder_number;
        }

        /**
         * Renaming this field to the correct spelling would stop it reading the "voice_bradcast"
         * key.
         */
        public boolean getVoice_bradcast() {
            return voice_bradcast;
        }

        public void setVoice_bradcast(boolean voice_bradcast) {
            this.voice_bradcast = voice_bradcast;
        }

        public String getOrder_no() {
            return order_no;
        }

        public void setOrder_no(String order_no) {
            this.order_no = order_no;
        }
    }
}
