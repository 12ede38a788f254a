/*
 * Mirrors the reply to the cloud printer state query, adding a data object to the Result envelope.
 * Only the online flag is read.
 */
package cn.valrano.shop.item;

/**
 * Reply of the GPRS (cloud) printer state query ({@code Constants.MERCHANT_STATE_URL}):
 * {@code {"success": ..., "message": ..., "data": {"online": true|false}}}.
 */
public class StateResult extends Result {
    /**
     * Null when the reply has no "data" object, so check it before calling getOnline.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /** The "data" object: whether the cloud printer is online. */
    public static class Data {
        /**
         * False when "data" lacks the online key, the same as an offline printer.
         */
        private boolean online;

        public boolean getOnline() {
            return online;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }
    }
}
