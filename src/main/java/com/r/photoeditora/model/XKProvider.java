package com.r.photoeditora.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the list that backs the frame row on the home screen.
 */
public class XKProvider {
    private static List<ImageBean> mDataYfList ;
    /**
     * Lazily builds the list once and caches it in a static field. Later calls return the same
     * instance and ignore context, so a change made by any caller is seen by all. On the first
     * call, context must not be null.
     */
    public static List<ImageBean> getDataYfList(Context context){
        if (mDataYfList!=null)
        return mDataYfList;
        mDataYfList = new ArrayList<>();
        context.getResources();
        // Fifteen entries (0 to 14), all with the same label; their order gives the item
        // positions.
        ImageBean YfBean0 = new ImageBean();
        YfBean0.setUrl("制作");
        mDataYfList.add(YfBean0);
        ImageBean YfBean1 = new ImageBean();
        YfBean1.setUrl("制作");
        mDataYfList.add(YfBean1);
        ImageBean YfBean2 = new ImageBean();
        YfBean2.setUrl("制作");
        mDataYfList.add(YfBean2);
        ImageBean YfBean3 = new ImageBean();
        YfBean3.setUrl("制作");
        mDataYfList.add(YfBean3);
        ImageBean YfBean4 = new ImageBean();
        YfBean4.setUrl("制作");
        mDataYfList.add(YfBean4);
        ImageBean YfBean5 = new ImageBean();
        YfBean5.setUrl("制作");
        mDataYfList.add(YfBean5);
        ImageBean YfBean6 = new ImageBean();
        YfBean6.setUrl("制作");
        mDataYfList.add(YfBean6);
        ImageBean YfBean7 = new ImageBean();
        YfBean7.setUrl("制作");
        mDataYfList.add(YfBean7);
        ImageBean YfBean8 = new ImageBean();
        YfBean8.setUrl("制作");
        mDataYfList.add(YfBean8);
        ImageBean YfBean9 = new ImageBean();
        YfBean9.setUrl("制作");
        mDataYfList.add(YfBean9);
        ImageBean YfBean10 = new ImageBean();
        YfBean10.setUrl("制作");
        mDataYfList.add(YfBean10);
        ImageBean YfBean11 = new ImageBean();
        YfBean11.setUrl("制作");
        mDataYfList.add(YfBean11);
        ImageBean YfBean12 = new ImageBean();
        YfBean12.setUrl("制作");
        mDataYfList.add(YfBean12);
        ImageBean YfBean13 = new ImageBean();
        YfBean13.setUrl("制作");
        mDataYfList.add(YfBean13);
        ImageBean YfBean14= new ImageBean();
        YfBean14.setUrl("制作");
        mDataYfList.add(YfBean14);
        return mDataYfList;
    }
}
