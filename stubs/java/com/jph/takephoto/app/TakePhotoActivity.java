package com.jph.takephoto.app;

import android.app.Activity;

/**
 * Stand-in for the TakePhoto library's activity base (picks and compresses photos).
 */
public class TakePhotoActivity extends Activity {
}
