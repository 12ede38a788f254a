/*
 * Checks the customer-facing presentation as the page drives it through the shell's bridge calls.
 * setUp adds a virtual display flagged for presentations, records every MediaPlayer Robolectric
 * creates, starts the shop server and opens the shell on the dashboard. Tests put files into the
 * shell's image or video folder, then call showSecondDisplay, updateProduct or orderOver and idle
 * the main looper so the posted UI work runs. They then inspect the latest shown dialog as a
 * SecondDisplayPresentation. Media files are empty and are given a registered duration, so the
 * shadow player can prepare and play them.
 */
package cn.valrano.shop.seconddisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrano.shop.AppFixture;
import cn.valrano.shop.Constants;
import cn.valrano.shop.EmptyActivity;
import cn.valrano.shop.R;

import com.youth.banner.Banner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import player.player.VideoPlayer;
import stubserver.ShopServer;

/** J38: the customer screen, driven through the shell's bridge as the page drives it. */
@RunWith(RobolectricTestRunner.class)
public class SecondDisplayTest {

    private ShopServer shop;
    private EmptyActivity shell;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppFixture.freshProcess();
        // a customer screen: a display that offers itself for presentations
        ((DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE)).createVirtualDisplay(
                "customer", 1024, 600, 160, null, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        // Players are appended in creation order, so players.get(0) is the first player the screen
        // made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        shop = AppFixture.startShop();
        shell = startShell();
    }

    @After
    public void stopShop() {
        shop.stop();
    }

    /**
     * Static so savedSettingsShowTheScreenOnNextBind can start a second shell, which shows the
     * screen again from saved settings.
     */
    private static EmptyActivity startShell() {
        return AppFixture.startShell(Constants.getSERVER() + "/merchant/dashboard");
    }

    /** J38: the page switches the screen on, sends a cart, ends the order and switches it off. */
    @Test
    public void pageDrivesCustomerScreen() throws Exception {
        // The video exists before the screen is switched on, so the screen finds it when it picks
        // what to play.
        String video = media(shell.getSecondDispalyVideoDirectory(), "shop.mp4");
        showSecondDisplay("1", "0");
        SecondDisplayPresentation p = presentation();
        assertTrue(p.isShowing());
        VideoPlayer player = p.findViewById(R.id.playerView);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(video), shadowOf(players.get(0)).getDataSource());
        // The bridge reports the saved settings back as the same strings the page passed in.
        assertEquals("1", shell.isShowSecondDisplay());
        assertEquals("0", shell.secondDispalyShowType());

        // Two rows are sent; the last row's title becomes the current product, and the total,
        // amount received and change fill their fields because displayChange is true.
        updateProduct("{cartlist:[{serialNumber:1,title:'可乐',count:'2',price:'3.00',subTotal:'6.00'},"
                + "{serialNumber:2,title:'面包',count:'1',price:'4.50',subTotal:'4.50'}],"
                + "total:'10.50',displayChange:true,collection_amount:'20.00',change_amount:'9.50'}");
        LinearLayout rows = p.findViewById(R.id.ll_product_container);
        assertEquals(2, rows.getChildCount());
        assertEquals("面包", text(rows.getChildAt(1), R.id.tv_product_name));
        assertEquals("4.50", text(rows.getChildAt(1), R.id.tv_subtotal));
        assertEquals("面包", text(p.getWindow().getDecorView(), R.id.tvCurProductName));
        assertEquals("10.50", text(p.getWindow().getDecorView(), R.id.tv_total_price));
        assertEquals("20.00", text(p.getWindow().getDecorView(), R.id.tv_act_receive_amout));
        assertEquals("9.50", text(p.getWindow().getDecorView(), R.id.tv_give_change));
        assertEquals(View.VISIBLE, p.findViewById(R.id.product_detail_container).getVisibility());
        // While a cart is shown, the video is hidden and stopped.
        assertEquals(View.GONE, player.getVisibility());
        assertFalse(player.isPlaying());

        // Ending the order empties the rows, hides the detail panel and resumes the video.
        shell.orderOver();
        idle();
        assertEquals(0, rows.getChildCount());
        assertEquals(View.GONE, p.findViewById(R.id.product_detail_container).getVisibility());
        assertTrue(player.isPlaying());

