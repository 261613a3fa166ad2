/*
 * Shows the elements that FgktHelper.wgfg returns for one local image as a list, and saves the
 * image of any element the user picks. start() passes the image path and save folder as intent
 * extras. onCreate reads them and calls startRequest, which resolves the folder and sends the
 * request. On success, loadImage parses the JSON off the main thread into Items and hands them to
 * MyAdapter. A save tap in a row goes through the adapter's shared click listener and Callback to
 * onSave, which downloads the image, copies it into the folder and asks the media scanner to index
 * it.
 */
package com.torsavel.alysjlib.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.torsavel.alysjlib.AlysjFileUtil;
import com.torsavel.alysjlib.R;
import com.torsavel.alysjlib.data.AlysjCallback;
import com.torsavel.alysjlib.data.FgktHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlysjFgktWgfgActivity extends AlysjBaseActivity {

    private String imagePath;
    /**
     * Folder that saved images go into; startRequest fills in a default when the extra is empty,
     * and onSave reads it when building the target file.
     */
    private String saveDirPath;
    private MyAdapter adapter;

    /**
     * The extra keys "image_path" and "save_dir_path" must match the keys onCreate reads back.
     */
    public static void start(Context context, String imagePath, String saveDirPath) {
        Intent intent = new Intent(context, AlysjFgktWgfgActivity.class);
        intent.putExtra("image_path", imagePath);
        intent.putExtra("save_dir_path", saveDirPath);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alysj_activity_fgktwgfg);

        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        RecyclerView rv = findViewById(R.id.rv);
        // The adapter reports only save taps; the position is ignored and the tapped Item is saved
        // directly.
        adapter = new MyAdapter(this, new MyAdapter.Callback() {
            @Override
            public void onSelect(int position, Item item) {
                onSave(item);
            }
        });
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        // 20dp below every item, and above the first one as well
        int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, getResources().getDisplayMetrics());
        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.set(0, h, 0, h);
                } else {
                    outRect.set(0, 0, 0, h);
                }
            }
        });

        // startRequest depends on both fields, so it must stay after these reads.
        imagePath = getIntent().getStringExtra("image_path");
        saveDirPath = getIntent().getStringExtra("save_dir_path");

        startRequest();
    }

    private void startRequest() {
        // Without an image path nothing is requested, and the list stays empty.
        if (TextUtils.isEmpty(imagePath)) return;
        if (TextUtils.isEmpty(saveDirPath)) {
            // Falls back to an "Alysj" folder at the root of external storage.
            saveDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Alysj";
        }
        File dir = new File(saveDirPath);
        if (!dir.exists() || !dir.isDirectory()) {
            // mkdirs also creates any missing parent folders.
            dir.mkdirs();
        }

        FgktHelper.wgfg(new File(imagePath), new AlysjCallback() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSucceed(String json) {
                loadImage(json);
            }

            @Override
            public void onFailed(String error) {
                cancelLoading();
                showMessage(error);
            }
        });
    }

    private void loadImage(final String json) {
        // Observable.just(1) only acts as a trigger, so the JSON parsing in map runs on an IO
        // thread and the list arrives on the main thread.
        Observable.just(1)
                .map(new Function<Integer, List<Item>>() {
                    @Override
                    public List<Item> apply(Integer integer) throws Exception {
                        List<Item> list = new ArrayList<>();
                        // Expects {"data":{"elements":[{"name":...,"imageURL":...}]}}. A missing
                        // key throws JSONException, which reaches onError below and shows its
                        // message. An empty elements array gives an empty list.
                        JSONArray array = new JSONObject(json).getJSONObject("data").getJSONArray("elements");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            Item item = new Item();
                            item.name = object.getString("name");
                            item.imageURL = object.getString("imageURL");
                            list.add(item);
                        }
                        return list;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<Item>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(List<Item> list) {
                        cancelLoading();
                        // setData replaces the whole list, so delivering the same result again
                        // does not append duplicates.
                        adapter.setData(list);
                    }

                    @Override
                    public void onError(Throwable e) {
                        cancelLoading();
                        showMessage(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * The download runs in doOnNext on an IO thread because Glide's downloadOnly(...).get() blocks
     * until the file is on disk. The returned File is then copied into saveDirPath, and any
     * exception ends in onError.
     */
    protected void onSave(final Item item) {
        Observable.just(1)
                .doOnNext(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        String[] strings = item.imageURL.split("\\?");
                        String name = strings[0].substring(strings[0].lastIndexOf("/") + 1);
                        String suffix = name.contains(".") ? name.substring(name.lastIndexOf(".")) : "";
                        // Naming by the current time in milliseconds gives each save its own file
                        // unless two saves land in the same millisecond.
                        File file = new File(saveDirPath, System.currentTimeMillis() + suffix);
                        AlysjFileUtil.copy(Glide.with(AlysjFgktWgfgActivity.this).load(item.imageURL).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get(), file);
                        // The scan broadcast asks the media scanner to index the new file so
                        // gallery apps can list it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // onSubscribe runs on the thread that calls subscribe, before the IO work
                        // begins, so the indicator appears immediately.
                        showLoading();
                    }

                    @Override
                    public void onNext(Integer integer) {
                        cancelLoading();
                        // Reached only when doOnNext finished without throwing.
                        showMessage("保存成功");
                    }

                    @Override
                    public void onError(Throwable e) {
                        cancelLoading();
                        showMessage(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Holds one parsed element: the label shown in the row and the image URL that is both
     * displayed and saved.
     */
    public static class Item {
        public String name;
        public String imageURL;
    }

    /**
     * Keeps its own list of items and binds each row to an image loaded by Glide, a name and a
     * save button. Taps on every row go through one shared listener.
     */
    private static class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;
        /**
         * Owned by the adapter; setData copies entries into it rather than keeping the caller's
         * list.
         */
        private List<Item> list = new ArrayList<>();
        private Callback callback;

        public MyAdapter(Context context, Callback callback) {
            this.context = context;
            this.callback = callback;
        }

        public void setData(List<Item> list) {
            this.list.clear();
            this.list.addAll(list);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.alysj_item_fgktwgfg, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolder h = (ViewHolder) holder;
            Item item = list.get(position);
            // Glide clears any earlier request on a recycled ImageView before loading the new URL
            // into it.
            Glide.with(context).load(item.imageURL).into(h.ivImage);
            h.tvName.setText(item.name);
            // The position is stored as a tag so the shared listener can find the row's item. It
            // is refreshed on every bind, which keeps it in step after recycling and after
            // notifyDataSetChanged.
            h.tvSave.setTag(position);
            h.tvSave.setOnClickListener(onClickListener);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivImage;
            TextView tvName;
            TextView tvSave;

            ViewHolder(View itemView) {
                super(itemView);
                ivImage = itemView.findViewById(R.id.iv_image);
                tvSave = itemView.findViewById(R.id.tv_save);
                tvName = itemView.findViewById(R.id.tv_name);
            }
        }

        public interface Callback {
            void onSelect(int position, Item item);
        }

        /**
         * Ignores views without an Integer tag or with an id other than tv_save. Otherwise it
         * passes the tagged position and its item to the callback.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object object = v.getTag();
                if (object instanceof Integer) {
                    int position = (int) object;
                    if (v.getId() == R.id.tv_save) {
                        callback.onSelect(position, list.get(position));
                    }
                }
            }
        };
    }
}
