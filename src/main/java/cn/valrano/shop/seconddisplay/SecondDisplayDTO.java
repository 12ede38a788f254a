/*
 * Mirrors the page's second display JSON. It has getters only, so its fields are filled by
 * reflective parsing. Amounts are strings and are never converted here, so a value such as "12.50"
 * reaches the screen with its formatting unchanged.
 */
package cn.valrano.shop.seconddisplay;

import java.util.List;

/**
 * 副屏订单数据: the JSON the web page hands to updateProduct. Amounts come as text and are shown
 * as they are.
 */
public class SecondDisplayDTO {

    /**
     * Null when the JSON has no cartlist array; an empty array gives an empty list.
     */
    private List<CartlistBean> cartlist;
    private String total;
    /**
     * False when the key is absent.
     */
    private boolean displayChange;
    private String collection_amount;
    private String change_amount;

    public List<CartlistBean> getCartlist() {
        return cartlist;
    }

    public String getTotal() {
        return total;
    }

    public boolean isDisplayChange() {
        return displayChange;
    }

    public String getCollection_amount() {
        return collection_amount;
    }

    public String getChange_amount() {
        return change_amount;
    }

    /**
     * 购物车中的一项商品
     */
    public static class CartlistBean {

        /**
         * The only numeric field of a line; quantity and amounts are text.
         */
        private int serialNumber;
        private String title;
        private String thumbnailFileUrl;
        /**
         * Quantity as text.
         */
        private String count;
        private String price;
        private String subTotal;

        public int getSerialNumber() {
            return serialNumber;
        }

        public String getTitle() {
            return title;
        }

        public String getThumbnailFileUrl() {
            return thumbnailFileUrl;
        }

        public String getCount() {
            return count;
        }

        public String getPrice() {
            return price;
        }

        public String getSubTotal() {
            return subTotal;
        }

    }
}
