package cn.valrano.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valrano.shop.seconddisplay.SecondDisplayService;
import cn.valrano.shop.utils.FileUtils;

import com.basecamp.turbolinks.TurbolinksSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way Android does: the launcher activity the manifest names, with the app's
 * resources; prints what the screen shows and saves a screenshot. Not part of the test suite; run
 * it with {@code mvn -B -ntp test -Dtest=StartApp#start} ({@code #land} for the landscape counter
 * device) and, optionally,
 * {@code -Dshop.server=http://127.0.0.1:3000} (the app's server setting, e.g. the stand-in shop
 * server), {@code -Dshop.tap=同意,登录} (texts to tap in turn; a screen they open is started),
 * {@code -Dshop.screenshot=target/screen.png}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        run("target/screen.png");
    }

    /** the counter device's form: a landscape screen */
    @Test
    @Config(qualifiers = "land")
    public void land() throws Exception {
        run("target/screen-land.png");
    }

    private static void run(String defaultPng) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // a device's shared storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the shell's second-display service binds for real
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SecondDisplayService.class),
                Robolectric.setupService(SecondDisplayService.class).onBind(null));
        String server = System.getProperty("shop.server", "");
        if (!server.isEmpty()) {
            Constants.saveSERVER(app, server);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(launch);
        // taps on the texts given, in turn, in the dialog on top or else on the screen
        for (String text : System.getProperty("shop.tap", "").split(",")) {
            if (text.isEmpty()) {
                continue;
            }
            ArrayList<View> found = new ArrayList<>();
            List<Dialog> dialogs = dialogs(activity);
            View top = dialogs.isEmpty() ? activity.getWindow().getDecorView() : dialogs.get(dialogs.size() - 1).getWindow().getDecorView();
            top.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            found.removeIf(v -> !text.equals(((TextView) v).getText().toString()));
            System.out.println("tap " + text + (found.isEmpty() ? ": not shown" : ""));
            if (!found.isEmpty()) {
                found.get(0).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    activity = start(next);
                }
            }
        }
        if (activity instanceof BaseActivity && !server.isEmpty()) {
            // the shell registers the device with the server on its start
            for (int i = 0; i < 100 && FileUtils.readUUID() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("device uuid: " + FileUtils.readUUID());
        }
        System.out.println("server: " + Constants.getSERVER());
        System.out.println("screen: " + activity.getClass().getName());
        if (activity instanceof BaseActivity) {
            System.out.println("page: " + shadowOf(TurbolinksSession.getDefault(app).getWebView()).getLastLoadedUrl());
        }
        View screen = activity.getWindow().getDecorView();
        print(screen, "  ");
        for (Dialog dialog : dialogs(activity)) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        File png = new File(System.getProperty("shop.screenshot", defaultPng));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screenshot(screen, dialogs(activity)).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    /** the screen's window, and the dialogs shown over it (centred, behind a dim layer) */
    private static Bitmap screenshot(View screen, List<Dialog> dialogs) {
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        for (Dialog dialog : dialogs) {
            View view = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((screen.getWidth() - view.getWidth()) / 2f, (screen.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    /** the dialogs shown over the activity's window */
    private static List<Dialog> dialogs(Activity activity) {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && context != activity) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && context == activity) {
                shown.add(dialog);
            }
        }
        return shown;
    }
}
