/*
 * Sends a local picture to TxscHelper.zngt, which returns a list of scored boxes. Each box is cut
 * out of the picture, and the pieces are listed with their scores. Tapping save on a row writes
 * that piece as a JPEG into the save directory. Control runs from onCreate to startRequest. On
 * success, loadImage crops the pieces on the io scheduler and hands the list to the adapter. The
 * adapter's callback then sends the chosen Item to onSave, which writes the file through
 * saveBitmap. Loading is shown at the request start and stays up until the pieces are listed or an
 * error is shown.
 */
package com.torsavel.alysjlib.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.torsavel.alysjlib.R;
import com.torsavel.alysjlib.data.AlysjCallback;
import com.torsavel.alysjlib.data.TxscHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlysjTxscZngtActivity extends AlysjBaseActivity {
    private String imagePath;
    private String saveDirPath;
    private MyAdapter adapter;

    /**
     * The extra keys here must match the ones onCreate reads.
     */
    public static void start(Context context, String imagePath, String saveDirPath) {
        Intent intent = new Intent(context, AlysjTxscZngtActivity.class);
        intent.putExtra("image_path", imagePath);
        intent.putExtra("save_dir_path", saveDirPath);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alysj_activity_txsczngt);
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        RecyclerView rv = findViewById(R.id.rv);
        // A tap on a row's save button is forwarded straight to onSave with that row's Item.
        adapter = new MyAdapter(this, new MyAdapter.Callback() {
            @Override
            public void onSelect(int position, Item item) {
                onSave(item);
            }
        });
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
        // 20 dp is converted to pixels. The first row gets space above and below, and every other
        // row only below, so every gap is 20 dp.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.set(0, px, 0, px);
                } else {
                    outRect.set(0, 0, 0, px);
                }
            }
        });


        imagePath = getIntent().getStringExtra("image_path");
        saveDirPath = getIntent().getStringExtra("save_dir_path");

        // The request starts as soon as the screen is created. There is no retry, so a failure
        // leaves the list empty.
        startRequest();
    }

    private void startRequest() {
        // With no picture path nothing is requested and the list stays empty. A missing save
        // directory falls back to an "Alysj" folder under external storage, which is created here
        // for onSave.
        if (TextUtils.isEmpty(imagePath)) return;
        if (TextUtils.isEmpty(saveDirPath)) {
            saveDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Alysj";
        }
        File dirFile = new File(saveDirPath);
        if (!dirFile.exists() || !dirFile.isDirectory()) dirFile.mkdirs();

        // The argument 5 is passed through unchanged to TxscHelper.zngt.
        TxscHelper.zngt(new File(imagePath), 5, new AlysjCallback() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSucceed(String data) {
                // Loading is not cancelled here, so it also covers the cropping done in loadImage.
                loadImage(data);
            }

            @Override
            public void onFailed(String msg) {
                cancelLoading();
                showMessage(msg);
            }
        });
    }

    private void loadImage(String data) {
        Observable.just(1)
                .map(new Function<Integer, List<Item>>() {
                    @Override
                    public List<Item> apply(Integer integer) throws Exception {
                        // The picture is decoded again from disk on the io thread. Only this call
                        // holds the decoded source.
                        Bitmap source = BitmapFactory.decodeFile(imagePath);
                        List<Item> lastList = new ArrayList<>();
                        // The reply must have the form
                        // {"data":{"elements":[{minX,minY,maxX,maxY,score},...]}}. Any missing key
                        // throws, and the error reaches onError as a message.
                        JSONArray array = new JSONObject(data).getJSONObject("data").getJSONArray("elements");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jo = array.getJSONObject(i);
                            Item item = new Item();
                            item.maxX = jo.getInt("maxX");
                            item.maxY = jo.getInt("maxY");
                            item.minX = jo.getInt("minX");
                            item.minY = jo.getInt("minY");
                            item.score = jo.getDouble("score");
                            // The size comes from the box: minX 10 and maxX 110 give a piece 100
                            // px wide. A box that reaches past the picture or has no area makes
                            // createBitmap throw, which fails the whole list.
                            item.bitmap = Bitmap.createBitmap(source, item.minX, item.minY,
                                    item.maxX - item.minX, item.maxY - item.minY);
                            // A box over the whole picture gets the source itself back; it is
                            // copied so that recycling the source below leaves the piece usable.
                            if (item.bitmap == source) item.bitmap = source.copy(source.getConfig(), false);
                            lastList.add(item);
                        }
                        // The source is recycled only after every piece has been cut, so each
                        // piece must be its own bitmap.
                        source.recycle();
                        return lastList;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<Item>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    // The new list replaces whatever the adapter showed before.
                    @Override
                    public void onNext(List<Item> list) {
                        cancelLoading();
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

    protected void onSave(Item item) {
        Observable.just(1)
                .doOnNext(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // Each save writes a new file named by the current time in milliseconds,
                        // inside saveDirPath. That directory was created in startRequest.
                        File file = new File(saveDirPath, System.currentTimeMillis() + ".jpg");
                        // Any failure to write is thrown, which sends it to onError, and the
                        // message is shown.
                        saveBitmap(item.bitmap, file);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        showLoading();
                    }

                    @Override
                    public void onNext(Integer integer) {
                        cancelLoading();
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
     * Any existing file is removed first. The JPEG is written at quality 100. A failed write is
     * printed and rethrown, so the caller reports it, and the stream is always closed.
     */
    public void saveBitmap(Bitmap bitmap, File file) throws IOException {
        // Removing an existing file first means the write never appends to old data.
        if (file.exists()) file.delete();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // If compress reports failure, that is turned into an IOException so the caller treats
            // it like any other failed write.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) throw new IOException("保存失败 " + file);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (null != fos) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The coordinates are in the source picture's pixels. The piece covers minX up to maxX and
     * minY up to maxY. The bitmap field holds the cut piece.
     */
    public static class Item {
        public double score;
        public int minX;
        public int minY;
        public int maxX;
        public int maxY;
        public Bitmap bitmap;
    }

    /**
     * Keeps its own list and uses one click listener for all rows. Each row's save view carries
     * its position as a tag.
     */
    private static class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        private List<Item> list = new ArrayList<>();
        private Callback callback;

        public MyAdapter(Context context, Callback callback) {
            this.context = context;
            this.callback = callback;
        }

        /**
         * The items are copied into the adapter's own list, so later changes to the list passed in
         * do not affect the adapter.
         */
        public void setData(List<Item> data) {
            list.clear();
            list.addAll(data);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.alysj_item_txsczngt, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            Item item = list.get(position);
            Glide.with(context)
                    .load(item.bitmap)
                    .into(viewHolder.ivImage);
            viewHolder.tvScore.setText("分数：" + item.score);
            // The position recorded at bind time is read back by onClickListener to find the row's
            // Item.
            viewHolder.tvSave.setTag(position);
            viewHolder.tvSave.setOnClickListener(onClickListener);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * The click is acted on only when the tag is an Integer and the view is the save button.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object obj = v.getTag();
                if (obj instanceof Integer) {
                    int position = (Integer) obj;
                    if (v.getId() == R.id.tv_save) {
                        callback.onSelect(position, list.get(position));
                    }
                }
            }
        };

        static class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivImage;
            TextView tvScore;
            TextView tvSave;

            ViewHolder(View itemView) {
                super(itemView);
                ivImage = itemView.findViewById(R.id.iv_image);
                tvScore = itemView.findViewById(R.id.tv_score);
                tvSave = itemView.findViewById(R.id.tv_save);
            }
        }

        /**
         * Receives the position and Item of the row whose save button was tapped.
         */
        public interface Callback {
            void onSelect(int position, Item item);
        }
    }
}
