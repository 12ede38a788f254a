package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Getui push SDK's entry point. There is no push server here: initialize starts
 * the app's push service, registerPushIntentService names the app's message service, bindAlias /
 * unBindAlias keep the alias, and a run or test delivers a message or an online state with
 * {@link #sendMessage} / {@link #sendOnlineState}, which start the registered message service the
 * way the SDK does.
 */
public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private Context context;
    private Class<? extends GTIntentService> intentService;
    private String alias;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context, Class<?> pushService) {
        this.context = context.getApplicationContext();
        this.context.startService(new Intent(this.context, pushService));
    }

    public synchronized void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        this.context = context.getApplicationContext();
        this.intentService = service;
    }

    /**
     * In this stub the alias is only stored locally and true comes back at once, while the Getui
     * SDK sends the binding to its server and reports the result later.
     */
    public synchronized boolean bindAlias(Context context, String alias, String sn) {
        if (alias == null || alias.isEmpty()) {
            return false;
        }
        this.alias = alias;
        return true;
    }

    public synchronized boolean unBindAlias(Context context, String alias, boolean isSelf, String sn) {
        if (alias == null || !alias.equals(this.alias)) {
            return false;
        }
        this.alias = null;
        return true;
    }

    /**
     * The alias bound now, or null.
     */
    public synchronized String getAlias() {
        return alias;
    }

    /**
     * Delivers a transparent message to the registered message service. Returns the intent that
     * started it, or null when the SDK is not initialized or no service is registered.
     */
    public synchronized Intent sendMessage(String payload) {
        Intent intent = serviceIntent(GTIntentService.KIND_MESSAGE);
        if (intent != null) {
            intent.putExtra(GTIntentService.EXTRA_PAYLOAD, payload.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            context.startService(intent);
        }
        return intent;
    }

    /**
     * Tells the registered message service that the push connection is up or down.
     */
    public synchronized Intent sendOnlineState(boolean online) {
        Intent intent = serviceIntent(GTIntentService.KIND_ONLINE_STATE);
        if (intent != null) {
            intent.putExtra(GTIntentService.EXTRA_ONLINE, online);
            context.startService(intent);
        }
        return intent;
    }

    private Intent serviceIntent(String kind) {
        if (context == null || intentService == null) {
            return null;
        }
        Intent intent = new Intent(context, intentService);
        intent.putExtra(GTIntentService.EXTRA_KIND, kind);
        return intent;
    }
}
