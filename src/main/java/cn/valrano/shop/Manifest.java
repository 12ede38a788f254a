/*
 * Keeps permission name strings as constants in a nested permission class, so code can refer to
 * each by field name instead of repeating the literal.
 */
package cn.valrano.shop;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.brarezo.permission.C2D_MESSAGE";
        public static final String MESSAGE = "com.brarezo.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.brarezo.permission.MIPUSH_RECEIVE";
        public static final String brarezo = "getui.permission.GetuiService.com.brarezo";
    }
}
