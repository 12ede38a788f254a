/*
 * A title bar inflated from a layout into this FrameLayout. setTitleBar sets the title and whether
 * the back control shows. Tapping the back control raises the static backButton flag, then sends
 * the hosting activity a full back key press, so the activity's own back handling runs.
 */
package cn.valrano.shop.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.valrano.shop.R;

/**
 * The screens' title bar: a back button and a title. The back button sends the activity a back
 * key, marked by {@link #backButton} so that the back-key rules can tell it from the device's key.
 */
public class TitleBarView extends FrameLayout {

    /**
     * true from a tap on the back button until the activity has handled that back key
     */
    public static boolean backButton = false;

    private final TextView tvBack;
    private final TextView tvTitle;

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.view_title_bar, this);
        tvBack = view.findViewById(R.id.title_bar_back);
        tvTitle = view.findViewById(R.id.title_bar_title);
        // When the context is not an Activity itself, such as a wrapper, the tap does nothing. The
        // flag is set before dispatch, so it is already true while the activity handles the key.
        tvBack.setOnClickListener(v -> {
            if (getContext() instanceof Activity) {
                backButton = true;
                Activity activity = (Activity) getContext();
                // Both down and up are sent because Activity starts tracking back on the down and
                // calls onBackPressed on the up.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        });
    }

    public void setTitleBar(String title, boolean showBack) {
        tvTitle.setText(title);
        tvBack.setVisibility(showBack ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the back button.
     */
    public void setBackButton() {
        tvBack.setVisibility(View.VISIBLE);
    }
}
