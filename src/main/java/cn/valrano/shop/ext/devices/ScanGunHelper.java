/*
 * One shared collector turns a scanner's key presses into one code string per Enter.
 */
package cn.valrano.shop.ext.devices;

import android.view.KeyEvent;

/**
 * A keyboard-wedge scanner types its code as key presses and ends it with Enter: the keys are
 * gathered here until Enter, then the code is reported.
 */
public class ScanGunHelper {

    private static final ScanGunHelper instance = new ScanGunHelper();
    /**
     * Shared by every caller of getInstance, so keys from two screens would end up in one code.
     */
    private final StringBuilder mBuffer = new StringBuilder();

    public static ScanGunHelper getInstance() {
        return instance;
    }

    /**
     * Takes one key event; reports the gathered code on Enter.
     */
    public void analysisKeyEvent(KeyEvent event, OnScanSuccessListener listener) {
        // Only key-down events count, so each key adds one character.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            // An Enter with nothing gathered reports nothing.
            if (mBuffer.length() > 0) {
                String code = mBuffer.toString();
                // Cleared before the listener runs, so the next code starts empty even if the
                // listener throws.
                mBuffer.setLength(0);
                listener.onSuccess(code);
            }
            return;
        }
        // The meta state gives shifted characters, e.g. Shift with A yields 'A'; keys with no
        // character, such as Shift itself, give 0 and are skipped.
        int c = event.getUnicodeChar(event.getMetaState());
        if (c != 0) {
            mBuffer.append((char) c);
        }
    }

    public interface OnScanSuccessListener {
        void onSuccess(String result);
    }
}
