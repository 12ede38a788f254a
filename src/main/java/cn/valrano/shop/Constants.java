/*
 * Holds the back office's base address and every URL built on it as static fields. setSERVER
 * rebuilds all of them at once, so they always share one host. The static block runs it with the
 * default, so the URLs can be used before init. init swaps in any saved server and any saved
 * takeaway-platform host, and saveSERVER stores and applies a new server at run time.
 */
package cn.valrano.shop;

import android.content.Context;

import cn.valrano.shop.utils.PreferencesUtils;

/**
 * The back office's address and the URLs built on it. The server is a setting: it is read from
 * the preferences at start ({@link #init}) and changed at run time by {@link #saveSERVER}, which
 * rebuilds every URL below.
 */
public class Constants {

    /**
     * Used until a saved or typed server replaces it.
     */
    public static final String DEFAULT_SERVER = "https://merchant-app.example";
    /**
     * Preference key of the chosen server.
     */
    public static final String SERVER_KEY = "server";

    /**
     * Mirrors the build switch so that code reads it from Constants.
     */
    public static final boolean DEBUG_WEBVIEW_ENABLE = BuildConfig.debug_webview_enable;

    /**
     * Never ends in a slash, since setSERVER strips them before storing.
     */
    public static String SERVER = DEFAULT_SERVER;

    /** web page: the order list, where the app starts */
    public static String MERCHANT_ORDERS_URL;
    /** web page: add a printer; %s location, %s name */
    public static String MERCHANT_ADD_PRINTER_URL;
    /** web page: edit a printer config; %s printer_config_no */
    public static String MERCHANT_EDIT_PRINTER_URL;
    /** POST: register this device, answers its uuid */
    public static String MERCHANT_DEVICES_URL;
    /** POST: report an order printed */
    public static String MERCHANT_PRINTED_URL;
    /** POST: descriptors of a USB printer the app does not know */
    public static String UNKNOWN_PRINTERS_URL;
    /** GET: printer configs; %s auth_token, %s selected_shop_no */
    public static String MERCHANT_PRINTER_CONFIGS_URL;
    /** PUT: which device is the main printing device */
    public static String MERCHANT_PRINTING_DEVICE_URL;
    /** PUT: shop settings (auto print) */
    public static String MERCHANT_SETTING_URL;
    /** GET: a new printer name; %s auth_token, %s selected_shop_no, %s kind */
    public static String MERCHANT_NEW_TITLE_URL;
    /** GET: check a printer name; %s auth_token, %s selected_shop_no, %s name */
    public static String MERCHANT_VALIDATE_TITLE_URL;
    /** POST: may this GPRS printer be bound; %s printer number */
    public static String MERCHANT_MAYBIND_PRINTER_URL;
    /** GET: GPRS printer online state; %s printer number, %s auth_token, %s selected_shop_no */
    public static String MERCHANT_STATE_URL;
    /** POST: GPRS printer test page; %s printer number */
    public static String MERCHANT_TEST_URL;
    /** GET: print contents of an order; %s auth_token, %s selected_shop_no, %s order number, %s printer config numbers */
    public static String NUMBER_URL;

    /** the takeaway platform's merchant site: its sign-in page and its order API (MTOrderApi) */
    public static final String DEFAULT_MT_SERVER = "https://e.waimai.meituan.com/";
    /** the takeaway platform's finance site: its bill API (MTFinanceApi) */
    public static final String DEFAULT_MT_FINANCE_SERVER = "https://waimaieapp.meituan.com/";
    /**
     * Preference key of a host serving the takeaway platform's page and both its APIs.
     */
    public static final String MT_SERVER_KEY = "mt_server";

    /** the platform's sign-in page, whose cookie holds the session */
    public static String MT_PAGE_URL = "http://e.waimai.meituan.com/";
    /**
     * setMTServer keeps a trailing slash on both of these.
     */
    public static String MT_SERVER = DEFAULT_MT_SERVER;
    public static String MT_FINANCE_SERVER = DEFAULT_MT_FINANCE_SERVER;

