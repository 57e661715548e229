package ru.zenrenix.taxophone.api.push;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Retrofit interface of the push registration server (base URL http://push_address:push_port/api/v2/),
 * created by PushApi, whose interceptor adds the group, key and request headers.
 */
public interface PushApiService {

    /**
     * Body {platform, push_token, device_id, release, app_key}.
     */
    @POST("devices")
    Call<JsonObject> registerDevice(@Body JsonObject body);
}
