/*
 * Bound service that shows a SecondDisplayPresentation on the presentation display of the selected
 * live-video media route. A client binds, gets the service through SecondDisplayServiceBinder and
 * calls initShowSecondDisplay with an Activity, which reads the saved show flag and type;
 * onChanged saves new values and then shows or dismisses the presentation. Order updates from
 * onUpdate and onOver reach the presentation only while it is showing. mPresentation is cleared by
 * the dismiss listener or whenever this service dismisses it.
 */
package cn.valrano.shop.seconddisplay;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRouter;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import cn.valrano.shop.base.BaseService;
import cn.valrano.shop.utils.FileUtils;
import cn.valrano.shop.utils.PreferencesUtils;

import com.socks.library.KLog;

import java.io.File;

public class SecondDisplayService extends BaseService  implements OnSecondDisplaySetupChangedListener {

    public static final String TAG = "SecondDisplayService";

    /**
     * Outer context for new presentations; while it is null, updatePresentation shows nothing.
     */
    private Activity secDisplayLauncherActivity;
    private MediaRouter mMediaRouter;
    private SecondDisplayPresentation mPresentation;
    /**
     * Set to each new presentation; calls through it also need mPresentation to be showing.
     */
    private OnOrderChangeListener onOrderChangeListener;

    private SecondDisplayServiceBinder mBinder;
    private boolean showSecondDisplay;

    /**
     * Passed to the presentation as its curPlayType.
     */
    private int secondDisplayShowType;

    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new SecondDisplayServiceBinder();
        mMediaRouter = (MediaRouter) getSystemService(MEDIA_ROUTER_SERVICE);
        //初始化数据
        getSecondDisplayVideoDirectory();
        getSecondDisplayImageDirectory();
    }

    public String getSecondDisplayVideoDirectory(){
        return FileUtils.getSecondDisplayVideoDirectory(this);
    }
    public String getSecondDisplayImageDirectory(){
        return FileUtils.getSecondDisplayImageDirectory(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns the service object itself, so bound clients call its public methods directly.
     */
    public class SecondDisplayServiceBinder extends Binder {
        public SecondDisplayService getSecondDisplayService(){
            return SecondDisplayService.this;
        }
    }

    /**
     * 更新订单数据
     *
     * @param orderJson
     */
    public void onUpdate(String orderJson) {
        KLog.i(TAG, "orderJson\n" + orderJson);
        // Order JSON is dropped when no presentation is showing.
        if(onOrderChangeListener != null && mPresentation != null && mPresentation.isShowing()){
            onOrderChangeListener.onUpdate(orderJson);
        }
    }


    /**
     * 订单结束
     */
    public void onOver(){
        KLog.i(TAG, "onOver");
        if(onOrderChangeListener != null && mPresentation != null && mPresentation.isShowing()){
            onOrderChangeListener.onOver();
        }
    }

    public void secondDisplayDestroy() {
        // Clearing the Activity blocks new presentations until initShowSecondDisplay runs again.
        secDisplayLauncherActivity = null;

        if (mPresentation != null) {
            mPresentation.dismiss();
            mPresentation = null;
        }
    }


    private final DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // The identity check keeps a late dismiss of an older presentation from clearing a
            // newer one.
            if (dialog == mPresentation) {
                Log.i(TAG, "Presentation was dismissed.");
                mPresentation = null;
            }
        }
    };

    @Override
    public void onChanged(boolean showSecondDisplay, int secondDisplayShowType) {
        KLog.i(TAG, "showSecondDisplay" + showSecondDisplay + " type: " + secondDisplayShowType);
        updateShowSecondDisplay(showSecondDisplay, secondDisplayShowType);
        // Reads the field that updateShowSecondDisplay has just stored.
        if (this.showSecondDisplay) {
            //显示副屏
            updatePresentation();
        } else {
            if (mPresentation != null) {
                mPresentation.dismiss();
                mPresentation = null;
            }
        }
    }

    public void updateShowSecondDisplay(boolean isShowSecondDisplay, int type) {
        // Saved under the keys that initShowSecondDisplay reads back.
        PreferencesUtils.putBoolean(this, "show_second_display", isShowSecondDisplay);
        PreferencesUtils.putInt(this, "second_display_show_type", type);
        showSecondDisplay = isShowSecondDisplay;
        secondDisplayShowType = type;
    }

    public void initShowSecondDisplay(Activity secDisplayLauncherActivity) {
        this.secDisplayLauncherActivity = secDisplayLauncherActivity;
        showSecondDisplay = PreferencesUtils.getBoolean(this, "show_second_display");
        secondDisplayShowType = PreferencesUtils.getInt(this, "second_display_show_type");
        if (showSecondDisplay) {
            //显示副屏
            updatePresentation();
        }
    }

    /**
     * Any existing presentation is dismissed first and a new one is created with the current type,
     * so each call rebuilds the screen; nothing is shown when the route has no presentation
     * display or no Activity is set.
     */
    private void updatePresentation() {
        // Get the current route and its presentation display.
        MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute(
                MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
        Display presentationDisplay = route != null ? route.getPresentationDisplay() : null;

        // Dismiss the current presentation.
        if (mPresentation != null) {
            Log.i(TAG, "Dismissing presentation because the current route no longer "
                    + "has a presentation display.");
            mPresentation.dismiss();
            mPresentation = null;
        }

        // Show a new presentation if needed.
        if (mPresentation == null && presentationDisplay != null && secDisplayLauncherActivity != null) {
            Log.i(TAG, "Showing presentation on display: " + presentationDisplay);
            DisplayMetrics metrics = new DisplayMetrics();
            presentationDisplay.getMetrics(metrics);

            //副屏的宽高
            int bannerHeight = metrics.heightPixels;
            //焦点图宽度：副屏宽度减去右侧容器宽度
            int bannerWidth = metrics.widthPixels - (int) (metrics.density * 200.0f + 0.5f);
            // The width leaves room for a 200 dp right-hand container: a 1920x1080 display at
            // density 1.5 gives 1920 - (int) 300.5 = 1620, with height 1080. These figures are
            // also written to a text file in the image directory.
            Log.i(TAG, "bannerWidth: " + bannerWidth + " bannerHeight: " +bannerHeight);

            //保存图片说明尺寸
            FileUtils.save(FileUtils.getSecondDisplayImageDirectory(this) + File.separator + "图片尺寸说明(重要).txt",  "当前机器副屏轮播图建议尺寸: " + bannerWidth + "x" + bannerHeight);

            //副屏展示类
            mPresentation = new SecondDisplayPresentation(secDisplayLauncherActivity, presentationDisplay, secondDisplayShowType);
            // Lets mOnDismissListener null the field when this presentation goes away.
            mPresentation.setOnDismissListener(mOnDismissListener);
            onOrderChangeListener = mPresentation;
            try {
                mPresentation.show();
            } catch (WindowManager.InvalidDisplayException ex) {
                // Couldn't show presentation - display was already removed
                Log.w(TAG, "Couldn't show presentation!  Display was removed in "
                        + "the meantime.", ex);
                // show throws when the display vanished in the meantime; the field is cleared so
                // order updates are no longer forwarded.
                mPresentation = null;
            }
        }

    }

    @Override
    protected String getServiceDesc() {
        return "副屏显示服务正在运行";
    }
}
