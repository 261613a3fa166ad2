// Stand-in for PictureSelector v2 (com.luck.picture.lib), which no registry serves. Only the
// members this project calls, written from its callers.
package com.luck.picture.lib.entity;

/**
 * One picked item. Both paths name the same readable local file: a file the picker handed over
 * as a path, or the app-cache copy of content that only a content resolver could read.
 */
public class LocalMedia {
    private final String path;

    public LocalMedia(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getAndroidQToPath() {
        return path;
    }

    @Override
    public String toString() {
        return "LocalMedia{" + path + "}";
    }
}
