// Stand-in for PictureSelector v2 (com.luck.picture.lib), which no registry serves. Only the
// members this project calls, written from its callers.
package com.luck.picture.lib.config;

/** Selection modes for {@code PictureSelectionModel.selectionMode(int)}. */
public final class PictureConfig {
    /** One item is returned. */
    public static final int SINGLE = 1;
    /** Several items may be returned, between minSelectNum and maxSelectNum. */
    public static final int MULTIPLE = 2;

    private PictureConfig() {
    }
}
