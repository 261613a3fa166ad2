/*
 * Wraps the imageenhan SDK's picture operations as static calls that return at once and report
 * later through an AlysjCallback. Each call builds an Observable whose map step opens the file,
 * fills the matching AdvanceRequest with the stream and any options, makes a client through
 * getTxscClient, sends the request, closes the stream and serializes the response. subscribeOn and
 * observeOn split that work from the delivery, and the result or error reaches an observer that
 * forwards it to the callback. tbbzcc and zmcc first compress the picture with EasyImgCompress and
 * use their own inline observer, while the others use AlysjDataUtil.getObserver. The class keeps
 * no mutable state between calls.
 */
package com.torsavel.alysjlib.data;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.aliyun.imageenhan20190930.Client;
import com.aliyun.imageenhan20190930.models.AssessCompositionAdvanceRequest;
import com.aliyun.imageenhan20190930.models.AssessCompositionResponse;
import com.aliyun.imageenhan20190930.models.AssessExposureAdvanceRequest;
import com.aliyun.imageenhan20190930.models.AssessExposureResponse;
import com.aliyun.imageenhan20190930.models.AssessSharpnessAdvanceRequest;
import com.aliyun.imageenhan20190930.models.AssessSharpnessResponse;
import com.aliyun.imageenhan20190930.models.ChangeImageSizeAdvanceRequest;
import com.aliyun.imageenhan20190930.models.ChangeImageSizeResponse;
import com.aliyun.imageenhan20190930.models.EnhanceImageColorAdvanceRequest;
import com.aliyun.imageenhan20190930.models.EnhanceImageColorResponse;
import com.aliyun.imageenhan20190930.models.IntelligentCompositionAdvanceRequest;
import com.aliyun.imageenhan20190930.models.IntelligentCompositionResponse;
import com.aliyun.imageenhan20190930.models.MakeSuperResolutionImageAdvanceRequest;
import com.aliyun.imageenhan20190930.models.MakeSuperResolutionImageResponse;
import com.aliyun.imageenhan20190930.models.RecolorHDImageAdvanceRequest;
import com.aliyun.imageenhan20190930.models.RecolorHDImageResponse;
import com.aliyun.imageenhan20190930.models.RemoveImageSubtitlesAdvanceRequest;
import com.aliyun.imageenhan20190930.models.RemoveImageSubtitlesResponse;
import com.aliyun.imageenhan20190930.models.RemoveImageWatermarkAdvanceRequest;
import com.aliyun.imageenhan20190930.models.RemoveImageWatermarkResponse;
import com.aliyun.tearpc.models.Config;
import com.aliyun.teautil.models.RuntimeOptions;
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

/**
 * Each public method sends one image file to the imageenhan service. The whole response reaches
 * the callback serialized to a JSON string by fastjson, whose keys are the lower-camel field
 * names of the SDK models (data.url, data.imageURL, data.imageList, data.score ...). The call
 * blocks on an io thread, and results arrive on the Android main thread.
 */
public class TxscHelper {
    private static final String TAG = TxscHelper.class.getSimpleName();


    /**
     * A new Client is built from AlysjDataUtil.getConfig for the imageenhan endpoint on every
     * request, so no client is reused across calls. It is only called inside apply, on the io
     * thread, so an exception while building it takes the same catch path as a failed request and
     * ends as the callback's failure.
     */
    private static Client getTxscClient() throws Exception {
        Config config = AlysjDataUtil.getConfig("imageenhan.cn-shanghai.aliyuncs.com");
        return new Client(config);
    }


