/*
 * Resizes one fixed view of an activity's layout when the soft keyboard shows or hides. The
 * constructor finds that view by child position and registers a global layout listener. After each
 * layout pass the visible window height is compared with the last one. When it changes, the view's
 * height is set to fit above the keyboard or back to MATCH_PARENT, and the inner ScrollView is
 * scrolled to its bottom. usableHeightPrevious is the state shared between passes. It starts at 0,
 * so the first pass always acts and never reports the keyboard as hidden.
 */
package cn.valrano.shop.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Shrinks one fixed view when the soft keyboard appears, so the ScrollView inside it stays visible
 * and is scrolled to its end.
 */
public class AndroidBug5497Workaround {

    /**
     * The view that is resized, the second child of the first child of the content root.
     */
    private ViewGroup mChildOfContent;
    public Context context;
    /**
     * Visible height from the last handled pass; 0 until the first.
     */
    private int usableHeightPrevious;
    private ScrollView scrollView;

    /**
     * The same object the view holds, so setting its height here and then calling requestLayout
     * resizes the view.
     */
    private LinearLayout.LayoutParams childLayoutParams;

    /**
     * The layout must already be set, because the constructor walks the view tree at once.
     */
    public static AndroidBug5497Workaround assistActivity(Activity activity){
        return new AndroidBug5497Workaround(activity);
    }
    private AndroidBug5497Workaround(Activity activity){

        context=activity;
        FrameLayout content = activity.findViewById(android.R.id.content);
        ViewGroup backgroundLayout =(ViewGroup)content.getChildAt(0);
        // Depends on the exact layout shape: content child 0, then its child 0, then child 1. A
        // different layout throws ClassCastException or NullPointerException here.
        mChildOfContent=(ViewGroup)((ViewGroup)backgroundLayout.getChildAt(0)).getChildAt(1);
        // The resized view's first child must be the ScrollView.
        scrollView=(ScrollView)mChildOfContent.getChildAt(0);
        // The listener is never removed, so it lives as long as the view tree.
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });

        // Cast to LinearLayout.LayoutParams, so the resized view's parent must be a LinearLayout.
        childLayoutParams = (LinearLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }
    private void possiblyResizeChildOfContent() {
        //获取可用的高度，键盘隐藏显示这里是会变化的
        int usableHeightNow = computeUsableHeight();
        // Global layout fires on every pass, including the one caused by requestLayout below.
        // Acting only on a changed height keeps this from looping.
        if (usableHeightNow != usableHeightPrevious) {
            //View的高度，尤其是FrameLayout的Content
            int rootViewHeight = mChildOfContent.getRootView().getHeight();
            // Height of the root that the visible frame does not cover.
            int heightDifference = rootViewHeight - usableHeightNow;
            // The keyboard counts as shown when more than a quarter of the root is hidden. For
            // example, root 2000 px and visible 1200 px gives 800 > 500.
            if (heightDifference > (rootViewHeight / 4)) {
                //键盘弹起
                childLayoutParams.height = usableHeightNow - DataTools.dip2px(context,45); // mChildOfContent高度变了，但是弹起键盘的距离固定
            } else {
                // keyboard probably just became hidden
                childLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                // The usableHeightPrevious check keeps the first pass, with 0 as the previous
                // height, from reporting a hide.
                if(listener!=null && usableHeightPrevious != 0){
                    listener.onKeyBoardHidden();
                }
            }
            //重绘
            mChildOfContent.requestLayout();
            // 实现键盘弹起，界面自动滚动至底部

            Handler handler  =new Handler();

            // Posted so the scroll runs after the relayout requested above.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Scrolls to the content's full height, which clamps to the bottom. The
                    // ScrollView must have a child.
                    scrollView.smoothScrollTo(0, scrollView.getChildAt(0).getHeight());
                }
            });

            //记录可用高
            usableHeightPrevious = usableHeightNow;
        }
    }
    /**
     * 计算可用高度
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        // Fills r with the visible part of the window in screen coordinates. For top 50 and bottom
        // 1250 the result is 1200.
        mChildOfContent.getWindowVisibleDisplayFrame(r);

        // The visible frame excludes the area covered by the keyboard and the status bar.
        return (r.bottom - r.top);
    }
    /**
     * Optional; null means hides are not reported.
     */
    private OnKeyBoardHiddenListener listener;
    public void setKeyBoardHiddenListener(OnKeyBoardHiddenListener eventlistener){
        listener=eventlistener;
    }
    public interface OnKeyBoardHiddenListener{
        public void onKeyBoardHidden();
    }


    /**
     * Returns 0 when hasNavBar finds no bar, otherwise the system dimen navigation_bar_height in
     * pixels.
     */
    private  int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        if(!hasNavBar(resources)){
            return 0;
        }
        // Looked up by name in the "android" package, since the dimen is not in the app's
        // resources.
        int id = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        return resources.getDimensionPixelSize(id);
    }

    /**
     * 底部是否有虚拟键
     */
    public  boolean hasNavBar(Resources resources) {
        // context is always the Activity passed to the constructor, so this cast holds.
        Display  display =((Activity) context).getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        // Below API 17 dm stays all zeros, so the size differences below are never positive and
        // the result is false.
        if(Build.VERSION.SDK_INT >= 17){
            display.getRealMetrics(dm);
        }
        // Real size including system decorations; getMetrics below gives the size available to the
        // app.
        int heightPixels = dm.heightPixels;
        int widthPixels = dm.widthPixels;

        DisplayMetrics dm2 = new DisplayMetrics();
        display.getMetrics(dm2);
        int heightPixels2 = dm2.heightPixels;
        int widthPixels2 = dm2.widthPixels;

        // A navigation bar is inferred when the real display is larger than the size available to
        // the app.
        return widthPixels - widthPixels2 > 0 || heightPixels - heightPixels2 > 0;
    }

}
