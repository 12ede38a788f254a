/*
 * Result subtype for the device registration reply, holding the reply's data object.
 */
package cn.valrano.shop.item;

/**
 * Reply of the merchant devices registration (POST {@code Constants.MERCHANT_DEVICES_URL}):
 * {@code {"success": ..., "message": ..., "data": {"uuid": "..."}}}. The uuid is stored as this
 * device's identity.
 */
public class DevicesResult extends Result {
    /**
     * Null when the reply has no data object.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /** The "data" object: the uuid the server assigned to this device. */
    public static class Data {
        /**
         * Null when the data object has no uuid.
         */
        private String uuid;

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }
    }
}
