package com.jph.takephoto.compress;

/**
 * Stand-in for the TakePhoto library's compression settings: the largest file size in bytes,
 * the largest side in pixels, and whether the uncompressed copy is kept.
 */
public class CompressConfig {

    /**
     * In this stub an unset size or side stays 0, which TakePhotoImpl treats as no limit; the
     * library's config starts with real size and side limits.
     */
    private int maxSize;
    private int maxPixel;
    private boolean enableReserveRaw = true;

    public int getMaxSize() {
        return maxSize;
    }

    public int getMaxPixel() {
        return maxPixel;
    }

    public boolean isEnableReserveRaw() {
        return enableReserveRaw;
    }

    public static class Builder {
        private final CompressConfig config = new CompressConfig();

        public Builder setMaxSize(int maxSize) {
            config.maxSize = maxSize;
            return this;
        }

        public Builder setMaxPixel(int maxPixel) {
            config.maxPixel = maxPixel;
            return this;
        }

        public Builder enableReserveRaw(boolean enableReserveRaw) {
            config.enableReserveRaw = enableReserveRaw;
            return this;
        }

        public CompressConfig create() {
            return config;
        }
    }
}
