/*
 * Has no accessors, so its two fields are reachable only by reflection.
 */
package cn.valrano.shop.meituan.mode;

/**
 * One discount of an order: what it is and how much it takes off.
 */
public class Discounts {
    private String info;
    private double reduce_fee;
}
