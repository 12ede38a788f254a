/*
 * Extends Result with a nested data block holding a key id, key secret, security token, expiration
 * and log level, all nullable.
 */
package cn.valrano.shop.item

class StsTokenResult : Result() {
    var data: Data? = null

    class Data {
        var access_key_id: String? = null
        var access_key_secret: String? = null
        var security_token: String? = null
        var expiration: Long? = null
        var log_level: String? = null
    }
}
