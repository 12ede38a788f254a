package com.brarezo.xserialprot.scale;

/**
 * Values passed as scaleType to ScaleManager.openScale. Unknown values fall back to an Aclas
 * scale.
 */
public class ScaleType {
    public static final int ACLAS_SCALE = 0;
    public static final int DAHUA_SCALE = 1;
    public static final int OPO_SCALE = 2;
    public static final int DINGHAO_SCALE = 3;
}
