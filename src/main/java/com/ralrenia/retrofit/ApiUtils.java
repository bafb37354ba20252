/*
 * Creates a new Retrofit client on every call, so repeated calls build separate instances. Gson
 * converts the bodies, and a Handler on the main looper runs every enqueue callback.
 */
package com.ralrenia.retrofit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralrenia.R;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the backend client from the base_url setting. Callbacks run on the main thread.
 */
public class ApiUtils {

    public static APIService getAPIService(Context context) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(context.getString(R.string.base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        // Posting to the main looper lets callbacks touch views. A synchronous
                        // execute() is not affected and returns on the thread that called it.
                        mainHandler.post(command);
                    }
                })
                .build()
                .create(APIService.class);
    }
}
