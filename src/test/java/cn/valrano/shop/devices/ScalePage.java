/*
 * Reads the last script the app ran in its page and, if it is the scale callback, turns its JSON
 * argument into "value steady|unsteady" for assertions. expect polls that for up to 5 s, then
 * repeats the assertion so a failure shows the weight actually seen.
 */
package cn.valrano.shop.devices;

import static org.junit.Assert.assertEquals;

import cn.valrano.shop.AppFixture;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** What the bridge's openScale last handed the page: App.merchant.wightFromJava('{"value","isSteady"}'). */
final class ScalePage {

    private static final String CALL = "App.merchant.wightFromJava(";

    /** The last weight the page got, as "value steady|unsteady" (null: none yet). */
    static String weight() {
        String js = AppFixture.lastJs();
        if (js == null || !js.startsWith(CALL)) return null;
        // The argument is a quoted JS string holding JSON, so the code cuts CALL and the closing
        // ")", parses once to unquote the string, and parses again to get the object.
        JSONObject o = JSON.parseObject(JSON.parseObject(js.substring(CALL.length(), js.length() - 1), String.class));
        return o.getString("value") + (o.getBooleanValue("isSteady") ? " steady" : " unsteady");
    }

    /** Waits until the page has got that weight. */
    static void expect(String want) throws InterruptedException {
        try {
            AppFixture.waitFor(() -> want.equals(weight()), 5000);
        } catch (AssertionError e) {
            // The wait's own failure says nothing about the value; this assertion fails with both
            // the expected and the last weight.
            assertEquals(want, weight());
        }
    }
}
