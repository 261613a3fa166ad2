/*
 * Runs the app's home screen: a looping image banner, a horizontal list of items, and a row of
 * entry buttons. Each entry opens a gallery picker through xuantu or PicSelector with a request
 * code, and that code is the only thing linking the launch to onActivityResult. Codes 1 to 11 are
 * single-image picks that onGetImage sends to an editing screen. Code 12 is a multi-image pick
 * whose paths go to PosterActivity. onResume and onPause start and pause the banner so it follows
 * the fragment's visible lifetime.
 */
package com.r.photoeditora.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.r.photoeditora.R;
import com.r.photoeditora.activity.MineActivity;
import com.r.photoeditora.activity.MorexkActivity;
import com.r.photoeditora.adapter.XiangKuangAdapter;
import com.r.photoeditora.base.BaseFragment;
import com.r.photoeditora.databinding.FragmentHomeBinding;
import com.r.photoeditora.model.ImageBean;
import com.r.photoeditora.model.XKProvider;
import com.r.photoeditora.utils.ClickUtil;
import com.r.photoeditora.utils.GlideEngine;
import com.r.photoeditora.utils.PicSelector;
import com.torsavel.alysjlib.activity.AlysjRlrtRlljActivity;
import com.torsavel.alysjlib.activity.AlysjRlrtRlmxActivity;
import com.torsavel.alysjlib.activity.AlysjRlrtRlmyActivity;
import com.torsavel.alysjlib.activity.AlysjRlrtRlmzActivity;
import com.zhouwei.mzbanner.holder.MZHolderCreator;
import com.zhouwei.mzbanner.holder.MZViewHolder;

import java.util.ArrayList;
import java.util.List;

import mydemo.activity.JigsawActivity;
import mydemo.pos.PosterActivity;

