/*
 * Declares the Retrofit endpoints: a JSON-body POST and a plain GET to any URL, each with and
 * without an Authorization header, plus a form-encoded token request.
 */
package se.lanvaza.idrottsrabatten.api;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ApiInterface {

   @POST
   Call<ResponseBody> postUrlWithOnlyParameter(@Url String url, @Body JsonObject body);

   @POST
   Call<ResponseBody> postUrlWithOnlyParameter(@Header("Authorization") String atuth, @Url String url, @Body JsonObject body);

   @GET
   Call<ResponseBody> getALLGetRequest(@Url String url);

   @GET
   Call<ResponseBody> getALLGetRequest(@Header("Authorization")String atuth, @Url String url);

   /**
    * Sends grant_type, username and password as form fields to "token", resolved against the base
    * URL.
    */
   @FormUrlEncoded
   @POST("token")
   Call<ResponseBody> getToken(@Field("grant_type") String grantType, @Field("username") String userName, @Field("password") String password);

}
