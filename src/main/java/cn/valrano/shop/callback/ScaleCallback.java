/*
 * Single-method listener that receives scale weight frames as text.
 */
package cn.valrano.shop.callback;

/**
 * Receives each weight frame AclasScale2 reads, as its 8 bytes of text (marker byte first).
 */
public interface ScaleCallback {
    void getWeight(String weight);
}
