/*
 * Sends a local image file to a remote image-segmentation or face-parsing service without blocking
 * the caller. Each public method wraps one blocking client call in a one-item RxJava Observable.
 * Its map step runs on an io-scheduler thread: it opens the file, puts the stream into a request,
 * builds a new client, sends the request, closes the stream and turns the response into a JSON
 * string with fastjson. AlysjDataUtil's observer delivers the result or error to the AlysjCallback
 * on the Android main thread. onStart fires during subscription, on the calling thread, before the
 * method returns.
 */
package com.torsavel.alysjlib.data;

import com.alibaba.fastjson.JSON;
import com.aliyun.imageseg20191230.Client;
import com.aliyun.imageseg20191230.models.ParseFaceAdvanceRequest;
import com.aliyun.imageseg20191230.models.ParseFaceResponse;
import com.aliyun.imageseg20191230.models.SegmentBodyAdvanceRequest;
import com.aliyun.imageseg20191230.models.SegmentBodyResponse;
import com.aliyun.imageseg20191230.models.SegmentFaceAdvanceRequest;
import com.aliyun.imageseg20191230.models.SegmentFaceResponse;
import com.aliyun.imageseg20191230.models.SegmentHairAdvanceRequest;
import com.aliyun.imageseg20191230.models.SegmentHairResponse;
import com.aliyun.imageseg20191230.models.SegmentHeadAdvanceRequest;
import com.aliyun.imageseg20191230.models.SegmentHeadResponse;
import com.aliyun.tearpc.models.Config;
import com.aliyun.teautil.models.RuntimeOptions;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FgktHelper {
    private static final String TAG = FgktHelper.class.getSimpleName();


    /**
     * A new client, with a new Config, is built for every request and nothing is cached. Any
     * exception from its construction is thrown inside the map step and so reaches onFailed like a
     * request error.
     */
    private static Client getFgktClient() throws Exception {
        Config config = AlysjDataUtil.getConfig("imageseg.cn-shanghai.aliyuncs.com");
        return new Client(config);
    }


    //人体分割（Body）
    public static void rtfg(final File file, AlysjCallback callback) {
        // The emitted 1 is only a trigger that map ignores, so each call runs exactly one request.
        // subscribeOn moves that blocking work to an io thread, and observeOn delivers onSucceed
        // or onFailed on the main thread. The observer ignores the Disposable it receives, so
        // nothing here can stop a request once it has started.
        Observable.just(1)
                .map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        // Declared outside the try so that the catch can close a stream that was
                        // already open. It stays null if opening fails, for example when a missing
                        // file throws FileNotFoundException.
                        FileInputStream fileInputStream = null;
                        try {
                            // A null file throws NullPointerException here, and that also ends up
                            // in onFailed.
                            fileInputStream = new FileInputStream(file);
                            SegmentBodyAdvanceRequest segmentBodyAdvanceRequest = new SegmentBodyAdvanceRequest();
                            // The open stream is the image source, so it must stay open until the
                            // client call below returns.
                            segmentBodyAdvanceRequest.imageURLObject = fileInputStream;
                            // Only this body request sets async; the other four methods leave the
                            // field at its default.
                            segmentBodyAdvanceRequest.async = false;

                            // Blocks the io thread until a response arrives; network or service
                            // errors throw into the catch.
                            SegmentBodyResponse segmentBodyResponse = getFgktClient().segmentBodyAdvance(segmentBodyAdvanceRequest, new RuntimeOptions());
                            // Closed before serializing; should serialization then throw, the
                            // catch closes it again, which FileInputStream tolerates.
                            fileInputStream.close();
                            // The whole response object, not only its body, becomes the JSON
                            // string passed to onSucceed.
                            return JSON.toJSONString(segmentBodyResponse);
                        } catch (Exception ex) {
                            ex.printStackTrace();

                            // Needed when the failure comes after opening, for example from the
                            // client call. A failing close is only logged, so the original
                            // exception is still the one rethrown.
                            if (fileInputStream != null) {
                                try {
                                    fileInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Rethrowing inside map makes RxJava route the error to onError, which
                            // passes its message to onFailed.
                            throw ex;
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(AlysjDataUtil.getObserver(callback));

    }


    //人头分割（Head）
    public static void txfg(final File file, AlysjCallback callback) {
        // Same flow as rtfg, using the head segmentation request.
        Observable.just(1)
                .map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(file);
                            SegmentHeadAdvanceRequest segmentHeadAdvanceRequest = new SegmentHeadAdvanceRequest();
                            segmentHeadAdvanceRequest.imageURLObject = fileInputStream;
                            // No async flag is set before this call, unlike in rtfg.
                            SegmentHeadResponse segmentHeadResponse = getFgktClient().segmentHeadAdvance(segmentHeadAdvanceRequest, new RuntimeOptions());
                            fileInputStream.close();
                            return JSON.toJSONString(segmentHeadResponse);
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


    //人像分割（Face）
    public static void mbfg(final File file, AlysjCallback callback) {
        // Same flow as rtfg, using the face segmentation request.
        Observable.just(1)
                .map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(file);
                            SegmentFaceAdvanceRequest segmentFaceAdvanceRequest = new SegmentFaceAdvanceRequest();
                            segmentFaceAdvanceRequest.imageURLObject = fileInputStream;
                            // The response is serialized whole, just as in rtfg.
                            SegmentFaceResponse segmentFaceResponse = getFgktClient().segmentFaceAdvance(segmentFaceAdvanceRequest, new RuntimeOptions());
                            fileInputStream.close();
                            return JSON.toJSONString(segmentFaceResponse);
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


    //头发分割（Hair）
    public static void tffg(final File file, AlysjCallback callback) {
        // Same flow as rtfg, using the hair segmentation request.
        Observable.just(1)
                .map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(file);
                            SegmentHairAdvanceRequest segmentHairAdvanceRequest = new SegmentHairAdvanceRequest();
                            segmentHairAdvanceRequest.imageURLObject = fileInputStream;
                            SegmentHairResponse segmentHairResponse = getFgktClient().segmentHairAdvance(segmentHairAdvanceRequest, new RuntimeOptions());
                            fileInputStream.close();
                            return JSON.toJSONString(segmentHairResponse);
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


    //人脸特征（Face）
    public static void wgfg(final File file, AlysjCallback callback) {
        // Same flow as rtfg, but it calls face parsing rather than a segmentation request.
        Observable.just(1)
                .map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(file);
                            ParseFaceAdvanceRequest parseFaceAdvanceRequest = new ParseFaceAdvanceRequest();
                            parseFaceAdvanceRequest.imageURLObject = fileInputStream;
                            ParseFaceResponse parseFaceResponse = getFgktClient().parseFaceAdvance(parseFaceAdvanceRequest, new RuntimeOptions());
                            fileInputStream.close();
                            return JSON.toJSONString(parseFaceResponse);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (fileInputStream != null) {
                                try {
                                    fileInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // As in the other methods, the rethrown error reaches onFailed on the
                            // main thread.
                            throw ex;
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(AlysjDataUtil.getObserver(callback));
    }

}
