package cn.valrano.shop.meituan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.valrano.shop.AppFixture;
import cn.valrano.shop.Constants;
import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.utils.TimeUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubserver.ShopServer;
import stubserver.TakeawayServer;

@RunWith(RobolectricTestRunner.class)
public class MTOrderServiceTest {

    /**
     * J40: with the saved cookie the service fetches the platform's first order page and the
     * day's bills and posts both envelopes on to the shop server; the orders missed since the
     * last crawl (the next page) follow 30 s later.
     */
    @Test
    public void syncPostsOrderPagesAndBillsToTheShopServer() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        if (TimeUtil.isDayBreak()) {
            // the service waits out the first minutes of a day; an hour's shift keeps the test out of them
            TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + 3600000, "shifted"));
        }
        TakeawayServer platform = new TakeawayServer(JSON.parseObject(read("stubs/server/takeaway-data.json")));
        platform.start(0);
        ShopServer shop = AppFixture.startShop();
        // a shop signed in before: the app starts again with its saved rows
        DataBaseOpenHelper db = DataBaseOpenHelper.getInstance(RuntimeEnvironment.getApplication());
        db.AddClass(1, "S001");
        db.AddClass(2, "token-S001");
        try {
            Constants.setMTServer("http://127.0.0.1:" + platform.port());
            AppFixture.startShell(Constants.MERCHANT_ORDERS_URL);
            MTSpider.getInstance().init(RuntimeEnvironment.getApplication());
            MTSpider.getInstance().initCookie("token=tk-demo-01; acctId=7001; wmPoiId=8001; region_id=1000310100; region_version=1597732322", null);

            ServiceController<MTOrderService> service = Robolectric.buildService(MTOrderService.class).create().startCommand(0, 1);
            waitFor(() -> shop.list("takeaway_created").size() >= 1 && shop.list("takeaway_updated").size() >= 1, Duration.ZERO);

            JSONObject created = shop.list("takeaway_created").getJSONObject(0);
            assertEquals(0, created.getIntValue("code"));
            JSONArray page1 = created.getJSONObject("data").getJSONArray("wmOrderList");
            assertEquals(10, page1.size());
            assertEquals(12, page1.getJSONObject(0).getIntValue("num"));
            JSONArray bills = shop.list("takeaway_updated").getJSONObject(0).getJSONObject("data").getJSONArray("billChargeList");
            assertEquals(4, bills.size());
            assertEquals(TimeUtil.getDayTime(System.currentTimeMillis()), bills.getJSONObject(0).getString("dailyBillDate"));

            waitFor(() -> shop.list("takeaway_created").size() >= 2, Duration.ofSeconds(30));
            JSONArray page2 = shop.list("takeaway_created").getJSONObject(1).getJSONObject("data").getJSONArray("wmOrderList");
            assertEquals(2, page2.size());
            assertEquals(2, page2.getJSONObject(0).getIntValue("num"));
            service.destroy();
        } finally {
            db.DeleteClass(1);
            db.DeleteClass(2);
            platform.stop();
            shop.stop();
            TimeZone.setDefault(zone);
        }
    }

    /** Runs the main looper (moving its clock by step each round) until done, for at most 10 s. */
    private static void waitFor(BooleanSupplier done, Duration step) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
    }
}
