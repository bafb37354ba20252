/*
 * Declares the backend's endpoints for Retrofit, which turns each method into an HTTP request
 * returned as a Call to enqueue or execute. Most replies come back from Gson as an untyped Object,
 * so callers pick fields out themselves. logout and attachNFC return Void and ignore any reply
 * body. Every method except login and verifyToken takes the session's access token as a parameter.
 */
package com.ralrenia.retrofit;

import com.google.gson.JsonObject;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The backend's calls. Paths are relative to the base_url setting; the access token travels as
 * the access_token query parameter.
 */
public interface APIService {

    @POST("users/login")
    Call<Object> login(@Body RequestBody body);

    @POST("users/logout")
    Call<Void> logout(@Query("access_token") String accessToken);

    /**
     * The URL is given per call: an absolute one bypasses the base URL, a relative one resolves
     * against it, and any token must already be part of it.
     */
    @GET
    Call<JsonObject> verifyToken(@Url String url);

    /**
     * page selects which slice of messages comes back; the inbox tests see pages of ten.
     */
    @GET("messages")
    Call<Object> getMessages(@Query("access_token") String accessToken, @Query("deviceId") String deviceId, @Query("page") int page);

    @GET("tasks")
    Call<Object> getTaskList(@Query("access_token") String accessToken);

    @GET("events")
    Call<Object> listEvent(@Query("access_token") String accessToken);

    @POST("events/submit")
    Call<Object> submitEvent(@Query("access_token") String accessToken, @Body RequestBody body);

    /**
     * deviceId fills the {deviceId} path segment, and Retrofit URL-encodes it.
     */
    @POST("devices/{deviceId}/attach")
    Call<Object> attachDevice(@Path("deviceId") String deviceId, @Query("access_token") String accessToken, @Body RequestBody body);

    @POST("nfctags")
    Call<Void> attachNFC(@Query("access_token") String accessToken, @Body RequestBody body);

    @GET("regions")
    Call<Object> getRegions(@Query("access_token") String accessToken);

    /**
     * All filters go as strings; Retrofit leaves out any query parameter whose value is null.
     */
    @GET("reports")
    Call<Object> getReports(@Query("siteId") String siteId, @Query("regionId") String regionId, @Query("year") String year, @Query("month") String month, @Query("access_token") String accessToken);

    @POST("users/change-password")
    Call<Object> changePassword(@Query("access_token") String accessToken, @Body RequestBody body);
}
