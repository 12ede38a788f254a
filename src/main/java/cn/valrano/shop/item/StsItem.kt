/*
 * Plain holder of a nullable level, type and times, all unset by default.
 */
package cn.valrano.shop.item

class StsItem {
    var level: Int? = null
    var type: String? = null
    var times: String? = null
}
