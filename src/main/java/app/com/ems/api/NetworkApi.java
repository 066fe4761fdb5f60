/*
 * Declares the HTTP endpoints of the EMS server together with the single shared OkHttp client and
 * Retrofit instance they run through. Retrofit turns each method into a request: GET methods put
 * Query arguments in the URL, FormUrlEncoded POSTs send Field arguments as a form body, and Header
 * arguments become request headers. Gson converts each JSON response into the model class named in
 * the Call type. Nothing is sent until execute or enqueue is called on the returned Call.
 */
package app.com.ems.api;

import app.com.ems.model.GetVersion;
import app.com.ems.model.Login;
import app.com.ems.model.Notice;
import app.com.ems.model.Regist;
import app.com.ems.model.Result;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Ems 서버 API
 */

public interface NetworkApi {

    /**
     * Read once, when the interface is initialised. Setting the ems.api.url system property after
     * that does not change the retrofit instance that is already built. Without the property, the
     * built-in default host is used.
     */
    public static final String BASIC_URL = System.getProperty("ems.api.url", "http://203.0.113.10");

    /**
     * Interface fields are implicitly static and final even where the keyword is missing. BASIC
     * level logs only request and response lines, not headers or bodies.
     */
    public static HttpLoggingInterceptor logging = new HttpLoggingInterceptor()
            .setLevel(HttpLoggingInterceptor.Level.BASIC);
    public static final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(logging).build();

    /**
     * Every endpoint path below starts with a slash, so Retrofit resolves it against the host of
     * BASIC_URL and drops any path the base URL carries.
     */
    public static final Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(BASIC_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build();




    /**
     * Retrofit leaves null arguments out of the query string, so a caller can omit page, order or
     * country.
     */
    @GET("/api/notice")
    Call<Notice> getNotice(
            @Query("page") String page,
            @Query("order") String order,
            @Query("country") String country
    );

    @FormUrlEncoded
    @POST("/api/users/find_password")
    Call<Regist> searchPasswd(@Field("id") String id ,
                              @Field("country") String country);


    /**
     * Posts to the same endpoint as modifyPasswd. This variant also sends an Authorization header
     * and the profile fields, while modifyPasswd sends only the credentials and the new password.
     */
    @FormUrlEncoded
    @POST("/api/users/update_profile")
    Call<Regist> modifyUseinfo(
            @Header("Authorization") String authkey,
            @Field("auth_id") String auth_id,
            @Field("auth_token") String auth_token,
            @Field("gender") String gender,
            @Field("birth_date") String birth_date,
            @Field("height") String height,
            @Field("weight") String weight);


    @FormUrlEncoded
    @POST("/api/users")
    Call<Regist> regiUser(
            @Field("app_idx") String app_idx,
            @Field("device_id") String device_id,
            @Field("id") String Id,
            @Field("password") String password,
            @Field("gender") String gender,
            @Field("birth_date") String birth_date,
            @Field("height") String height,
            @Field("weight") String weight);

    @FormUrlEncoded
    @POST("/api/users/update_profile")
    Call<Regist> modifyPasswd(
            @Field("auth_id") String auth_id,
            @Field("auth_token") String auth_token,
            @Field("password") String password);

    @FormUrlEncoded
    @POST("/api/device")
    Call<Regist> regiDevice(@Field("app_idx") String app_idx ,
                            @Field("member_idx") String member_idx,
                            @Field("device_id") String device_id ,
                            @Field("ad_id") String ad_id ,
                            @Field("model") String model ,
                            @Field("os_ver") String os_ver ,
                            @Field("country") String country);

    /**
     * Sends a POST with no body. The alarm id is URL-encoded into the path segment.
     */
    @POST("/api/notifications/{alarmid}/click")
    Call<Result> sendAlarm(  @Path("alarmid") String alarm_id );

    @GET("/api/version")
    Call<GetVersion> getVersion();


    /**
     * Mixes a header with form fields: authkey goes in the Authorization header and every other
     * argument goes in the form body.
     */
    @FormUrlEncoded
    @POST("/api/users/me")
    Call<Login> doLogin(
            @Field("app_idx") String app_idx ,
            @Field("device_id") String device_id ,
            @Header("Authorization") String authkey,
            @Field("auth_id") String auth_id,
            @Field("auth_token") String auth_token,
            @Field("auth_pw") String auth_pw
    );

}
