package cn.valrano.shop.seconddisplay;

import java.util.List;

/**
 * 副屏订单数据: the JSON the web page hands to updateProduct. Amounts come as text and are shown
 * as they are.
 */
public class SecondDisplayDTO {

    private List<CartlistBean> cartlist;
    private String total;
    private boolean displayChange;
    private String collection_amount;
    private String change_amount;

    public List<CartlistBean> getCartlist() {
        return cartlist;
    }

    public void setCartlist(List<CartlistBean> cartlist) {
        this.cartlist = cartlist;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public boolean isDisplayChange() {
        return displayChange;
    }

    public void setDisplayChange(boolean displayChange) {
        this.displayChange = displayChange;
    }

    public String getCollection_amount() {
        return collection_amount;
    }

    public void setCollection_amount(String collection_amount) {
        this.collection_amount = collection_amount;
    }

    public String getChange_amount() {
        return change_amount;
    }

    public void setChange_amount(String change_amount) {
        this.change_amount = change_amount;
    }

    /**
     * 购物车中的一项商品
     */
    public static class CartlistBean {

        private int serialNumber;
        private String title;
        private String thumbnailFileUrl;
        private String count;
        private String price;
        private String subTotal;

        public int getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(int serialNumber) {
            this.serialNumber = serialNumber;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getThumbnailFileUrl() {
            return thumbnailFileUrl;
        }

        public void setThumbnailFileUrl(String thumbnailFileUrl) {
            this.thumbnailFileUrl = thumbnailFileUrl;
        }

        public String getCount() {
            return count;
        }

        public void setCount(String count) {
            this.count = count;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getSubTotal() {
            return subTotal;
        }

        public void setSubTotal(String subTotal) {
            this.subTotal = subTotal;
        }
    }
}