public class HomeFragment extends BaseFragment<FragmentHomeBinding> {
    /**
     * Drawable ids for the banner pages, shown in this order; initView copies them into the list
     * the banner takes.
     */
    public static final int[] BANNER = {R.mipmap.banner1, R.mipmap.banner2, R.mipmap.banner3};
    /**
     * The list the adapter holds. It is refilled in place and then notified, so the adapter and
     * this field keep sharing one list object.
     */
    List<ImageBean> mData = new ArrayList<>();
    /**
     * The list XKProvider returns. It is copied into mData rather than given to the adapter
     * directly.
     */
    List<ImageBean> mList;
    XiangKuangAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initView() {
        // setPages takes a List, so the int array is boxed one element at a time; each Integer
        // later reaches BannerViewHolder.onBind as its data.
        List<Integer> pages = new ArrayList<>();
        for (int i = 0; i < BANNER.length; i++) {
            pages.add(BANNER[i]);
        }
        binding.banner.setIndicatorVisible(false);
        // The banner calls this creator whenever it needs a page view, so each call returns a new
        // holder.
        binding.banner.setPages(pages, new MZHolderCreator<BannerViewHolder>() {
            @Override
            public BannerViewHolder createViewHolder() {
                return new BannerViewHolder();
            }
        });
        mAdapter = new XiangKuangAdapter(R.layout.item_xiangkuang, mData);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        binding.fgxk.setLayoutManager(linearLayoutManager);
        binding.fgxk.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Adapter positions start at 0 and request codes start at 1, so position 0 becomes
                // code 1, which onGetImage sends to JigsawActivity with "1".
                xuantu(position + 1);
            }
        });
        mAdapter.openLoadAnimation(BaseQuickAdapter.SCALEIN);
        // With false, the scale-in animation replays every time an item comes back on screen, not
        // only the first time.
        mAdapter.isFirstOnly(false);
        // Clearing first stops a second initView from doubling the items, because XKProvider
        // returns the same cached 15 items on every call.
        mData.clear();
        mList = XKProvider.getFrameList(getActivity());
        mData.addAll(mList);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initListener() {
        binding.meizhuang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes 7 to 10 map in onGetImage to the four library editing screens.
                xuantu(7);
            }
        });
        binding.meixing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xuantu(8);
            }
        });
        binding.meiyan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xuantu(9);
            }
        });
        binding.lvjing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xuantu(10);
            }
        });
        binding.mine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MineActivity.class));
            }
        });
        binding.pintu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allows up to 9 images; PicSelector.selectImagehaibao also requires at least 2.
                // Request code 12 takes the multi-image branch of onActivityResult.
                PicSelector.selectImagehaibao(HomeFragment.this, 9, 12);
            }
        });
        binding.meihua.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this entry is throttled; xuantu(11) runs only when isClickAllowed returns
                // true.
                if (ClickUtil.isClickAllowed())
                    xuantu(11);
            }
        });
        binding.xkmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MorexkActivity.class));

            }
        });
    }

    /**
     * Opens the image-only gallery in single-select mode with the camera option shown and preview
     * off. The result comes back to onActivityResult under the same requestCode.
     */
    private void xuantu(int requestCode) {
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .loadImageEngine(GlideEngine.getInstance())
                .isCamera(true)
                .imageSpanCount(3)
                .previewImage(false)
                .selectionMode(PictureConfig.SINGLE)
                .forResult(requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        List<LocalMedia> list;
        String path;
        // Codes 1 to 11 share one branch because each delivers a single image and differs only in
        // the screen onGetImage picks.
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
                // A cancelled or failed pick returns here, before any result list is read.
                if (resultCode != Activity.RESULT_OK) return;
                list = PictureSelector.obtainMultipleResult(data);
                // The break means only the first selected item is used, even if the list holds
                // more.
                for (LocalMedia media : list) {
                    path = media.getPath();
                    // On Android 10 (Q) and later, getAndroidQToPath replaces getPath as the path
                    // passed on.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        path = media.getAndroidQToPath();
                    }
                    onGetImage(requestCode, path);
                    break;
                }
                break;
            case 12:
                // This branch does not check resultCode. It stops only when the returned list is
                // null or empty.
                list = PictureSelector.obtainMultipleResult(data);
                if (list == null || list.size() == 0) {
                    return;
                }
                // The SDK check runs once for the whole list, and paths are added in the order the
                // picker returned them.
                ArrayList<String> arr = new ArrayList<>();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    for (LocalMedia media : list) {
                        arr.add(media.getAndroidQToPath());
                    }
                } else {
                    for (LocalMedia media : list) {
                        arr.add(media.getPath());
                    }
                }
                PosterActivity.show(getActivity(), arr);
                break;

        }
    }

    /**
     * Starts the screen for a request code. Codes 1 to 6 all open JigsawActivity and pass the code
     * as a string. Codes 9 and 11 open the same activity with "1" and "2". Any other code starts
     * nothing.
     */
    private void onGetImage(int requestCode, String path) {
        switch (requestCode) {
            case 1:
                JigsawActivity.start(getActivity(), path, null, "1");
                break;
            case 2:
                JigsawActivity.start(getActivity(), path, null, "2");
                break;
            case 3:
                JigsawActivity.start(getActivity(), path, null, "3");
                break;
            case 4:
                JigsawActivity.start(getActivity(), path, null, "4");
                break;
            case 5:
                JigsawActivity.start(getActivity(), path, null, "5");
                break;
            case 6:
                JigsawActivity.start(getActivity(), path, null, "6");
                break;
            case 7:

                AlysjRlrtRlmzActivity.start(getActivity(), path, null);
                break;
            case 8:
                AlysjRlrtRlmxActivity.start(getActivity(), path, null);
                break;
            case 9:
                AlysjRlrtRlmyActivity.start(getActivity(), path, null, "1");
                break;
            case 10:
                AlysjRlrtRlljActivity.start(getActivity(), path, null);
                break;
            case 11:

                AlysjRlrtRlmyActivity.start(getActivity(), path, null, "2");
                break;
        }
    }

    /**
     * Makes one banner page. createView must run before onBind on the same holder, because onBind
     * uses the ImageView that createView saves.
     */
    public static class BannerViewHolder implements MZViewHolder<Integer> {

        private ImageView mImageView;

        @Override
        public View createView(Context context) {
            // Inflated with no parent, so the banner attaches the returned view itself.
            View view = LayoutInflater.from(context).inflate(R.layout.item_banner, null);
            mImageView = view.findViewById(R.id.banner_image);
            return view;
        }

        @Override
        public void onBind(Context context, int position, Integer data) {
            mImageView.setImageResource(data);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the banner while the fragment is not in the foreground; onResume starts it again.
        binding.banner.pause();
    }


    @Override
    public void onResume() {
        super.onResume();
        binding.banner.start();
    }
}
