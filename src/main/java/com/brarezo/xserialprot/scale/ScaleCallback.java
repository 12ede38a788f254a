/*
 * Receives weight readings with a stability flag, or an error code.
 */
package com.brarezo.xserialprot.scale;

public interface ScaleCallback {
    void onReceiveWeightData(boolean isStable,String weight);
    void onError(String err,int errType);

}
