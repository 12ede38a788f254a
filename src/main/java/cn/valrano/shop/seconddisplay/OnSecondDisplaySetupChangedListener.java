/*
 * Callback receiving whether the second display is shown and its show type.
 */
package cn.valrano.shop.seconddisplay;

public interface OnSecondDisplaySetupChangedListener {

    void onChanged(boolean showSecondDisplay, int secondDisplayShowType);
}
