/*
 * Holds the preferences key under which MTSpider saves the login cookie.
 */
package cn.valrano.shop.meituan;

public class MTPreferenceKey {

    public static final String  COOKIE = "cookie";

}
