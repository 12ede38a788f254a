package cn.valrano.shop.meituan.mode;

/**
 * One discount of an order: what it is and how much it takes off.
 */
public class Discounts {
    private String info;
    private double reduce_fee;

    public void setInfo(String info) {
        this.info = info;
    }
    public String getInfo() {
        return info;
    }

    public void setReduce_fee(double reduce_fee) {
        this.reduce_fee = reduce_fee;
    }
    public double getReduce_fee() {
        return reduce_fee;
    }
}
