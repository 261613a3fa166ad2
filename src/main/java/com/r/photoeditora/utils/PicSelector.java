/*
 * Wraps the PictureSelector builder in four gallery launches: two image pickers started from a
 * Fragment, one image picker started from an Activity, and one video picker. Each result comes
 * back to the caller's onActivityResult under the requestCode given here. The image pickers use
 * the same settings except for the host type, the minimum number of images, and whether the click
 * sound is on.
 */
package com.r.photoeditora.utils;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.r.photoeditora.R;

public class PicSelector {
    /**
     * Image picker for a Fragment that needs at least 1 image and at most maxSelect. The camera
     * entry is hidden and compression is off.
     */
    public static void selectImage(Fragment fragment, int maxSelect, int requestCode) {
        // maxSelect above 1 switches to multi-select; 1 or less gives single-select, for example
        // maxSelect 9 gives MULTIPLE.
        int selectMode = maxSelect > 1 ? PictureConfig.MULTIPLE : PictureConfig.SINGLE;
        // Grid of 4 columns with thumbnails at 160×160 and GIFs excluded. selectionMedia(null)
        // means no items start out selected.
        PictureSelector.create(fragment)
                .openGallery(PictureMimeType.ofImage())
                .theme(R.style.picture_default_style)
                .maxSelectNum(maxSelect)
                .minSelectNum(1)
                .imageSpanCount(4)
                .loadImageEngine(GlideEngine.getInstance())
                .selectionMode(selectMode)
                .previewImage(true)
                .previewVideo(true)
                .enablePreviewAudio(true)
                .isCamera(false)
                .isZoomAnim(true)
                .enableCrop(false)
                .compress(false)
                .synOrAsy(true)
                .glideOverride(160, 160)
                .withAspectRatio(16, 9)
                .hideBottomControls(true)
                .isGif(false)
                .freeStyleCropEnabled(true)
                .circleDimmedLayer(false)
                .showCropFrame(true)
                .showCropGrid(true)
                .openClickSound(false)
                .selectionMedia(null)
                .minimumCompressSize(100)
                .forResult(requestCode);
    }
    /**
     * The same picker as the Fragment selectImage, except that the minimum is 2 images.
     * HomeFragment uses it with maxSelect 9 and request code 12.
     */
    public static void selectImagehaibao(Fragment fragment, int maxSelect, int requestCode) {
        int selectMode = maxSelect > 1 ? PictureConfig.MULTIPLE : PictureConfig.SINGLE;
        PictureSelector.create(fragment)
                .openGallery(PictureMimeType.ofImage())
                .theme(R.style.picture_default_style)
                .maxSelectNum(maxSelect)
                .minSelectNum(2)
                .imageSpanCount(4)
                .loadImageEngine(GlideEngine.getInstance())
                .selectionMode(selectMode)
                .previewImage(true)
                .previewVideo(true)
                .enablePreviewAudio(true)
                .isCamera(false)
                .isZoomAnim(true)
                .enableCrop(false)
                .compress(false)
                .synOrAsy(true)
                .glideOverride(160, 160)
                .withAspectRatio(16, 9)
                .hideBottomControls(true)
                .isGif(false)
                .freeStyleCropEnabled(true)
                .circleDimmedLayer(false)
                .showCropFrame(true)
                .showCropGrid(true)
                .openClickSound(false)
                .selectionMedia(null)
                .minimumCompressSize(100)
                .forResult(requestCode);
    }
    /**
     * Activity-hosted image picker with a minimum of 1 image. Unlike the Fragment versions, it
     * turns the click sound on.
     */
    public static void selectImage(Activity activity, int maxSelect, int requestCode) {
        int selectMode = maxSelect > 1 ? PictureConfig.MULTIPLE : PictureConfig.SINGLE;
        PictureSelector.create(activity)
                .openGallery(PictureMimeType.ofImage())
                .theme(R.style.picture_default_style)
                .maxSelectNum(maxSelect)
                .minSelectNum(1)
                .imageSpanCount(4)
                .loadImageEngine(GlideEngine.getInstance())
                .selectionMode(selectMode)
                .previewImage(true)
                .previewVideo(true)
                .enablePreviewAudio(true)
                .isCamera(false)
                .isZoomAnim(true)
                .enableCrop(false)
                .compress(false)
                .synOrAsy(true)
                .glideOverride(160, 160)
                .withAspectRatio(16, 9)
                .hideBottomControls(true)
                .isGif(false)
                .freeStyleCropEnabled(true)
                .circleDimmedLayer(false)
                .showCropFrame(true)
                .showCropGrid(true)
                .openClickSound(true)
                .selectionMedia(null)
                .minimumCompressSize(100)
                .forResult(requestCode);
    }

    /**
     * Video picker that is always in multi-select mode, whatever maxSelect is, with the camera
     * entry and click sound on. It uses the library's default theme and grid instead of the app
     * style.
     */
    public static void selectVideo(Activity activity, int maxSelect, int requestCode){
        PictureSelector.create(activity)
                .openGallery(PictureMimeType.ofVideo())
                .selectionMode(PictureConfig.MULTIPLE)
                .loadImageEngine(GlideEngine.getInstance())
                .previewImage(true)
                .maxSelectNum(maxSelect)
                .isGif(false)
                .isCamera(true)
                .openClickSound(true)
                .forResult(requestCode);
    }
}
