package com.jph.takephoto.app;

import android.content.Intent;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.model.TakePhotoOptions;

/**
 * Stand-in for the TakePhoto library's picker: picks an image from the gallery through the
 * system picker and hands it back compressed to the configured size.
 */
public interface TakePhoto {

    /** opens the system's image picker; the result comes back through the activity's onActivityResult */
    void onPickFromGallery();

    /** compress picked images with this configuration; this stand-in shows no progress dialog */
    void onEnableCompress(CompressConfig config, boolean showCompressDialog);

    void setTakePhotoOptions(TakePhotoOptions options);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    interface TakeResultListener {
        void takeSuccess(TResult result);

        void takeFail(TResult result, String msg);

        void takeCancel();
    }
}
