package cn.valrano.shop.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.socks.library.KLog;

/**
 * ListView that logs the height offered on each measure pass and leaves the measuring itself to
 * ListView.
 */
public class CustomListView extends ListView {

    private int maxHeightLength = 0;
    private static final String TAG = "CustomListView: ";

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size part of the spec is logged; the mode is dropped.
        KLog.i(TAG, "maxHeightLength: " + MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
