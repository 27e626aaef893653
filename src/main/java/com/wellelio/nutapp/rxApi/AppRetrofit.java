/*
 * The app's client of its server: Retrofit over OkHttp with RxJava 2 calls. Answers are raw JSON
 * strings (scalars converter); request bodies go out as JSON (Gson converter). Every request
 * carries the client headers and, once a user with an access token is signed in, "Authorization:
 * Basic <token>". Answers carry "ret" (0 on success) and the payload at top level or under "data".
 * The server address is the system property nutapp.api.url, else the string api_base_url.
 */
package com.wellelio.nutapp.rxApi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.CaptchaRequestBody;
import com.wellelio.nutapp.rxApi.model.CheckFirmwareVersionRequestBody;
import com.wellelio.nutapp.rxApi.model.DeclareLosingRequestBody;
import com.wellelio.nutapp.rxApi.model.DeleteSharedRequestBody;
import com.wellelio.nutapp.rxApi.model.FoundLocationRequestBody;
import com.wellelio.nutapp.rxApi.model.GroupCreateRequestBody;
import com.wellelio.nutapp.rxApi.model.InviteShareRequestBody;
import com.wellelio.nutapp.rxApi.model.LoginRequestBody;
import com.wellelio.nutapp.rxApi.model.MemberDeviceRequestBody;
import com.wellelio.nutapp.rxApi.model.MemberLocationRequestBody;
import com.wellelio.nutapp.rxApi.model.ModifyProfileRequestBody;
import com.wellelio.nutapp.rxApi.model.ModifyUserRequestBody;
import com.wellelio.nutapp.rxApi.model.RegisterRequestBody;
import com.wellelio.nutapp.rxApi.model.ResetPasswordRequestBody;
import com.wellelio.nutapp.rxApi.model.UpdateNutRequestBody;
import com.wellelio.nutapp.rxApi.model.UploadSyncMsgReqBody;
import com.wellelio.nutapp.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import timber.log.Timber;

public class AppRetrofit {

    /** Account, sign-in and app calls. */
    public interface ApiService {
        @POST("account/login/{provider}")
        Observable<String> login(@Path(value = "provider", encoded = true) String provider, @Body LoginRequestBody body);

        @GET("account/user")
        Observable<String> getUser(@Header("Authorization") String authorization);

        @POST("account/register/{identify}")
        Observable<String> register(@Path("identify") String identify, @Body RegisterRequestBody body);

        /** type "captcha" sends the code to the phone, "mailCaptcha" to the email in the body. */
        @POST("account/{type}")
        Call<String> getCaptcha(@Path("type") String type, @Body CaptchaRequestBody body);

        @GET("account/captcha/profile")
        Call<String> captchaProfile(@Query("countryCode") String countryCode, @Query("phone") String phone,
                                    @Query("scene") String scene);

        @POST("account/password/email")
        Call<String> modifyPasswordByEmail(@Body Map<String, String> body);

        @POST("account/password/reset")
        Call<String> resetPassword(@Body ResetPasswordRequestBody body);

        /** Binds or changes the account's email; the server mails a verification link to it. */
        @POST("account/bind/email")
        Call<String> bindEmail(@Body Map<String, String> body);

        /** Binds or changes the account's phone (countryCode, phone, captcha). */
        @POST("account/bind/mobile")
        Call<String> bindPhone(@Body Map<String, String> body);

        @POST("account/logout")
        Call<String> logout();

        @POST("account/delete")
        Call<String> deleteAccount();

        @POST("account/profile")
        Call<String> modifyProfile(@Body ModifyProfileRequestBody body);

        @GET("app/version")
        Call<String> appVersion();

        @DELETE("groups/{groupCode}/members/{userCode}")
        Call<String> removeGroupMember(@Path("groupCode") String groupCode, @Path("userCode") String userCode);
    }

    public interface UserApi {
        /** The product catalogue, when the server's is newer than lastVersion. */
        @GET("products")
        Observable<String> getDevices(@QueryMap Map<String, String> params);

        @POST("account/user")
        Call<String> modifyUser(@Body ModifyUserRequestBody body);
    }

    public interface NutApi {
        @GET("nuts")
        Observable<String> getNuts();

        /** ("v2", "bind") for a newly bound nut, ("v3", "update") otherwise. */
        @POST("nuts/{version}/{action}")
        Observable<String> bindNut(@Path("version") String version, @Path("action") String action,
                                   @Body UpdateNutRequestBody body);

        @POST("nuts/delete")
        Call<String> deleteNut(@Body Map<String, String> body);

        @POST("nuts/losing/{action}")
        Call<String> declareLosing(@Path("action") String action, @Body DeclareLosingRequestBody body);

        @POST("nuts/found")
        Call<String> fetchFoundNut(@Body FoundLocationRequestBody body);

        @POST("firmware/check")
        Call<String> checkFirmwareVersion(@Body CheckFirmwareVersionRequestBody body);
    }

    public interface ShareApi {
        @GET("shares")
        Call<String> getSharedUsers(@QueryMap Map<String, String> params);

        @POST("shares/invite")
        Call<String> inviteShareNut(@Body InviteShareRequestBody body);

