/*
 * Shows idle media on a secondary display, either a looping local video or an image carousel as
 * chosen by curPlayType, and swaps to the current cart with totals when order JSON arrives.
 * onCreate first scans the video and image directories, then starts the chosen media. onUpdate
 * parses the JSON and rebuilds the product rows. onOver returns to the idle media through
 * updatePlayViewState, which does the media show and hide switches on the UI thread. onStop stops
 * and releases the player and the banner.
 */
package cn.valrano.shop.seconddisplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.valrano.shop.R;
import cn.valrano.shop.utils.FileUtils;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.socks.library.KLog;
import com.tencent.bugly.crashreport.CrashReport;
import com.youth.banner.Banner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import player.listener.VideoListener;
import player.player.VideoPlayer;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;

public class SecondDisplayPresentation extends Presentation implements
        OnOrderChangeListener,
        DialogInterface.OnDismissListener {

    public static final String TAG = "SecondDisplayPresentation";

    /**
     * These are the two values curPlayType is compared against; onCreate and updatePlayViewState
     * branch on them.
     */
    private static final int PLAY_TYPE_VIDEO = 0;
    private static final int PLAY_TYPE_IMAGE = 1;

    private Context context;
    private int curPlayType;
    private VideoPlayer playerView;
    private Banner banner;
    private ImageView ivProductImg;
    private TextView tvCurProductName;
    private TextView tvTotalPrice;

    /**
     * Absolute paths of the carousel images, refilled by initPlayContent and handed to the banner
     * in onCreate.
     */
    private List<String> imgList = new ArrayList<>();

    /**
     * Stays null when no .mp4 is found, which onCreate checks before playing.
     */
    private String videoPath;          //本地视频


    /**
     * Holds one SecondProductView per cart entry and is emptied whenever the idle media is shown.
     */
    private LinearLayout llProductContainer;
    private LinearLayout llProductDetailContainer;
    private ScrollView scProductContainer;

    private TextView tvTotalAmount;
    private TextView tvActReceiveAmount;
    private TextView tvGiveChange;
    /**
     * Visible only for orders whose DTO reports isDisplayChange.
     */
    private LinearLayout llGiveChangeContainer;

    /**
     * curPlayType must be PLAY_TYPE_VIDEO or PLAY_TYPE_IMAGE. With any other value, neither the
     * video nor the banner is started.
     */
    public SecondDisplayPresentation(Context outerContext, Display display, int curPlayType) {
        super(outerContext, display);
        // Kept as the outer context because updateProductList casts it to Activity for
        // runOnUiThread, so it must be an Activity.
        context = outerContext;
        this.curPlayType = curPlayType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated here, so every method touching these views needs onCreate to have
        // run first.
        setContentView(R.layout.second_display);
        playerView = findViewById(R.id.playerView);
        tvCurProductName = findViewById(R.id.tvCurProductName);
        tvTotalPrice = findViewById(R.id.tv_total_price);
        ivProductImg = findViewById(R.id.iv_product_image);
        scProductContainer = findViewById(R.id.sc_product_container);
        llProductContainer = findViewById(R.id.ll_product_container);
        llProductDetailContainer = findViewById(R.id.product_detail_container);

        //轮播图
        banner = findViewById(R.id.banner);

        tvTotalAmount = findViewById(R.id.tv_total_amount);
        tvActReceiveAmount = findViewById(R.id.tv_act_receive_amout);
        tvGiveChange = findViewById(R.id.tv_give_change);
        llGiveChangeContainer = findViewById(R.id.ll_give_change_container);

        //判断要播放的是视频还是图片
        initPlayContent();

        // Example: with type 0 and an .mp4 present, the video is loaded and showPlay is posted;
        // with no file nothing starts and the views keep their layout state.
        if(curPlayType == PLAY_TYPE_VIDEO){
            if(!TextUtils.isEmpty(videoPath) && new File(videoPath).exists()){
                //播放视频
                prePlayVideo();
                showPlay();
            }
        } else if(curPlayType == PLAY_TYPE_IMAGE){
            // The loader is built with true because imgList holds local file paths; each image
            // stays 5000 ms.
            if(imgList != null && imgList.size() > 0){
                //播放图片
                banner.setImageLoader(new GlideImageLoader(true))
                        .setDelayTime(5000);
                banner.setImages(imgList);
                // playBanner starts the banner and then makes it visible through
                // updatePlayViewState(true).
                playBanner();
            }
        }


    }

    /**
     * Picks the first .mp4 returned by listFiles in the video directory and collects every name
     * ending in .jpg or png from the image directory; listFiles gives no set order, so which video
     * comes first is up to the file system.
     */
    @SuppressLint("WrongConstant")
    private void initPlayContent() {
        File videoDirectory = new File(FileUtils.getSecondDisplayVideoDirectory(context));
        if(videoDirectory.exists() && videoDirectory.isDirectory()){
            File[] videoFiles=  videoDirectory.listFiles();
            for(File file : videoFiles){
                if(file.getName().endsWith(".mp4")){
                    //只播放找到的第一个
                    videoPath = file.getAbsolutePath();
                    KLog.i(TAG, "发现要播放的视频。。" + videoPath);
                    break;
                }
            }
        }

        // Cleared first so a repeated scan does not duplicate entries.
        imgList.clear();
        File imageDirectory = new File(FileUtils.getSecondDisplayImageDirectory(context));
        if(imageDirectory.exists() && imageDirectory.isDirectory()){
            File[] images = imageDirectory.listFiles();
            for(File file: images){
                if(file.getName().endsWith(".jpg") || file.getName().endsWith("png")){
                    imgList.add(file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Sets the path and looping, attaches the listener, then calls load; playback begins in
     * onPrepared rather than here.
     */
    private void prePlayVideo(){
        playerView.setPath(videoPath);
        playerView.setLooping(true);
        playerView.setVideoListener(new VideoListener(){
            @Override
            public void onTimedText(IMediaPlayer iMediaPlayer, IjkTimedText ijkTimedText) {
                KLog.i(TAG, "onTimedText");
            }

            @Override
            public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int i) {
                KLog.i(TAG, "onBufferingUpdate");
            }

            // On completion the listener also seeks to 0 and restarts, alongside setLooping(true).
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                playerView.seekTo(0);
                playerView.start();
            }

            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                KLog.i(TAG, "onError");
                return false;
            }

            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) {
                KLog.i(TAG, "onInfo");
                return false;
            }

            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                KLog.i(TAG, "onPrepared");
                playerView.start();
            }

            @Override
            public void onSeekComplete(IMediaPlayer iMediaPlayer) {
                KLog.i(TAG, "onSeekComplete");
            }

            @Override
            public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int i, int i1, int i2, int i3) {
                KLog.i(TAG, "onVideoSizeChanged");
            }
        });
        // A failed load is printed and sent to the crash reporter; the video simply does not start
        // and the presentation stays up.
        try {
            playerView.load();
        } catch (IOException e) {
            e.printStackTrace();
            CrashReport.postCatchedException(e);
        }
    }

    @SuppressLint("WrongConstant")
    private void playBanner(){
        banner.start();


        updatePlayViewState(true);
    }
    /**
     * Posts the switch to llProductContainer, so it runs on the UI thread whatever thread calls
     * it. Passing true shows the idle media, removing the cart rows and hiding the details;
     * passing false shows the order details. Example: in image mode, false stops and hides the
     * banner, then hides and pauses the player.
     */
    private void updatePlayViewState(boolean isShowPlayView){
        llProductContainer.post(() -> {
            if(isShowPlayView){
                //移除所有View
                llProductContainer.removeAllViews();
                //隐藏商品详情
                llProductDetailContainer.setVisibility(View.GONE);
            } else {
                //显示商品详情
                llProductDetailContainer.setVisibility(View.VISIBLE);
            }
            if(curPlayType == PLAY_TYPE_IMAGE){
                if(isShowPlayView){
                    //显示图片轮播，重新开始播放
                    banner.setVisibility(View.VISIBLE);
                    banner.startAutoPlay();
                } else {
                    //停止图片轮播
                    banner.stopAutoPlay();
                    banner.setVisibility(View.GONE);
                }
                // In image mode the player is hidden and paused for both values.
                playerView.setVisibility(View.GONE);
                //播放器暂停播放
                playerView.pause();
            } else if (curPlayType == PLAY_TYPE_VIDEO) {
                if(isShowPlayView){
                    //显示视频播放
                    playerView.setVisibility(View.VISIBLE);
                    //播放器开始播放
                    playerView.start();
                } else {
                    playerView.setVisibility(View.GONE);
                    //播放器暂停播放
                    playerView.pause();
                }
                //隐藏图片轮播
                banner.setVisibility(View.GONE);
                //停止播放
                if(imgList != null){
                    // In video mode the carousel is stopped whether showing or hiding.
                    banner.stopAutoPlay();
                }
            }
        });
    }



    /**
     * 更新产品列表
     *
     */
    private void updateProductList(final SecondDisplayDTO secondDisplayDTO) {

        // Each cart entry becomes a ProductInfo copying its title, serial number, thumbnail URL,
        // count, price and subtotal.
        final List<ProductInfo> productInfoList = new ArrayList<>();
        for (SecondDisplayDTO.CartlistBean cartlistBean :
                secondDisplayDTO.getCartlist()) {
            ProductInfo productInfo = new ProductInfo();
            productInfo.setProductName(cartlistBean.getTitle());
            productInfo.setOrderNo(cartlistBean.getSerialNumber());
            productInfo.setImageUrl(cartlistBean.getThumbnailFileUrl());
            productInfo.setNumber(cartlistBean.getCount());
            productInfo.setPrice(cartlistBean.getPrice());
            productInfo.setSubTotal(cartlistBean.getSubTotal());
            productInfoList.add(productInfo);
        }

        // An empty cart posts nothing, so the screen keeps whatever it showed before, either the
        // idle media or the last order.
        if (productInfoList != null && productInfoList.size() > 0) {
            // A main-looper Handler lets onUpdate be called from any thread. Inside it, hidePlay's
            // switch, the list rebuild and the scroll are queued on the main thread in that order,
            // so they run in sequence.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                KLog.i(TAG, "Thread: " + Thread.currentThread());
                //隐藏播放视图
                hidePlay();

                //更新商品列表
                llProductContainer.post(() -> {
                    // Rows are rebuilt from scratch, so the list mirrors the latest JSON instead
                    // of adding to the previous one.
                    llProductContainer.removeAllViews();
                    for(int i = 0; i < productInfoList.size(); i++){
                        SecondProductView secondProductView = new SecondProductView(getContext());
                        secondProductView.setContent(productInfoList.get(i));
                        llProductContainer.addView(secondProductView);
                        //最后一项
                        if(i == productInfoList.size() - 1){


                            // Only the last cart entry sets the header name and image.
                            tvCurProductName.setText(productInfoList.get(i).getProductName());
                            if(context != null){
                                // This copy of i is needed because the anonymous Runnable can only
                                // capture an effectively final local.
                                int finalI = i;
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        KLog.i(TAG, "Thread2: " + Thread.currentThread());

                                        Glide.with(getContext()).load(productInfoList.get(finalI).getImageUrl()).into(ivProductImg);
                                    }
                                });
                            }
                        }
                    }
                    // Totals are shown as the strings in the DTO, with no formatting here.
                    tvTotalPrice.setText(secondDisplayDTO.getTotal());
                    if(secondDisplayDTO.isDisplayChange()){
                        llGiveChangeContainer.setVisibility(View.VISIBLE);
                        tvTotalAmount.setText(secondDisplayDTO.getTotal());
                        tvActReceiveAmount.setText(secondDisplayDTO.getCollection_amount());
                        tvGiveChange.setText(secondDisplayDTO.getChange_amount());
                    } else {
                        // The amounts are blanked so a previous order's figures do not remain
                        // behind the hidden section.
                        llGiveChangeContainer.setVisibility(View.GONE);
                        tvTotalAmount.setText("");
                        tvActReceiveAmount.setText("");
                        tvGiveChange.setText("");
                    }
                });

                //滚动到底部
                scProductContainer.post(() -> {
                    // Queued after the rebuild, so it scrolls once the new rows are in and the
                    // last entry is in view.
                    scProductContainer.fullScroll(ScrollView.FOCUS_DOWN);
                });
            });



        }


    }

    /**
     * Public path back to the idle media; updatePlayViewState(true) also clears the cart rows.
     */
    public void orderFinish() {
        //显示播放视图
        showPlay();


    }

    private void showPlay() {
        updatePlayViewState(true);

    }

    private void hidePlay() {
        updatePlayViewState(false);


    }

    @Override
    public void onUpdate(String order) {
        // The JSON is parsed with Gson on the caller's thread; only the view work inside
        // updateProductList moves to the main thread.
        updateProductList(new Gson().fromJson(order, SecondDisplayDTO.class));
    }

    @Override
    public void onOver() {
        orderFinish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        KLog.i(TAG, "onStop");
        // The player is stopped and released, playing or paused. The banner is always released.
        if(playerView != null){
            playerView.stop();
            playerView.release();
        }

        if(banner != null){
            banner.releaseBanner();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        KLog.i(TAG, "onDismiss");
    }
}
