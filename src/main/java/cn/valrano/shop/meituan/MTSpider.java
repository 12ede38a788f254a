/*
 * Manages the login cookie for order polling. It parses a cookie string into the token, acctId,
 * wmPoiId and name/value map that MTAppClient uses, saves the cookie in preferences, and starts or
 * stops MTOrderService. init must run first, because the cached-cookie and clear methods read the
 * context it stores.
 */
package cn.valrano.shop.meituan;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.valrano.shop.utils.PreferencesUtils;

import com.socks.library.KLog;

import java.util.HashMap;
import java.util.Map;

public class MTSpider {

    private static final String TAG = "MTSpiderHelper: ";
    public static MTSpider instance;

    public interface InitCookieCallback {
        void onResult(boolean isSuccess);
    }


    private Context context;

    /**
     * Restores a saved session: a cached cookie is parsed again without a callback, and then the
     * polling service is started.
     */
    public void init(Context context) {
        this.context = context;

        String cookie = getCachedCookie();
        if (!TextUtils.isEmpty(cookie)) {
            initCookie(cookie, null);
            startService(context);
        }
    }

    public String getCachedCookie() {
        return PreferencesUtils.getString(context, MTPreferenceKey.COOKIE);
    }

    /**
     * Does nothing before init has stored a context.
     */
    public void clearCachedCookie() {
        if (context == null) {
            return;
        }
        MTAppClient.getInstance().clearMTParams();
        PreferencesUtils.clear(context, MTPreferenceKey.COOKIE);
    }

    /**
     * Lazily creates the single shared instance; it is synchronized so concurrent first calls get
     * the same object.
     */
    public static synchronized MTSpider getInstance() {
        if (instance == null) {
            instance = new MTSpider();
        }
        return instance;
    }

    /**
     * Accepts only a cookie that contains token=, acctId= and wmPoiId=. Otherwise it returns
     * without calling the callback, so callers get no result at all for an incomplete cookie.
     */
    public void initCookie(String cookie, InitCookieCallback callback) {
        if (cookie == null || !cookie.contains("token=") || !cookie.contains("acctId=") || !cookie.contains("wmPoiId=")) {
            return;
        }
        // Cookie values hold the session token, so only names are logged
        Log.i(TAG, "initCookie");
        // Expects items separated by "; " as in a Cookie header.
        String[] cookieItems = cookie.split("; ");
        Map<String, String> cookieParams = new HashMap<>();
        if (cookieItems == null) {
            return;
        }
        String token = null;
        String acctId = null;
        String wmPoiId = null;
        for (String itemStr : cookieItems) {
            Log.i(TAG, itemStr.split("=")[0]);
            if (itemStr.startsWith("token=")) {
                // Splitting with a limit of 2 keeps any further = inside the value, so "token=a=b"
                // yields "a=b".
                token = itemStr.split("=", 2)[1];
            }
            // acctId and wmPoiId match anywhere in an item, and a later matching item overwrites
            // an earlier one.
            if (itemStr.contains("acctId=")) {
                acctId = itemStr.split("=", 2)[1];
            }
            if (itemStr.contains("wmPoiId=")) {
                wmPoiId = itemStr.split("=", 2)[1];
            }

            if (itemStr.contains("=")) {
                // The key is the text before the first =, and a repeated name keeps its last
                // value.
                cookieParams.put(itemStr.split("=")[0], itemStr.split("=", 2)[1]);
            }
        }

        MTAppClient.getInstance().initTokenInfo(token, acctId, wmPoiId);
        MTAppClient.getInstance().initCookie(cookie);
        MTAppClient.getInstance().setCookieParams(cookieParams);
        KLog.i(TAG, "cookieParams " + cookieParams.keySet());

        // Saves the cookie before the callback runs, so it is already cached when the caller sees
        // success.
        PreferencesUtils.putString(context, MTPreferenceKey.COOKIE, cookie);

        if (callback != null){
            callback.onResult(true);
        }
    }

    public void startService(Context context) {
        Intent intent = new Intent(context, MTOrderService.class);
        context.startService(intent);
    }

    public void stopService(Context context) {
        Intent intent = new Intent(context, MTOrderService.class);
        context.stopService(intent);
    }
}