        @POST("shares/delete")
        Call<String> deleteShared(@Body DeleteSharedRequestBody body);
    }

    public interface MemberApi {
        @GET("groups")
        Observable<String> getGroupList();

        @POST("groups")
        Observable<String> createGroup(@Body GroupCreateRequestBody body);

        @GET("groups/{groupId}/members")
        Observable<String> getMemberList(@Path("groupId") String groupId);

        @POST("members/device")
        Call<String> bindAndUpdateDevice(@Body MemberDeviceRequestBody body);

        @POST("members/locations")
        Call<String> uploadLocation(@Body List<MemberLocationRequestBody> bodies);

        @GET("groups/{groupId}/members/{userId}/locations")
        Call<String> fetchLocation(@Path("groupId") String groupId, @Path("userId") String userId,
                                   @Query("page") int page, @Query("size") int size);
    }

    public interface SyncApi {
        @POST("sync")
        Call<String> uploadSyncMsg(@Body List<UploadSyncMsgReqBody> bodies);
    }

    public interface OssApi {
        /** An upload token for app's files of one category ("AVATAR", "ARTICLE_IMG"). */
        @GET("oss/token")
        Call<String> getSecurityToken(@Query("app") String app, @Query("category") String category);
    }

    private static Retrofit retrofit;
    /** The access token the current client signs with; null for none. */
    private static String credentials;

    /**
     * The client is built on first use and again when the signed-in user's token differs from the
     * one it signs with, so signing in or out takes effect on the next call.
     */
    private static synchronized Retrofit getRetrofit() {
        User user = MyUserManager.getInstance().getUser();
        String token = user != null && !TextUtils.isEmpty(user.accessToken) ? user.accessToken : null;
        if (retrofit == null || !TextUtils.equals(token, credentials)) {
            credentials = token;
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(token != null ? new ClientInterceptor(token) : new HeadersInterceptor())
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();
            Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(getBaseUrl())
                    .client(client)
                    // Callbacks run on the main thread, where the callers touch their screens.
                    .callbackExecutor(mainHandler::post)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }

    private static String getBaseUrl() {
        String url = System.getProperty("nutapp.api.url");
        return url != null ? url : NutTrackerApplication.getInstance().getString(R.string.api_base_url);
    }

    public static ApiService getApiService() {
        return getRetrofit().create(ApiService.class);
    }

    public static UserApi getUserApi() {
        return getRetrofit().create(UserApi.class);
    }

    public static NutApi getNutApi() {
        return getRetrofit().create(NutApi.class);
    }

    public static ShareApi getShareApi() {
        return getRetrofit().create(ShareApi.class);
    }

    public static MemberApi getMemberApi() {
        return getRetrofit().create(MemberApi.class);
    }

    public static SyncApi getSyncApi() {
        return getRetrofit().create(SyncApi.class);
    }

    public static OssApi getOssApi() {
        return getRetrofit().create(OssApi.class);
    }

    /** Drops the client, so the next call builds one for the current user and address. */
    public static synchronized void reset() {
        retrofit = null;
        credentials = null;
    }

    /** Stops signing requests with the current token (the client is rebuilt without it). */
    public static synchronized void clearAuthorization() {
        reset();
    }

    public static boolean isSuccess(String body) {
        JSONObject json = toJson(body);
        return json != null && json.optInt("ret", -1) == 0;
    }

    public static boolean isSuccessResponse(String body) {
        return isSuccess(body);
    }

    /** The answer as JSON, or null when there is none or it isn't JSON. */
    public static JSONObject toJson(String body) {
        if (body == null) {
            return null;
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            Timber.w(e, "not a JSON answer");
            return null;
        }
    }

    public static JSONObject parseJson(String body) {
        return toJson(body);
    }

    public static JSONObject parseJsonObject(String body) {
        return toJson(body);
    }

    /**
     * Null for a successful answer, else its error: the server's ret and message, 2003 when no
     * body came (the HTTP request itself failed). With showError the error is also toasted.
     */
    public static ApiError parseApiError(String body, boolean showError) {
        if (isSuccess(body)) {
            return null;
        }
        JSONObject json = toJson(body);
        ApiError error = json == null ? new ApiError(body == null ? 2003 : 2005, "Network Error")
                : new ApiError(json.optInt("ret", -1), json.optString("message"));
        Timber.w("api error %s", error);
        if (showError) {
            Context context = NutTrackerApplication.getInstance();
            String text = TextUtils.isEmpty(error.errorMsg) ? "error=" + error.errorCode : error.errorMsg;
            new Handler(Looper.getMainLooper()).post(() -> ToastUtils.showToast(context, text));
        }
        return error;
    }

    public static void handleError(String body, boolean showError) {
        parseApiError(body, showError);
    }

    public static void handleResultError(String body, boolean showError) {
        parseApiError(body, showError);
    }

    public static HashMap<String, String> params(String key, String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /** A one-key JSON body. */
    public static HashMap<String, String> createRequestBody(String key, String value) {
        return params(key, value);
    }

    public static HashMap<String, String> createJsonBody(String key, String value) {
        return params(key, value);
    }
}
