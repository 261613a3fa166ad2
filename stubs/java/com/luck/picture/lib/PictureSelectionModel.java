// Stand-in for PictureSelector v2 (com.luck.picture.lib), which no registry serves. Only the
// members this project calls, written from its callers.
package com.luck.picture.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.List;

/**
 * Settings of one picker request. The ones the system picker can honour are kept: media kind,
 * selection mode, min/max count, camera. The in-app gallery's looks (theme, grid, preview,
 * zoom, crop, compress, gif, sound, ...) have no counterpart in the system picker; they are accepted
 * and have no effect.
 */
public class PictureSelectionModel {

    private final PictureSelector selector;
    private final boolean video;
    private int selectionMode = PictureConfig.MULTIPLE;
    private int minSelectNum = 0;
    private int maxSelectNum = 9;
    private boolean camera = false;
    private int themeId;
    private ImageEngine imageEngine;

    PictureSelectionModel(PictureSelector selector, int mimeType) {
        this.selector = selector;
        this.video = mimeType == PictureMimeType.ofVideo();
    }

    public PictureSelectionModel theme(int themeStyleId) {
        this.themeId = themeStyleId;
        return this;
    }

    public PictureSelectionModel maxSelectNum(int maxSelectNum) {
        this.maxSelectNum = maxSelectNum;
        return this;
    }

    public PictureSelectionModel minSelectNum(int minSelectNum) {
        this.minSelectNum = minSelectNum;
        return this;
    }

    /** {@link PictureConfig#SINGLE} or {@link PictureConfig#MULTIPLE}. */
    public PictureSelectionModel selectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
        return this;
    }

    /** Also offers the camera next to the picker. */
    public PictureSelectionModel isCamera(boolean camera) {
        this.camera = camera;
        return this;
    }

    public PictureSelectionModel isGif(boolean gif) {
        return this;
    }

    public PictureSelectionModel loadImageEngine(ImageEngine engine) {
        this.imageEngine = engine;
        return this;
    }

    public PictureSelectionModel imageSpanCount(int spanCount) {
        return this;
    }

    public PictureSelectionModel previewImage(boolean enable) {
        return this;
    }

    public PictureSelectionModel previewVideo(boolean enable) {
        return this;
    }

    public PictureSelectionModel enablePreviewAudio(boolean enable) {
        return this;
    }

    public PictureSelectionModel isZoomAnim(boolean zoomAnim) {
        return this;
    }

    public PictureSelectionModel enableCrop(boolean enableCrop) {
        return this;
    }

    public PictureSelectionModel compress(boolean compress) {
        return this;
    }

    public PictureSelectionModel synOrAsy(boolean synchronous) {
        return this;
    }

    public PictureSelectionModel glideOverride(int width, int height) {
        return this;
    }

    public PictureSelectionModel withAspectRatio(int aspectRatioX, int aspectRatioY) {
        return this;
    }

    public PictureSelectionModel hideBottomControls(boolean hide) {
        return this;
    }

    public PictureSelectionModel freeStyleCropEnabled(boolean freeStyle) {
        return this;
    }

    public PictureSelectionModel circleDimmedLayer(boolean circle) {
        return this;
    }

    public PictureSelectionModel showCropFrame(boolean show) {
        return this;
    }

    public PictureSelectionModel showCropGrid(boolean show) {
        return this;
    }

    public PictureSelectionModel openClickSound(boolean open) {
        return this;
    }

    /** Items already chosen (may be null); the system picker cannot show a preselection. */
    public PictureSelectionModel selectionMedia(List<LocalMedia> selected) {
        return this;
    }

    public PictureSelectionModel minimumCompressSize(int kb) {
        return this;
    }

    /**
     * Opens the system picker (ACTION_GET_CONTENT for image/* or video/*, several items in
     * MULTIPLE mode) or, with the camera on, a chooser offering that picker and the camera
     * (EXTRA_INITIAL_INTENTS: ACTION_IMAGE_CAPTURE / ACTION_VIDEO_CAPTURE with EXTRA_OUTPUT to a
     * new file in the app's cache). The result comes back to the caller's onActivityResult under
     * requestCode.
     */
    public void forResult(int requestCode) {
        Context context = selector.context();
        boolean single = selectionMode != PictureConfig.MULTIPLE;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType(video ? "video/*" : "image/*");
        if (!single) {
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        Intent launch = pick;
        File cameraFile = null;
        Uri cameraUri = null;
        if (camera) {
            File dir = new File(context.getCacheDir(), PictureSelector.CACHE_DIR);
            dir.mkdirs();
            cameraFile = new File(dir, "camera_" + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
            Intent capture = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                // The app's FileProvider (@xml/picture_file_paths): a file:// uri may not leave the app.
                cameraUri = FileProvider.getUriForFile(context, context.getPackageName() + ".picture.fileprovider", cameraFile);
                capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (IllegalArgumentException outsideProviderPaths) {
                // The provider keeps the first cache folder it saw; a later one (a new test's) is
                // outside it. The camera is then offered without an output file.
            }
            launch = Intent.createChooser(pick, video ? "选择视频" : "选择图片");
            launch.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
        }
        int max = single ? 1 : Math.max(1, maxSelectNum);
        int min = Math.min(Math.max(0, minSelectNum), max);
        selector.startForResult(launch, requestCode,
                new PictureSelector.Request(video, selectionMode, min, max, cameraFile, cameraUri));
    }
}
