// Stand-in for PictureSelector v2 (com.luck.picture.lib), which no registry serves. Only the
// members this project calls, written from its callers.
package com.luck.picture.lib.config;

/** Media kinds for {@code PictureSelector.openGallery(int)}. */
public final class PictureMimeType {
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_VIDEO = 2;

    private PictureMimeType() {
    }

    /** Pictures: the system picker is asked for image/*, the camera for a still photo. */
    public static int ofImage() {
        return TYPE_IMAGE;
    }

    /** Videos: the system picker is asked for video/*, the camera for a recording. */
    public static int ofVideo() {
        return TYPE_VIDEO;
    }
}
