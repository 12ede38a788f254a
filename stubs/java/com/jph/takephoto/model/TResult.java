package com.jph.takephoto.model;

import java.util.ArrayList;

/**
 * Stand-in for the TakePhoto library's result: the images picked.
 */
public class TResult {

    private final ArrayList<TImage> images = new ArrayList<>();

    public ArrayList<TImage> getImages() {
        return images;
    }
}
