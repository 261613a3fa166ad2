/*
 * Uses the same row binding as the fifteen-row variant, but with six rows. Each row shows the
 * bean's url as text and an image chosen by position from the first six button mipmaps.
 */
package com.r.photoeditora.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.r.photoeditora.R;
import com.r.photoeditora.model.ImageBean;

import java.util.List;

public class XiangKuangAdapter extends BaseQuickAdapter<ImageBean, BaseViewHolder> {

    public XiangKuangAdapter(int layoutResId, List<ImageBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, ImageBean imageBean) {
        baseViewHolder.setText(R.id.xk__text, imageBean.getUrl()).setImageResource(R.id.xk_img,getImage(baseViewHolder.getAdapterPosition()));
    }

    /**
     * Cycles six images with i % 6, so position 7 gives 1 and picks btn_img_2. A position with no
     * matching case, such as a negative one, returns 0.
     */
    private int getImage(int i) {
        int img = 0;
        switch (i % 6) {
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
        }
        return img;
    }

    /**
     * Reports six rows regardless of the data list, one for each case in getImage.
     */
    @Override
    public int getItemCount() {
        return 6;
    }
}
