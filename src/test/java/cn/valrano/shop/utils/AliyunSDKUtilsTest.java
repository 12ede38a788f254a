/*
 * Checks AliyunSDKUtils against the stub shop server and LOGClient.POSTED, the list of log
 * requests the tests read back. The first test queues three items and expects them to be posted in
 * order to the log store after an STS token was fetched and stored in ACache. The second test
 * swaps RxJava's computation scheduler for a TestScheduler, so the wait after a failed token fetch
 * can be stepped through by hand. It shows the failure, a good fetch after 60 seconds, and an
 * immediate fetch once the cached TIME has expired. Both reset the singleton by reflection because
 * it keeps its first context.
 */
package cn.valrano.shop.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.valrano.shop.ACache;
import cn.valrano.shop.AppFixture;
import cn.valrano.shop.Constants;

import com.alibaba.fastjson.JSON;
import com.aliyun.sls.android.sdk.LOGClient;
import com.aliyun.sls.android.sdk.request.PostLogRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class AliyunSDKUtilsTest {

    /** J42: queued items go out one by one, in order, after an STS token from the shop server. */
    @Test
    public void putLogTstItemsReachTheLogServiceInOrder() throws Exception {
        ShopServer shop = new ShopServer(JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/server/shop-data.json")), "UTF-8")));
        // Port 0 lets the system pick a free port; port() returns it.
        shop.start(0);
        try {
            Constants.setSERVER("http://127.0.0.1:" + shop.port());
            // a fresh instance for this test's application (the singleton keeps its first context)
            Field single = AliyunSDKUtils.class.getDeclaredField("instance");
            single.setAccessible(true);
            single.set(null, null);
            // POSTED is shared across tests, so only entries added after this count are checked.
            int before = LOGClient.POSTED.size();

            AliyunSDKUtils log = AliyunSDKUtils.getInstance(RuntimeEnvironment.getApplication());
            log.putLogTst("[一]", 2);
            log.putLogTst("[二]", 3);
            log.putLogTst("[三]", 1);

            // Polls every 20 ms for up to 10 seconds of wall time, idling the main looper each
            // time so posted callbacks run.
            long deadline = System.currentTimeMillis() + 10000;
            while (LOGClient.POSTED.size() < before + 3 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            List<String> types = new ArrayList<>();
            // Held while the sublist is read, since posts may still arrive from other threads.
            synchronized (LOGClient.POSTED) {
                for (PostLogRequest posted : LOGClient.POSTED.subList(before, LOGClient.POSTED.size())) {
                    assertEquals("huopu-android", posted.logStoreName);
                    String group = posted.logGroup.toString();
                    // Takes the text between "type=" and ", uuid=" in the group's string form; for
                    // example "type=[一], uuid=..." gives "[一]". This depends on that string
                    // layout.
                    types.add(group.substring(group.indexOf("type=") + 5, group.indexOf(", uuid=")));
                }
            }
            assertEquals(List.of("[一]", "[二]", "[三]"), types);
            // The stub server's access key starts with "ak-", so this shows the token came from
            // it.
            assertTrue(ACache.get(RuntimeEnvironment.getApplication()).getAsString("STS_AK").startsWith("ak-"));
        } finally {
            shop.stop();
        }
    }

    /** J42: after a failed token fetch and a good one, the next fetch waits no more. */
    @Test
    public void aGoodTokenFetchEndsTheWaitOfEarlierFailures() throws Exception {
        TestScheduler clock = new TestScheduler();
        // Every computation-scheduler lookup now gets clock, so timed waits advance only when the
        // test moves it; reset in finally.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        ShopServer shop = new ShopServer(JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/server/shop-data.json")), "UTF-8")));
        shop.start(0);
        try {
            AppFixture.freshProcess();
            // Opening and then closing a socket on port 0 gives a port nothing listens on, so the
            // first fetch fails to connect.
            try (ServerSocket free = new ServerSocket(0)) {
                Constants.setSERVER("http://127.0.0.1:" + free.getLocalPort());
            }
            Field single = AliyunSDKUtils.class.getDeclaredField("instance");
            single.setAccessible(true);
            single.set(null, null);
            AliyunSDKUtils log = AliyunSDKUtils.getInstance(RuntimeEnvironment.getApplication());
            int before = LOGClient.POSTED.size();

            // the server is down: the fetch fails
            log.putLogTst("[一]", 2);
            // Advances no time and waits for the private failure counter to reach 1.
            await(clock, 0, () -> (int) ReflectionHelpers.getField(log, "failuresNum") == 1);
            // the server is up: the next fetch, after its wait, gets a token and the item goes out
            Constants.setSERVER("http://127.0.0.1:" + shop.port());
            log.putLogTst("[二]", 2);
            // Each poll moves the clock on 60 seconds, long enough to let the wait after the
            // failure pass.
            await(clock, 60, () -> LOGClient.POSTED.size() == before + 1);
            // the token has expired: a new one is fetched at once
            ACache.get(RuntimeEnvironment.getApplication()).put("TIME", "0");
            log.putLogTst("[三]", 2);
            // With no time advanced, the item going out proves the new fetch did not wait.
            await(clock, 0, () -> LOGClient.POSTED.size() == before + 2);
        } finally {
            RxJavaPlugins.reset();
            shop.stop();
        }
    }

    /**
     * Each round advances the clock by seconds, runs main-looper work and sleeps 20 ms; it fails
     * after 10 seconds of wall time.
     */
    private static void await(TestScheduler clock, long seconds, BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
