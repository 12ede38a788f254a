/*
 * Runs MTOrderService against a stub takeaway platform and a stub shop server and checks the
 * envelopes it forwards. setUp resets the static clients so they pick up the new ports, saves a
 * signed-in shop, points Constants at the platform, and then rewires the platform client's
 * Retrofits to call back on the main looper. waitFor moves the looper's clock by a chosen step
 * each round, so 30 s pauses and 5 min retries pass in a few rounds of real time. Order numbers in
 * the assertions come from the stub data plus addOrders.
 */
package cn.valrano.shop.meituan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import cn.valrano.shop.AppFixture;
import cn.valrano.shop.Constants;
import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.http.CBAPPClient;
import cn.valrano.shop.utils.TimeUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import stubserver.ShopServer;
import stubserver.TakeawayServer;

@RunWith(RobolectricTestRunner.class)
public class MTOrderServiceTest {

    /**
     * Holds every item the spider needs for a session; replacing the token with another value
     * gives a session the platform refuses.
     */
    private static final String SESSION = "token=tk-demo-01; acctId=7001; wmPoiId=8001; region_id=1000310100; region_version=1597732322";

    private TimeZone zone;
    private TakeawayServer platform;
    private ShopServer shop;
    private DataBaseOpenHelper db;

    @Before
    public void setUp() throws Exception {
        // Kept so tearDown can restore the JVM's zone, which the next line may change.
        zone = TimeZone.getDefault();
        if (TimeUtil.isDayBreak()) {
            // the service waits out the first minutes of a day; an hour's shift keeps the test out of them
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((zone.getOffset(System.currentTimeMillis()) + 3600000) / 1000)));
        }
        // each test's servers have new ports: the clients are built afresh, as in a new process
        ReflectionHelpers.setStaticField(MTAppClient.class, "instance", null);
        // The client singletons would otherwise keep Retrofits bound to the previous test's ports.
        ReflectionHelpers.setStaticField(CBAPPClient.class, "instance", null);
        // Clears the spider singleton so this test's init and cookie start from nothing.
        MTSpider.instance = null;
        platform = new TakeawayServer(JSON.parseObject(read("stubs/server/takeaway-data.json")));
        // Port 0 lets the system pick a free port, which port() reports afterwards.
        platform.start(0);
        shop = AppFixture.startShop();
        // a shop signed in before: the app starts again with its saved rows
        db = DataBaseOpenHelper.getInstance(RuntimeEnvironment.getApplication());
        // Class rows 1 and 2 hold what the tests treat as the shop's saved id and token; tearDown
        // deletes them.
        db.AddClass(1, "S001");
        db.AddClass(2, "token-S001");
        Constants.setMTServer("http://127.0.0.1:" + platform.port());
        // Must follow setMTServer, because the new Retrofits take MT_SERVER's value at the time
        // they are built.
        answerOnMainThread();
        AppFixture.startShell(Constants.MERCHANT_ORDERS_URL);
        // Runs after the shell has started, so the spider is initialised the way the app does it.
        MTSpider.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The saved rows would otherwise make later tests see a signed-in shop.
        db.DeleteClass(1);
        db.DeleteClass(2);
        platform.stop();
        shop.stop();
        TimeZone.setDefault(zone);
    }

    /**
     * J40: with the saved cookie the service fetches the platform's first order page and the
     * day's bills and posts both envelopes on to the shop server; the orders missed since the
     * last crawl (the next page) follow 30 s later. Once more than a page of new orders came in,
     * the crawl goes back only to the orders of the last crawl and then polls the first page again.
     */
    @Test
    public void syncPostsOrderPagesAndBillsToTheShopServer() throws Exception {
        // Passes no callback; the session is stored before the service starts.
        MTSpider.getInstance().initCookie(SESSION, null);

        ServiceController<MTOrderService> service = Robolectric.buildService(MTOrderService.class).create().startCommand(0, 1);
        // A zero step only drains the looper, where the platform's answers are delivered, without
        // moving its clock.
        waitFor(() -> shop.list("takeaway_created").size() >= 1 && shop.list("takeaway_updated").size() >= 1, Duration.ZERO);

        JSONObject created = shop.list("takeaway_created").getJSONObject(0);
        assertEquals(0, created.getIntValue("code"));
        JSONArray page1 = created.getJSONObject("data").getJSONArray("wmOrderList");
        // The first page holds 10 orders from the newest, 12, down to 3.
        assertEquals(10, page1.size());
        assertEquals(12, page1.getJSONObject(0).getIntValue("num"));
        JSONArray bills = shop.list("takeaway_updated").getJSONObject(0).getJSONObject("data").getJSONArray("billChargeList");
        assertEquals(4, bills.size());
        // The bills carry today's date as TimeUtil formats it, which the shifted zone keeps away
        // from the day's first minutes.
        assertEquals(TimeUtil.getDayTime(System.currentTimeMillis()), bills.getJSONObject(0).getString("dailyBillDate"));

        // Each 30 s step makes the next timed crawl due at once; the two orders left, 2 and 1,
        // form the next page.
        waitFor(() -> shop.list("takeaway_created").size() >= 2, Duration.ofSeconds(30));
        JSONArray page2 = shop.list("takeaway_created").getJSONObject(1).getJSONObject("data").getJSONArray("wmOrderList");
        assertEquals(2, page2.size());
        assertEquals(2, page2.getJSONObject(0).getIntValue("num"));

        waitFor(() -> shop.list("takeaway_created").size() >= 3, Duration.ofSeconds(30));
        // 19 new orders, 13 to 31, are more than one page, which starts the catch-up crawl checked
        // below.
        addOrders(13, 31);
        waitFor(() -> shop.list("takeaway_created").size() >= 6, Duration.ofMinutes(1));
        // Envelope 3 starts at the new top order, 31, envelope 5 starts at 11, and envelope 6, the
        // plain poll of page one, starts at 31 again.
        assertEquals(31, page(3).getJSONObject(0).getIntValue("num"));
        assertEquals(11, page(5).getJSONObject(0).getIntValue("num"));
        waitFor(() -> shop.list("takeaway_created").size() >= 7, Duration.ofSeconds(30));
        assertEquals(31, page(6).getJSONObject(0).getIntValue("num"));
        service.destroy();
    }

    /**
     * J40 started before there is a session: it waits for one; a request the platform refuses is
     * tried again 5 min later; then the day's pages follow down to its first order.
     */
    @Test
    public void syncWaitsForTheSessionAndRetriesARefusedRequest() throws Exception {
        // With 21 orders and pages of 10, the crawl later sees pages starting at 21, 11 and 1.
        addOrders(13, 21);
        ServiceController<MTOrderService> service = Robolectric.buildService(MTOrderService.class).create().startCommand(0, 1);
        // Lets the service start with no session before one is given.
        shadowOf(Looper.getMainLooper()).idle();
        // The platform refuses this token, and the envelope forwarded for it carries code 1001.
        MTSpider.getInstance().initCookie(SESSION.replace("tk-demo-01", "tk-old"), null);
        waitFor(() -> shop.list("takeaway_created").size() >= 1, Duration.ofMinutes(1));
        assertEquals(1001, shop.list("takeaway_created").getJSONObject(0).getIntValue("code"));

        MTSpider.getInstance().initCookie(SESSION, null);
        // One-minute steps reach the 5 min retry in five rounds of real time.
        waitFor(() -> shop.list("takeaway_created").size() >= 2, Duration.ofMinutes(1));
        assertEquals(21, page(1).getJSONObject(0).getIntValue("num"));
        waitFor(() -> shop.list("takeaway_created").size() >= 4, Duration.ofSeconds(30));
        // Envelopes 1 to 3 hold 21 to 12, 11 to 2, and then order 1.
        assertEquals(1, page(3).getJSONObject(0).getIntValue("num"));
        service.destroy();
    }

    /** J40 against a platform that answers with an HTTP error: the failure is told and the page asked again later. */
    @Test
    public void anHttpErrorIsToldAndTheRequestRepeated() throws Exception {
        // Requests go to a path the stub does not serve, so every platform call fails with an HTTP
        // error.
        Constants.setMTServer("http://127.0.0.1:" + platform.port() + "/gone/");
        // Runs again because the Retrofits must be rebuilt with the new base URL.
        answerOnMainThread();
        MTSpider.getInstance().initCookie(SESSION, null);
        // Taken before the service starts, so toasts from setUp do not count toward the three
        // awaited below.
        int toasts = ShadowToast.shownToastCount();
        ServiceController<MTOrderService> service = Robolectric.buildService(MTOrderService.class).create().startCommand(0, 1);
        // the start's toast, then one for each failed request
        waitFor(() -> ShadowToast.shownToastCount() >= toasts + 3, Duration.ofMinutes(1));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("美团订单数据请求异常"));
        // A failed request forwards nothing to the shop server.
        assertEquals(0, shop.list("takeaway_created").size());
        service.destroy();
    }

    /**
     * On Android Retrofit answers on the main thread (where the service's toasts must run); on
     * this JVM it would answer on OkHttp's threads, so the platform client gets its Retrofits
     * (built once, then reused) answering on the main looper.
     */
    private static void answerOnMainThread() {
        // Replaces the two named fields on the live client by reflection; the field names must
        // match the client's, or setField fails.
        for (String field : new String[]{"orderRetrofit", "financeRetrofit"}) {
            ReflectionHelpers.setField(MTAppClient.getInstance(), field, new Retrofit.Builder().baseUrl(Constants.MT_SERVER)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post).build());
        }
    }

    /** Adds today's orders with the numbers from..to to the platform. */
    private void addOrders(int from, int to) {
        JSONArray orders = platform.state.getJSONArray("orders");
        for (int num = from; num <= to; num++) {
            // Copies the first order's top-level map so each added order can take its own num;
            // nested values stay shared, and the stub must already hold an order.
            JSONObject order = new JSONObject(new HashMap<>(orders.getJSONObject(0)));
            order.put("num", num);
            orders.add(order);
        }
    }

    /** The orders of the i-th envelope posted to the shop server. */
    private JSONArray page(int i) {
        // Index 0 is the first envelope posted.
        return shop.list("takeaway_created").getJSONObject(i).getJSONObject("data").getJSONArray("wmOrderList");
    }

    /** Runs the main looper (moving its clock by step each round) until done, for at most 10 s. */
    private static void waitFor(BooleanSupplier done, Duration step) throws InterruptedException {
        // The 10 s limit is real time, while the looper's clock moves by step each round, so a 1
        // min step covers 5 min of scheduled time in five rounds.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String read(String file) throws Exception {
        // The path is resolved from the working directory the tests run in.
        return new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
    }
}
