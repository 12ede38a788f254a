/*
 * Holds one item line of a cart: ids, name, unit, count, int price and box fields, product codes,
 * a tag, package contents and a weighing flag. Each field has a plain setter and getter that store
 * and return the value unchanged, so no field is checked or derived from another. Numeric fields
 * read 0 and the String and List fields read null until they are set.
 */
package cn.valrano.shop.meituan.mode;

import java.util.List;

public class Details {
    /**
     * id and wm_food_id are long but cart_id is int, so a cart id above Integer.MAX_VALUE cannot
     * be held in this class.
     */
    private long id;
    private long wm_food_id;
    private String food_name;
    private String unit;
    private int count;
    /**
     * origin_food_price is in fen, so a price of 12.50 is stored as 1250; food_price and box_price
     * are also ints, but no unit is stated for them.
     */
    private int food_price;
    private int box_num;
    private int box_price;
    private int cart_id;
    private int origin_food_price;//原始菜品单价,单位：分


    private String upc_code;

    private String source_food_code;//原始菜品Id是来源于原电商平台的菜品id

    private String locator_code;


    /**
     * countBak has its own accessors: setCount does not change it, and setCountBak does not change
     * count.
     */
    private int countBak;

    private int foodTagId;
    private String foodTagName;
    /**
     * packageDetail stays null when never set, even if hasPackageDetails is 1; nothing here ties
     * the two fields together.
     */
    private List<String> packageDetail;//套餐包含字段列表
    private int hasPackageDetails;//是否是套餐 0-非套餐，1-是套餐
    private int tagWeight ;// 0－不是称重品 1－是称重品
    public void setId(long id) {
        this.id = id;
    }
    public long getId() {
        return id;
    }

    public void setWm_food_id(long wm_food_id) {
        this.wm_food_id = wm_food_id;
    }
    public long getWm_food_id() {
        return wm_food_id;
    }

    public void setFood_name(String food_name) {
        this.food_name = food_name;
    }
    public String getFood_name() {
        return food_name;
    }

    public void setFood_price(int food_price) {
        this.food_price = food_price;
    }
    public int getFood_price() {
        return food_price;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
    public String getUnit() {
        return unit;
    }

    public void setCount(int count) {
        this.count = count;
    }
    public int getCount() {
        return count;
    }

    public void setBox_num(int box_num) {
        this.box_num = box_num;
    }
    public int getBox_num() {
        return box_num;
    }

    public void setBox_price(int box_price) {
        this.box_price = box_price;
    }
    public int getBox_price() {
        return box_price;
    }

    public void setCart_id(int cart_id) {
        this.cart_id = cart_id;
    }
    public int getCart_id() {
        return cart_id;
    }





    public void setUpc_code( String upc_code) {
        this.upc_code = upc_code;
    }

    public String getUpc_code() {
        return upc_code;
    }



    public void setSource_food_code( String source_food_code) {
        this.source_food_code = source_food_code;
    }

    public String getSource_food_code() {
        return source_food_code;
    }



    public void setLocator_code( String locator_code) {
        this.locator_code = locator_code;
    }

    public String getLocator_code() {
        return locator_code;
    }




    public void setOrigin_food_price(int origin_food_price) {
        this.origin_food_price = origin_food_price;
    }

    public int getOrigin_food_price() {
        return origin_food_price;
    }

    public void setCountBak(int countBak) {
        this.countBak = countBak;
    }

    public int getCountBak() {
        return countBak;
    }


    public void setFoodTagId(int foodTagId) {
        this.foodTagId = foodTagId;
    }


    public int getFoodTagId() {
        return foodTagId;
    }

    public void setFoodTagName(String foodTagName) {
        this.foodTagName = foodTagName;
    }

    public String getFoodTagName() {
        return foodTagName;
    }


    /**
     * Keeps the caller's list reference itself, so later changes to that list show through
     * getPackageDetail.
     */
    public void setPackageDetail(List<String> packageDetail) {
        this.packageDetail = packageDetail;
    }

    public List<String> getPackageDetail() {
        return packageDetail;
    }


    /**
     * Accepts any int; values other than 0 and 1 are stored as given.
     */
    public void setHasPackageDetails(int hasPackageDetails) {
        this.hasPackageDetails = hasPackageDetails;
    }

    public int getHasPackageDetails() {
        return hasPackageDetails;
    }



    public void setTagWeight( int tagWeight ) {
        this.tagWeight = tagWeight ;
    }

    public int getTagWeight() {
        return tagWeight ;
    }
}
