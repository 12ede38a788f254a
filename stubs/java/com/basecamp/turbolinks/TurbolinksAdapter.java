package com.basecamp.turbolinks;

/**
 * Stand-in for the Turbolinks Android library: the callbacks a session gives the activity that
 * shows its pages.
 */
public interface TurbolinksAdapter {
    void onPageFinished();

    void onReceivedError(int errorCode);

    void pageInvalidated();

    void requestFailedWithStatusCode(int statusCode);

    void visitCompleted();

    void visitProposedToLocationWithAction(String location, String action);
}
