package cn.valrano.shop.seconddisplay;

/**
 * Receives order content as a JSON string, and a signal when the order ends.
 */
public interface OnOrderChangeListener {

    /**
     * 更新订单数据
     * @param order 订单
     */
    void onUpdate(String order);

    /**
     * 订单结束
     */
    void onOver();

}
