package cn.valrano.shop.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.valrano.shop.ACache;
import cn.valrano.shop.Constants;

import com.alibaba.fastjson.JSON;
import com.aliyun.sls.android.sdk.LOGClient;
import com.aliyun.sls.android.sdk.request.PostLogRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class AliyunSDKUtilsTest {

    /** J42: queued items go out one by one, in order, after an STS token from the shop server. */
    @Test
    public void putLogTstItemsReachTheLogServiceInOrder() throws Exception {
        ShopServer shop = new ShopServer(JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/server/shop-data.json")), "UTF-8")));
        shop.start(0);
        try {
            Constants.setSERVER("http://127.0.0.1:" + shop.port());
            // a fresh instance for this test's application (the singleton keeps its first context)
            Field single = AliyunSDKUtils.class.getDeclaredField("aliyunsdkutils");
            single.setAccessible(true);
            single.set(null, null);
            int before = LOGClient.POSTED.size();

            AliyunSDKUtils log = AliyunSDKUtils.getInstance(RuntimeEnvironment.getApplication());
            log.putLogTst("[一]", 2);
            log.putLogTst("[二]", 3);
            log.putLogTst("[三]", 1);

            long deadline = System.currentTimeMillis() + 10000;
            while (LOGClient.POSTED.size() < before + 3 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            List<String> types = new ArrayList<>();
            synchronized (LOGClient.POSTED) {
                for (PostLogRequest posted : LOGClient.POSTED.subList(before, LOGClient.POSTED.size())) {
                    assertEquals("huopu-android", posted.logStoreName);
                    String group = posted.logGroup.toString();
                    types.add(group.substring(group.indexOf("type=") + 5, group.indexOf(", uuid=")));
                }
            }
            assertEquals(List.of("[一]", "[二]", "[三]"), types);
            assertTrue(ACache.get(RuntimeEnvironment.getApplication()).getAsString("STS_AK").startsWith("ak-"));
        } finally {
            shop.stop();
        }
    }
}
