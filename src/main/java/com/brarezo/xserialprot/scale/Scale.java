/*
 * Common contract that ScaleManager uses to drive each scale model.
 */
package com.brarezo.xserialprot.scale;

public interface Scale {

    void getWeight(ScaleCallback callback);
    void setZero();
    void setTare();
    void close();
    int getType();

}
