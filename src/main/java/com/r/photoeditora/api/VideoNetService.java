/*
 * Retrofit endpoints for a paged video listing, for resolving a video id to its URL, and for
 * downloading a file from an absolute URL.
 */
package com.r.photoeditora.api;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface VideoNetService {
    @GET("api/v1/getVideos")
    Observable<JsonObject> getVideoList(@Query("pid") String pid, @Query("page") int page, @Query("page_size") int pageSize);
    @GET("api/v1/getVideoUrl")
    Observable<JsonObject> getVideo(@Query("vid") String pid);
    @GET
    @Streaming
    Observable<ResponseBody> download(@Url String fileUrl);
}
