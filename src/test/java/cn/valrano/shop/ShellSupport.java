/*
 * Static helpers for the shell tests. reset() gives a fresh process state with a known uuid and an
 * input device named "Virtual". inputDevice() puts fake input devices into the platform input
 * manager's registry, and press() sends key events tagged with a device id. The lookups find the
 * dialogs and views shown now by their exact text. DeviceKeyEvent is a shadow that a test installs
 * through @Config so that a key event's getDevice resolves through that registry.
 */
package cn.valrano.shop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.input.InputManagerGlobal;
import android.os.Environment;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.utils.FileUtils;
import cn.valrano.shop.utils.SoundMediaPlayer;
import cn.valrano.shop.utils.VoiceUtils;
import cn.valrano.shop.view.TitleBarView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowKeyEvent;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/**
 * What the shell's tests share: a clean start (the app's statics and singletons of an earlier test
 * cleared), the device's input devices, and finding what the screen or a dialog shows.
 */
public final class ShellSupport {

    /** the on-screen keyboard's device, whose name the shell's key handling checks */
    static final int VIRTUAL = KeyCharacterMap.VIRTUAL_KEYBOARD;

    private ShellSupport() {
    }

    static void reset() {
        // The process is cleared first so that the uuid written next survives.
        AppFixture.freshProcess();
        // a registered device
        FileUtils.writeUUID("device-1");
        // a device has its on-screen keyboard, named "Virtual"
        inputDevice(VIRTUAL, "Virtual");
    }

    @SuppressWarnings("unchecked")
    static void inputDevice(int id, String name) {
        InputDevice device = ShadowInputDevice.makeInputDeviceNamed(name);
        // The named factory sets no id, so mId is set by reflection to match the registry key.
        ReflectionHelpers.setField(device, "mId", id);
        // Called first and its result ignored; the put below then replaces whatever entry this id
        // had.
        InputDevice.getDevice(id);
        Object devices = ReflectionHelpers.getField(InputManagerGlobal.getInstance(), "mInputDevices");
        ((SparseArray<InputDevice>) devices).put(id, device);
    }

    /** a key pressed and released on the given input device */
    static void press(Activity activity, int device, int keyCode) {
        // The arguments are downTime, eventTime, action, keyCode, repeat, metaState, deviceId and
        // scanCode; a down and an up are both sent so handlers of either action see a full press.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, device, 0));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, 0, device, 0));
    }

    /** the dialog shown now whose views include the text, or null */
    static Dialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in the shown list, so only the ones still showing are
            // searched.
            if (dialog.isShowing() && viewWith(dialog.getWindow().getDecorView(), text) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** the view under root whose text is exactly text, or null */
    static View viewWith(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText also matches substrings and ignores case, so the loop keeps only an
        // exact match; every match is taken to be a TextView.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (text.equals(((TextView) view).getText().toString())) {
                return view;
            }
        }
        return null;
    }

    /**
     * A key event's input device as on a device: the one its device id names (Robolectric's own
     * KeyEvent has none unless a test sets one).
     */
    @Implements(KeyEvent.class)
    public static class DeviceKeyEvent extends ShadowKeyEvent {
        @RealObject
        private KeyEvent real;

        @Override
        @Implementation
        protected InputDevice getDevice() {
            // A device set on the shadow wins; otherwise it is looked up by the event's id, so ids
            // from press() reach the devices that inputDevice() registered.
            return device != null ? device : InputDevice.getDevice(real.getDeviceId());
        }
    }

    static String started(Intent intent) {
        // Gives null both for no intent and for an intent without an explicit component.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }
}
