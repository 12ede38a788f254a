package cn.valrano.shop.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import cn.valrano.shop.utils.AndroidUtils;

/**
 * Each subclass goes foreground on creation, described by getServiceDesc. onBind returns null, so
 * these services cannot be bound.
 */
public abstract class BaseService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        AndroidUtils.serviceOnCreateStartForeground(this, getServiceDesc());
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    protected abstract String getServiceDesc();
}
