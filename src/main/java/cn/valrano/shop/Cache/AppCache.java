/*
 * Declares an empty public class with no fields or methods.
 */
package cn.valrano.shop.Cache;

public class AppCache {
}