    static {
        // Fills every URL from the default so none is null before init runs.
        setSERVER(DEFAULT_SERVER);
    }

    public static String getSERVER() {
        return SERVER;
    }

    /**
     * Reads the saved server, if any.
     */
    public static void init(Context context) {
        String saved = PreferencesUtils.getString(context, SERVER_KEY);
        // An absent or empty preference keeps the current server.
        if (saved != null && !saved.equals("")) {
            setSERVER(saved);
        }
        String mt = PreferencesUtils.getString(context, MT_SERVER_KEY);
        // The takeaway-platform host is only read here; nothing in this class saves MT_SERVER_KEY.
        if (mt != null && !mt.equals("")) {
            setMTServer(mt);
        }
    }

    /**
     * Points the takeaway platform's page and both its APIs at one host.
     */
    public static void setMTServer(String server) {
        // One slash is added when missing, e.g. a host ending in ":8080" becomes ":8080/"; a value
        // already ending in '/' is kept as it is.
        if (!server.endsWith("/")) {
            server = server + "/";
        }
        // All three share one host, unlike the defaults, which point at two different sites.
        MT_PAGE_URL = server;
        MT_SERVER = server;
        MT_FINANCE_SERVER = server;
    }

    /**
     * Makes server the current one and keeps it for the next start.
     */
    public static void saveSERVER(Context context, String server) {
        // Stores the value as given; the trailing slashes are stripped by setSERVER on every
        // start.
        PreferencesUtils.putString(context, SERVER_KEY, server);
        setSERVER(server);
    }

    public static void setSERVER(String server) {
        // Strips every trailing slash, so a value ending in "//" loses both and each path below is
        // joined with exactly one.
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        SERVER = server;
        // Web pages sit under /merchant and API endpoints under /api/v3/merchant; because every
        // URL is rebuilt here, a server change reaches all of them.
        MERCHANT_ORDERS_URL = server + "/merchant/orders";
        MERCHANT_ADD_PRINTER_URL = server + "/merchant/printer_configs/new?location=%s&title=%s";
        MERCHANT_EDIT_PRINTER_URL = server + "/merchant/printer_configs/%s/edit";
        MERCHANT_DEVICES_URL = server + "/api/v3/merchant/devices.json";
        MERCHANT_PRINTED_URL = server + "/api/v3/merchant/orders/printed.json";
        UNKNOWN_PRINTERS_URL = server + "/api/v3/merchant/unknown_printers.json";
        // The two %s are auth_token and then selected_shop_no, in that order.
        MERCHANT_PRINTER_CONFIGS_URL = server + "/api/v3/merchant/printer_configs.json?auth_token=%s&selected_shop_no=%s";
        MERCHANT_PRINTING_DEVICE_URL = server + "/api/v3/merchant/setting/main_printing_device.json";
        MERCHANT_SETTING_URL = server + "/api/v3/merchant/setting.json";
        MERCHANT_NEW_TITLE_URL = server + "/api/v3/merchant/printer_configs/new_title.json?auth_token=%s&selected_shop_no=%s&kind=%s";
        MERCHANT_VALIDATE_TITLE_URL = server + "/api/v3/merchant/printer_configs/validate_title.json?auth_token=%s&selected_shop_no=%s&title=%s";
        MERCHANT_MAYBIND_PRINTER_URL = server + "/api/v3/merchant/gprs_printers/%s/may_bind.json";
        MERCHANT_STATE_URL = server + "/api/v3/merchant/gprs_printers/%s/state.json?auth_token=%s&selected_shop_no=%s";
        MERCHANT_TEST_URL = server + "/api/v3/merchant/gprs_printers/%s/test.json";
        NUMBER_URL = server + "/api/v3/merchant/orders/print_contents.json?auth_token=%s&selected_shop_no=%s&number=%s&printer_config_nos=%s";
    }
}
