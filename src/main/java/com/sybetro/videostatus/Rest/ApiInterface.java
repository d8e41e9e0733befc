/*
 * Retrofit service with one form-encoded POST that sends a category field.
 */
package com.sybetro.videostatus.Rest;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiInterface {


    /**
     * The response is typed as Object, so its shape depends on the configured converter.
     */
    @FormUrlEncoded
    @POST("videostatus.php")
    Call<Object> getVideoList(@Field("category") String category);

}
