package cn.valrano.shop;

import com.igexin.sdk.PushService;

/**
 * The app's own push connection service (the push SDK runs in it).
 */
public class CorePushService extends PushService {
}