    //构图美学评分（AssessComposition）
    /**
     * Reply for the screen: {"data":{"score":…}}.
     */
    public static void txgtmxpf(final File file, AlysjCallback callback) {
        // just(1) only supplies a single item to start the chain, and apply ignores the 1. Nothing
        // runs until subscribe at the end of the chain, which starts the work at once; the caller
        // gets no handle back.
        Observable.just(1)
                .map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        // Declared outside the try so the catch can close it. If the file cannot
                        // be opened, for example because the path does not exist, the constructor
                        // throws while this is still null, and the catch has nothing to close.
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(file);
                            AssessCompositionAdvanceRequest assessCompositionAdvanceRequest = new AssessCompositionAdvanceRequest();
                            // The SDK reads the picture from this stream while it uploads, so the
                            // stream has to stay open until assessCompositionAdvance returns.
                            assessCompositionAdvanceRequest.imageURLObject = fileInputStream;
                            // A RuntimeOptions with nothing set leaves timeouts and retries to the
                            // SDK. The call blocks this io thread until the reply or an error
                            // comes back.
                            AssessCompositionResponse assessCompositionResponse = getTxscClient().assessCompositionAdvance(assessCompositionAdvanceRequest, new RuntimeOptions());
                            // There is no finally, so each path closes the stream itself: this
                            // line does it on success, the catch does it on failure.
                            fileInputStream.close();
                            // Serializing also happens on the io thread, so only the finished
                            // string crosses over to the main thread.
                            return JSON.toJSONString(assessCompositionResponse);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // Reached when the file opened but the client, the upload or the reply
                            // failed, so the stream is still open here and must be closed.
                            if (fileInputStream != null) {
                                try {
                                    fileInputStream.close();
                                } catch (IOException e) {
                                    // A failed close is only printed and not thrown, so it cannot
                                    // replace the request's own exception, which is rethrown
                                    // below.
                                    e.printStackTrace();
                                }
                            }
                            // Rethrowing makes RxJava end the stream with onError carrying this
                            // exception, so the callback sees a failure instead of an empty
                            // result.
                            throw ex;
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(AlysjDataUtil.getObserver(callback));
    }


