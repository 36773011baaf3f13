/*
 * Wraps the app's REST calls behind one lazily created singleton. Each public method builds a
 * header map through getHeader and a parameter map or JSON body, runs the Retrofit observable on
 * the io scheduler, binds it to an RxLifecycle transformer where one is given, and delivers on the
 * main thread to a NetWorkCallBack or NetWorkAResultCallback. getFailedMessage reduces failures to
 * the server's message text, and most handlers answer invalid token by calling App.logout instead
 * of the callback. The event-message section pages a day's events in chunks of page_size, merging
 * server pages with EventInfoDataBase rows whose dataMark values record where each stored chunk
 * starts and ends.
 */
package com.tallario.smartlock.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tallario.libpush.PushManager;
import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.apconfig.OnlineVo;
import com.tallario.smartlock.db.EventInfoDataBase;
import com.tallario.smartlock.model.AddDeviceResult;
import com.tallario.smartlock.model.AddUserResultVo;
import com.tallario.smartlock.model.AddUserVo;
import com.tallario.smartlock.model.Commodity;
import com.tallario.smartlock.model.ConfigDeviceVo;
import com.tallario.smartlock.model.DeviceInfo;
import com.tallario.smartlock.model.DistributionVo;
import com.tallario.smartlock.model.EventInfo;
import com.tallario.smartlock.model.FriendVo;
import com.tallario.smartlock.model.GuideVo;
import com.tallario.smartlock.model.LiveTokenVo;
import com.tallario.smartlock.model.MainDeviceInfo;
import com.tallario.smartlock.model.MsgGroupDateVo;
import com.tallario.smartlock.model.NetEventInfo;
import com.tallario.smartlock.model.NetMsgGroupDateVo;
import com.tallario.smartlock.model.NormalNetResultVo;
import com.tallario.smartlock.model.OrderVo;
import com.tallario.smartlock.model.PhoneCodeVo;
import com.tallario.smartlock.model.QrCodeConfigVo;
import com.tallario.smartlock.model.RegisterVo;
import com.tallario.smartlock.model.ShareGroupVo;
import com.tallario.smartlock.model.ShareVo;
import com.tallario.smartlock.model.SystemNotify;
import com.tallario.smartlock.model.UserInfo;
import com.tallario.smartlock.model.UserLoginResponseVo;
import com.tallario.smartlock.utils.EncryptUtils;
import com.tallario.smartlock.utils.ImageUtils;
import com.tallario.smartlock.utils.LogUtils;
import com.tallario.smartlock.utils.TimeUtils;
import com.tallario.smartlock.utils.Utils;
import com.tallario.smartlock.view.DeviceFragment;
import com.tallario.smartlock.view.LoginActivity;
import com.trello.rxlifecycle3.LifecycleTransformer;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.Serializable;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;
import retrofit2.Response;

/**
 * The only fields are the singleton instance and constants, so calls share no per-request state
 * here; the state they do share lives in the App, LoginActivity and EventInfoDataBase singletons
 * they read and write.
 */
public class WXDoorbellAPI {
    private static final String TAG = "WXDoorbellAPI";

    /**
     * Created on the first getAPIInstance call and returned by every later call.
     */
    private static WXDoorbellAPI api;
    /**
     * Size of one event page, used both as the server's page_number and as the limit on local
     * reads. The merge code compares the size of a server reply with it: exactly 20 means a chunk
     * may continue on the server, and fewer than 20 means the requested window was exhausted.
     */
    private static final int page_size = 20;

    /**
     * Compared with the message text of failed replies; in most handlers a match calls App.logout
     * and skips the caller's callback entirely.
     */
    public static final String MESSAGE_INVALID_TOKEN = "invalid token";

    public static final String MESSAGE_PWD_LENGTH_ERROR = "password length error";

    public static final String MESSAGE_USERNAME_LENGTH_ERROR = "username length error";

    public static final String MESSAGE_NAME_LENGTH_ERROR = "name length error";

    public static final String MESSAGE_USER_PWD_ERROR = "username or password error";

    /**
     * Reported only by addDevice, when the failure is not an HttpException, for example a timeout
     * or a missing connection, so no server text exists.
     */
    public static final String MESSAGE_TRY_AGAIN = "try again";

    /**
     * The push bind methods compare server messages with this value. sendLocalEventInfoData always
     * puts it in the message extra, and getAllConfigList passes it to onFailed to mean that the
     * cached config list is unchanged.
     */
    public static final String MESSAGE_SUCCESS = "success";

    /**
     * Fallback text used when no server message can be read: a non-HTTP exception, an unparsable
     * or message-less error body, a null reply body, or an empty list where one element was
     * expected.
     */
    public static final String MESSAGE_ERROR = "error";


    /**
     * synchronized so that two threads calling for the first time cannot each create an instance;
     * after the first call this only returns the stored object.
     */
    public static synchronized WXDoorbellAPI getAPIInstance() {
        if (api == null) {
            api = new WXDoorbellAPI();
        }
        return api;
    }

    /**
     * Builds the JSON headers for one request and returns a new map each time, so
     * getHeaderByAddKeyAndValue can change an entry without touching other requests. The Token
     * header is added only for a non-empty token, so the login, registration and captcha calls
     * that pass an empty string send no session.
     */
    private Map<String, String> getHeader(String token) {
        Map<String, String> header = new HashMap<>();
        // baseUrl is a custom entry rather than a standard HTTP header. getHeaderByAddKeyAndValue
        // overwrites it with developer or live for a few endpoints, and every other request keeps
        // formal.
        header.put("baseUrl", "formal");
        header.put("Accept", "application/json");
        header.put("Content-Type", "application/json");
        header.put("Connection", "close");
        // Every request carries the app's package name as bundleid; the push bind methods also
        // repeat it in their bodies.
        header.put("bundleid", App.getInstance().getPackageName());
        if (!TextUtils.isEmpty(token))
            header.put("Token", token);
        return header;
    }

    /**
     * Multipart variant used only by updateUserAvatar. The Content-Type must name the boundary of
     * the very body being sent, so it is read from requestBody. A header built from any other
     * MultipartBody would not match the part separators in the upload.
     */
    private Map<String, String> getHeader2(String token, MultipartBody requestBody) {
        Map<String, String> header = new HashMap<>();
        header.put("baseUrl", "formal");
        header.put("Accept", "Accept text/html,application/xhtml+xml,application/xml,application/json;q=0.9,*/*;q=0.8");
        // The boundary is fixed once the body is built, which is why the caller builds the body
        // before the headers.
        header.put("Content-Type", "multipart/form-data; boundary=" + requestBody.boundary());
        header.put("bundleid", App.getInstance().getPackageName());
        header.put("Connection", "close");
        if (!TextUtils.isEmpty(token))
            header.put("Token", token);
        return header;
    }

    /**
     * Puts one entry and returns the same map, so it can wrap getHeader inline. A map keeps one
     * value per key, so passing baseUrl replaces formal: getHeader followed by baseUrl=live leaves
     * only live.
     */
    private Map<String, String> getHeaderByAddKeyAndValue(Map<String, String> header, String key, String value) {
        header.put(key, value);
        return header;
    }

    /**
     * Only an HttpException carries a server response, so only then is the error body parsed;
     * every other throwable maps straight to MESSAGE_ERROR.
     */
    private String getFailedMessage(Throwable t) {
        String err = MESSAGE_ERROR;
        if (t instanceof HttpException) {
            err = getFailedMessage(((HttpException) t).response().errorBody());
        }
        return err;
    }

