/*
 * Shared dialog base that removes the title bar.
 */
package cn.valrano.shop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Base of the app's dialogs: no title bar.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        // This must run before any content view is set, which is why it is in the constructor,
        // ahead of the subclasses' onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
