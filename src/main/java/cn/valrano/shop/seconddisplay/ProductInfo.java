/*
 * A plain holder for one displayed cart line. Its fields parallel SecondDisplayDTO.CartlistBean
 * under different names: orderNo, productName, imageUrl and number against serialNumber, title,
 * thumbnailFileUrl and count. Quantity and amounts are text, shown as they are.
 */
package cn.valrano.shop.seconddisplay;

/**
 * One cart line as shown by SecondProductView.
 */
public class ProductInfo {

    /**
     * The only numeric field; all the others are text.
     */
    private int orderNo;
    private String productName;
    private String imageUrl;
    /**
     * Quantity as text.
     */
    private String number;
    private String price;
    private String subTotal;

    public int getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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