    /**
     * Expects an error body such as {"message":"invalid token"} and returns the message value.
     * string() consumes the body, so each response can be read this way only once. A null body
     * keeps MESSAGE_ERROR, and a body that is not JSON or has no message field throws inside the
     * try, which also leaves MESSAGE_ERROR.
     */
    private String getFailedMessage(ResponseBody errorResponse) {
        String err = MESSAGE_ERROR;
        if (errorResponse != null) {
            try {
                JsonObject msg = new Gson().fromJson(errorResponse.string(), JsonObject.class);
                err = msg.get("message").getAsString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return err;
    }

    /**
     * Two-channel callback. onSuccess receives the parsed or unwrapped result. onFailed receives a
     * string, either the server's message text or one of the MESSAGE constants. Every method in
     * this class that takes this type calls it from an observer that runs on the main thread.
     */
    public interface NetWorkCallBack<S, F> {
        void onSuccess(S result);

        void onFailed(F message);
    }

    /**
     * Single-channel callback: success and failure arrive through the same method. The String form
     * gets the server's message or an error text, and the Intent form used by the event methods
     * carries a message extra beside its data.
     */
    public interface NetWorkAResultCallback<S> {
        void callback(S message);
    }

    /**
     * Shared pipeline for calls whose reply is a NormalNetResultVo and whose caller only needs its
     * message. A null observable is ignored, and a null transformer or callback is allowed.
     * recordLiveBroadcasts, setEvBrightness and recordUserActivity rely on that to send requests
     * that are bound to no screen and report to no one.
     */
    private void dealWithNetWorkAResultCallback(Observable<NormalNetResultVo> observable, LifecycleTransformer<NormalNetResultVo> mLifecycleTransformer, NetWorkAResultCallback<String> callBack) {
        if (observable != null) {
            // The request runs on the io scheduler; observeOn below moves every callback to the
            // main thread, where callers may touch views.
            Observable<NormalNetResultVo> clientObservable = observable.subscribeOn(Schedulers.io());
            // Only a non-null transformer is composed; the transformer ends the stream with the
            // bound lifecycle, after which no callback is delivered.
            if (mLifecycleTransformer != null) {
                clientObservable = clientObservable.compose(mLifecycleTransformer);
            }
            clientObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<NormalNetResultVo>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(NormalNetResultVo result) {
                    if (callBack != null) {
                        // A successful HTTP reply forwards the server's message text, which can
                        // still describe a refusal, so callers compare it with MESSAGE_SUCCESS or
                        // other texts; a null result becomes MESSAGE_ERROR.
                        if (result != null) {
                            callBack.callback(result.getMessage());
                        } else {
                            callBack.callback(MESSAGE_ERROR);
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {
                    String errorResponse = getFailedMessage(e);
                    // An expired session is handled here for every caller: App.logout runs and the
                    // callback is skipped, so in that case the caller receives no answer at all.
                    if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                        App.getInstance().logout();
                    } else {
                        if (callBack != null) {
                            callBack.callback(errorResponse);
                        }
                    }
                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

    /**
     * Logs in without a password field. The server receives the username, a time in seconds, the
     * API key and a digest from EncryptUtils.shaEncode. The digest covers username, API key,
     * password, sign key and time, concatenated in that order and lowercased as a whole. For user
     * a, password b and time 100, the hashed text is a + key + b + signkey + 100, lowercased.
     * Unlike the other handlers, an invalid token reply here goes to onFailed and does not log
     * out.
     */
    public void userNameLogin(String username, String userpwd, LifecycleTransformer<UserLoginResponseVo> mLifecycleTransformer, NetWorkCallBack<UserLoginResponseVo, String> callBack) {
        // Seconds, not milliseconds. The same value is both the time parameter and the last part
        // of the signed text, so the two always agree.
        final long timeStamp = System.currentTimeMillis() / 1000;
        String apikey = "YOUR_API_KEY";
        String signKey = "YOUR_SIGN_KEY";
        String source = username + apikey + userpwd + signKey + timeStamp;
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("time", timeStamp);
        params.put("apikey", apikey);
        params.put("sign", EncryptUtils.shaEncode((source).toLowerCase()));

        // getHeader with an empty token sends no Token header, since no session exists yet at this
        // point.
        Observable<UserLoginResponseVo> observable = RetrofitServiceManager.getInstance().getApi().userNameLoginV2(getHeader(""), params).subscribeOn(Schedulers.io());
        // The transformer is composed without a null check, so callers must pass one.
        observable = observable.compose(mLifecycleTransformer);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<UserLoginResponseVo>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(UserLoginResponseVo vo) {
                // The whole login response is handed over; storing the session token is left to
                // the caller.
                if (callBack != null) {
                    callBack.onSuccess(vo);
                }
            }

            @Override
            public void onError(Throwable e) {
                String errorResponse = getFailedMessage(e);
                if (callBack != null) {
                    callBack.onFailed(errorResponse);
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Fetches the signed-in account's device list with the stored login token. The list is
     * forwarded as parsed, so an empty list arrives through onSuccess, not onFailed.
     */
    public void getDeviceList(LifecycleTransformer<List<MainDeviceInfo>> lifecycle, NetWorkCallBack<List<MainDeviceInfo>, String> callBack) {
        Observable<List<MainDeviceInfo>> observable = RetrofitServiceManager.getInstance().getApi()
                .getDeviceList(getHeader(LoginActivity.getLoginToken())).subscribeOn(Schedulers.io());
        // Like most getters below, the transformer is composed unconditionally and must not be
        // null.
        observable = observable.compose(lifecycle);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<MainDeviceInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<MainDeviceInfo> devices) {
                if (callBack != null) {
                    callBack.onSuccess(devices);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Same error shape as the other getters: an invalid token logs out, and any other
                // failure sends the parsed server text or MESSAGE_ERROR to onFailed.
                String errorResponse = getFailedMessage(e);
                if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                    App.getInstance().logout();
                } else {
                    if (callBack != null) {
                        callBack.onFailed(errorResponse);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Same flow as getDeviceList against the device-and-share endpoint; the reply is a single
     * DeviceInfo object, not a list.
     */
    public void getDeviceAndShareList(LifecycleTransformer<DeviceInfo> lifecycle, NetWorkCallBack<DeviceInfo, String> callBack) {
        Observable<DeviceInfo> observable = RetrofitServiceManager.getInstance().getApi()
                .getDeviceAndShareList(getHeader(LoginActivity.getLoginToken())).subscribeOn(Schedulers.io());
        observable = observable.compose(lifecycle);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<DeviceInfo>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(DeviceInfo result) {
                if (callBack != null) {
                    callBack.onSuccess(result);
                }
            }

            @Override
            public void onError(Throwable e) {
                String errorResponse = getFailedMessage(e);
                if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                    App.getInstance().logout();
                } else {
                    if (callBack != null) {
                        callBack.onFailed(errorResponse);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Only name, push and ispush are read from deviceInfo. The id travels as a separate argument
     * to the service method, so no other field of the object is sent by this call.
     */
    public void updateDevice(MainDeviceInfo deviceInfo, LifecycleTransformer<NormalNetResultVo> lifecycle, NetWorkCallBack<NormalNetResultVo, String> callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", deviceInfo.getName());
        params.put("push", deviceInfo.getPush());
        params.put("ispush", deviceInfo.getIspush());
        Observable<NormalNetResultVo> observable = RetrofitServiceManager.getInstance().getApi()
                .updateDevice(getHeader(LoginActivity.getLoginToken()), deviceInfo.getId(), params).subscribeOn(Schedulers.io());
        observable = observable.compose(lifecycle);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<NormalNetResultVo>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(NormalNetResultVo resultVo) {
                if (callBack != null) {
                    callBack.onSuccess(resultVo);
                }
            }

            @Override
            public void onError(Throwable e) {
                String errorResponse = getFailedMessage(e);
                if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                    App.getInstance().logout();
                } else {
                    if (callBack != null) {
                        callBack.onFailed(errorResponse);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Asks for one device by numeric id but receives a list, which is forwarded unchanged; picking
     * the element is left to the caller.
     */
    public void getDeviceById(long id, LifecycleTransformer<List<MainDeviceInfo>> lifecycle, NetWorkCallBack<List<MainDeviceInfo>, String> callBack) {
        Observable<List<MainDeviceInfo>> observable = RetrofitServiceManager.getInstance().getApi()
                .getDeviceById(getHeader(LoginActivity.getLoginToken()), id).subscribeOn(Schedulers.io());
        observable = observable.compose(lifecycle);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<MainDeviceInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<MainDeviceInfo> result) {
                if (callBack != null) {
                    callBack.onSuccess(result);
                }
            }

            @Override
            public void onError(Throwable e) {
                String errorResponse = getFailedMessage(e);
                if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                    App.getInstance().logout();
                } else {
                    if (callBack != null) {
                        callBack.onFailed(errorResponse);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Registers a new device. The device argument is sent as name, model as device and brand as
     * product, so the argument names differ from the server keys. time_zone is the fixed value
     * 480, and push and synchro are always 1; certificateType is sent as configure_mode.
     */
    public void addDevice(String uid, String device, String model,
                          String brand, int certificateType, String longitude, String latitude, LifecycleTransformer<AddDeviceResult> lifecycle,
                          NetWorkCallBack<AddDeviceResult, String> callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("name", device);
        params.put("push", 1);
        params.put("device", model);
        params.put("product", brand);
        params.put("configure_mode", certificateType);
        params.put("time_zone", 480);
        params.put("synchro", 1);
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        Observable<AddDeviceResult> observable = RetrofitServiceManager.getInstance().getApi()
                .addDevice(getHeader(LoginActivity.getLoginToken()), params).subscribeOn(Schedulers.io());
        observable = observable.compose(lifecycle);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<AddDeviceResult>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(AddDeviceResult result) {
                // The static flag is raised before the callback, so code that runs inside
                // onSuccess already sees DeviceFragment.isDeviceDataChanged set to true.
                DeviceFragment.isDeviceDataChanged = true;
                if (callBack != null) {
                    callBack.onSuccess(result);
                }
            }

            @Override
            public void onError(Throwable e) {
                // HTTP failures report the server text, or log out on invalid token. Every other
                // throwable reports MESSAGE_TRY_AGAIN instead of MESSAGE_ERROR, so callers can
                // tell a transport problem from a server refusal.
                if (e instanceof HttpException) {
                    String errorResponse = getFailedMessage(e);
                    if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                        App.getInstance().logout();
                    } else {
                        if (callBack != null) {
                            callBack.onFailed(errorResponse);
                        }
                    }
                } else {
                    if (callBack != null) {
                        callBack.onFailed(MESSAGE_TRY_AGAIN);
                    }
                }

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Deletes a device by id. Replies are handled as in dealWithNetWorkAResultCallback, except
     * that the transformer is composed unconditionally and must not be null.
     */
    public void deleteDevice(long id, LifecycleTransformer<NormalNetResultVo> lifecycle,
                             NetWorkAResultCallback<String> callBack) {
        Observable<NormalNetResultVo> observable = RetrofitServiceManager.getInstance().getApi()
                .deleteDevice(getHeader(LoginActivity.getLoginToken()), id).subscribeOn(Schedulers.io());
        observable = observable.compose(lifecycle);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<NormalNetResultVo>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(NormalNetResultVo result) {
                // A null body, or a null callback with a body, takes the else branch, and that
                // branch itself checks the callback again, so a missing callback never throws
                // here.
                if (result != null && callBack != null) {
                    callBack.callback(result.getMessage());
                } else {
                    if (callBack != null) {
                        callBack.callback(MESSAGE_ERROR);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                String errorResponse = getFailedMessage(e);
                if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                    App.getInstance().logout();
                } else {
                    if (callBack != null) {
                        callBack.callback(errorResponse);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Fetches a system notice in the system language. Its headers carry no token, and baseUrl is
     * replaced by developer. Any failure, including invalid token, yields an empty string and
     * never logs out, so callers receive either the notice text or empty.
     */
    public void getServerNotification(LifecycleTransformer<SystemNotify> lifecycleTransformer, NetWorkAResultCallback<String> callBack) {
        Observable<SystemNotify> observable = RetrofitServiceManager.getInstance().getApi()
                .getServerNotification(getHeaderByAddKeyAndValue(getHeader(""), "baseUrl", "developer"), Utils.getSystemLanguage()).subscribeOn(Schedulers.io());
        observable = observable.compose(lifecycleTransformer);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SystemNotify>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(SystemNotify systemNotify) {
                if (callBack != null) {
                    callBack.callback(systemNotify.getContentInfo());
                }
            }

            @Override
            public void onError(Throwable e) {
                if (callBack != null) {
                    callBack.callback("");
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Registers the device's push tokens for incoming calls and records the outcome with
     * App.setBindCall. Nothing is sent when no login token is stored, or when both pushToken and
     * osToken are empty; either token alone is enough. No transformer is bound, so the request
     * finishes and updates App even after the calling screen is gone.
     */
    public void bindCallPushToken(String pushToken, String osToken) {
        LogUtils.d(TAG, pushToken + "    os>" + osToken);
        String loginToken = LoginActivity.getLoginToken();
        String language = Utils.getLocalLanguage(App.getInstance());
        String os = Utils.getBrand();
        // Two brand names are mapped case-insensitively to one combined value, for both the device
        // brand and the push platform, so the server receives a single name for either.
        if ("HUAWEI".equalsIgnoreCase(os) || "HONOR".equalsIgnoreCase(os)) {
            os = "HUAWEI_NEW";
        }
        String phoneModel = Utils.getPhoneModel(App.getInstance());
        String pushPlatform = PushManager.getPushPlatform();
        if ("HUAWEI".equalsIgnoreCase(pushPlatform) || "HONOR".equalsIgnoreCase(pushPlatform)) {
            pushPlatform = "HUAWEI_NEW";
        }
        // The checks come after the device facts are read, so those lookups still run when nothing
        // is sent.
        if (TextUtils.isEmpty(loginToken))
            return;
        if (TextUtils.isEmpty(pushToken) && TextUtils.isEmpty(osToken)) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("push_token", pushToken);
        params.put("push_platform", pushPlatform);
        params.put("language", language);
        params.put("os_token", osToken);
        params.put("os", os);
        params.put("os_push_version", 1);
        params.put("bundleid", App.getInstance().getPackageName());
        params.put("phone_model", phoneModel);
        Observable<NormalNetResultVo> observable = RetrofitServiceManager.getInstance().getApi()
                .bindCallPushToken(getHeader(loginToken), params).subscribeOn(Schedulers.io());
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<NormalNetResultVo>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(NormalNetResultVo data) {
                if (data != null) {
                    // Binding counts as done only when the server message equals success. Any
                    // other message, or any error, stores false. A null body leaves the previous
                    // flag unchanged.
                    App.getInstance().setBindCall(MESSAGE_SUCCESS.equals(data.getMessage()));
                }
            }

            @Override
            public void onError(Throwable e) {
                App.getInstance().setBindCall(false);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Same as bindCallPushToken, including the early returns and brand mapping, but for ordinary
     * notifications. It calls the notify endpoint and records the result with App.setBindNotify.
     */
    public void bindNotifyPushToken(String pushToken, String osToken) {
        LogUtils.d(TAG, pushToken + "    os>" + osToken);
        String loginToken = LoginActivity.getLoginToken();
        String language = Utils.getLocalLanguage(App.getInstance());
        String os = Utils.getBrand();
        if ("HUAWEI".equalsIgnoreCase(os) || "HONOR".equalsIgnoreCase(os)) {
            os = "HUAWEI_NEW";
        }
        String phoneModel = Utils.getPhoneModel(App.getInstance());
        String pushPlatform = PushManager.getPushPlatform();
        if ("HUAWEI".equalsIgnoreCase(pushPlatform) || "HONOR".equalsIgnoreCase(pushPlatform)) {
            pushPlatform = "HUAWEI_NEW";
        }
        if (TextUtils.isEmpty(loginToken))
            return;
        if (TextUtils.isEmpty(pushToken) && TextUtils.isEmpty(osToken)) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("push_token", pushToken);
        params.put("push_platform", pushPlatform);
        params.put("language", language);
        params.put("os_token", osToken);
        params.put("os", os);
        params.put("os_push_version", 1);
        params.put("bundleid", App.getInstance().getPackageName());
        params.put("phone_model", phoneModel);
        Observable<NormalNetResultVo> observable = RetrofitServiceManager.getInstance().getApi()
                .bindNotifyPushToken(getHeader(loginToken), params).subscribeOn(Schedulers.io());
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<NormalNetResultVo>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(NormalNetResultVo data) {
                if (data != null) {
                    // Stored separately from the call binding, so the two bindings can succeed or
                    // fail independently.
                    App.getInstance().setBindNotify(MESSAGE_SUCCESS.equals(data.getMessage()));
                }
            }

            @Override
            public void onError(Throwable e) {
                App.getInstance().setBindNotify(false);
            }

            @Override
            public void onComplete() {
            }
        });
    }


    /**
     * Ends a session on the server. The token argument, not the stored login token, is used for
     * both the header and the body, so the caller chooses which session is closed.
     */
    public void logout(String username, String token, LifecycleTransformer<NormalNetResultVo> lifecycle,
                       NetWorkAResultCallback<String> callBack) {
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("token", token);
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi().logout(getHeader(token), params),
                lifecycle, callBack);
    }

    /**
     * Loads the signed-in user's profile. Only the first element of the returned list is used. Its
     * status is reset to 0, and it is stored with App.setUserInfo before the callback, so the
     * app-wide copy is already current when onSuccess runs. An empty or null list reports
     * MESSAGE_ERROR. A null transformer is accepted here.
     */
    public void getUserInfo(LifecycleTransformer<List<UserInfo>> lifecycle, NetWorkCallBack<UserInfo, String> callBack) {
        Observable<List<UserInfo>> observable = RetrofitServiceManager.getInstance().getApi()
                .getUserInfo(getHeader(LoginActivity.getLoginToken())).subscribeOn(Schedulers.io());
        if (lifecycle != null) observable = observable.compose(lifecycle);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<UserInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<UserInfo> userInfoList) {
                if (userInfoList != null && userInfoList.size() > 0) {
                    userInfoList.get(0).setStatus(0);
                    App.getInstance().setUserInfo(userInfoList.get(0));
                    if (callBack != null) {
                        callBack.onSuccess(userInfoList.get(0));
                    }
                } else {
                    if (callBack != null) {
                        callBack.onFailed(MESSAGE_ERROR);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                String errorResponse = getFailedMessage(e);
                if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                    App.getInstance().logout();
                } else {
                    if (callBack != null) {
                        callBack.onFailed(errorResponse);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Searches users by name and forwards the list, which may be empty, unchanged.
     */
    public void searchUserByName(String name, LifecycleTransformer<List<AddUserVo>> lifecycle, NetWorkCallBack<List<AddUserVo>, String> callBack) {
        Observable<List<AddUserVo>> observable = RetrofitServiceManager.getInstance().getApi()
                .searchUserByName(getHeader(LoginActivity.getLoginToken()), name).subscribeOn(Schedulers.io());
        observable = observable.compose(lifecycle);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<AddUserVo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<AddUserVo> result) {
                if (callBack != null) {
                    callBack.onSuccess(result);
                }
            }

            @Override
            public void onError(Throwable e) {
                String errorResponse = getFailedMessage(e);
                if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                    App.getInstance().logout();
                } else {
                    if (callBack != null) {
                        callBack.onFailed(errorResponse);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });

    }

    /**
     * Sends a friend request from the stored login id to suid with status 1.
     */
    public void addFriend(long suid, LifecycleTransformer<AddUserResultVo> lifecycle,
                          NetWorkCallBack<AddUserResultVo, String> callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", LoginActivity.getLoginId());
        params.put("suid", suid);
        params.put("status", 1);

        Observable<AddUserResultVo> observable = RetrofitServiceManager.getInstance().getApi()
                .addFriend(getHeader(LoginActivity.getLoginToken()), params).subscribeOn(Schedulers.io());
        observable = observable.compose(lifecycle);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<AddUserResultVo>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(AddUserResultVo result) {
                if (callBack != null) {
                    callBack.onSuccess(result);
                }
            }

            @Override
            public void onError(Throwable e) {
                String errorResponse = getFailedMessage(e);
                if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                    App.getInstance().logout();
                } else {
                    if (callBack != null) {
                        callBack.onFailed(errorResponse);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Requests a device token and passes only its token string on; a null body reports
     * MESSAGE_ERROR.
     */
    public void getDeviceToken(long id, LifecycleTransformer<LiveTokenVo> lifecycle, NetWorkCallBack<String, String> callBack) {
        Observable<LiveTokenVo> observable = RetrofitServiceManager.getInstance().getApi()
                .getDeviceToken(getHeader(LoginActivity.getLoginToken()), id).subscribeOn(Schedulers.io());
        observable = observable.compose(lifecycle);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<LiveTokenVo>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(LiveTokenVo result) {
                if (result != null) {
                    if (callBack != null) {
                        callBack.onSuccess(result.getToken());
                    }
                } else {
                    if (callBack != null) {
                        callBack.onFailed(MESSAGE_ERROR);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                String errorResponse = getFailedMessage(e);
                if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                    App.getInstance().logout();
                } else {
                    if (callBack != null) {
                        callBack.onFailed(errorResponse);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Sets the device's time zone offset and sync flag, sending zone and synchro as given. Replies
     * are handled like dealWithNetWorkAResultCallback, but inline and with a required transformer.
     */
    public void setTimezone(String uid, int synchro, int zone, LifecycleTransformer<NormalNetResultVo> lifecycle, NetWorkAResultCallback<String> callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("time_zone", zone);
        params.put("synchro", synchro);
        Observable<NormalNetResultVo> observable = RetrofitServiceManager.getInstance().getApi()
                .setTimezone(getHeader(LoginActivity.getLoginToken()), params).subscribeOn(Schedulers.io());
        observable = observable.compose(lifecycle);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<NormalNetResultVo>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(NormalNetResultVo result) {
                if (result != null) {
                    if (callBack != null) {
                        callBack.callback(result.getMessage());
                    }
                } else {
                    if (callBack != null) {
                        callBack.callback(MESSAGE_ERROR);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                String errorResponse = getFailedMessage(e);
                if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                    App.getInstance().logout();
                } else {
                    if (callBack != null) {
                        callBack.callback(errorResponse);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Calls getCountry with the fixed argument area, without headers or a transformer. The
     * callback runs only when the reply map has a country key. Errors and replies without that key
     * are ignored, so in those cases the caller hears nothing.
     */
    public void getCountry(NetWorkAResultCallback<String> callBack) {
        Observable<Map<String, String>> observable = RetrofitServiceManager.getInstance().getApi()
                .getCountry("area").subscribeOn(Schedulers.io());
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Map<String, String>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Map<String, String> result) {
                if (result.containsKey("country")) {
                    String country = result.get("country");
                    if (callBack != null) {
                        callBack.callback(country);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Changes the signed-in user's password; the old and new passwords are sent as given under
     * oldpassword and password.
     */
    public void modifyPassword(String oldPwd, String newPwd, LifecycleTransformer<NormalNetResultVo> lifecycle, NetWorkAResultCallback<String> callBack) {
        Map<String, String> params = new HashMap<>();
        params.put("password", newPwd);
        params.put("oldpassword", oldPwd);
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi().modifyPassword(getHeader(LoginActivity.getLoginToken()), params),
                lifecycle, callBack);
    }

    /**
     * Sets a new password using an emailed code; no login token is needed, so getHeader receives
     * an empty string.
     */
    public void modifyPasswordByEmail(String email, String code, String password, LifecycleTransformer<NormalNetResultVo> lifecycle, NetWorkAResultCallback<String> callBack) {
        Map<String, String> params = new HashMap<>();
        params.put("password", password);
        params.put("code", code);
        params.put("email", email);
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi().modifyPasswordByEmail(getHeader(""), params),
                lifecycle, callBack);
    }

    /**
     * Asks the server to email a code. The app name comes from the string resources and follows
     * the device locale, and the system language is sent with it.
     */
    public void getCodeByEmail(String email, LifecycleTransformer<NormalNetResultVo> lifecycle, NetWorkAResultCallback<String> callBack) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("appname", App.getInstance().getString(R.string.app_name));
        params.put("language", Utils.getSystemLanguage());
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi().getCodeByEmail(getHeader(""), params),
                lifecycle, callBack);
    }

    /**
     * Accepts a friend request from suid. The own id comes from
     * LoginActivity.getLoginResponseVo(), whereas addFriend uses LoginActivity.getLoginId().
     */
    public void agreeAddFriend(long suid, LifecycleTransformer<NormalNetResultVo> lifecycle,
                               NetWorkAResultCallback<String> callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", LoginActivity.getLoginResponseVo().getId());
        params.put("suid", suid);
        params.put("status", 1);
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi().agreeAddFriend(getHeader(LoginActivity.getLoginToken()), params),
                lifecycle, callBack);
    }

    /**
     * type selects the endpoint: 2 calls getOtherFriendsList, 1 calls getSelfFriendsList, and any
     * other value calls getBothFriendsList. deleteFriendByType uses the same mapping. Each
     * returned FriendVo is stamped with the requested type, so an item carries the value that
     * routes it back to its endpoint.
     */
    public void getFriendsListByType(int type, LifecycleTransformer<List<FriendVo>> lifecycle,
                                     NetWorkCallBack<List<FriendVo>, String> callBack) {
        Observable<List<FriendVo>> observable;
        if (type == 2) {
            observable = RetrofitServiceManager.getInstance().getApi()
                .getOtherFriendsList(getHeader(LoginActivity.getLoginToken()));
        } else if (type == 1) {
            observable = RetrofitServiceManager.getInstance().getApi()
                    .getSelfFriendsList(getHeader(LoginActivity.getLoginToken()));
        } else {
            observable = RetrofitServiceManager.getInstance().getApi()
                    .getBothFriendsList(getHeader(LoginActivity.getLoginToken()));
        }
        observable.subscribeOn(Schedulers.io()).compose(lifecycle).doOnDispose(new Action() {
            @Override
            public void run() throws Exception {

            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<FriendVo>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<FriendVo> friendVos) {
                        // Iterates the list in place; the same objects are then passed to
                        // onSuccess.
                        for (int i = 0; i < friendVos.size(); i++) {
                            friendVos.get(i).setType(type);
                        }
                        if (callBack != null) {
                            callBack.onSuccess(friendVos);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        String errorResponse = getFailedMessage(e);
                        if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                            App.getInstance().logout();
                        } else {
                            if (callBack != null) {
                                callBack.onFailed(errorResponse);
                            }
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * Lists the friends that device uid can be shared with and forwards them unchanged.
     */
    public void getShareAbleFriendsList(String uid, LifecycleTransformer<List<FriendVo>> lifecycle,
                                        NetWorkCallBack<List<FriendVo>, String> callBack) {
        Observable<List<FriendVo>> observable = RetrofitServiceManager.getInstance().getApi()
                .getShareAbleFriendsList(getHeader(LoginActivity.getLoginToken()), uid).subscribeOn(Schedulers.io());
        observable.compose(lifecycle).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<FriendVo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<FriendVo> friendVos) {
                if (callBack != null) {
                    callBack.onSuccess(friendVos);
                }
            }

            @Override
            public void onError(Throwable e) {
                String errorResponse = getFailedMessage(e);
                if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                    App.getInstance().logout();
                } else {
                    if (callBack != null) {
                        callBack.onFailed(errorResponse);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Routes by the same type values as getFriendsListByType: 2 deletes through the other
     * endpoint, 1 through the self endpoint, and any other value through the both endpoint.
     */
    public void deleteFriendByType(int type, long suid, LifecycleTransformer<NormalNetResultVo> lifecycle,
                                   NetWorkAResultCallback<String> callBack) {
        Observable<NormalNetResultVo> observable;
        if (type == 2) {
            observable = RetrofitServiceManager.getInstance().getApi()
                    .deleteOtherFriend(getHeader(LoginActivity.getLoginToken()), suid);
        } else if (type == 1) {
            observable = RetrofitServiceManager.getInstance().getApi()
                    .deleteSelfFriend(getHeader(LoginActivity.getLoginToken()), suid);
        } else {
            observable = RetrofitServiceManager.getInstance().getApi()
                    .deleteBothFriend(getHeader(LoginActivity.getLoginToken()), suid);
        }
        dealWithNetWorkAResultCallback(observable, lifecycle, callBack);
    }

    /**
     * Sets a friend's display name, sent under the server key realm, with suid as a separate
     * argument.
     */
    public void renameFriendNickName(String name, long suid, LifecycleTransformer<NormalNetResultVo> lifecycle,
                                     NetWorkAResultCallback<String> callBack) {
        Map<String, String> params = new HashMap<>();
        params.put("realm", name);
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .renameFriendNickName(getHeader(LoginActivity.getLoginToken()), suid, params),
                lifecycle, callBack);
    }

    /**
     * Shares a device with a group of friends as a raw application/json body rather than a form
     * map. If building the JSON throws, the exception is only printed, and the fields added before
     * it are still sent.
     */
    public void shareDeviceToFriends(ShareGroupVo groupVo, LifecycleTransformer<NormalNetResultVo> lifecycleTransformer,
                                     NetWorkAResultCallback<String> callBack) {
        JSONObject objects = new JSONObject();
        try {
            objects.put("duid", groupVo.getUid());
            // The friend id list is printed as text and parsed back as a JSON array: ids 12 and 34
            // print as [12, 34] and become a two-number array. Permissions take the same round
            // trip.
            objects.put("suids", new JSONArray(groupVo.getFriendId().toString()));
            objects.put("group_name", groupVo.getGroupName());
            objects.put("starttime", groupVo.getStartTime());
            objects.put("endtime", groupVo.getEndTime());
            objects.put("per", new JSONArray(groupVo.getPermissions().toString()));
            objects.put("status", groupVo.getStatus());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is serialized here, after all puts, so every field that was set is included.
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .shareDeviceToFriends(getHeader(LoginActivity.getLoginToken()), RequestBody.create(MediaType.parse("application/json"), objects.toString())),
                lifecycleTransformer, callBack);
    }

    public void getShareGroupList(LifecycleTransformer<List<ShareGroupVo>> lifecycleTransformer, NetWorkCallBack<List<ShareGroupVo>, String> callBack) {
        Observable<List<ShareGroupVo>> observable = RetrofitServiceManager.getInstance().getApi()
                .getShareGroupList(getHeader(LoginActivity.getLoginToken())).subscribeOn(Schedulers.io());
        observable = observable.compose(lifecycleTransformer);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<ShareGroupVo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<ShareGroupVo> result) {
                if (callBack != null) {
                    callBack.onSuccess(result);
                }
            }

            @Override
            public void onError(Throwable e) {
                String errorResponse = getFailedMessage(e);
                if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                    App.getInstance().logout();
                } else {
                    if (callBack != null) {
                        callBack.onFailed(errorResponse);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Folds the group's share rows into one ShareGroupVo. Every row's friend id is added to the
     * friend list. Start time, end time and uid are overwritten on each pass, so the last row's
     * values remain. Permissions come from the first row, split on commas: 1,3 gives the list 1
     * and 3. An empty reply yields a group with only its name set.
     */
    public void getShareGroupInfo(String groupName, LifecycleTransformer<List<ShareVo>> lifecycleTransformer, NetWorkCallBack<ShareGroupVo, String> callBack) {
        Observable<List<ShareVo>> observable = RetrofitServiceManager.getInstance().getApi()
                .getShareGroupInfo(getHeader(LoginActivity.getLoginToken()), groupName).subscribeOn(Schedulers.io());
        observable = observable.compose(lifecycleTransformer);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<ShareVo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<ShareVo> result) {
                ShareGroupVo shareGroupVo = new ShareGroupVo();
                shareGroupVo.setGroupName(groupName);
                for (ShareVo shareVo : result) {
                    shareGroupVo.setEndTime(shareVo.getEndTime());
                    shareGroupVo.setStartTime(shareVo.getStartTime());
                    shareGroupVo.setUid(shareVo.getUid());
                    shareGroupVo.getFriendId().add(Long.valueOf(shareVo.getFriendId()));
                }
                if (result.size() > 0 && !TextUtils.isEmpty(result.get(0).getPermissions())) {
                    shareGroupVo.setPermissions(Arrays.asList(result.get(0).getPermissions().split(",")));
                }
                if (callBack != null) {
                    callBack.onSuccess(shareGroupVo);
                }
            }

            @Override
            public void onError(Throwable e) {
                String errorResponse = getFailedMessage(e);
                if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                    App.getInstance().logout();
                } else {
                    if (callBack != null) {
                        callBack.onFailed(errorResponse);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Updates the share group named by groupVo, with that name also passed as a separate argument.
     * The lists are wrapped with the JSONArray collection constructor directly, not through text;
     * a JSONException is printed and the partial body is sent.
     */
    public void modifyShareGroupInfo(ShareGroupVo groupVo, LifecycleTransformer<NormalNetResultVo> lifecycleTransformer,
                                     NetWorkAResultCallback<String> callBack) {
        JSONObject objects = new JSONObject();
        try {
            objects.put("group_name", groupVo.getGroupName());
            objects.put("duid", groupVo.getUid());
            objects.put("suids", new JSONArray(groupVo.getFriendId()));
            objects.put("starttime", groupVo.getStartTime());
            objects.put("endtime", groupVo.getEndTime());
            objects.put("per", new JSONArray(groupVo.getPermissions()));
            objects.put("startus", groupVo.getStatus());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .modifyShareGroupInfo(getHeader(LoginActivity.getLoginToken()), groupVo.getGroupName(),
                                RequestBody.create(MediaType.parse("application/json"), objects.toString())),
                lifecycleTransformer, callBack);
    }

    /**
     * Deletes a share group by its name.
     */
    public void deleteShareGroup(String groupName, LifecycleTransformer<NormalNetResultVo> lifecycleTransformer,
                                 NetWorkAResultCallback<String> callBack) {
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .deleteShareGroup(getHeader(LoginActivity.getLoginToken()), groupName),
                lifecycleTransformer, callBack);
    }

    /**
     * Renames a share group: the current name selects the group, and the new name is sent as
     * group_name.
     */
    public void renameShareGroup(String groupName, String newGroupName, LifecycleTransformer<NormalNetResultVo> lifecycleTransformer,
                                 NetWorkAResultCallback<String> callBack) {
        Map<String, String> params = new HashMap<>();
        params.put("group_name", newGroupName);
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .renameShareGroup(getHeader(LoginActivity.getLoginToken()), groupName, params),
                lifecycleTransformer, callBack);
    }

    /**
     * Lists the share records for the given string and forwards them unchanged.
     */
    public void getFriendsByUid(String name, LifecycleTransformer<List<ShareVo>> lifecycleTransformer,
                                NetWorkCallBack<List<ShareVo>, String> callBack) {
        Observable<List<ShareVo>> observable = RetrofitServiceManager.getInstance().getApi()
                .getFriendsByUid(getHeader(LoginActivity.getLoginToken()), name).subscribeOn(Schedulers.io());
        observable = observable.compose(lifecycleTransformer);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<ShareVo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<ShareVo> result) {
                if (callBack != null) {
                    callBack.onSuccess(result);
                }
            }

            @Override
            public void onError(Throwable e) {
                String errorResponse = getFailedMessage(e);
                if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                    App.getInstance().logout();
                } else {
                    if (callBack != null) {
                        callBack.onFailed(errorResponse);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Transfers a call from device uid to friend suid with an info text. suid is sent under two
     * keys, and status is always 1.
     */
    public void transferCall(String uid, long suid, String message, LifecycleTransformer<NormalNetResultVo> lifecycle,
                             NetWorkAResultCallback<String> callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("duid", uid);
        params.put("suid", suid);
        params.put("suids", suid);
        params.put("status", 1);
        params.put("info", message);
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi().transferCall(getHeader(LoginActivity.getLoginToken()), params),
                lifecycle, callBack);
    }

    /**
     * Sets the local name of a device shared with this account, sent as remarkname.
     */
    public void renameShareDevice(String uid, String remarkName, LifecycleTransformer<NormalNetResultVo> lifecycle,
                                  NetWorkAResultCallback<String> callBack) {
        Map<String, String> params = new HashMap<>();
        params.put("remarkname", remarkName);
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .renameShareDevice(getHeader(LoginActivity.getLoginToken()), uid, params),
                lifecycle, callBack);
    }

    /**
     * Leaves a device that another account shared with this one.
     */
    public void exitShareDevice(String uid, LifecycleTransformer<NormalNetResultVo> lifecycle,
                                NetWorkAResultCallback<String> callBack) {
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .exitShareDevice(getHeader(LoginActivity.getLoginToken()), uid),
                lifecycle, callBack);

    }

    /**
     * Fetches a live token object for device uid and forwards the whole LiveTokenVo, whereas
     * getDeviceToken passes only its token string.
     */
    public void getLiveToken(String uid, LifecycleTransformer<LiveTokenVo> lifecycleTransformer,
                             NetWorkCallBack<LiveTokenVo, String> callBack) {
        Observable<LiveTokenVo> observable = RetrofitServiceManager.getInstance().getApi()
                .getLiveToken(getHeader(LoginActivity.getLoginToken()), uid).subscribeOn(Schedulers.io());
        observable = observable.compose(lifecycleTransformer);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<LiveTokenVo>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(LiveTokenVo result) {
                if (callBack != null) {
                    callBack.onSuccess(result);
                }
            }

            @Override
            public void onError(Throwable e) {
                String errorResponse = getFailedMessage(e);
                if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                    App.getInstance().logout();
                } else {
                    if (callBack != null) {
                        callBack.onFailed(errorResponse);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * The login token is an explicit argument, sent as a request parameter, while the header
     * carries no Token, so the caller chooses the session used. Only the first OnlineVo is
     * reported; an empty or null list reports MESSAGE_ERROR.
     */
    public void getDeviceLastOnlineTime(String loginToken, String deviceUid,
                                        LifecycleTransformer<List<OnlineVo>> lifecycleTransformer, NetWorkCallBack<OnlineVo, String> callBack) {
        Observable<List<OnlineVo>> observable = RetrofitServiceManager.getInstance().getApi()
                .getDeviceLastOnlineTime(getHeader(""), loginToken, deviceUid)
                .subscribeOn(Schedulers.io());
        observable = observable.compose(lifecycleTransformer);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<OnlineVo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<OnlineVo> onlineVos) {
                if (callBack != null) {
                    if (onlineVos != null && onlineVos.size() > 0) {
                        callBack.onSuccess(onlineVos.get(0));
                    } else {
                        callBack.onFailed(MESSAGE_ERROR);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                String errorResponse = getFailedMessage(e);
                if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                    App.getInstance().logout();
                } else {
                    if (callBack != null) {
                        callBack.onFailed(errorResponse);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Turns notifications for a shared device on or off; isPush is sent as status in an
     * Integer-valued map.
     */
    public void setShareDevicePush(String uid, int isPush, LifecycleTransformer<NormalNetResultVo> lifecycle,
                                   NetWorkAResultCallback<String> callBack) {
        Map<String, Integer> params = new HashMap<>();
        params.put("status", isPush);
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .setShareDevicePush(getHeader(LoginActivity.getLoginToken()), uid, params),
                lifecycle, callBack);
    }

	/**
	 * Requests a phone verification code for registration, with phone_code sent as area_code and
	 * the API key constant attached.
	 */
	public void requestRegisterPhoneCaptcha(String phone, String phone_code, LifecycleTransformer<NormalNetResultVo> lifecycle,
                                            NetWorkAResultCallback<String> callBack) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("area_code", phone_code);
        params.put("apikey", "YOUR_API_KEY");
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .requestRegisterPhoneCaptcha(getHeader(""), params),
                lifecycle, callBack);
    }

    /**
     * Requests an email code for registration. The email, email_code and system language go to the
     * service as separate arguments rather than as a map.
     */
    public void requestRegisterEmailCaptcha(String email, String email_code, LifecycleTransformer<NormalNetResultVo> lifecycle,
                                            NetWorkAResultCallback<String> callBack) {
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .requestRegisterEmailCaptcha(getHeader(""), email, email_code, Utils.getSystemLanguage()),
                lifecycle, callBack);
    }

    /**
     * Registers with phone, password, API key and code, all read from registerVo, and sends no
     * login token.
     */
    public void registerByPhone(RegisterVo registerVo, LifecycleTransformer<NormalNetResultVo> lifecycle,
                                NetWorkAResultCallback<String> callBack) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", registerVo.getPhone());
        params.put("password", registerVo.getPassword());
        params.put("apikey", registerVo.getApikey());
        params.put("code", registerVo.getCode());
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .registerByPhone(getHeader(""), params),
                lifecycle, callBack);
    }

    /**
     * Same as registerByPhone but keyed by email.
     */
    public void registerByEmail(RegisterVo registerVo, LifecycleTransformer<NormalNetResultVo> lifecycle,
                                NetWorkAResultCallback<String> callBack) {
        Map<String, String> params = new HashMap<>();
        params.put("email", registerVo.getEmail());
        params.put("password", registerVo.getPassword());
        params.put("apikey", registerVo.getApikey());
        params.put("code", registerVo.getCode());
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .registerByEmail(getHeader(""), params),
                lifecycle, callBack);
    }

    /**
     * Loads the phone area code list in the system language.
     */
    public void getPhoneCode(LifecycleTransformer<List<PhoneCodeVo>> lifecycle,
                             NetWorkCallBack<List<PhoneCodeVo>, String> callBack) {
        Observable<List<PhoneCodeVo>> observable = RetrofitServiceManager.getInstance().getApi()
                .getPhoneCode(getHeader(""), Utils.getSystemLanguage()).subscribeOn(Schedulers.io());
        observable = observable.compose(lifecycle);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Observer<List<PhoneCodeVo>>() {
                    public void onSubscribe(Disposable d) {
                    }

                    public void onNext(List<PhoneCodeVo> result) {
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    }

                    public void onError(Throwable e) {
                        String errorResponse = getFailedMessage(e);
                        if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                            App.getInstance().logout();
                        } else {
                            if (callBack != null) {
                                callBack.onFailed(errorResponse);
                            }
                        }
                    }

                    public void onComplete() {
                    }
                });
    }

    /**
     * Requests a phone code for a password reset. The fields are the same as for registration but
     * go to a separate endpoint.
     */
    public void resetPasswordPhoneCaptcha(String phone, String phone_code, LifecycleTransformer<NormalNetResultVo> lifecycle,
                                          NetWorkAResultCallback<String> callBack) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("area_code", phone_code);
        params.put("apikey", "YOUR_API_KEY");
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .resetPasswordPhoneCaptcha(getHeader(""), params),
                lifecycle, callBack);
    }

    /**
     * Sets a new password with the phone code; authCode is sent as code.
     */
    public void resetPasswordByPhone(String phone, String pwd, String authCode, LifecycleTransformer<NormalNetResultVo> lifecycle,
                                     NetWorkAResultCallback<String> callBack) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", pwd);
        params.put("code", authCode);
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .resetPasswordByPhone(getHeader(""), params),
                lifecycle, callBack);
    }

    /**
     * Reports a live-view status for device uid, the signed-in user's id and the platform name to
     * the live base. No transformer or callback is passed, so the request runs to completion and
     * its result is dropped.
     */
    public void recordLiveBroadcasts(String uid, int stat) {
        LogUtils.d(TAG, "状态 " + stat);
        Map<String, Object> param = new HashMap<>();
        param.put("uid", uid);
        param.put("status", stat);
        param.put("app", "Android");
        // Reads the id from the login response object, which must already exist when this is
        // called.
        param.put("user_id", LoginActivity.getLoginResponseVo().getId());
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .recordLiveBroadcasts(getHeaderByAddKeyAndValue(getHeader(LoginActivity.getLoginToken()), "baseUrl", "live"),
                                param),
                null, null);
    }

    /**
     * Renames the signed-in user; the new name is sent as username.
     */
    public void renameUserName(String name, LifecycleTransformer<NormalNetResultVo> lifecycle,
                               NetWorkAResultCallback<String> callBack) {
        Map<String, String> params = new HashMap<>();
        params.put("username", name);
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .renameUserName(getHeader(LoginActivity.getLoginToken()), params),
                lifecycle, callBack);
    }

    /**
     * Uploads the avatar as multipart form data, with the image in the faces part and the token
     * repeated as a form field. Both parts are added only when the file exists.
     */
    public void updateUserAvatar(String filePath, LifecycleTransformer<NormalNetResultVo> lifecycle,
                                 NetWorkAResultCallback<String> callBack) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        File file = new File(filePath);
        if (file.exists()) {
            builder.addFormDataPart("faces", file.getName(), RequestBody.create(MediaType.parse("image/*"), file));
            builder.addFormDataPart("token", LoginActivity.getLoginToken());
        }
        // The body is finished before getHeader2 is called, so the header's boundary is the body's
        // own.
        MultipartBody requestBody = builder.build();
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .updateUserAvatar(getHeader2(LoginActivity.getLoginToken(), requestBody), requestBody),
                lifecycle, callBack);
    }

    /**
     * Fetches setup guide entries for device uid and stores them with GuideVo.saveGuideVos. When
     * saveUid is true, the uid is first saved under last_config_uid. There is no transformer or
     * callback: errors are ignored, and a null list saves nothing.
     */
    public void getGuideInfo(String uid, boolean saveUid) {
        if (saveUid) {
            App.getInstance().saveString("last_config_uid", uid);
        }
        RetrofitServiceManager.getInstance().getApi()
                .getGuideInfo(getHeader(LoginActivity.getLoginToken()), LoginActivity.getLoginToken(), uid)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<GuideVo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<GuideVo> guideVos) {
                if (guideVos != null) {
                    GuideVo.saveGuideVos(guideVos);
                }
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Resolves a display name for username. The alias of the first reply map is used when that key
     * exists. Otherwise, and on any error except invalid token, the callback receives the username
     * itself, so a caller always gets a name unless the session has expired.
     */
    public void getNickNameByUsername(String username, LifecycleTransformer<List<Map<String, String>>> lifecycleTransformer,
                                        NetWorkAResultCallback<String> callBack) {
        Map<String, String> map = new HashMap<>();
        map.put("username",username);
        RetrofitServiceManager.getInstance().getApi().
                getNickNameByUsername(getHeader(LoginActivity.getLoginToken()), map)
                .subscribeOn(Schedulers.io()).compose(lifecycleTransformer).observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<List<Map<String, String>>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<Map<String, String>> maps) {
                String name = username;
                if (maps != null && maps.size() > 0) {
                    Map<String, String> userNameMap = maps.get(0);
                    if (userNameMap.containsKey("alias")) {
                        name = userNameMap.get("alias");
                    }
                }
                if(callBack != null) {
                    callBack.callback(name);
                }
            }

            @Override
            public void onError(Throwable e) {
                String errorResponse = getFailedMessage(e);
                if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                    App.getInstance().logout();
                } else {
                    if (callBack != null) {
                        callBack.callback(username);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

	/**
	 * Loads the device configuration catalogue for the system language. The serialized list is
	 * cached in the PageDataConfig preferences under device_list_all_ followed by the language
	 * value. The preferences object is opened before the request, and the observer reuses it.
	 */
	public void getAllConfigList(Context context, LifecycleTransformer<List<DistributionVo>> lifecycle,
                                 NetWorkCallBack<List<DistributionVo>, String> callBack) {
        SharedPreferences localSP = context.getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE);
        String language = Utils.getSystemLanguage();
        RetrofitServiceManager.getInstance().getApi()
                .getAllConfigList(getHeader(LoginActivity.getLoginToken()), language).subscribeOn(Schedulers.io()).
                compose(lifecycle).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<DistributionVo>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(List<DistributionVo> vos) {
                // The cached text is decoded and compared as a whole with the new serialization,
                // so any change in any field or in the order counts as new. An unchanged list
                // calls onFailed with MESSAGE_SUCCESS, and no images are fetched.
                String lastDeviceData = Utils.decodeBase64(localSP.getString("device_list_all_" + language, ""));
                String nowDeviceData = Utils.getListJsonString(vos);
                if (lastDeviceData.equals(nowDeviceData)) {
                    if (callBack != null) {
                        callBack.onFailed(MESSAGE_SUCCESS);
                    }
                    return;
                }
                SharedPreferences.Editor editor = localSP.edit();
                // The new text is stored Base64-encoded; the next call decodes it with
                // Utils.decodeBase64 before comparing.
                editor.putString("device_list_all_" + language, Base64.encodeToString(nowDeviceData.getBytes(), Base64.DEFAULT));
                editor.apply();
                // For each group, every entry's icon and picture are prefetched through
                // ImageUtils.cacheBitmapByGlide, and then the group's network icon. The cast
                // requires every data list to hold ConfigDeviceVo entries.
                for (int j = 0; j < vos.size(); j++) {
                    for (int k = 0; k < vos.get(j).getDataList().size(); k++) {
                        ImageUtils.cacheBitmapByGlide(((ConfigDeviceVo) vos.get(j).getDataList().get(k)).getCodeIcon(), context);
                        ImageUtils.cacheBitmapByGlide(((ConfigDeviceVo) vos.get(j).getDataList().get(k)).getCodePic(), context);
                    }
                    ImageUtils.cacheBitmapByGlide(vos.get(j).getNetworkIcon(), context);
                }
                if (callBack != null) {
                    callBack.onSuccess(vos);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Every failure, including invalid token, goes to onFailed with the parsed text;
                // this method never logs out.
                if (callBack != null) {
                    callBack.onFailed(getFailedMessage(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Starts QR-code setup with the same kind of device fields as addDevice, but time_zone comes
     * from TimeUtils.getTimeZoneOffset(). Only the user_key value of the reply map is passed on,
     * and a reply without that key reports MESSAGE_ERROR.
     */
    public void getQrCodeUserKey(String device, int configureMode, String name, String brandValue, String longitude, String latitude, LifecycleTransformer<Map<String, String>> lifecycleTransformer, NetWorkCallBack<String, String> callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("device", device);
        params.put("name", name);
        params.put("time_zone", TimeUtils.getTimeZoneOffset());
        params.put("synchro", 1);
        params.put("configure_mode", configureMode);
        params.put("product", brandValue);
        params.put("push", 1);
        params.put("longitude", longitude);
        params.put("latitude", latitude);

        RetrofitServiceManager.getInstance().getApi().getQrCodeUserKey(getHeader(LoginActivity.getLoginToken()), params).
                subscribeOn(Schedulers.io()).compose(lifecycleTransformer).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<Map<String, String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Map<String, String> map) {
                        if (map.containsKey("user_key")) {
                            if (callBack != null) {
                                callBack.onSuccess(map.get("user_key"));
                            }
                        } else {
                            if (callBack != null) {
                                callBack.onFailed(MESSAGE_ERROR);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        String errorResponse = getFailedMessage(e);
                        if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                            App.getInstance().logout();
                        } else {
                            if (callBack != null) {
                                callBack.onFailed(errorResponse);
                            }
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Checks the QR setup status for uid and reports the first QrCodeConfigVo; an empty or null
     * list reports MESSAGE_ERROR.
     */
    public void checkQrCodeUserKey(String uid, LifecycleTransformer<List<QrCodeConfigVo>> lifecycle, NetWorkCallBack<QrCodeConfigVo, String> callBack) {
        RetrofitServiceManager.getInstance().getApi().checkQrCode(getHeader(LoginActivity.getLoginToken()), uid)
                .subscribeOn(Schedulers.io()).compose(lifecycle).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<QrCodeConfigVo>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(List<QrCodeConfigVo> configVos) {
                        if (callBack != null) {
                            if (configVos != null && configVos.size() > 0) {
                                callBack.onSuccess(configVos.get(0));
                            } else {
                                callBack.onFailed(MESSAGE_ERROR);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        String errorResponse = getFailedMessage(e);
                        if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                            App.getInstance().logout();
                        } else {
                            if (callBack != null) {
                                callBack.onFailed(errorResponse);
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }


    /**
     * Sets the device's standby mode; stand is sent unchanged as standby_mode.
     */
    public void setDeviceStandbyMode(String uid, int stand, LifecycleTransformer<NormalNetResultVo> lifecycle, NetWorkAResultCallback<String> callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("standby_mode", stand);
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .setDeviceStandbyMode(getHeader(LoginActivity.getLoginToken()), params),
                lifecycle, callBack);
    }

    /**
     * Sets the device's screen-on timeout; time is sent unchanged as screenon_timeout.
     */
    public void setDeviceScreenTime(String uid, int time, LifecycleTransformer<NormalNetResultVo> lifecycleTransformer, NetWorkAResultCallback<String> callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("screenon_timeout", time);
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .setDeviceScreenTime(getHeader(LoginActivity.getLoginToken()), params),
                lifecycleTransformer, callBack);
    }

    /**
     * Reads screenon_timeout from the first map of the reply.
     */
    public void getDeviceScreenTime(String uid, LifecycleTransformer<List<Map<String, Object>>> lifecycleTransformer, NetWorkCallBack<Integer, String> callBack) {
        RetrofitServiceManager.getInstance().getApi()
                .getDeviceScreenTime(getHeader(LoginActivity.getLoginToken()), uid)
                .subscribeOn(Schedulers.io()).compose(lifecycleTransformer).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<Map<String, Object>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<Map<String, Object>> maps) {
                        if (callBack != null) {
                            try {
                                // The value must arrive as a Double, as the cast requires, and
                                // intValue truncates it: 30.0 gives 30. A missing first element, a
                                // missing key or any other value type is caught and reported as
                                // MESSAGE_ERROR.
                                int t = ((Double) maps.get(0).get("screenon_timeout")).intValue();
                                callBack.onSuccess(t);
                            } catch (Exception e) {
                                callBack.onFailed(MESSAGE_ERROR);
                            }
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        String errorResponse = getFailedMessage(e);
                        if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                            App.getInstance().logout();
                        } else {
                            if (callBack != null) {
                                callBack.onFailed(errorResponse);
                            }
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Deletes an account that has no phone or email. It is signed with a digest of login token,
     * API key, login id and sign key, concatenated in that order. Unlike userNameLogin, this text
     * is not lowercased before hashing.
     */
    public void deleteAccountNoPhoneAndEmail(LifecycleTransformer<NormalNetResultVo> lifecycle, NetWorkAResultCallback<String> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("apikey", "YOUR_API_KEY");
        params.put("sign", EncryptUtils.shaEncode((LoginActivity.getLoginToken() + "YOUR_API_KEY" + LoginActivity.getLoginId() + "YOUR_SIGN_KEY")));
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .deleteAccountNoPhoneAndEmail(getHeader(LoginActivity.getLoginToken()), params),
                lifecycle, callback);
    }

    /**
     * Requests a code for account deletion, sending the app name, system language, mode and
     * userData as given. areaCode is turned into text here, while getChangeBindingInfoCode sends
     * it as a number.
     */
    public void getDeleteAccountCaptcha(String appName, int areaCode, String mode, String userData, LifecycleTransformer<NormalNetResultVo> lifecycle, NetWorkAResultCallback<String> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("appname", appName);
        params.put("language", Utils.getSystemLanguage());
        params.put("area_code", String.valueOf(areaCode));
        params.put("mode", mode);
        params.put("userData", userData);
        params.put("apikey", "YOUR_API_KEY");
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .getDeleteAccountCaptcha(getHeader(LoginActivity.getLoginToken()), params),
                lifecycle, callback);
    }

    /**
     * Confirms account deletion with the code. The phone argument is sent under userData, the key
     * getDeleteAccountCaptcha also uses.
     */
    public void deleteAccountByCaptcha(String phone, String code, LifecycleTransformer<NormalNetResultVo> lifecycle, NetWorkAResultCallback<String> callback) {
        Map<String, String> mapString = new HashMap<>();
        mapString.put("userData", phone);
        mapString.put("userDataCode", code);
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .deleteAccountByCaptcha(getHeader(LoginActivity.getLoginToken()), mapString),
                lifecycle, callback);
    }

    /**
     * Lists Commodity entries, using the same apikey and sign pair as deleteAccountNoPhoneAndEmail
     * plus the system language.
     */
    public void getCommodityList(LifecycleTransformer<List<Commodity>> lifecycle, NetWorkCallBack<List<Commodity>, String> callBack) {
        Map<String, String> params = new HashMap<>();
        params.put("apikey", "YOUR_API_KEY");
        params.put("sign", EncryptUtils.shaEncode((LoginActivity.getLoginToken() + "YOUR_API_KEY"
                + LoginActivity.getLoginId() + "YOUR_SIGN_KEY")));
        params.put("language", Utils.getSystemLanguage());
        Observable<List<Commodity>> observable = RetrofitServiceManager.getInstance().getApi()
                .getCommodityList(getHeader(LoginActivity.getLoginToken()), params).subscribeOn(Schedulers.io());
        observable = observable.compose(lifecycle);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<Commodity>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<Commodity> commodities) {
                if (callBack != null) {
                    callBack.onSuccess(commodities);
                }
            }

            @Override
            public void onError(Throwable e) {
                String errorResponse = getFailedMessage(e);
                if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                    App.getInstance().logout();
                } else {
                    if (callBack != null) {
                        callBack.onFailed(errorResponse);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Lists orders, with the same signed parameters and error handling as getCommodityList.
     */
    public void getOrderList(LifecycleTransformer<List<OrderVo>> lifecycle, NetWorkCallBack<List<OrderVo>, String> callBack) {
        Map<String, String> params = new HashMap<>();
        params.put("apikey", "YOUR_API_KEY");
        params.put("sign", EncryptUtils.shaEncode((LoginActivity.getLoginToken() + "YOUR_API_KEY"
                + LoginActivity.getLoginId() + "YOUR_SIGN_KEY")));
        params.put("language", Utils.getSystemLanguage());
        Observable<List<OrderVo>> observable = RetrofitServiceManager.getInstance().getApi()
                .getOrderList(getHeader(LoginActivity.getLoginToken()), params).subscribeOn(Schedulers.io());
        observable = observable.compose(lifecycle);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<OrderVo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<OrderVo> orderVos) {
                if (callBack != null) {
                    callBack.onSuccess(orderVos);
                }
            }

            @Override
            public void onError(Throwable e) {
                String errorResponse = getFailedMessage(e);
                if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                    App.getInstance().logout();
                } else {
                    if (callBack != null) {
                        callBack.onFailed(errorResponse);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Requests a code for changing a bound phone or email. The fields match
     * getDeleteAccountCaptcha, except that area_code stays an int in an Object-valued map.
     */
    public void getChangeBindingInfoCode(String appName, int areaCode, String mode, String userData, LifecycleTransformer<NormalNetResultVo> lifecycle, NetWorkAResultCallback<String> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("appname", appName);
        params.put("language", Utils.getSystemLanguage());
        params.put("area_code", areaCode);
        params.put("mode", mode);
        params.put("userData", userData);
        params.put("apikey", "YOUR_API_KEY");
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .getChangeBindingInfoCode(getHeader(LoginActivity.getLoginToken()), params),
                lifecycle, callback);
    }

    /**
     * Confirms the binding change: way goes to mode, data to userData and code to userDataCode.
     */
    public void confirmBindingInfoCode(String way, String data, String code, LifecycleTransformer<NormalNetResultVo> lifecycle, NetWorkAResultCallback<String> callback) {
        Map<String, String> mapString = new HashMap<>();
        mapString.put("userDataCode", code);
        mapString.put("mode", way);
        mapString.put("userData", data);
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .confirmBindingInfoCode(getHeader(LoginActivity.getLoginToken()), mapString),
                lifecycle, callback);
    }

    /**
     * Reads the content text of the first reply map for device uid in the system language. An
     * empty text, a malformed reply or any error, including invalid token, reports MESSAGE_ERROR,
     * and this method never logs out.
     */
    public void getDeviceFirmware(String uid, LifecycleTransformer<List<Map<String, Object>>> lifecycleTransformer, NetWorkCallBack<String, String> callBack) {
        RetrofitServiceManager.getInstance().getApi().getDeviceFirmware(getHeader(LoginActivity.getLoginToken()), uid, Utils.getSystemLanguage())
                .subscribeOn(Schedulers.io()).compose(lifecycleTransformer).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<Map<String, Object>>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<Map<String, Object>> maps) {
                if (callBack != null) {
                    try {
                        String data = (String) maps.get(0).get("content");
                        if (TextUtils.isEmpty(data)) {
                            callBack.onFailed(MESSAGE_ERROR);
                        } else {
                            callBack.onSuccess(data);
                        }
                    } catch (Exception e) {
                        callBack.onFailed(MESSAGE_ERROR);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                if (callBack != null) {
                    callBack.onFailed(MESSAGE_ERROR);
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    //====================事件消息部分===================

    /**
     * 删除事件记录
     */
    public void deleteEventRecord(long id, LifecycleTransformer<NormalNetResultVo> lifecycle,
                                  NetWorkAResultCallback<Intent> callBack) {
        // Reports through an Intent. On a reply, the message extra carries the server text and
        // eventId echoes the deleted id. A null body or a non-token error sets only message to
        // error.
        Observable<NormalNetResultVo> observable =
                RetrofitServiceManager.getInstance().getApi()
                        .deleteEventRecord(getHeader(LoginActivity.getLoginToken()), id).subscribeOn(Schedulers.io());
        observable = observable.compose(lifecycle);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<NormalNetResultVo>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(NormalNetResultVo o) {
                if (callBack != null) {
                    Intent intent = new Intent();
                    if (o != null) {
                        intent.putExtra("message", o.getMessage());
                        intent.putExtra("eventId", id);
                    } else {
                        intent.putExtra("message", MESSAGE_ERROR);
                    }
                    callBack.callback(intent);
                }

            }

            @Override
            public void onError(Throwable e) {
                String errorResponse = getFailedMessage(e);
                if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                    App.getInstance().logout();
                } else {
                    if (callBack != null) {
                        Intent intent = new Intent();
                        intent.putExtra("message", MESSAGE_ERROR);
                        callBack.callback(intent);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });

    }

    /**
     * 获取所有组的日期
     */
    public void getEventDateByTimeStamp(LifecycleTransformer<List<MsgGroupDateVo>> lifecycle, NetWorkCallBack<List<MsgGroupDateVo>, String> callBack) {
        // Sends both the time zone and its offset from TimeUtils, so the server can group event
        // dates in the device's local time.
        Map<String, Object> params = new HashMap<>();
        params.put("time_zone", TimeUtils.getTimeZone());
        params.put("time_zone_offset", TimeUtils.getTimeZoneOffset());
        // The conversion and sort run inside map, upstream of observeOn and therefore off the main
        // thread. The callback receives MsgGroupDateVo items ordered from the earliest yyyy-MM-dd
        // date to the latest.
        Observable<List<MsgGroupDateVo>> observable =
                RetrofitServiceManager.getInstance().getApi()
                        .getEventDateByTimeStamp(getHeader(LoginActivity.getLoginToken()), params).map(new Function<List<NetMsgGroupDateVo>, List<MsgGroupDateVo>>() {
                    @Override
                    public List<MsgGroupDateVo> apply(List<NetMsgGroupDateVo> netGroups) throws Exception {
                        List<MsgGroupDateVo> sourceGroups = new ArrayList<>();
                        for (int i = 0; i < netGroups.size(); i++) {
                            sourceGroups.add(netGroups.get(i).getMsgGroupDateVo());
                        }
                        Collections.sort(sourceGroups, new Comparator<MsgGroupDateVo>() {
                            @Override
                            public int compare(MsgGroupDateVo o1, MsgGroupDateVo o2) {
                                // The pattern must match the text returned by getTime, since both
                                // sides are parsed with it before comparing.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                int result = -1;
                                try {
                                    result = simpleDateFormat.parse(o1.getTime()).compareTo(simpleDateFormat.parse(o2.getTime()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return result;
                            }
                        });
                        return sourceGroups;
                    }
                }).subscribeOn(Schedulers.io());
        observable = observable.compose(lifecycle);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<MsgGroupDateVo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<MsgGroupDateVo> groups) {
                if (callBack != null) {
                    // An empty group list is reported as a failure with MESSAGE_ERROR, not as an
                    // empty success.
                    if (groups != null && groups.size() > 0) {
                        callBack.onSuccess(groups);
                    } else {
                        callBack.onFailed(MESSAGE_ERROR);
                    }
                }

            }

            @Override
            public void onError(Throwable e) {
                String errorResponse = getFailedMessage(e);
                if (MESSAGE_INVALID_TOKEN.equals(errorResponse)) {
                    App.getInstance().logout();
                } else {
                    if (callBack != null) {
                        callBack.onFailed(errorResponse);
                    }
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * 从本地或者服务器获取数据，并展示
     *
     * @param date           日期
     * @param page           页数
     * @param vpCurrentItem  条目位置
     * @param total          服务器提示的消息总数
     * @param dateMsgs       总消息数
     * @param delayTimeStamp 延迟删除的id
     */
    public void getEventInfoData(String date, int page, int vpCurrentItem, int total, int dateMsgs, long delayTimeStamp, LifecycleTransformer<List<EventInfo>> lifecycle,
                                 NetWorkAResultCallback<Intent> callBack) {
        // dataMark 为本地库中事件的分页标志位
        EventInfo delayEvent = EventInfoDataBase.getInstance().getEventInfoByIDAndUser(delayTimeStamp);
        // The paging anchor: delayTimeStamp is looked up as an event id. That event's time stamp
        // bounds the next request, and without it the end of the day is used, so the whole day is
        // in range.
        long stampTime = delayEvent != null ? delayEvent.getTime_stamp() : TimeUtils.getDayEndTime(date);
        String today = TimeUtils.getToday();
        // Page 0 loads the top of the day; later pages continue below the anchor. The dataMark
        // values written by getEventsByTimeStampInterval drive every branch. 1 (today) or 3
        // (another day) marks a stored chunk's first event. 2 marks its last event when the server
        // page was full, and 4 when the page was short. 5 or 6 marks a one-event chunk, and 0 an
        // event whose boundary mark was cleared when chunks joined.
        if (page == 0) {
            // For today, only events newer than the newest stored one are requested. If the newest
            // stored event is at 1000, the window is 1001 to the day's end; if none is stored, the
            // whole day is requested.
            if (today.equals(date)) {
                //今天
                //获取本地today组中最大时间戳
                EventInfo newUpId = EventInfoDataBase.getInstance().getNewestEventInfoOfDate(date);
                getEventsByTimeStampInterval(vpCurrentItem, date, page, newUpId == null ? TimeUtils.getDayStartTime(date) : newUpId.getTime_stamp() + 1, TimeUtils.getDayEndTime(date), total, lifecycle, callBack);
            } else {
                //不是今天
                EventInfo lastEvent = EventInfoDataBase.getInstance().getNewestEventInfoOfDate(date);
                // A past day with nothing stored: the whole day is fetched when the server count
                // is positive; otherwise an empty list is delivered at once, without a request.
                if (lastEvent == null) {
                    //本地没有该组
                    if (total > 0) {
                        getEventsByTimeStampInterval(vpCurrentItem, date, page, TimeUtils.getDayStartTime(date), TimeUtils.getDayEndTime(date), total, lifecycle, callBack);
                    } else {
                        //服务器没有消息
                        sendLocalEventInfoData(page, vpCurrentItem, new ArrayList<EventInfo>(), callBack);
                    }
                } else if (lastEvent.getDataMark() != 0
                        && lastEvent.getDataMark() != 3
                        && lastEvent.getDataMark() != 4
                        && lastEvent.getDataMark() != 2
                        && lastEvent.getDataMark() != 6) {
                    //服务器加载
                    getEventsByTimeStampInterval(vpCurrentItem, date, page, lastEvent.getTime_stamp() + 1, stampTime, total, lifecycle, callBack);
                } else {
                    //本地数据加载
                    long beginLoadTimeStamp = TimeUtils.getDayStartTime(date);
                    // Reached when the newest stored event of a past day has mark 0, 2, 3, 4 or 6.
                    // Any other mark, such as the today marks 1 or 5 kept from when the day was
                    // today, refetches from one second after that event up to stampTime instead.
                    // Here the page is read locally, ending one second past the newest event.
                    long endLoadTimeStamp = lastEvent.getTime_stamp() + 1;
                    // The latest end mark (2, 4, 5 or 6) before the newest event bounds the chunk,
                    // and the read starts one second before that event's time stamp; without one,
                    // it starts at the start of the day.
                    EventInfo lastFlagEvent = EventInfoDataBase.getInstance().getRecentDataMarkBeforeTimeStamp(date, new int[]{2, 4, 5, 6}, lastEvent.getTime_stamp());
                    if (lastFlagEvent != null) {
                        beginLoadTimeStamp = lastFlagEvent.getTime_stamp() - 1;
                    }
                    // At most page_size (20) stored events are read. Local results are delivered
                    // synchronously on the calling thread, not through Rx.
                    List<EventInfo> eventInfoList = EventInfoDataBase.getInstance().getDataByTimeStampRegion(beginLoadTimeStamp, endLoadTimeStamp, page_size);
                    sendLocalEventInfoData(page, vpCurrentItem, eventInfoList, callBack);
                }
            }
        } else {
            //上拉加载
            int dataMark = delayEvent != null ? delayEvent.getDataMark() : 5;
            // For later pages the anchor's own mark decides, and with no anchor the mark defaults
            // to 5. Mark 2 means the chunk ended on a full server page, so the gap below it is
            // fetched. The window runs from one second after the next older chunk's first event
            // (mark 1, 3, 5 or 6), or from the start of the day, up to one second before the
            // anchor.
            if (dataMark == 2) {
                EventInfo beforeFlag = EventInfoDataBase.getInstance().getRecentDataMarkBeforeTimeStamp(
                        date, new int[]{1, 3, 5, 6}, stampTime);
                if (beforeFlag == null) {
                    //前面没有数据
                    getEventsByTimeStampInterval(vpCurrentItem, date, page, TimeUtils.getDayStartTime(date), stampTime - 1, total, lifecycle, callBack);
                } else {
                    //前面有数据，请求加载
                    long timeStampIndex = beforeFlag.getTime_stamp();
                    getEventsByTimeStampInterval(vpCurrentItem, date, page, timeStampIndex + 1, stampTime - 1, total, lifecycle, callBack);
                }
            } else if (dataMark == 0 || dataMark == 1 || dataMark == 3) {
                //本地数据加载
                EventInfo afterFlag = EventInfoDataBase.getInstance().getRecentDataMarkBeforeTimeStamp(
                        date, new int[]{2, 4, 5, 6}, stampTime);
                // Marks 0, 1 or 3 place the anchor inside or at the top of a stored chunk, so the
                // page is read locally. It runs down to that chunk's end mark (2, 4, 5 or 6), or
                // to the start of the day when no end mark is found.
                if (afterFlag == null) {
                    List<EventInfo> eventInfos = EventInfoDataBase.getInstance().getDataByTimeStampRegion(TimeUtils.getDayStartTime(date) - 1, stampTime - 1, page_size);
                    sendLocalEventInfoData(page, vpCurrentItem, eventInfos, callBack);
                } else {
                    List<EventInfo> eventInfos = EventInfoDataBase.getInstance().getDataByTimeStampRegion(afterFlag.getTime_stamp() - 1, stampTime - 1, page_size);
                    sendLocalEventInfoData(page, vpCurrentItem, eventInfos, callBack);
                }

            } else if (dataMark == 4 || dataMark == 5 || dataMark == 6) {
                // Marks 4, 5 or 6 end a chunk. The larger of the stored count for the date and
                // dateMsgs is compared with the server total. With 15 stored, dateMsgs 20 and
                // total 20, 20 is at least 20, so an empty page ends loading. With 15 stored,
                // dateMsgs 10 and total 20, the window from the start of the day up to the anchor
                // is fetched.
                int localNum = EventInfoDataBase.getInstance().getGroupNumByDate(date);
                localNum = localNum < dateMsgs ? dateMsgs : localNum;
                if (localNum >= total) {
                    sendLocalEventInfoData(page, vpCurrentItem, new ArrayList<EventInfo>(), callBack);
                } else {
                    //从头加载
                    getEventsByTimeStampInterval(vpCurrentItem, date, page, TimeUtils.getDayStartTime(date), stampTime - 1, total, lifecycle, callBack);
                }
            } else {
                //默认从头加载
                getEventsByTimeStampInterval(vpCurrentItem, date, page, TimeUtils.getDayStartTime(date), stampTime - 1, total, lifecycle, callBack);
            }
        }
    }

    /**
     * 请求区间数据 加载网络上拉请求的数据和本地数据库数据
     *
     * @param vpCurrentItem  vp条目位置
     * @param date           日期
     * @param page           页数
     * @param beginTimeStamp 起始时间戳
     * @param endTimeStamp   终止时间戳
     * @param totalMsgs      服务器提示某天消息总数
     */
    private void getEventsByTimeStampInterval(int vpCurrentItem, String date, int page, long beginTimeStamp, long endTimeStamp, int totalMsgs, LifecycleTransformer<List<EventInfo>> lifecycle, NetWorkAResultCallback<Intent> callBack) {
        // The server is always asked for its page 0, at most page_size events inside the window.
        // The page argument only selects how the reply is merged with stored chunks.
        Map<String, Object> params = new HashMap<>();
        params.put("start_time", beginTimeStamp);
        params.put("end_time", endTimeStamp);
        params.put("page", 0);
        params.put("page_number", page_size);

        // The reply is taken as a raw Response, so HTTP errors do not reach onError on their own.
        // An error body with invalid token is rethrown as InvalidParameterException. Any other
        // failure leaves the body null, which is treated as an empty server list.
        RetrofitServiceManager.getInstance().getApi().getEventsByTimeStampInterval(getHeader(LoginActivity.getLoginToken()), params)
                .map(new Function<Response<List<NetEventInfo>>, List<EventInfo>>() {
                    @Override
                    public List<EventInfo> apply(Response<List<NetEventInfo>> listResponse) throws Exception {
                        String token_error_code = getFailedMessage(listResponse.errorBody());
                        if (MESSAGE_INVALID_TOKEN.equals(token_error_code)) {
                            throw new InvalidParameterException(MESSAGE_INVALID_TOKEN);
                        }
                        List<NetEventInfo> serverMsgList = listResponse.body();
                        List<EventInfo> serverList = new ArrayList<>();
                        if (serverMsgList != null) {
                            for (int i = 0; i < serverMsgList.size(); i++) {
                                serverList.add(serverMsgList.get(i).getEventInfo());
                            }
                        }
                        //一分钟内的数据不存入本地库，直接返回
                        List<EventInfo> needToUnInsertDelayDelete = new ArrayList<>();
                        // Events within 60 seconds of now are kept out of the database and
                        // returned at the front of the result; both sides are in seconds. Now is
                        // the response Date header when present, otherwise the device clock. With
                        // a header time of 5000 and an event at 4950, the difference is 50, so
                        // that event is held back.
                        Date serverDate = listResponse.headers().getDate("date");
                        long nowStamp = System.currentTimeMillis();
                        nowStamp = (serverDate != null ? serverDate.getTime() : nowStamp) / 1000;
                        // Walking backwards keeps the unvisited indexes valid after remove(i), and
                        // inserting at 0 keeps the held-back events in their original order.
                        for (int i = serverList.size() - 1; i >= 0; i--) {
                            long timeDiff = nowStamp - serverList.get(i).getTime_stamp();
                            if (timeDiff <= 60) {
                                needToUnInsertDelayDelete.add(0, serverList.remove(i));
                            }
                        }
                        if (page == 0) {
                            // Page 0 sets marks by comparing the reply with the newest stored
                            // event of the date; null means nothing is stored for that day yet.
                            EventInfo upIndexEvent = EventInfoDataBase.getInstance().getNewestEventInfoOfDate(date);
                            if (upIndexEvent == null) {
                                //本地没有数据
                                if (!serverList.isEmpty()) {
                                    // With nothing stored, the reply becomes one chunk. The first
                                    // event gets the start mark, 1 for today or 3 otherwise. The
                                    // last gets 2 when the page was full, since more may remain on
                                    // the server, or 4 when the page was short. A single event
                                    // gets 5 or 6 instead.
                                    if (TimeUtils.getToday().equals(date)) {
                                        //日期是今天
                                        if (serverList.size() == 1) {
                                            serverList.get(0).setDataMark(5);
                                        } else if (serverList.size() < page_size) {
                                            serverList.get(0).setDataMark(1);
                                            serverList.get(serverList.size() - 1).setDataMark(4);
                                        } else {
                                            serverList.get(0).setDataMark(1);
                                            serverList.get(serverList.size() - 1).setDataMark(2);
                                        }
                                    } else {
                                        //日期不是今天
                                        if (serverList.size() == 1) {
                                            serverList.get(0).setDataMark(6);
                                        } else if (serverList.size() < page_size) {
                                            serverList.get(0).setDataMark(3);
                                            serverList.get(serverList.size() - 1).setDataMark(4);
                                        } else {
                                            serverList.get(0).setDataMark(3);
                                            serverList.get(serverList.size() - 1).setDataMark(2);
                                        }
                                    }
                                }
                            } else if (serverList.isEmpty()) {
                                //服务器没有数据，本地有数据
                                if (!TimeUtils.getToday().equals(date)) {
                                    // Server empty, events stored, past day: a today mark becomes
                                    // its past-day form (1 to 3, 5 to 6), and the event is added
                                    // for re-saving. getEventInfoData then takes the local path
                                    // for this day.
                                    if (upIndexEvent.getDataMark() == 1)
                                        upIndexEvent.setDataMark(3);
                                    else if (upIndexEvent.getDataMark() == 5)
                                        upIndexEvent.setDataMark(6);
                                    serverList.add(upIndexEvent);
                                }
                            } else if (TimeUtils.getToday().equals(date)) {
                                //服务器有数据，本地有数据，今天
                                if (serverList.size() < page_size) {
                                    // Today with a short page: the new events join the stored
                                    // chunk. The new first event takes mark 1, and the former top
                                    // loses its start role. A 1 or 3 becomes 0, and a one-event
                                    // chunk's 5 or 6 becomes the end mark 4. Appending the stored
                                    // event to serverList re-saves its new mark.
                                    serverList.get(0).setDataMark(1);
                                    if (upIndexEvent.getDataMark() == 1
                                            || upIndexEvent.getDataMark() == 3) {
                                        upIndexEvent.setDataMark(0);
                                    } else if (upIndexEvent.getDataMark() == 5
                                            || upIndexEvent.getDataMark() == 6) {
                                        upIndexEvent.setDataMark(4);
                                    }
                                    serverList.add(upIndexEvent);
                                } else {
                                    // A full page may leave a gap before the stored events, so the
                                    // new events form their own chunk marked 1 and 2, and the
                                    // stored chunk keeps its marks.
                                    serverList.get(0).setDataMark(1);
                                    serverList.get(serverList.size() - 1).setDataMark(2);
                                }
                            } else if (serverList.size() < page_size) {
                                //服务器有数据，本地有数据，非今天
                                serverList.get(0).setDataMark(3);
                                // Past day with a short page: the same join as for today, except
                                // that the new first event took the past-day start mark 3.
                                if (upIndexEvent.getDataMark() == 1
                                        || upIndexEvent.getDataMark() == 3) {
                                    upIndexEvent.setDataMark(0);
                                } else if (upIndexEvent.getDataMark() == 5
                                        || upIndexEvent.getDataMark() == 6) {
                                    upIndexEvent.setDataMark(4);
                                }
                                serverList.add(upIndexEvent);
                            } else {
                                // Past day with a full page: a separate chunk marked 3 and 2, as
                                // for today.
                                serverList.get(0).setDataMark(3);
                                serverList.get(serverList.size() - 1).setDataMark(2);
                            }
                        } else {
                            //上拉加载
                            EventInfo lastEvent = EventInfoDataBase.getInstance().getRecentDataMarkBeforeTimeStamp(date, new int[]{1, 3, 5, 6}, endTimeStamp);
                            EventInfo nextEvent = EventInfoDataBase.getInstance().getRecentDataMarkAfterTimeStamp(date, new int[]{2, 4, 5, 6}, endTimeStamp - 1);
                            if (lastEvent == null) {
                                // No older stored chunk: a short page ends the day's data, so its
                                // last event gets 4, and a full page gets 2. The former end event
                                // becomes 0, since the new events now continue its chunk.
                                if (serverList.size() < page_size) {
                                    //服务器请求数据小于预设20，结束分页
                                    if (serverList.size() > 0) {
                                        serverList.get(serverList.size() - 1).setDataMark(4);
                                    }
                                    if (nextEvent != null) {
                                        nextEvent.setDataMark(0);
                                        serverList.add(nextEvent);
                                    }
                                } else {
                                    serverList.get(serverList.size() - 1).setDataMark(2);
                                    if (nextEvent != null) {
                                        nextEvent.setDataMark(0);
                                        serverList.add(nextEvent);
                                    }
                                }
                            } else {
                                // An older chunk exists. A short page, for example 7 events when
                                // page_size is 20, filled the whole gap, so both boundary events
                                // are set to 0 and the two chunks merge through the new events. A
                                // full page only moves the end mark to its own last event.
                                if (serverList.size() < page_size) {
                                    //服务器请求数据小于预设20，结束分页
                                    lastEvent.setDataMark(0);
                                    serverList.add(lastEvent);
                                    if (nextEvent != null) {
                                        nextEvent.setDataMark(0);
                                        serverList.add(nextEvent);
                                    }
                                } else {
                                    serverList.get(serverList.size() - 1).setDataMark(2);
                                    if (nextEvent != null) {
                                        nextEvent.setDataMark(0);
                                        serverList.add(nextEvent);
                                    }
                                }
                            }

                        }
                        //保存到本地库
                        EventInfoDataBase.getInstance().save(serverList);
                        List<EventInfo> localForShow;
                        if (page == 0) {
                            //拉取头部数据
                            localForShow = EventInfoDataBase.getInstance().getDataByTimeStampRegion(
                                    beginTimeStamp, endTimeStamp, page_size);
                            // If the window holds nothing, for example when today's request for
                            // newer events found none, the newest stored chunk is shown. It runs
                            // from one second before the latest end mark (2, 4, 5 or 6), or from
                            // the start of the day, up to the window end.
                            if (localForShow.size() == 0) {
                                EventInfo smallIndex = EventInfoDataBase.getInstance().getRecentDataMarkBeforeTimeStamp(date, new int[]{2, 4, 5, 6}, endTimeStamp);
                                if (smallIndex == null) {
                                    localForShow = EventInfoDataBase.getInstance().getDataByTimeStampRegion(TimeUtils.getDayStartTime(date), endTimeStamp, page_size);
                                } else {
                                    localForShow = EventInfoDataBase.getInstance().getDataByTimeStampRegion(smallIndex.getTime_stamp() - 1, endTimeStamp, page_size);
                                }
                            }
                        } else {
                            //上拉加载
                            localForShow = EventInfoDataBase.getInstance().getDataByTimeStampRegion(beginTimeStamp, endTimeStamp, page_size);
                        }
                        // Held-back events from the last 60 seconds come first, then the stored
                        // page, so the result can hold more than page_size events.
                        needToUnInsertDelayDelete.addAll(localForShow);
                        return needToUnInsertDelayDelete;
                    }
                }).subscribeOn(Schedulers.io()).compose(lifecycle).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<EventInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<EventInfo> eventInfos) {
                sendLocalEventInfoData(page, vpCurrentItem, eventInfos, callBack);
            }

            @Override
            public void onError(Throwable e) {
                // Invalid token logs out and delivers nothing; an InvalidParameterException with
                // any other message is dropped.
                if (e instanceof InvalidParameterException) {
                    if (MESSAGE_INVALID_TOKEN.equals(e.getMessage())) {
                        App.getInstance().logout();
                    }
                } else {
                    // On other errors, page 0 shows what is stored, using the same fallback as the
                    // success path; later pages deliver nothing.
                    if (page == 0) {
                        List<EventInfo> smallShowIndexEvent = EventInfoDataBase.getInstance().getDataByTimeStampRegion(beginTimeStamp, endTimeStamp, page_size);
                        if (smallShowIndexEvent.size() == 0) {
                            EventInfo tempShowEvent = EventInfoDataBase.getInstance().getRecentDataMarkBeforeTimeStamp(date, new int[]{2, 4, 5, 6}, endTimeStamp);
                            if (tempShowEvent == null) {
                                smallShowIndexEvent = EventInfoDataBase.getInstance().getDataByTimeStampRegion(TimeUtils.getDayStartTime(date), endTimeStamp, page_size);
                            } else {
                                smallShowIndexEvent = EventInfoDataBase.getInstance().getDataByTimeStampRegion(tempShowEvent.getTime_stamp() - 1, endTimeStamp, page_size);
                            }
                        }
                        //服务器有消息而本地为空时不回调
                        if (totalMsgs <= 0 || !smallShowIndexEvent.isEmpty()) {
                            sendLocalEventInfoData(page, vpCurrentItem, smallShowIndexEvent, callBack);
                        }
                    }
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * 发送网络和本地获取的数据
     *
     * @param page          页数
     * @param vpCurrentItem 条目位置
     * @param eventInfos    消息
     */
    private void sendLocalEventInfoData(int page, int vpCurrentItem, List<EventInfo> eventInfos, NetWorkAResultCallback<Intent> callBack) {
        // Packs a page into an Intent. vp and page echo the caller's values, message is always
        // success, and EventInfo holds the list. The list is cast to Serializable, so whatever
        // list is passed in must be serializable, as ArrayList is.
        Intent intent = new Intent();
        intent.putExtra("vp", vpCurrentItem);
        intent.putExtra("page", page);
        intent.putExtra("message", MESSAGE_SUCCESS);
        intent.putExtra("EventInfo", (Serializable) eventInfos);
        if (callBack != null) {
            callBack.callback(intent);
        }
    }

    /**
     * Sets a remark for a lock event's user: id goes to event_user_id and lockType to member_type.
     */
    public void setLockEventRemarks(String uid, int lockType, String id, String remarks, LifecycleTransformer<NormalNetResultVo> lifecycle,
                                    NetWorkAResultCallback<String> callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("event_user_id", id);
        params.put("member_type", lockType);
        params.put("remarks", remarks);
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .setLockEventRemarks(getHeader(LoginActivity.getLoginToken()), params),
                lifecycle, callBack);
    }

    /**
     * Sets target_ev for device uid. No transformer is bound, so the callback can still fire after
     * the calling screen has gone.
     */
    public void setEvBrightness(String uid, int brightness, NetWorkAResultCallback<String> callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("target_ev", brightness);
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi()
                        .setEvBrightness(getHeader(LoginActivity.getLoginToken()), params),
                null, callBack);
    }

    /**
     * Reports app use to the live base with the login id, the platform name and the service area
     * sign from NetApi. Nothing is sent without a sign or with a login id of zero or less, and the
     * reply is discarded.
     */
    public void recordUserActivity() {
        String serviceSign = NetApi.getServiceSign();
        long loginId = LoginActivity.getLoginId();
        if (TextUtils.isEmpty(serviceSign)) {
            return;
        }
        if (loginId <= 0) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("users_id", loginId);
        params.put("app", "Android");
        params.put("area", serviceSign);
        params.put("apikey", "YOUR_API_KEY");
        dealWithNetWorkAResultCallback(RetrofitServiceManager.getInstance().getApi().recordUserActivity(getHeaderByAddKeyAndValue(
                        getHeader(LoginActivity.getLoginToken()), "baseUrl", "live"),
                params), null, null);
    }
}
