package cn.valrano.shop;

/**
 * Build-time switches of this (debug) build.
 */
public final class BuildConfig {
    /**
     * Shows the debug entries (server switch, test screen) and enables WebView debugging.
     */
    public static final boolean debug_webview_enable = true;
}
