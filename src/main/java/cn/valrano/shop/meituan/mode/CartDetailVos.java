/*
 * Plain data holder for one cart: a name, an amount held as a double, and a list of Details items.
 * Each setter stores its argument unchanged, including the caller's list reference, and each
 * getter returns the stored value.
 */
package cn.valrano.shop.meituan.mode;

import java.util.List;

public class CartDetailVos {
    private String cartName;
    private double cartAmount;
    private List<Details> details;

    public void setCartName(String cartName) {
        this.cartName = cartName;
    }
    public String getCartName() {
        return cartName;
    }

    public void setCartAmount(double cartAmount) {
        this.cartAmount = cartAmount;
    }
    public double getCartAmount() {
        return cartAmount;
    }

    public void setDetails(List<Details> details) {
        this.details = details;
    }
    public List<Details> getDetails() {
        return details;
    }
}
