package com.jph.takephoto.model;

/**
 * Stand-in for the TakePhoto library's picker options; the app sets none, so the defaults
 * (the system picker) apply.
 */
public class TakePhotoOptions {

    public static class Builder {
        public TakePhotoOptions create() {
            return new TakePhotoOptions();
        }
    }
}
