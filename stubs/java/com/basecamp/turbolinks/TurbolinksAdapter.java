package com.basecamp.turbolinks;

/**
 * Stand-in for the Turbolinks Android library: the callbacks a session gives the activity that
 * shows its pages. {@link TurbolinksSession} calls them from its WebView's client events.
 */
public interface TurbolinksAdapter {
    /** the WebView finished loading the visited page */
    void onPageFinished();

    /** the page could not be loaded (a WebViewClient error code) */
    void onReceivedError(int errorCode);

    /** the page shown was reloaded in place: what the activity shows is out of date */
    void pageInvalidated();

    /** the server answered the page's request with an HTTP error status */
    void requestFailedWithStatusCode(int statusCode);

    /** a visit has been shown completely */
    void visitCompleted();

    /** the page wants to go to another location (a link, a script's navigation); action "advance" */
    void visitProposedToLocationWithAction(String location, String action);
}
