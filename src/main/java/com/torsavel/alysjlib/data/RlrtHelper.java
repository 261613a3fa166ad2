/*
 * Wraps a cloud face-processing client in static helpers that each take a local image, shrink it
 * with EasyImgCompress, stream the compressed file to one facebody operation and report through a
 * callback. Every helper follows the same path: the compression listener's onSuccess starts an
 * RxJava chain, its map step makes the blocking network call on the io scheduler, and an observer
 * on the Android main thread turns the outcome into onSucceed or onFailed. Face detection returns
 * parsed face records rescaled to the original image. The other helpers return the result image
 * URL read from the response's data.imageURL, and the feature swap first uploads a second file to
 * object storage and passes its URL. The static fields are all constants, and a new client is
 * built for each request.
 */
package com.torsavel.alysjlib.data;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSON;
import com.aliyun.facebody20191230.Client;
import com.aliyun.facebody20191230.models.BlurFaceAdvanceRequest;
import com.aliyun.facebody20191230.models.BlurFaceResponse;
import com.aliyun.facebody20191230.models.DetectFaceAdvanceRequest;
import com.aliyun.facebody20191230.models.DetectFaceResponse;
import com.aliyun.facebody20191230.models.EnhanceFaceAdvanceRequest;
import com.aliyun.facebody20191230.models.EnhanceFaceResponse;
import com.aliyun.facebody20191230.models.FaceBeautyAdvanceRequest;
import com.aliyun.facebody20191230.models.FaceBeautyResponse;
import com.aliyun.facebody20191230.models.FaceFilterAdvanceRequest;
import com.aliyun.facebody20191230.models.FaceFilterResponse;
import com.aliyun.facebody20191230.models.FaceMakeupAdvanceRequest;
import com.aliyun.facebody20191230.models.FaceMakeupResponse;
import com.aliyun.facebody20191230.models.FaceTidyupAdvanceRequest;
import com.aliyun.facebody20191230.models.FaceTidyupResponse;
import com.aliyun.facebody20191230.models.SwapFacialFeaturesAdvanceRequest;
import com.aliyun.facebody20191230.models.SwapFacialFeaturesResponse;
import com.aliyun.tearpc.models.Config;
import com.aliyun.teautil.models.RuntimeOptions;
import com.torsavel.alysjlib.oss.AlysjOssManager;
import com.zs.easy.imgcompress.EasyImgCompress;
import com.zs.easy.imgcompress.listener.OnCompressSinglePicListener;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RlrtHelper {
    /**
     * Builds a new client on every call, from the config AlysjDataUtil returns for the fixed
     * Shanghai facebody endpoint. It is called inside each map step, so a config or construction
     * failure is thrown there and ends in the callback's onFailed.
     */
    private static Client getRlrtClient() throws Exception {
        Config config = AlysjDataUtil.getConfig("facebody.cn-shanghai.aliyuncs.com");
        return new Client(config);
    }

    private static final String TAG = RlrtHelper.class.getSimpleName();

    /**
     * One detected face as filled by rljcdw. The box and iris fields are in pixels of the
     * original, uncompressed image, while the three pose fields are copied from the response
     * without rescaling; all values are truncated to int.
     */
    public static class Rljcdw {
        public int left;
        public int top;
        public int width;
        public int height;
        public int yaw;
        public int pitch;
        public int roll;
        public int leftIrisX;
        public int leftIrisY;
        public int leftIrisR;
        public int rightIrisX;
        public int rightIrisY;
        public int rightIrisR;
    }

    /**
     * Result listener for rljcdw. onStart runs synchronously on the calling thread before
     * compression starts, and onSucceed and onFailed from the detection request run on the main
     * thread. onFailed after a compression error is called from the compression library's own
     * listener.
     */
    public interface RljcdwCallback {
        void onStart();

        void onFailed(String msg);

        void onSucceed(List<Rljcdw> faces);
    }

    /**
     * Detects faces in imageFile and reports them in the original image's coordinates. The file is
     * compressed with both pixel limits at 4096, detection runs on the compressed copy, and the
     * returned positions are divided by the compressed-to-original size ratios before they reach
     * the callback. A compression error, a request exception or a missing JSON field ends in
     * onFailed instead of being thrown to the caller.
     */
    public static void rljcdw(Context context, File imageFile, RljcdwCallback callback) {
        callback.onStart();
        // Only the bounds are read, before compression, so the original width and height are
        // known without decoding the pixels. They are used only as the denominator of the two
        // scale ratios.
        BitmapFactory.Options sourceSize = new BitmapFactory.Options();
        sourceSize.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), sourceSize);
        // start() at the end begins compression, and everything after it happens inside the
        // listener, so rljcdw returns before any result exists.
        EasyImgCompress.withSinglePic(context, imageFile.getAbsolutePath()).maxPx(4096).unCompressMinPx(4096).maxSize(3072).setOnCompressSinglePicListener(new OnCompressSinglePicListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(File file) {
                // Only the compressed file's width and height are read, as the numerator of the
                // ratios.
                BitmapFactory.Options targetSize = new BitmapFactory.Options();
                targetSize.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), targetSize);
                // Each ratio is compressed size over original size on one axis. If the original is
                // 6000x4000 and the compressed file is 3000x2000, both ratios are 0.5; if
                // compression left the size unchanged, both are 1 and the coordinates pass through
                // as returned.
                float zoom_width_scale = ((float) targetSize.outWidth) / sourceSize.outWidth;
                float zoom_height_scale = ((float) targetSize.outHeight) / sourceSize.outHeight;

                // just(1) only supplies a trigger, so the map body runs on the io scheduler; the
                // integer itself is ignored. The map returns the whole response serialized by
                // fastjson, so parsing happens later in the observer on the main thread.
                Observable.just(1).map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        // The stream is closed on both paths: right after the request returns, or
                        // in the catch before the exception is rethrown.
                        FileInputStream file_stream = null;
                        try {
                            file_stream = new FileInputStream(file);
                            DetectFaceAdvanceRequest alysj_request = new DetectFaceAdvanceRequest();
                            alysj_request.imageURLObject = file_stream;
                            // This is the blocking network call, and it is why the chain
                            // subscribes on Schedulers.io() instead of running on the main thread.
                            DetectFaceResponse alysj_response = getRlrtClient().detectFaceAdvance(alysj_request, new RuntimeOptions());
                            file_stream.close();
                            return JSON.toJSONString(alysj_response);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (file_stream != null) {
                                try {
                                    file_stream.close();
                                } catch (IOException ioException) {
                                    ioException.printStackTrace();
                                }
                            }
                            throw e;
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {
                        try {
                            // Parses the fastjson string with org.json and reads everything under
                            // the top-level "data" object. A missing "data", "faceCount" or any of
                            // the three arrays throws JSONException, which the catch below turns
                            // into onFailed.
                            JSONObject result = new JSONObject(s);
                            JSONObject data = result.getJSONObject("data");
                            int face_count = data.getInt("faceCount");

                            JSONArray face_rectangles = data.getJSONArray("faceRectangles");
                            JSONArray pose_list = data.getJSONArray("poseList");
                            JSONArray pupils = data.getJSONArray("pupils");

                            List<Rljcdw> faces = new ArrayList<>();
                            // The three arrays are flat, with one fixed-size group per face: 4
                            // rectangle values, 3 pose values and 6 pupil values. For face_index 2
                            // the rectangle comes from indices 8 to 11, the pose from 6 to 8 and
                            // the pupils from 12 to 17. A faceCount of 0 skips the loop, so
                            // onSucceed gets an empty list; an array shorter than faceCount
                            // requires makes getInt or getDouble throw JSONException.
                            for (int face_index = 0; face_index < face_count; face_index++) {
                                Rljcdw rljcdw = new Rljcdw();
                                // Dividing by the ratio maps a value back to the original image.
                                // With a width ratio of 0.5, a returned left of 120 becomes 240
                                // and a width of 80 becomes 160; the int cast truncates toward
                                // zero.
                                rljcdw.left = (int) (face_rectangles.getInt(face_index * 4 + 0) / zoom_width_scale);
                                rljcdw.top = (int) (face_rectangles.getInt(face_index * 4 + 1) / zoom_height_scale);
                                rljcdw.width = (int) (face_rectangles.getInt(face_index * 4 + 2) / zoom_width_scale);
                                rljcdw.height = (int) (face_rectangles.getInt(face_index * 4 + 3) / zoom_height_scale);
                                // Pose values are not divided by either ratio, only truncated, so
                                // 12.9 becomes 12 and -3.7 becomes -3.
                                rljcdw.yaw = (int) (pose_list.getDouble(face_index * 3 + 0));
                                rljcdw.pitch = (int) (pose_list.getDouble(face_index * 3 + 1));
                                rljcdw.roll = (int) (pose_list.getDouble(face_index * 3 + 2));

                                // Each pupil group holds x, y and radius for the left eye, then
                                // the same three for the right eye. x and radius are divided by
                                // the width ratio and y by the height ratio.
                                rljcdw.leftIrisX = (int) (pupils.getDouble(face_index * 6 + 0) / zoom_width_scale);
                                rljcdw.leftIrisY = (int) (pupils.getDouble(face_index * 6 + 1) / zoom_height_scale);
                                rljcdw.leftIrisR = (int) (pupils.getDouble(face_index * 6 + 2) / zoom_width_scale);

                                rljcdw.rightIrisX = (int) (pupils.getDouble(face_index * 6 + 3) / zoom_width_scale);
                                rljcdw.rightIrisY = (int) (pupils.getDouble(face_index * 6 + 4) / zoom_height_scale);
                                rljcdw.rightIrisR = (int) (pupils.getDouble(face_index * 6 + 5) / zoom_width_scale);

                                faces.add(rljcdw);
                            }
                            // Reached only after every face has been built, so the callback gets
                            // either the complete list or, after any parse error, onFailed and no
                            // list.
                            callback.onSucceed(faces);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailed(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Receives exceptions rethrown from the map step, such as client or
                        // network errors. Only the message is passed on, and Throwable.getMessage
                        // can be null.
                        callback.onFailed(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }

            @Override
            public void onError(String s) {
                // A compression failure skips the network call entirely, and the library's message
                // string is passed through unchanged.
                callback.onFailed(s);
            }
        }).start();
    }

    /**
     * Values for wgbj's editPart. The swap request sends editPart as given, so these constants are
     * the accepted choices in this file.
     */
    public static final String WGBJ_YJ = "eyes";
    public static final String WGBJ_ZB = "mouth";
    public static final String WGBJ_BZ = "nose";
    public static final String WGBJ_XB = "chin";
    public static final String WGBJ_MM = "brows";

    /**
     * Swaps the feature named by editPart between two images and returns the result image URL.
     * sourceFile is compressed with both pixel limits at 1024 and streamed, while targetFile is
     * uploaded uncompressed through AlysjOssManager and referenced by URL. Unlike the other
     * helpers, wgbj fires callback.onStart from the compression listener's onStart rather than
     * directly.
     */
    public static void wgbj(Context context, File sourceFile, File targetFile, String editPart, AlysjCallback2 callback) {
        EasyImgCompress.withSinglePic(context, sourceFile.getAbsolutePath()).maxPx(1024).unCompressMinPx(1024).maxSize(4096).setOnCompressSinglePicListener(new OnCompressSinglePicListener() {
            @Override
            public void onStart() {
                // Here onStart comes from the compression library, so when it fires depends on
                // that library calling its listener's onStart.
                callback.onStart();
            }

            @Override
            public void onSuccess(File file) {
                Observable.just(1).map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        // The upload runs inside the map step on the io thread, before the stream
                        // is opened. The key is derived from the target file's path, the file is
                        // uploaded under that key, and the URL is then fetched for the same key,
                        // so it refers to the uploaded object. These three calls sit outside the
                        // try, so a failure here skips the catch's logging and stream handling and
                        // goes straight to onError.
                        String uploadImageKey = AlysjOssManager.getInstance(context).getUploadImageKey(targetFile.getAbsolutePath());
                        AlysjOssManager.getInstance(context).uploadFile(uploadImageKey, targetFile.getAbsolutePath());
                        String targetImageUrl = AlysjOssManager.getInstance(context).getAuthUrl(uploadImageKey);
                        FileInputStream file_stream = null;
                        try {
                            file_stream = new FileInputStream(file);
                            SwapFacialFeaturesAdvanceRequest alysj_request = new SwapFacialFeaturesAdvanceRequest();
                            // The source image is sent as a stream from the compressed file, and
                            // the target image is sent only as the URL obtained above.
                            alysj_request.sourceImageURLObject = file_stream;
                            alysj_request.editPart = editPart;
                            alysj_request.targetImageURL = targetImageUrl;
                            SwapFacialFeaturesResponse alysj_response = getRlrtClient().swapFacialFeaturesAdvance(alysj_request, new RuntimeOptions());
                            file_stream.close();
                            String alysj_result = JSON.toJSONString(alysj_response);
                            // Serializes the response with fastjson and reads data.imageURL with
                            // org.json. If either field is missing, the JSONException is caught,
                            // logged and rethrown, and the callback gets onFailed.
                            return new JSONObject(alysj_result).getJSONObject("data").getString("imageURL");
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (file_stream != null) {
                                try {
                                    file_stream.close();
                                } catch (IOException ioException) {
                                    ioException.printStackTrace();
                                }
                            }
                            throw e;
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {
                        // s is the result image URL from the response, delivered on the main
                        // thread.
                        callback.onSucceed(s);
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onFailed(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }

            @Override
            public void onError(String s) {
                callback.onFailed(s);
            }
        }).start();
    }

    /**
     * Consecutive shape codes 0 to 21, passed unchanged as rlmx's shapeType.
     */
    public static final int RLMX_QUAN_GU = 0;
    public static final int RLMX_XIAO_LIAN = 1;
    public static final int RLMX_SHOU_LIAN = 2;
    public static final int RLMX_LIAN_CHANG = 3;
    public static final int RLMX_XIA_BA_SUO_DUAN = 4;
    public static final int RLMX_XIA_BA_LA_CHANG = 5;
    public static final int RLMX_SHOU_XIA_BA = 6;
    public static final int RLMX_SHOU_XIA_HE = 7;
    public static final int RLMX_DA_YAN = 8;
    public static final int RLMX_YAN_JIAO_1 = 9;
    public static final int RLMX_YAN_JU = 10;
    public static final int RLMX_LA_KUAN_YAN_JU = 11;
    public static final int RLMX_YAN_JIAO_2 = 12;
    public static final int RLMX_YAN_JING_GAO_DU = 13;
    public static final int RLMX_SHOU_BI = 14;
    public static final int RLMX_BI_YI = 15;
    public static final int RLMX_BI_CHANG = 16;
    public static final int RLMX_BI_TOU_CHANG = 17;
    public static final int RLMX_CHUN_KUAN = 18;
    public static final int RLMX_ZUI_CHUN_DA_XIAO = 19;
    public static final int RLMX_CHUN_GAO = 20;
    public static final int RLMX_REN_ZHONG = 21;

    /**
     * Reshapes a face: shapeType, one of the RLMX codes, and strength go into a tidy-up request
     * built from the compressed image with both pixel limits at 2000. The callback receives the
     * result image URL. onStart fires synchronously before compression begins.
     */
    public static void rlmx(Context context, File imageFile, int shapeType, float strength, AlysjCallback2 callback) {
        callback.onStart();
        EasyImgCompress.withSinglePic(context, imageFile.getAbsolutePath()).maxPx(2000).unCompressMinPx(2000).maxSize(3072).setOnCompressSinglePicListener(new OnCompressSinglePicListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(File file) {
                Observable.just(1).map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        FileInputStream file_stream = null;
                        try {
                            file_stream = new FileInputStream(file);
                            FaceTidyupAdvanceRequest alysj_request = new FaceTidyupAdvanceRequest();
                            alysj_request.imageURLObject = file_stream;
                            // shapeType and strength are not checked here; they reach the service
                            // exactly as passed, and any error from the call surfaces through
                            // onFailed.
                            alysj_request.shapeType = shapeType;
                            alysj_request.strength = strength;
                            FaceTidyupResponse alysj_response = getRlrtClient().faceTidyupAdvance(alysj_request, new RuntimeOptions());
                            file_stream.close();
                            String alysj_result = JSON.toJSONString(alysj_response);
                            // Same extraction as the other URL-returning helpers: the
                            // data.imageURL string, or a JSONException rethrown into onError.
                            return new JSONObject(alysj_result).getJSONObject("data").getString("imageURL");
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (file_stream != null) {
                                try {
                                    file_stream.close();
                                } catch (IOException ioException) {
                                    ioException.printStackTrace();
                                }
                            }
                            throw e;
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {
                        callback.onSucceed(s);
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onFailed(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }

            @Override
            public void onError(String s) {
                callback.onFailed(s);
            }
        }).start();
    }

    /**
     * Style codes 0 to 6 for rlmz. The chosen code is sent as the decimal text of the number, so
     * RLMZ_HUO_LI_ZHUANG becomes "3".
     */
    public static final int RLMZ_WHOLE = 0;
    public static final int RLMZ_JI_CHU_ZHUANG = 1;
    public static final int RLMZ_SHAO_NV_ZHUANG = 2;
    public static final int RLMZ_HUO_LI_ZHUANG = 3;
    public static final int RLMZ_YOU_YA_ZHUANG = 4;
    public static final int RLMZ_MEI_HUO_ZHUANG = 5;
    public static final int RLMZ_MEI_ZI_ZHUANG = 6;

    /**
     * Applies a makeup preset. The makeup type is fixed to "whole", the style code becomes
     * resourceType, and strength is passed through. The rest of the flow matches rlmx and ends
     * with the result image URL.
     */
    public static void rlmz(Context context, File imageFile, int style, float strength, AlysjCallback2 callback) {
        callback.onStart();
        EasyImgCompress.withSinglePic(context, imageFile.getAbsolutePath()).maxPx(2000).unCompressMinPx(2000).maxSize(3072).setOnCompressSinglePicListener(new OnCompressSinglePicListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(File file) {
                Observable.just(1).map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        FileInputStream file_stream = null;
                        try {
                            file_stream = new FileInputStream(file);
                            FaceMakeupAdvanceRequest alysj_request = new FaceMakeupAdvanceRequest();
                            alysj_request.imageURLObject = file_stream;
                            alysj_request.makeupType = "whole";
                            // String concatenation gives the decimal form of the int, so style 5
                            // becomes "5". Any int is accepted, including values outside the RLMZ
                            // constants.
                            alysj_request.resourceType = "" + style;
                            alysj_request.strength = strength;
                            FaceMakeupResponse alysj_response = getRlrtClient().faceMakeupAdvance(alysj_request, new RuntimeOptions());
                            file_stream.close();
                            String alysj_result = JSON.toJSONString(alysj_response);
                            return new JSONObject(alysj_result).getJSONObject("data").getString("imageURL");
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (file_stream != null) {
                                try {
                                    file_stream.close();
                                } catch (IOException ioException) {
                                    ioException.printStackTrace();
                                }
                            }
                            throw e;
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {
                        callback.onSucceed(s);
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onFailed(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }

            @Override
            public void onError(String s) {
                callback.onFailed(s);
            }
        }).start();
    }

    /**
     * Beautifies a face with three independent float settings, sent as sharp, smooth and white. It
     * uses the same 2000 compression limits and the same URL-returning flow as rlmx.
     */
    public static void rlmy(Context context, File imageFile, float sharp, float smooth, float white, AlysjCallback2 callback) {
        callback.onStart();
        EasyImgCompress.withSinglePic(context, imageFile.getAbsolutePath()).maxPx(2000).unCompressMinPx(2000).maxSize(3072).setOnCompressSinglePicListener(new OnCompressSinglePicListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(File file) {
                Observable.just(1).map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        FileInputStream file_stream = null;
                        try {
                            file_stream = new FileInputStream(file);
                            FaceBeautyAdvanceRequest alysj_request = new FaceBeautyAdvanceRequest();
                            alysj_request.imageURLObject = file_stream;
                            // None of the three floats is range-checked here; each is copied into
                            // the request as given.
                            alysj_request.sharp = sharp;
                            alysj_request.smooth = smooth;
                            alysj_request.white = white;
                            FaceBeautyResponse alysj_response = getRlrtClient().faceBeautyAdvance(alysj_request, new RuntimeOptions());
                            file_stream.close();
                            String alysj_result = JSON.toJSONString(alysj_response);
                            return new JSONObject(alysj_result).getJSONObject("data").getString("imageURL");
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (file_stream != null) {
                                try {
                                    file_stream.close();
                                } catch (IOException ioException) {
                                    ioException.printStackTrace();
                                }
                            }
                            throw e;
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {
                        callback.onSucceed(s);
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onFailed(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }

            @Override
            public void onError(String s) {
                callback.onFailed(s);
            }
        }).start();
    }

    /**
     * Sends the compressed image for face enhancement with no parameter besides the image, and
     * returns the result image URL.
     */
    public static void rlxfzq(Context context, File imageFile, AlysjCallback2 callback) {
        callback.onStart();
        EasyImgCompress.withSinglePic(context, imageFile.getAbsolutePath()).maxPx(2000).unCompressMinPx(2000).maxSize(3072).setOnCompressSinglePicListener(new OnCompressSinglePicListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(File file) {
                Observable.just(1).map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        FileInputStream file_stream = null;
                        try {
                            file_stream = new FileInputStream(file);
                            EnhanceFaceAdvanceRequest alysj_request = new EnhanceFaceAdvanceRequest();
                            alysj_request.imageURLObject = file_stream;
                            // The request carries only the stream, so the compressed copy alone
                            // decides the input the service sees.
                            EnhanceFaceResponse alysj_response = getRlrtClient().enhanceFaceAdvance(alysj_request, new RuntimeOptions());
                            file_stream.close();
                            String alysj_result = JSON.toJSONString(alysj_response);
                            return new JSONObject(alysj_result).getJSONObject("data").getString("imageURL");
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (file_stream != null) {
                                try {
                                    file_stream.close();
                                } catch (IOException ioException) {
                                    ioException.printStackTrace();
                                }
                            }
                            throw e;
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {
                        callback.onSucceed(s);
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onFailed(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }

            @Override
            public void onError(String s) {
                callback.onFailed(s);
            }
        }).start();
    }

    /**
     * Filter names for rllj's resourceType, sent as these exact strings. rllj forwards any other
     * string unchanged as well.
     */
    public static final String RLLJ_DEFAULT = "默认";
    public static final String RLLJ_JG = "桔梗";
    public static final String RLLJ_XRK = "向日葵";
    public static final String RLLJ_DL = "大理";
    public static final String RLLJ_LJ = "丽江";
    public static final String RLLJ_KD = "垦丁";

    /**
     * Applies the filter chosen by resourceType at the given strength and returns the result image
     * URL. It follows the same compress, request and callback path as rlmx.
     */
    public static void rllj(Context context, File imageFile, String resourceType, float strength, AlysjCallback2 callback) {
        callback.onStart();
        EasyImgCompress.withSinglePic(context, imageFile.getAbsolutePath()).maxPx(2000).unCompressMinPx(2000).maxSize(3072).setOnCompressSinglePicListener(new OnCompressSinglePicListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(File file) {
                Observable.just(1).map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        FileInputStream file_stream = null;
                        try {
                            file_stream = new FileInputStream(file);
                            FaceFilterAdvanceRequest alysj_request = new FaceFilterAdvanceRequest();
                            alysj_request.imageURLObject = file_stream;
                            // resourceType is forwarded without comparison against the RLLJ
                            // constants.
                            alysj_request.resourceType = resourceType;
                            alysj_request.strength = strength;
                            FaceFilterResponse alysj_response = getRlrtClient().faceFilterAdvance(alysj_request, new RuntimeOptions());
                            file_stream.close();
                            String alysj_result = JSON.toJSONString(alysj_response);
                            return new JSONObject(alysj_result).getJSONObject("data").getString("imageURL");
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (file_stream != null) {
                                try {
                                    file_stream.close();
                                } catch (IOException ioException) {
                                    ioException.printStackTrace();
                                }
                            }
                            throw e;
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {
                        callback.onSucceed(s);
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onFailed(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }

            @Override
            public void onError(String s) {
                callback.onFailed(s);
            }
        }).start();
    }

    /**
     * Sends the image for face blurring and returns the result image URL.
     */
    public static void rlxxtm(Context context, File imageFile, AlysjCallback2 callback) {
        callback.onStart();
        // Uses the largest pixel limits of all the helpers, 5000 for both. Its size limit of 3072
        // matches every helper except wgbj, which uses 4096.
        EasyImgCompress.withSinglePic(context, imageFile.getAbsolutePath()).maxPx(5000).unCompressMinPx(5000).maxSize(3072).setOnCompressSinglePicListener(new OnCompressSinglePicListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(File file) {
                Observable.just(1).map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        FileInputStream file_stream = null;
                        try {
                            file_stream = new FileInputStream(file);
                            BlurFaceAdvanceRequest alysj_request = new BlurFaceAdvanceRequest();
                            alysj_request.imageURLObject = file_stream;
                            BlurFaceResponse alysj_response = getRlrtClient().blurFaceAdvance(alysj_request, new RuntimeOptions());
                            file_stream.close();
                            String alysj_result = JSON.toJSONString(alysj_response);
                            return new JSONObject(alysj_result).getJSONObject("data").getString("imageURL");
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (file_stream != null) {
                                try {
                                    file_stream.close();
                                } catch (IOException ioException) {
                                    ioException.printStackTrace();
                                }
                            }
                            throw e;
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {
                        callback.onSucceed(s);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The exception's message is the only detail passed to the caller. When
                        // the error came from inside the map step's try, its stack trace has
                        // already been printed there.
                        callback.onFailed(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }

            @Override
            public void onError(String s) {
                // A compression failure ends here without any blur request being made.
                callback.onFailed(s);
            }
        }).start();
    }
}
