/*
 * Binds each ImageBean in the list to one row, showing the bean's url as the row text and an image
 * picked by the row's position rather than by the bean. The positions cycle through fifteen button
 * mipmaps. getItemCount is overridden to report fifteen rows whatever the size of the data list.
 */
package com.r.photoeditora.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.r.photoeditora.R;
import com.r.photoeditora.model.ImageBean;

import java.util.List;

public class MoreXiangKuangAdapter extends BaseQuickAdapter<ImageBean, BaseViewHolder> {

    public MoreXiangKuangAdapter(int layoutResId, List<ImageBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, ImageBean imageBean) {
        // The image comes from getAdapterPosition and not from the bean. Reordering the beans
        // moves their text but leaves each row's picture in place.
        baseViewHolder.setText(R.id.xk__text, imageBean.getUrl()).setImageResource(R.id.xk_img,getImage(baseViewHolder.getAdapterPosition()));
    }

    /**
     * Maps a position to a drawable with i % 15, so position 16 gives 16 % 15 = 1 and picks
     * btn_img_2. A negative position such as -1 gives -1 % 15 = -1, which matches no case, so the
     * method returns 0.
     */
    private int getImage(int i) {
        int img = 0;
        switch (i % 15) {
            case 0:
                img = R.mipmap.btn_img_1;
                break;
            case 1:
                img = R.mipmap.btn_img_2;
                break;
            case 2:
                img = R.mipmap.btn_img_3;
                break;
            case 3:
                img = R.mipmap.btn_img_4;
                break;
            case 4:
                img = R.mipmap.btn_img_5;
                break;
            case 5:
                img = R.mipmap.btn_img_6;
                break;
            case 6:
                img = R.mipmap.btn_img_7;
                break;
            case 7:
                img = R.mipmap.btn_img_8;
                break;
            case 8:
                img = R.mipmap.btn_img_9;
                break;
            case 9:
                img = R.mipmap.btn_img_10;
                break;
            case 10:
                img = R.mipmap.btn_img_11;
                break;
            case 11:
                img = R.mipmap.btn_img_12;
                break;
            case 12:
                img = R.mipmap.btn_img_13;
                break;
            case 13:
                img = R.mipmap.btn_img_14;
                break;
            case 14:
                img = R.mipmap.btn_img_15;
                break;
        }
        return img;
    }

    /**
     * Reports exactly fifteen rows regardless of the data list, one for each case handled in
     * getImage.
     */
    @Override
    public int getItemCount() {
        return 15;
    }
}
