package com.igexin.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.message.GTTransmitMessage;

/**
 * Stand-in for the Getui SDK's message service base: each intent that {@link PushManager} starts
 * it with is handed to the matching callback.
 */
public abstract class GTIntentService extends IntentService {

    static final String EXTRA_KIND = "gt.kind";
    static final String EXTRA_PAYLOAD = "gt.payload";
    static final String EXTRA_ONLINE = "gt.online";
    static final String KIND_MESSAGE = "message";
    static final String KIND_ONLINE_STATE = "online_state";

    private static int messageCount;

    public GTIntentService() {
        super("GTIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // In this stub only message and online-state intents reach a callback; the Getui service
        // also reports the client id, command results and notification events.
        String kind = intent.getStringExtra(EXTRA_KIND);
        if (KIND_MESSAGE.equals(kind)) {
            GTTransmitMessage message = new GTTransmitMessage("msg-" + (++messageCount),
                    intent.getByteArrayExtra(EXTRA_PAYLOAD));
            onReceiveMessageData(this, message);
        } else if (KIND_ONLINE_STATE.equals(kind)) {
            onReceiveOnlineState(this, intent.getBooleanExtra(EXTRA_ONLINE, false));
        }
    }

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveOnlineState(Context context, boolean online);
}
