/*
 * Sends the app's HTTP requests through a Retrofit client built on OkHttp and hands each outcome
 * to a CallBackListner as a string plus a success flag. The constructor builds one client that all
 * methods share: 60-second timeouts, full body logging, and an interceptor that sets the request
 * content type by URL suffix. Each public method builds a call through ApiInterface and enqueues
 * it, so results arrive later in Retrofit callbacks. Methods that take an Activity first check
 * connectivity, may show a ProgressDialog, and on errors log through Logger and show a failure
 * dialog. The overloads without an Activity report only through the callback. A non-empty token
 * becomes a "Bearer <token>" Authorization header; an empty one sends no header, and a null one
 * throws before any request is made.
 */
package se.lanvaza.idrottsrabatten.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.helper.Constants;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.helper.Logger;

public class API {

   private ApiInterface mApi;
   /**
    * Evaluates to "API" and is used as the log tag for the Log.i calls below.
    */
   private final String TAG = getClass().getSimpleName();
   /**
    * Shared by getAllGetRequest and getHtml: each call that shows a loader replaces this field,
    * and their callbacks hide whichever dialog the field holds when they run.
    */
   private ProgressDialog progressDialog = null;

   public API() {
      // Level BODY logs request and response lines, headers and full bodies for every call.
      HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
      interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

      // Connect, write and read each get their own 60-second limit; exceeding one surfaces in
      // onFailure as a SocketTimeoutException.
      OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(new Interceptor() {
               @Override
               public Response intercept(Chain chain) throws IOException {
                  // Runs for every request, before it is sent, and may replace the body with one
                  // carrying the same text but a different media type.
                  Request request = chain.request();

                  Buffer b = null;
                  String data = null;

                  // Copies the body into an in-memory buffer to get its text as UTF-8; if writing
                  // or reading fails, data stays null and the original body is sent unchanged.
                  try {
                     b = new Buffer();
                     // GET requests have no body, so data stays null and only the header below is
                     // added.
                     if (request.body() != null) {
                        request.body().writeTo(b);
                        data = b.readUtf8();
                     }
                  } catch (Exception e) {
                     Log.v("Api", String.valueOf(e.getLocalizedMessage()));
                  } finally {
                     if (b != null) {
                        b.close();
                     }
                  }

                  Request.Builder builder = request.newBuilder();
                  // Added to every request, GET included, whatever the body ends up being.
                  builder.addHeader("content-type", "application/x-www-form-urlencoded");
                  // These endpoints take a JSON body; all others are sent form-encoded.
                  if (data != null)
                     if (!request.url().toString().endsWith("Sok") && !request.url().toString().endsWith("RegisterCustomer") && !request.url().toString().endsWith("UpdateEmail2") && !request.url().toString().endsWith("UpdatePassword2")) {
                        // Keeps the body text and changes only its media type, so a JSON object
                        // posted to a URL ending in "Login" goes out labelled form-encoded. The
                        // match is on the full URL string, query included, so ".../Sok?page=2"
                        // does not end in "Sok" and also takes this branch.
                        builder.method(request.method(), RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), data));
                     } else {
                        builder.method(request.method(), RequestBody.create(MediaType.parse("application/json"), data));
                     }

                  // When data is null the builder still holds the original body, so only the
                  // header changes.
                  request = builder.build();
                  return chain.proceed(request);
               }
            })
            .build();

      // Relative @Url values and the "token" path resolve against this base URL; absolute @Url
      // values replace it. The date format only affects Gson conversions, and the calls here
      // exchange JsonObject and raw ResponseBody.
      mApi = new Retrofit.Builder()
            .baseUrl("https://api.example/")
            .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setDateFormat("dd-MM-yyyy").create()))
            .client(client)
            .build()
            .create(ApiInterface.class);
   }

   /**
    * GET to any URL with a loader and failure dialogs. When offline it shows a dialog and returns
    * without invoking the callback, so the caller hears nothing.
    */
   public void getAllGetRequest(final String url, String token, final Activity activity, final Boolean isShowLoader, final CallBackListner callBackListner) {
      if (!HelperClass.isNetAvailable(activity)) {
         HelperClass.showFailedDialog(activity, "Please check your connection", "Idrottsrabatten");
         return;
      }

      // isShowLoader is unboxed here and in the callbacks, so a null value throws.
      if (isShowLoader) {
         progressDialog = new ProgressDialog(activity, R.style.MyThemeDialog);
         progressDialog.setOwnerActivity(activity);
         HelperClass.showLoader(progressDialog);
      }

      Call<ResponseBody> call;
      // Picks the overload with or without the Authorization header; calling isEmpty means a null
      // token throws here.
      if (!token.isEmpty()) {
         String auth = "Bearer " + token;
         call = mApi.getALLGetRequest(auth, url);
      } else {
         call = mApi.getALLGetRequest(url);
      }
      call.enqueue(new Callback<ResponseBody>() {
         @Override
         public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
            // The HTTP reason phrase, used as the error text on non-2xx responses; it can be
            // empty, for example over HTTP/2.
            String message = response.message();
            if (isShowLoader) {
               HelperClass.hideLoader(progressDialog);
            }
            if (response.isSuccessful()) {
               if (callBackListner != null) {
                  String responseData;
                  try {
                     // string() reads and closes the body; if that throws, an empty string is
                     // still reported as a success.
                     responseData = response.body().string();
                  } catch (Exception e) {
                     Log.i(TAG, "Exception Caught " + e.getLocalizedMessage());
                     responseData = "";
                  }
                  callBackListner.callBack(responseData, true);
               }
            } else {
               // Error responses show the dialog, log the URL with the device info, then report
               // the reason phrase with isSuccess false.
               HelperClass.showFailedDialog(activity, message, "Idrottsrabatten");
               Logger.log("Url: " + url + ", Error: " + message + ", DevInfo: " + Constants.DEVICE_INFO);
               callBackListner.callBack(message, false);
            }
         }

         @Override
         public void onFailure(Call<ResponseBody> call, Throwable t) {
            Logger.log("Url: " + url + ", Error: " + t.getLocalizedMessage() + ", DevInfo: " + Constants.DEVICE_INFO);
            if (isShowLoader) {
               HelperClass.hideLoader(progressDialog);
            }
            // Both branches report the exception message; a timeout shows a connection hint
            // instead of that message.
            if (t instanceof SocketTimeoutException) {
               callBackListner.callBack(t.getLocalizedMessage(), false);
               HelperClass.showFailedDialog(activity, "Please check your connection", "Idrottsrabatten");
            } else {
               Log.i(TAG, "FailedResponse" + t.getLocalizedMessage());
               callBackListner.callBack(t.getLocalizedMessage(), false);
               HelperClass.showFailedDialog(activity, t.getLocalizedMessage(), "Idrottsrabatten");
            }
         }
      });
   }

   /**
    * Quiet GET: no connectivity check, loader, dialog or Logger entry; every outcome goes only to
    * the callback.
    */
   public void getRequest(final String url, String token, final CallBackListner callBackListner) {
      Call<ResponseBody> call;
      if (!token.equals("")) {
         String auth = "Bearer " + token;
         call = mApi.getALLGetRequest(auth, url);
      } else {
         call = mApi.getALLGetRequest(url);
      }
      call.enqueue(new Callback<ResponseBody>() {
         @Override
         public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
            String message = response.message();
            if (response.isSuccessful()) {
               if (callBackListner != null) {
                  String responseData;
                  try {
                     // A read failure is logged and reported as an empty string with isSuccess
                     // true.
                     responseData = response.body().string();
                  } catch (Exception e) {
                     Log.i(TAG, "Exception Caught " + e.getLocalizedMessage());
                     responseData = "";
                  }
                  callBackListner.callBack(responseData, true);
               }
            } else {
               // Non-2xx responses report only the reason phrase, which may be empty.
               callBackListner.callBack(message, false);
            }
         }

         @Override
         public void onFailure(Call<ResponseBody> call, Throwable t) {
            Log.i(TAG, "FailedResponse" + t.getLocalizedMessage());
            callBackListner.callBack(t.getLocalizedMessage(), false);
         }
      });
   }

   /**
    * POSTs a JSON object to any URL with loader and failure dialogs. The dialog is local, so
    * overlapping calls each dismiss their own.
    */
   public void postUrlOnlyParameter(final String url, String token, final Activity context, final Boolean isShowLoader, JsonObject parameter, final CallBackListner callBackListner) {

      if (!HelperClass.isNetAvailable(context)) {
         HelperClass.showFailedDialog(context, "Please check your connection", "Idrottsrabatten");
         return;
      }

      // Created even when no loader is shown, so the onResponse and onFailure paths can reference
      // it unconditionally.
      final ProgressDialog mprogress = new ProgressDialog(context, R.style.MyThemeDialog);
      mprogress.setOwnerActivity(context);
      if (isShowLoader) {
         HelperClass.showLoader(mprogress);
      }
      Call<ResponseBody> call;
      if (!token.equals("")) {
         String auth = "Bearer " + token;
         // Gson serialises the JsonObject as the body; the interceptor then relabels it
         // form-encoded unless the URL ends in one of the listed suffixes.
         call = mApi.postUrlWithOnlyParameter(auth, url, parameter);
      } else {
         call = mApi.postUrlWithOnlyParameter(url, parameter);
      }

      call.enqueue(new Callback<ResponseBody>() {
         @Override
         public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
            if (isShowLoader) {
               dismissProgress(mprogress);
            }
            if (response.isSuccessful()) {
               if (callBackListner != null) {
                  // Starts as "" so a failed read still reports an empty string; if the read
                  // succeeds but the JSON check fails, the text read is kept.
                  String responseData = "";
                  try {
                     responseData = response.body().string();
                     // Only checks that the body is JSON; the raw text is passed on either way.
                     new JSONObject(responseData);
                  } catch (Exception e) {
                     Log.i(TAG, "Exception Caught" + e.getLocalizedMessage());
                  }
                  callBackListner.callBack(responseData, true);
               }
            } else {
               // Prefers the reason phrase; only when it is empty is the error body parsed for a
               // "message" field, so {"message":"Invalid code"} yields "Invalid code". If parsing
               // fails, errorData stays "" and that empty text is reported and shown.
               String errorData = response.message();
               if (errorData.equals("")) {
                  try {
                     JSONObject errorJson = new JSONObject(response.errorBody().string());
                     errorData = errorJson.getString("message");

                  } catch (Exception e) {
                     HelperClass.logMessage(e.getLocalizedMessage());
                  }
               }
               Log.i(TAG, "errorResponse: " + errorData);
               // The callback runs before the dialog is shown, so callback code sees the Activity
               // before the dialog opens.
               callBackListner.callBack(errorData, false);
               Logger.log("Url: " + url + ", Error: " + errorData + ", DevInfo: " + Constants.DEVICE_INFO);
               HelperClass.showFailedDialog(context, errorData, "Idrottsrabatten");
            }
         }

         @Override
         public void onFailure(Call<ResponseBody> call, Throwable t) {
            Logger.log("Url: " + url + ", Error: " + t.getLocalizedMessage() + ", DevInfo: " + Constants.DEVICE_INFO);
            if (isShowLoader) {
               dismissProgress(mprogress);
            }
            if (t instanceof SocketTimeoutException) {
               callBackListner.callBack(t.getLocalizedMessage(), false);
               // Timeouts show the app's timeout_error string; other failures show the exception
               // message.
               HelperClass.showFailedDialog(context, context.getResources().getString(R.string.timeout_error), "Idrottsrabatten");
            } else {
               Log.i(TAG, " " + t.getLocalizedMessage());
               callBackListner.callBack(t.getLocalizedMessage(), false);
               HelperClass.showFailedDialog(context, t.getLocalizedMessage(), "Idrottsrabatten");
            }
         }
      });
   }

   /**
    * POSTs like postUrlOnlyParameter but returns the enqueued Call so the caller can cancel it,
    * and returns null when offline. There is no loader and HTTP errors show no dialog.
    */
   public Call<ResponseBody> search(final String url, String token, final Activity context, JsonObject parameter, final CallBackListner callBackListner) {

      if (!HelperClass.isNetAvailable(context)) {
         HelperClass.showFailedDialog(context, "Please check your connection", "Idrottsrabatten");
         return null;
      }
      Call<ResponseBody> call;
      if (!token.equals("")) {
         String auth = "Bearer " + token;
         call = mApi.postUrlWithOnlyParameter(auth, url, parameter);
      } else {
         call = mApi.postUrlWithOnlyParameter(url, parameter);
      }
      call.enqueue(new Callback<ResponseBody>() {
         @Override
         public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
            if (response.isSuccessful()) {
               if (callBackListner != null) {
                  String responseData = "";
                  try {
                     // Read errors are swallowed without logging; the empty string is still
                     // reported as a success.
                     responseData = response.body().string();
                  } catch (Exception e) {
                  }
                  callBackListner.callBack(responseData, true);
               }
            } else {
               String errorData = response.message();

               if (errorData.equals("")) {
                  try {
                     JSONObject errorJson = new JSONObject(response.errorBody().string());
                     errorData = errorJson.getString("message");

                  } catch (Exception e) {
                     HelperClass.logMessage(e.getLocalizedMessage());
                  }
               }
               // Errors go only to the callback, with the same message fallback as in
               // postUrlOnlyParameter.
               callBackListner.callBack(errorData, false);

            }
         }

         @Override
         public void onFailure(Call<ResponseBody> call, Throwable t) {
            Logger.log("Url: " + url + ", Error: " + t.getLocalizedMessage() + ", DevInfo: " + Constants.DEVICE_INFO);
            // Every failure reaches the callback first; only a timeout also shows a dialog.
            callBackListner.callBack(t.getLocalizedMessage(), false);
            if (t instanceof SocketTimeoutException) {
               HelperClass.showFailedDialog(context, context.getResources().getString(R.string.timeout_error), "Idrottsrabatten");
            }
         }
      });
      return call;
   }

   /**
    * Requests an access token with username and password. The url argument appears only in log
    * text; the request always goes to the "token" path with grant_type "password".
    */
   public void getToken(final String url, String userName, String password, final Activity context, final
   Boolean isShowLoader, final CallBackListner callBackListner) {

      if (!HelperClass.isNetAvailable(context)) {
         HelperClass.showFailedDialog(context, "Please check your connection", "Idrottsrabatten");
         return;
      }

      final ProgressDialog mprogress = new ProgressDialog(context, R.style.MyThemeDialog);
      mprogress.setOwnerActivity(context);

      if (isShowLoader) {
         HelperClass.showLoader(mprogress);
      }

      // Sent form-encoded, and the interceptor keeps that label because "token" is not among the
      // JSON suffixes.
      Call<ResponseBody> call = mApi.getToken("password", userName, password);

      call.enqueue(new Callback<ResponseBody>() {
         @Override
         public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
            if (isShowLoader) {
               dismissProgress(mprogress);
            }
            if (response.isSuccessful()) {
               if (callBackListner != null) {
                  String responseData = "";
                  try {
                     responseData = response.body().string();
                     // Only checks that the body is JSON; the raw text is passed on either way.
                     new JSONObject(responseData);
                  } catch (Exception e) {
                     Log.i(TAG, "Exception Caught" + e.getLocalizedMessage());
                  }
                  callBackListner.callBack(responseData, true);
               }
            } else {
               String errorData = response.message();
               if (errorData.equals("")) {
                  try {
                     JSONObject errorJson = new JSONObject(response.errorBody().string());
                     errorData = errorJson.getString("message");
                  } catch (Exception e) {
                     HelperClass.logMessage(e.getLocalizedMessage());
                  }
               }
               Log.i(TAG, "errorResponse: " + errorData);
               // HTTP errors go through Logger.login rather than Logger.log, and unlike the other
               // loader methods they show no dialog.
               Logger.login("Url: " + url + ", Error: " + errorData + ", DevInfo: " + Constants.DEVICE_INFO);
               callBackListner.callBack(errorData, false);
            }
         }

         @Override
         public void onFailure(Call<ResponseBody> call, Throwable t) {
            Logger.log("Url: " + url + ", Error: " + t.getLocalizedMessage() + ", DevInfo: " + Constants.DEVICE_INFO);
            if (isShowLoader) {
               dismissProgress(mprogress);
            }
            // Timeouts show timeout_error; other failures show the exception message. Both report
            // isSuccess false first.
            if (t instanceof SocketTimeoutException) {
               callBackListner.callBack(t.getLocalizedMessage(), false);
               HelperClass.showFailedDialog(context, context.getResources().getString(R.string.timeout_error), "Idrottsrabatten");
            } else {
               Log.i(TAG, " " + t.getLocalizedMessage());
               callBackListner.callBack(t.getLocalizedMessage(), false);
               HelperClass.showFailedDialog(context, t.getLocalizedMessage(), "Idrottsrabatten");
            }
         }
      });
   }

   /**
    * Quiet token request: no connectivity check, loader or dialog; failures are logged through
    * Logger and reported to the callback.
    */
   public void getToken(final String url, String userName, String password, final CallBackListner callBackListner) {
      Call<ResponseBody> call = mApi.getToken("password", userName, password);

      call.enqueue(new Callback<ResponseBody>() {
         @Override
         public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
            if (response.isSuccessful()) {
               if (callBackListner != null) {
                  String responseData = "";
                  try {
                     responseData = response.body().string();
                     // Only checks that the body is JSON; the raw text is passed on either way.
                     new JSONObject(responseData);
                  } catch (Exception e) {
                     Log.i(TAG, "Exception Caught" + e.getLocalizedMessage());
                  }
                  callBackListner.callBack(responseData, true);
               }
            } else {
               String errorData = response.message();
               // Same fallback as above: the error body's "message" field is used only when the
               // reason phrase is empty.
               if (errorData.isEmpty()) {
                  try {
                     JSONObject errorJson = new JSONObject(response.errorBody().string());
                     errorData = errorJson.getString("message");
                  } catch (Exception e) {
                     HelperClass.logMessage(e.getLocalizedMessage());
                  }
               }
               callBackListner.callBack(errorData, false);
            }
         }

         @Override
         public void onFailure(Call<ResponseBody> call, Throwable t) {
            Logger.log("Url: " + url + ", Error: " + t.getLocalizedMessage() + ", DevInfo: " + Constants.DEVICE_INFO);
            callBackListner.callBack(t.getLocalizedMessage(), false);
         }
      });
   }

   /**
    * Any exception from dismiss is logged and swallowed, so the callback code after it still runs.
    */
   private void dismissProgress(ProgressDialog mprogress) {
      try {
         mprogress.dismiss();
      } catch (Exception e) {
         Log.e("dimsiss", e.toString());
      }
   }

   /**
    * Fetches a page as text with loader and dialogs. It always uses the overload without the
    * Authorization header, and when offline it returns without invoking the callback.
    */
   public void getHtml(final String url, String token, final Activity activity, final Boolean isShowLoader, final CallBackListner callBackListner) {
      if (!HelperClass.isNetAvailable(activity)) {
         HelperClass.showFailedDialog(activity, "Please check your connection", "Idrottsrabatten");
         return;
      }

      if (isShowLoader) {
         progressDialog = new ProgressDialog(activity, R.style.MyThemeDialog);
         progressDialog.setOwnerActivity(activity);
         HelperClass.showLoader(progressDialog);
      }

      Call<ResponseBody> call;
      call = mApi.getALLGetRequest(url);
      call.enqueue(new Callback<ResponseBody>() {
         @Override
         public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
            String message = response.message();
            if (isShowLoader) {
               HelperClass.hideLoader(progressDialog);
            }
            if (response.isSuccessful()) {
               if (callBackListner != null) {
                  String responseData;
                  // Try-with-resources closes the stream whether reading succeeds or throws.
                  try (InputStream inputStream = response.body().byteStream()) {
                     // Decodes as ISO-8859-1 whatever charset the response declares, through an
                     // 8-character buffer.
                     BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
                     StringBuilder stringBuilder = new StringBuilder();
                     String read;
                     // readLine strips each terminator and the loop appends "\n", so "a\r\nb"
                     // becomes "a\nb\n", with a trailing newline always added.
                     while ((read = bufferedReader.readLine()) != null) {
                        stringBuilder.append(read + "\n");
                     }

                     responseData = stringBuilder.toString();

                  } catch (Exception e) {
                     Log.i(TAG, "Exception Caught " + e.getLocalizedMessage());
                     // An empty string on any read error, still reported with isSuccess true.
                     responseData = "";
                  }
                  callBackListner.callBack(responseData, true);
               }
            } else {
               HelperClass.showFailedDialog(activity, message, "Idrottsrabatten");
               Logger.log("Url: " + url + ", Error: " + message + ", DevInfo: " + Constants.DEVICE_INFO);
               callBackListner.callBack(message, false);
            }
         }

         @Override
         public void onFailure(Call<ResponseBody> call, Throwable t) {
            Logger.log("Url: " + url + ", Error: " + t.getLocalizedMessage() + ", DevInfo: " + Constants.DEVICE_INFO);
            if (isShowLoader) {
               HelperClass.hideLoader(progressDialog);
            }
            if (t instanceof SocketTimeoutException) {
               callBackListner.callBack(t.getLocalizedMessage(), false);
               HelperClass.showFailedDialog(activity, "Please check your connection", "Idrottsrabatten");
            } else {
               Log.i(TAG, "FailedResponse" + t.getLocalizedMessage());
               callBackListner.callBack(t.getLocalizedMessage(), false);
               HelperClass.showFailedDialog(activity, t.getLocalizedMessage(), "Idrottsrabatten");
            }
         }
      });
   }

}
