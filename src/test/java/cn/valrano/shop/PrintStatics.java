package cn.valrano.shop;

import cn.valrano.shop.Cache.CacheArrayList;
import cn.valrano.shop.database.DataBaseOpenHelper;
import cn.valrano.shop.networkprinter.NetworkPrintChengbaoService;
import cn.valrano.shop.utils.FileUtils;
import cn.valrano.shop.utils.SoundMediaPlayer;
import cn.valrano.shop.utils.VoiceUtils;

import java.lang.reflect.Field;

/**
 * The printing tests' statics that outlive a test in this JVM (singletons holding an earlier
 * test's Application, caches, the uuid file): put back as a fresh start has them.
 */
final class PrintStatics {

    private PrintStatics() {
    }

    static void reset() throws Exception {
        DataBaseOpenHelper db = (DataBaseOpenHelper) set(DataBaseOpenHelper.class, "instance", null);
        if (db != null) {
            db.close();
        }
        set(PrintOpera.class, "mPrintOpera", null);
        set(SoundMediaPlayer.class, "mInstance", null);
        set(VoiceUtils.class, "mInstance", null);
        PrintOpera.printTime = 0;
        FileOutputStyle.printtasklist.clear();
        CacheArrayList.getmServerMap().clear();
        CacheArrayList.getmConnectedlist().clear();
        CacheArrayList.getmDisConnectedList().clear();
        CacheArrayList.setmCallBack(null);
        NetworkPrintChengbaoService.mConnectedIpMap.clear();
        PrintSettingActivity.USB_CONNECTED_STATUS = 1;
        DemoIntentService.isOnline = false;
        BaseActivity.activity = null;
        BaseActivity.isActive = true;
        FileUtils.deleteUUID();
    }

    /** Sets a static field, returning its old value. */
    private static Object set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }
}
