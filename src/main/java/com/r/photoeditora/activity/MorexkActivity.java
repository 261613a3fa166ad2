/*
 * Shows a three-column grid of frames from XKProvider. Tapping a frame opens a single-image picker
 * whose request code encodes which frame was chosen. When the picker returns, onActivityResult
 * takes the first selected image's path. onGetImage turns the request code back into a frame id
 * and starts JigsawActivity with the image and that id.
 */
package com.r.photoeditora.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.r.photoeditora.R;
import com.r.photoeditora.adapter.MoreXiangKuangAdapter;
import com.r.photoeditora.base.BaseActivity;
import com.r.photoeditora.databinding.ActivityMoreBinding;
import com.r.photoeditora.model.ImageBean;
import com.r.photoeditora.model.XKProvider;
import com.r.photoeditora.utils.GlideEngine;

import java.util.ArrayList;
import java.util.List;

import mydemo.activity.JigsawActivity;

public class MorexkActivity extends BaseActivity<ActivityMoreBinding> {
    List<ImageBean> mList;
    /**
     * The list instance the adapter displays; it is refilled in place rather than replaced.
     */
    List<ImageBean> mData = new ArrayList<>();
    @Override
    protected void initEvent() {
        binding.back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    onBackPressed();
            }
        });
    }

    @Override
    protected void initView() {
        binding.moreXk.setLayoutManager(new GridLayoutManager(this,3));
        // The adapter is given mData itself, which is why the later clear/addAll followed by
        // notifyDataSetChanged refreshes the grid.
        MoreXiangKuangAdapter imagebeanAdapter = new MoreXiangKuangAdapter(R.layout.item_xiangkuang, mData);
        binding.moreXk.setAdapter(imagebeanAdapter);
        imagebeanAdapter.notifyDataSetChanged();
        imagebeanAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Grid positions start at 0 and request codes at 1, so tapping the first frame
                // sends code 1. Only codes 1 to 15 are handled, so a sixteenth item (position 15,
                // code 16) hits the default branch and nothing opens.
                xuantu(position + 1);
            }
        });
        imagebeanAdapter.openLoadAnimation(BaseQuickAdapter.SCALEIN);
        imagebeanAdapter.isFirstOnly(false);

        mData.clear();
        mList = XKProvider.getFrameList(this);
        mData.addAll(mList);
        imagebeanAdapter.notifyDataSetChanged();
    }
    /**
     * 选择图片
     */
    private void xuantu(int index) {
        // Starts the gallery in single-select image mode with a camera tile. The frame number is
        // passed as the request code, so it comes back in onActivityResult.
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .loadImageEngine(GlideEngine.getInstance())
                .isCamera(true).imageSpanCount(3).previewImage(false)//是否可预览图片
                .selectionMode(PictureConfig.SINGLE)
                .forResult(index);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every handled code takes the same path; the code matters only later, in onGetImage.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:

                if (resultCode == Activity.RESULT_OK) {
                    // Read only on RESULT_OK, because a cancelled picker returns no selection to
                    // parse.
                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);

                    for (LocalMedia localMedia : selectList) {
                        String path = localMedia.getPath();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // On Android 10 and later the path comes from getAndroidQToPath
                            // instead of getPath.
                            path = localMedia.getAndroidQToPath();
                        }

                        onGetImage(requestCode, path);
                        // Leaves after the first item, since the picker was opened in single mode.
                        break;
                    }

                }


                break;
            default:
                break;
        }
    }
    private void onGetImage(int requestCode, String path) {
        // Maps code n to the string "n" for 1 to 15, which gives the same result as
        // String.valueOf(requestCode) in that range. JigsawActivity gets no second path.
        switch (requestCode) {
            case 1:
                JigsawActivity.start(this, path, null,"1");
                break;
            case 2:
                JigsawActivity.start(this, path, null,"2");
                break;
            case 3:
                JigsawActivity.start(this, path, null,"3");
                break;
            case 4:
                JigsawActivity.start(this, path, null,"4");
                break;
            case 5:
                JigsawActivity.start(this, path, null,"5");
                break;
            case 6:
                JigsawActivity.start(this, path, null,"6");
                break;
            case 7:
                JigsawActivity.start(this, path, null,"7");
                break;
            case 8:
                JigsawActivity.start(this, path, null,"8");
                break;
            case 9:
                JigsawActivity.start(this, path, null,"9");
                break;
            case 10:
                JigsawActivity.start(this, path, null,"10");
                break;
            case 11:
                JigsawActivity.start(this, path, null,"11");
                break;
            case 12:
                JigsawActivity.start(this, path, null,"12");
                break;
            case 13:
                JigsawActivity.start(this, path, null,"13");
                break;
            case 14:
                JigsawActivity.start(this, path, null,"14");
                break;
            case 15:
                JigsawActivity.start(this, path, null,"15");
                break;
            default:
                break;

        }
    }
}
