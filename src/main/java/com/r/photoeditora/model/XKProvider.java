/*
 * Builds, on first call, a list of 15 ImageBean items that all share the same url string, and
 * keeps it in a static field. Later calls return that same list object, so any change made by one
 * caller is seen by every other caller. The context is used only on the first call.
 */
package com.r.photoeditora.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class XKProvider {
    private static List<ImageBean> mFrameList ;
    public static List<ImageBean> getFrameList(Context context){
        // Once the list exists, the context argument is not used again.
        if (mFrameList!=null)
        return mFrameList;
        mFrameList = new ArrayList<>();
        context.getResources();
        // Each item gets the same url string. The number of items added here sets how many entries
        // HomeFragment's horizontal list shows.
        ImageBean frame0 = new ImageBean();
        frame0.setUrl("制作");
        mFrameList.add(frame0);
        ImageBean frame1 = new ImageBean();
        frame1.setUrl("制作");
        mFrameList.add(frame1);
        ImageBean frame2 = new ImageBean();
        frame2.setUrl("制作");
        mFrameList.add(frame2);
        ImageBean frame3 = new ImageBean();
        frame3.setUrl("制作");
        mFrameList.add(frame3);
        ImageBean frame4 = new ImageBean();
        frame4.setUrl("制作");
        mFrameList.add(frame4);
        ImageBean frame5 = new ImageBean();
        frame5.setUrl("制作");
        mFrameList.add(frame5);
        ImageBean frame6 = new ImageBean();
        frame6.setUrl("制作");
        mFrameList.add(frame6);
        ImageBean frame7 = new ImageBean();
        frame7.setUrl("制作");
        mFrameList.add(frame7);
        ImageBean frame8 = new ImageBean();
        frame8.setUrl("制作");
        mFrameList.add(frame8);
        ImageBean frame9 = new ImageBean();
        frame9.setUrl("制作");
        mFrameList.add(frame9);
        ImageBean frame10 = new ImageBean();
        frame10.setUrl("制作");
        mFrameList.add(frame10);
        ImageBean frame11 = new ImageBean();
        frame11.setUrl("制作");
        mFrameList.add(frame11);
        ImageBean frame12 = new ImageBean();
        frame12.setUrl("制作");
        mFrameList.add(frame12);
        ImageBean frame13 = new ImageBean();
        frame13.setUrl("制作");
        mFrameList.add(frame13);
        ImageBean frame14= new ImageBean();
        frame14.setUrl("制作");
        mFrameList.add(frame14);
        return mFrameList;
    }
}
