/*
 * Standalone entry point that only prints "i = 10" to standard output.
 */
package cn.valrano.shop.test

fun main(args: Array<String>) {
    val i = 10;
    println("i = $i")
}
