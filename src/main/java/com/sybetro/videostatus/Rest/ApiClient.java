/*
 * Lazily builds one Retrofit instance and shares it among all callers. It is configured with the
 * base_url string resource, Gson conversion of bodies, and an executor that posts every callback
 * to the main looper.
 */
package com.sybetro.videostatus.Rest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sybetro.videostatus.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client on the backend's base URL, the string resource base_url.
 */
public class ApiClient {
    private static Retrofit retrofit;

    public static Retrofit getClient(Context context) {
        // The instance is built only once, so only the first caller's context supplies base_url;
        // later calls ignore their context and return the same instance.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(context.getString(R.string.base_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    // Answers come on the main thread, as Retrofit does by itself on a device.
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
        }
        return retrofit;
    }
}
