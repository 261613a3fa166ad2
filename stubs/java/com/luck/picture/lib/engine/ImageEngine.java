// Stand-in for PictureSelector v2 (com.luck.picture.lib), which no registry serves. Only the
// members this project calls, written from its callers.
package com.luck.picture.lib.engine;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.NonNull;

/** Loads pictures for the picker; an app supplies one built on its image library. */
public interface ImageEngine {
    /** Shows the picture at {@code url} (a path, file:// or content:// uri) in {@code imageView}. */
    void loadImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView);
}
