// Stand-in for EasyImgCompress (com.zs.easy.imgcompress), which no registry serves. Only the
// members this project calls, written from its callers.
package com.zs.easy.imgcompress.listener;

import java.io.File;

/** Hears one picture's compression; every call comes on the main thread. */
public interface OnCompressSinglePicListener {
    void onStart();

    void onSuccess(File file);

    void onError(String error);
}