        // "0" switches the screen off; the type string is passed as the page passes it.
        showSecondDisplay("0", "undefined");
        assertFalse(p.isShowing());
        assertEquals("0", shell.isShowSecondDisplay());
    }

    /** Type 1: only the .jpg/.png files of the image folder, each in turn for 5 s. */
    @Test
    public void imageTypeTurnsThroughFolderImages() throws Exception {
        String dir = shell.getSecondDispalyImageDirectory();
        // 40 x 20 is 2:1, so fitted to the width of 824 it is 824 x 412; the 30 x 30 square is
        // limited by the height of 600 and becomes 600 x 600; the .txt file is ignored.
        image(dir, "wide.jpg", 40, 20);
        image(dir, "square.png", 30, 30);
        media(dir, "notes.txt");
        showSecondDisplay("1", "1");
        SecondDisplayPresentation p = presentation();
        Banner banner = p.findViewById(R.id.banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.playerView).getVisibility());
        // No player is created in image mode.
        assertTrue(players.isEmpty());
        // fitted into the 824 x 600 banner: the wide image 824 x 412, the square one 600 x 600
        ImageView shown = (ImageView) banner.getChildAt(0);
        // The banner turns every 5 s, so each wait of 5000 ms brings the next image. The order of
        // the two is not fixed, hence the summed heights 412 + 600 = 1012, and with two images the
        // third is the first again.
        Drawable first = loaded(shown, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        Drawable second = loaded(shown, first);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        Drawable third = loaded(shown, second);
        assertEquals(412 + 600, first.getIntrinsicHeight() + second.getIntrinsicHeight());
        assertEquals(first.getIntrinsicHeight(), third.getIntrinsicHeight());
    }

    @Test
    public void videoTypePlaysOnlyAnMp4OnLoop() throws Exception {
        String dir = shell.getSecondDispalyVideoDirectory();
        // The .avi file is ignored, so only one player is created, and it loops over the .mp4.
        media(dir, "clip.avi");
        String video = media(dir, "shop.mp4");
        showSecondDisplay("1", "0");
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(video), shadowOf(players.get(0)).getDataSource());
        assertTrue(players.get(0).isLooping());
        assertEquals(View.GONE, presentation().findViewById(R.id.banner).getVisibility());
    }

    @Test
    public void withoutMediaOfItsTypeNothingPlays() throws Exception {
        // Only a video is present, but type 1 shows images, so neither the banner nor the player
        // appears and no player is created.
        media(shell.getSecondDispalyVideoDirectory(), "shop.mp4");
        showSecondDisplay("1", "1");
        SecondDisplayPresentation p = presentation();
        assertTrue(p.isShowing());
        assertEquals(View.GONE, p.findViewById(R.id.banner).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.playerView).getVisibility());
        assertTrue(players.isEmpty());
    }

    @Test
    public void savedSettingsShowTheScreenOnNextBind() throws Exception {
        // The settings saved here must show the screen again when the next shell starts, as a new
        // presentation with the banner visible.
        image(shell.getSecondDispalyImageDirectory(), "a.png", 10, 10);
        showSecondDisplay("1", "1");
        SecondDisplayPresentation first = presentation();
        startShell();
        SecondDisplayPresentation p = presentation();
        assertTrue(p != first && p.isShowing());
        assertEquals(View.VISIBLE, p.findViewById(R.id.banner).getVisibility());
    }

    @Test
    public void nextCartReplacesRowsAndClearsChange() {
        showSecondDisplay("1", "0");
        updateProduct("{cartlist:[{serialNumber:1,title:'可乐',count:'2',price:'3.00',subTotal:'6.00'}],"
                + "total:'6.00',displayChange:true,collection_amount:'10.00',change_amount:'4.00'}");
        // displayChange false hides the change block and empties its text, even though the
        // previous cart had shown change.
        updateProduct("{cartlist:[{serialNumber:1,title:'茶',count:'1',price:'5.00',subTotal:'5.00'}],"
                + "total:'5.00',displayChange:false}");
        updateProduct("{cartlist:[],total:'0.00'}");
        View root = presentation().getWindow().getDecorView();
        assertEquals(1, ((LinearLayout) root.findViewById(R.id.ll_product_container)).getChildCount());
        assertEquals("茶", text(root, R.id.tvCurProductName));
        assertEquals("5.00", text(root, R.id.tv_total_price));
        assertEquals(View.GONE, root.findViewById(R.id.ll_give_change_container).getVisibility());
        assertEquals("", text(root, R.id.tv_give_change));
    }

    /**
     * Polls up to 200 times, idling the looper and then sleeping 50 ms, about 10 s in all, for a
     * drawable different from before; it throws an AssertionError if none appears.
     */
    private Drawable loaded(ImageView view, Drawable before) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Drawable d = view.getDrawable();
            if (d != null && d != before) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no new image shown");
    }

    /**
     * Each bridge call is followed by idling the looper, so its posted UI work is done before the
     * test reads views.
     */
    private void showSecondDisplay(String show, String type) {
        shell.showSecondDisplay(show, type);
        idle();
    }

    private void updateProduct(String json) {
        shell.updateProduct(json);
        idle();
    }

    // --- helpers ---

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SecondDisplayPresentation presentation() {
        // The latest dialog is taken as the presentation; the cast fails if another dialog was
        // shown after it.
        return (SecondDisplayPresentation) ShadowDialog.getLatestDialog();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String media(String dir, String name) throws Exception {
        File f = new File(dir, name);
        // The file is created empty; registering its media info with 10000 ms duration and 0
        // preparation delay lets the shadow player load it anyway.
        new FileOutputStream(f).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        return f.getAbsolutePath();
    }

    private static void image(String dir, String name, int w, int h) throws Exception {
        // The content is always PNG whatever the file's extension, so only the name decides
        // whether the folder filter takes it, and the decoded size drives the fitting.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", new File(dir, name));
    }
}
