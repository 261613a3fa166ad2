/*
 * Retrofit endpoint that fetches an app's function list as raw JSON, with the package name sent as
 * app_id.
 */
package com.r.photoeditora.api;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface KeyNetService {
    @GET("api/app/func/list")
    Observable<JsonObject> getKeys(@Query("app_id") String packageName);
}