    //曝光度评分（AssessExposure）
    /**
     * Reply for the screen: {"data":{"exposure":…}}.
     */
    public static void txbgdpf(final File file, AlysjCallback callback) {
        // Same flow as txgtmxpf, using AssessExposureAdvanceRequest.
        Observable.just(1)
                .map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        // As in txgtmxpf, a file that cannot be opened fails before any request or
                        // client is made, and the failure reaches the callback through onError.
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(file);
                            AssessExposureAdvanceRequest assessExposureAdvanceRequest = new AssessExposureAdvanceRequest();
                            // The composition, exposure and sharpness requests all take the
                            // picture through imageURLObject.
                            assessExposureAdvanceRequest.imageURLObject = fileInputStream;
                            AssessExposureResponse assessExposureResponse = getTxscClient().assessExposureAdvance(assessExposureAdvanceRequest, new RuntimeOptions());
                            fileInputStream.close();
                            // Same ordering as the composition call: the stream is closed only
                            // after the reply is in, then the response is serialized.
                            return JSON.toJSONString(assessExposureResponse);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (fileInputStream != null) {
                                try {
                                    fileInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            throw ex;
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(AlysjDataUtil.getObserver(callback));
    }


    //清晰度评分（AssessSharpness）
    /**
     * Reply for the screen: {"data":{"sharpness":…}}.
     */
    public static void txqxdpf(final File file, AlysjCallback callback) {
        // Same flow as txgtmxpf, using AssessSharpnessAdvanceRequest.
        Observable.just(1)
                .map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(file);
                            AssessSharpnessAdvanceRequest assessSharpnessAdvanceRequest = new AssessSharpnessAdvanceRequest();
                            assessSharpnessAdvanceRequest.imageURLObject = fileInputStream;
                            // Only the request type and the SDK method differ from the two
                            // assessments above; the stream handling is the same.
                            AssessSharpnessResponse assessSharpnessResponse = getTxscClient().assessSharpnessAdvance(assessSharpnessAdvanceRequest, new RuntimeOptions());
                            fileInputStream.close();
                            return JSON.toJSONString(assessSharpnessResponse);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (fileInputStream != null) {
                                try {
                                    fileInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The exception is rethrown unchanged, so the observer gets the SDK's
                            // own message.
                            throw ex;
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(AlysjDataUtil.getObserver(callback));
    }


    //图像超分（MakeSuperResolutionImage）
    /**
     * Reply for the screen: {"data":{"url":…}}. This request names its picture url, not imageURL.
     */
    public static void txcf(final File file, AlysjCallback callback) {
        // Same flow as txgtmxpf, using MakeSuperResolutionImageAdvanceRequest.
        Observable.just(1)
                .map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(file);
                            MakeSuperResolutionImageAdvanceRequest makeSuperResolutionImageAdvanceRequest = new MakeSuperResolutionImageAdvanceRequest();
                            makeSuperResolutionImageAdvanceRequest.urlObject = fileInputStream;
                            // The reply carries the address of the enlarged picture; the stream is
                            // still needed until this call returns.
                            MakeSuperResolutionImageResponse makeSuperResolutionImageResponse = getTxscClient().makeSuperResolutionImageAdvance(makeSuperResolutionImageAdvanceRequest, new RuntimeOptions());
                            fileInputStream.close();
                            return JSON.toJSONString(makeSuperResolutionImageResponse);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (fileInputStream != null) {
                                try {
                                    fileInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // A failed upload and a file that could not be opened both end here
                            // and reach the callback as one failure.
                            throw ex;
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(AlysjDataUtil.getObserver(callback));
    }


    //高清色彩迁移（RecolorHDImage）
    /**
     * Reply for the screen: {"data":{"imageList":[…]}}; the pictures come as a list of URLs.
     */
    public static void gqscqy(final File file, AlysjCallback callback) {
        // Same flow as txgtmxpf, using RecolorHDImageAdvanceRequest.
        Observable.just(1)
                .map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(file);
                            RecolorHDImageAdvanceRequest recolorHDImageAdvanceRequest = new RecolorHDImageAdvanceRequest();
                            // Like the super-resolution request, this one takes its picture
                            // through urlObject, not imageURLObject.
                            recolorHDImageAdvanceRequest.urlObject = fileInputStream;
                            // AUTO lets the service pick the new colours, so no template or
                            // reference picture is sent.
                            recolorHDImageAdvanceRequest.mode = "AUTO";
                            // The SDK refuses the request without a degree.
                            recolorHDImageAdvanceRequest.degree = "MEDIUM";
                            // The request carries the picture together with the fixed mode and
                            // degree set just above.
                            RecolorHDImageResponse recolorHDImageResponse = getTxscClient().recolorHDImageAdvance(recolorHDImageAdvanceRequest, new RuntimeOptions());
                            fileInputStream.close();
                            return JSON.toJSONString(recolorHDImageResponse);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (fileInputStream != null) {
                                try {
                                    fileInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The close above runs before this rethrow, so the stream is not left
                            // open when the chain ends in an error.
                            throw ex;
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(AlysjDataUtil.getObserver(callback));
    }


    //图像色彩增强（EnhanceImageColor）
    /**
     * Reply for the screen: {"data":{"imageURL":…}}.
     */
    public static void txsczq(final File file, AlysjCallback callback) {
        // Same flow as txgtmxpf, using EnhanceImageColorAdvanceRequest.
        Observable.just(1)
                .map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(file);
                            EnhanceImageColorAdvanceRequest enhanceImageColorAdvanceRequest = new EnhanceImageColorAdvanceRequest();
                            // The picture goes in as imageURLObject, while outputFormat and mode
                            // below are fixed for every call.
                            enhanceImageColorAdvanceRequest.imageURLObject = fileInputStream;
                            // The result is asked for as JPEG, so the saved copy gets a .jpg name.
                            enhanceImageColorAdvanceRequest.outputFormat = "jpg";
                            // The SDK refuses the request without a mode.
                            enhanceImageColorAdvanceRequest.mode = "LogC";
                            EnhanceImageColorResponse enhanceImageColorResponse = getTxscClient().enhanceImageColorAdvance(enhanceImageColorAdvanceRequest, new RuntimeOptions());
                            fileInputStream.close();
                            return JSON.toJSONString(enhanceImageColorResponse);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (fileInputStream != null) {
                                try {
                                    fileInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // As in the other calls, a close failure is printed and the original
                            // exception still reaches onError.
                            throw ex;
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(AlysjDataUtil.getObserver(callback));
    }


    //图片去水印（RemoveImageWatermark）
    /**
     * The picture is compressed first, hence the Context. Reply for the screen:
     * {"data":{"imageURL":…}}.
     */
    public static void tbbzcc(Context context, File imageFile, AlysjCallback callback) {
        // onStart is raised here, before compression, so the caller's loading view also covers
        // the compression. The observer below therefore does not raise it a second time.
        callback.onStart();
        // Same compressor limits as RlrtHelper's editing calls.
        EasyImgCompress.withSinglePic(context, imageFile.getAbsolutePath()).maxPx(2000).unCompressMinPx(2000).maxSize(3072).setOnCompressSinglePicListener(new OnCompressSinglePicListener() {
            // The compressor's own start event is ignored, since callback.onStart was already
            // raised before start() was called.
            @Override
            public void onStart() {

            }

            // file is the compressed copy, not imageFile, so that smaller picture is what gets
            // uploaded. The upload chain is only built once compression has succeeded.
            @Override
            public void onSuccess(File file) {
                // Same pattern as the plain calls: a single dummy item starts the chain, and the
                // upload runs in apply on an io thread.
                Observable.just(1).map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(file);
                            RemoveImageWatermarkAdvanceRequest removeImageWatermarkAdvanceRequest = new RemoveImageWatermarkAdvanceRequest();
                            removeImageWatermarkAdvanceRequest.imageURLObject = fileInputStream;
                            // Only the compressed picture is sent; this request has no options
                            // besides the stream.
                            RemoveImageWatermarkResponse removeImageWatermarkResponse = getTxscClient().removeImageWatermarkAdvance(removeImageWatermarkAdvanceRequest, new RuntimeOptions());
                            fileInputStream.close();
                            return JSON.toJSONString(removeImageWatermarkResponse);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (fileInputStream != null) {
                                try {
                                    fileInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            throw ex;
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                    // The Disposable is not kept, so nothing here stops the upload once it has
                    // started.
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {
                        // just(1) emits one item, so this runs at most once and hands the
                        // serialized response straight to the caller.
                        callback.onSucceed(s);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // getMessage may be null, for instance for an exception built without a
                        // message; AlysjBaseActivity.showMessage turns null into text before it
                        // makes a toast.
                        callback.onFailed(e.getMessage());
                    }

                    // Nothing to do here: onNext has already delivered the result, and after an
                    // error RxJava does not call onComplete.
                    @Override
                    public void onComplete() {

                    }
                });
            }

            @Override
            public void onError(String s) {
                // A failed compression skips the upload, and the compressor's message is passed on
                // as the failure text.
                callback.onFailed(s);
            }
        }).start();
    }


    //图像裁剪（ChangeImageSize）
    /**
     * width and height are the wanted size in pixels, sent unchecked. Reply for the screen:
     * {"data":{"url":…}}.
     */
    public static void txcj(final File file, int width, int height, AlysjCallback callback) {
        // Same flow as txgtmxpf, using ChangeImageSizeAdvanceRequest.
        Observable.just(1)
                .map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(file);
                            ChangeImageSizeAdvanceRequest changeImageSizeAdvanceRequest = new ChangeImageSizeAdvanceRequest();
                            changeImageSizeAdvanceRequest.urlObject = fileInputStream;
                            // Width and height are passed through as given: width 800 and height
                            // 600 ask for an 800 by 600 picture.
                            changeImageSizeAdvanceRequest.width = width;
                            changeImageSizeAdvanceRequest.height = height;
                            ChangeImageSizeResponse changeImageSizeResponse = getTxscClient().changeImageSizeAdvance(changeImageSizeAdvanceRequest, new RuntimeOptions());
                            fileInputStream.close();
                            return JSON.toJSONString(changeImageSizeResponse);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (fileInputStream != null) {
                                try {
                                    fileInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            throw ex;
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(AlysjDataUtil.getObserver(callback));
    }


    //字幕擦除（RemoveImageSubtitles）
    /**
     * The box is given as fractions of the picture (0 to 1): x and y are its top left corner, width
     * and height its size. The picture is compressed first, hence the Context. Reply for the screen:
     * {"data":{"imageURL":…}}.
     */
    public static void zmcc(Context context, File imageFile, double x, double y, double width, double height, AlysjCallback callback) {
        // onStart is raised here, before compression, so the caller's loading view also covers
        // the compression. The observer below therefore does not raise it a second time.
        callback.onStart();
        // Same compressor limits as RlrtHelper's editing calls. The picture keeps its aspect ratio,
        // so the box fractions stay valid after compression.
        EasyImgCompress.withSinglePic(context, imageFile.getAbsolutePath()).maxPx(2000).unCompressMinPx(2000).maxSize(3072).setOnCompressSinglePicListener(new OnCompressSinglePicListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(File file) {
                // The compressed file is uploaded here, as in tbbzcc, so the box fractions apply
                // to the smaller picture.
                Observable.just(1).map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(file);
                            RemoveImageSubtitlesAdvanceRequest removeImageSubtitlesAdvanceRequest = new RemoveImageSubtitlesAdvanceRequest();
                            removeImageSubtitlesAdvanceRequest.imageURLObject = fileInputStream;
                            // With the box given as fractions, a strip over the bottom fifth of
                            // the picture is x 0, y 0.8, width 1, height 0.2, which sets BX 0, BY
                            // 0.8, BW 1 and BH 0.2.
                            removeImageSubtitlesAdvanceRequest.BX = x;
                            removeImageSubtitlesAdvanceRequest.BY = y;
                            removeImageSubtitlesAdvanceRequest.BW = width;
                            removeImageSubtitlesAdvanceRequest.BH = height;
                            // The box fields and the stream travel in one request, so the service
                            // gets the box and the picture together.
                            RemoveImageSubtitlesResponse removeImageSubtitlesResponse = getTxscClient().removeImageSubtitlesAdvance(removeImageSubtitlesAdvanceRequest, new RuntimeOptions());
                            fileInputStream.close();
                            return JSON.toJSONString(removeImageSubtitlesResponse);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (fileInputStream != null) {
                                try {
                                    fileInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            throw ex;
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {
                        // Like the watermark call, the result goes to the callback without passing
                        // through AlysjDataUtil.getObserver.
                        callback.onSucceed(s);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The failure text may be null here too, as in the watermark call.
                        callback.onFailed(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }

            @Override
            public void onError(String s) {
                // Compression failed, so no request is sent and only the compressor's message
                // reaches the caller.
                callback.onFailed(s);
            }
        }).start();
    }


    //智能构图（IntelligentComposition）
    /**
     * numBoxes is how many crop boxes to ask for. Reply for the screen:
     * {"data":{"elements":[{"minX":…,"minY":…,"maxX":…,"maxY":…,"score":…}]}}, each box in the
     * picture's own pixels.
     */
    public static void zngt(final File file, int numBoxes, AlysjCallback callback) {
        // Same flow as txgtmxpf, using IntelligentCompositionAdvanceRequest.
        Observable.just(1)
                .map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(file);
                            IntelligentCompositionAdvanceRequest intelligentCompositionAdvanceRequest = new IntelligentCompositionAdvanceRequest();
                            intelligentCompositionAdvanceRequest.imageURLObject = fileInputStream;
                            // numBoxes is passed unchanged; for example 3 asks the service for
                            // three candidate boxes in elements.
                            intelligentCompositionAdvanceRequest.numBoxes = numBoxes;
                            IntelligentCompositionResponse intelligentCompositionResponse = getTxscClient().intelligentCompositionAdvance(intelligentCompositionAdvanceRequest, new RuntimeOptions());
                            fileInputStream.close();
                            // Each box in the serialized reply keeps the field names of the SDK
                            // model, so the screen reads minX, minY, maxX and maxY as listed
                            // above.
                            return JSON.toJSONString(intelligentCompositionResponse);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (fileInputStream != null) {
                                try {
                                    fileInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Rethrown like in every other call, so the observer from getObserver
                            // sees the failure through onError.
                            throw ex;
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(AlysjDataUtil.getObserver(callback));
    }

}
