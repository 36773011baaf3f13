/*
 * Declares the Retrofit service for the app's backend. Each method binds an HTTP verb and path to
 * an RxJava Observable of a model type, and Retrofit generates the implementation. Every call
 * except getCountry takes a @HeaderMap, so callers supply the full request headers each time;
 * getCountry instead sends a single baseUrl header. Bodies are mostly untyped maps serialized by
 * the Retrofit instance's converter. The exceptions are the MultipartBody avatar upload and the
 * raw RequestBody taken by shareDeviceToFriends and modifyShareGroupInfo. With RxJava's call
 * adapter, no request goes out until the returned Observable is subscribed.
 */
package com.tallario.smartlock.api;

import com.tallario.smartlock.apconfig.OnlineVo;
import com.tallario.smartlock.model.AddDeviceResult;
import com.tallario.smartlock.model.AddUserResultVo;
import com.tallario.smartlock.model.AddUserVo;
import com.tallario.smartlock.model.Commodity;
import com.tallario.smartlock.model.DeviceInfo;
import com.tallario.smartlock.model.DistributionVo;
import com.tallario.smartlock.model.FriendVo;
import com.tallario.smartlock.model.GuideVo;
import com.tallario.smartlock.model.LiveTokenVo;
import com.tallario.smartlock.model.MainDeviceInfo;
import com.tallario.smartlock.model.NetEventInfo;
import com.tallario.smartlock.model.NetMsgGroupDateVo;
import com.tallario.smartlock.model.NormalNetResultVo;
import com.tallario.smartlock.model.OrderVo;
import com.tallario.smartlock.model.PhoneCodeVo;
import com.tallario.smartlock.model.QrCodeConfigVo;
import com.tallario.smartlock.model.ShareGroupVo;
import com.tallario.smartlock.model.ShareVo;
import com.tallario.smartlock.model.SystemNotify;
import com.tallario.smartlock.model.UserInfo;
import com.tallario.smartlock.model.UserLoginResponseVo;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Relative paths resolve against the Retrofit base URL. getDeviceAndShareList and deleteSelfFriend
 * start with a slash, so they resolve from the host root and drop any path segment of the base
 * URL. Each Observable emits the converted body and errors on a non-2xx status. The exception is
 * getEventsByTimeStampInterval, whose Response wrapper hands status and headers to the caller even
 * for error codes. requestRegisterEmailCaptcha marks email as already encoded, so the caller must
 * percent-encode it, or a '+' may be read as a space. Device, friend and event-record ids travel
 * as long, while uid and group path values are Strings.
 */
public interface ApiInterface {

    //用户登录
    @POST("v1/api/user/login")
    Observable<UserLoginResponseVo> userNameLogin(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);

    //用户登录V2
    @POST("v2/api/user/login")
    Observable<UserLoginResponseVo> userNameLoginV2(@HeaderMap Map<String, String> headers, @Body Map<String, Object> body);

    //用户登出 登出移除后台账号信息
    @POST("v1/api/user/logout")
    Observable<NormalNetResultVo> logout(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);

    // 添加可视对讲机
    @POST("v1/api/user/device")
    Observable<AddDeviceResult> addDevice(@HeaderMap Map<String, String> headers, @Body Map<String, Object> body);

    // 获取可视对讲机列表
    @GET("v1/api/user/device")
    Observable<List<MainDeviceInfo>> getDeviceList(@HeaderMap Map<String, String> headers);

    // 根据id获取可视对讲机
    @GET("v1/api/user/device/{id}")
    Observable<List<MainDeviceInfo>> getDeviceById(@HeaderMap Map<String, String> headers, @Path("id") long id);

    // 删除可视对讲机设备
    @DELETE("v1/api/user/device/{id}")
    Observable<NormalNetResultVo> deleteDevice(@HeaderMap Map<String, String> headers, @Path("id") long id);

    // 修改可视对讲机设备
    @PUT("v1/api/user/device/{id}")
    Observable<NormalNetResultVo> updateDevice(@HeaderMap Map<String, String> headers, @Path("id") long id, @Body Map<String, Object> body);

    //添加好友
    @POST("v1/api/add/share/friend")
    Observable<AddUserResultVo> addFriend(@HeaderMap Map<String, String> headers, @Body Map<String, Object> body);

    // 获取用户信息
    @GET("v1/api/user")
    Observable<List<UserInfo>> getUserInfo(@HeaderMap Map<String, String> headers);

    // 修改用户密码 - 手机模式需要验证码
    @PUT("v1/api/user/password")
    Observable<NormalNetResultVo> modifyPassword(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);

    // 用户重置密码 - 邮箱模式需要验证码
    @PUT("v1/api/user/email/reset/password")
    Observable<NormalNetResultVo> modifyPasswordByEmail(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);

    // 修改用户名称
    @PUT("v1/api/user/username")
    Observable<NormalNetResultVo> renameUserName(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);

    // 用户确认删除帐号
    @POST("v1/api/app/user/confirm/logoff")
    Observable<NormalNetResultVo> deleteAccountByCaptcha(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);

    // 没有绑定邮箱和手机的用户删除账户
    @POST("v1/api/users/cancel/account")
    Observable<NormalNetResultVo> deleteAccountNoPhoneAndEmail(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);

    // 用户确认更换绑定信息
    @POST("v1/api/app/user/confirm/replace")
    Observable<NormalNetResultVo> confirmBindingInfoCode(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);

    // 用户申请更换绑定信息 - 邮箱模式也是发验证码
    @POST("v1/api/app/user/apply/replace")
    Observable<NormalNetResultVo> getChangeBindingInfoCode(@HeaderMap Map<String, String> headers, @Body Map<String, Object> body);

    // 用户申请注销帐号
    @POST("v1/api/app/user/apply/logoff")
    Observable<NormalNetResultVo> getDeleteAccountCaptcha(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);

    // 更新头像
    @POST("v1/api/user/avatar/logo")
    Observable<NormalNetResultVo> updateUserAvatar(@HeaderMap Map<String, String> headers, @Body MultipartBody body);

    // 获取设备列表及其分享信息
    @GET("/v1/api/user/all/device/list")
    Observable<DeviceInfo> getDeviceAndShareList(@HeaderMap Map<String, String> headers);

    // 判断列表中的设备是否在线
    @GET("v1/api/device/online")
    Observable<List<OnlineVo>> getDeviceLastOnlineTime(@HeaderMap Map<String, String> headers, @Query("uid") String uid, @Query("online_type") String onlineType);

    // 判断列表中的设备屏幕显示时间
    @GET("v1/api/device/screen/light")
    Observable<List<Map<String, Object>>> getDeviceScreenTime(@HeaderMap Map<String, String> headers, @Query("uid") String uid);

    // 设置设备屏幕显示时间
    @POST("v1/api/device/screen/light")
    Observable<NormalNetResultVo> setDeviceScreenTime(@HeaderMap Map<String, String> headers, @Body Map<String, Object> body);

    // 设置休眠模式
    @POST("v1/api/device/standby_mode/status")
    Observable<NormalNetResultVo> setDeviceStandbyMode(@HeaderMap Map<String, String> headers, @Body Map<String, Object> body);

    // 根据语言获取服务器信息
    @GET("v1/api/server/uptime/list")
    Observable<SystemNotify> getServerNotification(@HeaderMap Map<String, String> headers, @Query("language") String language);

    // 设备token
    @GET("v1/api/user/device/{id}/token")
    Observable<LiveTokenVo> getDeviceToken(@HeaderMap Map<String, String> headers, @Path("id") long id);

    // 进入直播
    @POST("v1/api/app/link")
    Observable<NormalNetResultVo> recordLiveBroadcasts(@HeaderMap Map<String, String> headers, @Body Map<String, Object> body);

    // 获取可视对讲设备token
    @GET("v1/api/user/device/all/{uid}/token")
    Observable<LiveTokenVo> getLiveToken(@HeaderMap Map<String, String> headers, @Path("uid") String uid);

    // 根据时间戳获取事件
    @POST("v1/api/user/device/event/total/time/stamp")
    Observable<List<NetMsgGroupDateVo>> getEventDateByTimeStamp(@HeaderMap Map<String, String> headers, @Body Map<String, Object> body);

    // 获取门铃所用国家
    @GET("v1/api/app/country")
    Observable<Map<String, String>> getCountry(@Header("baseUrl") String baseUrl);

    // 获取ssid名称列表
    @GET("v1/api/all/network/list")
    Observable<List<DistributionVo>> getAllConfigList(@HeaderMap Map<String, String> headers,@Query("language") String language);

    // 设置时区
    @PUT("v1/api/user/time/zone")
    Observable<NormalNetResultVo> setTimezone(@HeaderMap Map<String, String> headers, @Body Map<String, Object> Body);

    // 获取最新设备固件
    @GET("v1/api/app/firmware")
    Observable<List<Map<String, Object>>> getDeviceFirmware(@HeaderMap Map<String, String> headers, @Query("uuid") String uuid, @Query("language") String language);

    // 获取设备列表的消息组数据进行展示第一条
    @POST("v1/api/user/choose/event/time/stamp")
    Observable<Response<List<NetEventInfo>>> getEventsByTimeStampInterval(@HeaderMap Map<String, String> headers, @Body Map<String, Object> body);


    //用户注册,邮箱属于账号，手机属于电话号码

    //根据邮箱获取验证码
    @GET("v1/api/email/register")
    Observable<NormalNetResultVo> requestRegisterEmailCaptcha(@HeaderMap Map<String, String> headers, @Query(value = "email", encoded = true) String email, @Query("appname") String appname, @Query("language") String language);

    //根据手机号获取验证码
    @PUT("v1/api/phone/register")
    Observable<NormalNetResultVo> requestRegisterPhoneCaptcha(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);

    //手机号注册
    @POST("v1/api/phone/register")
    Observable<NormalNetResultVo> registerByPhone(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);

    //邮箱注册
    @POST("v1/api/email/register")
    Observable<NormalNetResultVo> registerByEmail(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);

    // 绑定呼叫推送Token
    @POST("v1/api/user/token")
    Observable<NormalNetResultVo> bindCallPushToken(@HeaderMap Map<String, String> headers, @Body Map<String, Object> body);

    // 绑定消息推送Token
    @POST("v1/api/user/message/token")
    Observable<NormalNetResultVo> bindNotifyPushToken(@HeaderMap Map<String, String> headers, @Body Map<String, Object> body);

    // 转接呼叫信息
    @POST("v1/api/device/app/transfer")
    Observable<NormalNetResultVo> transferCall(@HeaderMap Map<String, String> headers, @Body Map<String, Object> body);

    // 添加设备共享
    @POST("v1/api/device/app/share")
    Observable<NormalNetResultVo> shareDeviceToFriends(@HeaderMap Map<String, String> headers, @Body RequestBody body);

    // 修改共享设备名称
    @PUT("v1/api/device/share/name/{uid}")
    Observable<NormalNetResultVo> renameShareDevice(@HeaderMap Map<String, String> headers, @Path("uid") String uid, @Body Map<String, String> body);

    // 设置共享设备推送
    @PUT("v1/api/device/share/per/{uid}")
    Observable<NormalNetResultVo> setShareDevicePush(@HeaderMap Map<String, String> headers, @Path("uid") String uid, @Body Map<String, Integer> body);

    // 退出共享设备
    @DELETE("v1/api/app/device/share/{uid}")
    Observable<NormalNetResultVo> exitShareDevice(@HeaderMap Map<String, String> headers, @Path("uid") String uid);

    // 根据设备获取其下的分享列表
    @GET("v1/api/device/share/device")
    Observable<List<ShareVo>> getFriendsByUid(@HeaderMap Map<String, String> headers, @Query("uid") String uid);

    // 获取分享组列表信息
    @GET("v1/api/device/app/group/share")
    Observable<List<ShareGroupVo>> getShareGroupList(@HeaderMap Map<String, String> headers);

    // 删除好友
    @DELETE("v1/api/add/friend/{id}/friend")
    Observable<NormalNetResultVo> deleteOtherFriend(@HeaderMap Map<String, String> headers, @Path("id") long id);

    // 修改好友备注
    @PUT("v1/api/device/share/friend/{id}")
    Observable<NormalNetResultVo> renameFriendNickName(@HeaderMap Map<String, String> headers, @Path("id") long id, @Body Map<String, String> body);

    // 获取分享组分享信息
    @GET("v1/api/device/share/group")
    Observable<List<ShareVo>> getShareGroupInfo(@HeaderMap Map<String, String> headers, @Query("group") String group);

    // 修改分享组分享信息
    @PUT("v1/api/device/share/group/{group_name}")
    Observable<NormalNetResultVo> modifyShareGroupInfo(@HeaderMap Map<String, String> headers, @Path("group_name") String group_name, @Body RequestBody Body);

    // 删除分组
    @DELETE("v1/api/device/delete/group/share/{group}")
    Observable<NormalNetResultVo> deleteShareGroup(@HeaderMap Map<String, String> headers, @Path("group") String group);

    // 分组重命名
    @PUT("v1/api/device/share/app/{group}")
    Observable<NormalNetResultVo> renameShareGroup(@HeaderMap Map<String, String> headers, @Path("group") String group, @Body Map<String, String> body);

    // 允许添加自己为好友
    @POST("v1/api/device/share/friend")
    Observable<NormalNetResultVo> agreeAddFriend(@HeaderMap Map<String, String> headers, @Body Map<String, Object> body);

    // 查看与自己双向添加的好友列表
    @GET("v1/api/device/share/friend")
    Observable<List<FriendVo>> getBothFriendsList(@HeaderMap Map<String, String> headers);

    // 设置事件备注
    @POST("v1/api/users/event/member")
    Observable<NormalNetResultVo> setLockEventRemarks(@HeaderMap Map<String, String> headers, @Body Map<String, Object> body);

    // 获取商品列表
    @POST("v1/api/app/payment/list")
    Observable<List<Commodity>> getCommodityList(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);

    // 设置红外自动增强
    @POST("v1/api/device/target/ev")
    Observable<NormalNetResultVo> setEvBrightness(@HeaderMap Map<String, String> headers, @Body Map<String, Object> body);

    // 获取二维码配置
    @GET("v1/api/user/device/qr/code/list")
    Observable<List<QrCodeConfigVo>> checkQrCode(@HeaderMap Map<String, String> headers, @Query("user_key") String userKey);

    // 扫描二维吗后绑定设备
    @POST("v1/api/user/app/qr/code")
    Observable<Map<String, String>> getQrCodeUserKey(@HeaderMap Map<String, String> headers, @Body Map<String, Object> body);

    // 重置密码  手机密码找回
    @PUT("v1/api/phone/retrieve")
    Observable<NormalNetResultVo> resetPasswordPhoneCaptcha(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);

    /**
     * Shares v1/api/phone/retrieve with resetPasswordPhoneCaptcha above and differs only in verb:
     * POST here against PUT there. The server therefore tells the two operations apart by method
     * alone, and changing either annotation sends the call to the other operation.
     * v1/api/phone/register pairs requestRegisterPhoneCaptcha (PUT) with registerByPhone (POST) in
     * the same way. Going by the method names, the PUT captcha request comes first and this POST
     * submits the reset. The body map holds only String values, so any numeric field must be
     * passed as text.
     */
    @POST("v1/api/phone/retrieve")
    Observable<NormalNetResultVo> resetPasswordByPhone(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);

    // 重置密码  通过邮箱找回
    @PUT("v1/api/user/passwordcode/email")
    Observable<NormalNetResultVo> getCodeByEmail(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);

    // 获取区号列表
    @GET("v1/api/area/code")
    Observable<List<PhoneCodeVo>> getPhoneCode(@HeaderMap Map<String, String> headers, @Query("language") String language);

    // 获取自己添加的好友列表
    @GET("v1/api/add/share/friend")
    Observable<List<FriendVo>> getSelfFriendsList(@HeaderMap Map<String, String> headers);

    // 查询所有添加了自己为好友的好友列表
    @GET("v1/api/add/friend/share")
    Observable<List<FriendVo>> getOtherFriendsList(@HeaderMap Map<String, String> headers);

    // 删除自己为好友
    @DELETE("/v1/api/add/share/friend/{id}")
    Observable<NormalNetResultVo> deleteSelfFriend(@HeaderMap Map<String, String> headers, @Path("id") long id);

    // 删除双向好友
    @DELETE("v1/api/device/share/friend/{id}")
    Observable<NormalNetResultVo> deleteBothFriend(@HeaderMap Map<String, String> headers, @Path("id") long id);

    // 根据用户查询所有的好友列表
    @GET("v1/api/shield/share/friend")
    Observable<List<FriendVo>> getShareAbleFriendsList(@HeaderMap Map<String, String> headers, @Query("uid") String uid);

    // 根据用户名查询用户信息
    @GET("v1/api/selecte/share/friend")
    Observable<List<AddUserVo>> searchUserByName(@HeaderMap Map<String, String> headers, @Query("name") String name);

    // 获取订单列表
    @POST("v1/api/users/order/list")
    Observable<List<OrderVo>> getOrderList(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);

    // 根据记录时间获取新的界面指引
    @GET("v1/api/user/business/list")
    Observable<List<GuideVo>> getGuideInfo(@HeaderMap Map<String, String> headers, @Query("token") String token, @Query("uid") String uid);

    // 删除设备事件
    @DELETE("v1/api/user/devices/{id}/event_record")
    Observable<NormalNetResultVo> deleteEventRecord(@HeaderMap Map<String, String> headers, @Path("id") long id);

    // 获取对方账号昵称
    @POST("v1/api/user/friend/username")
    Observable<List<Map<String, String>>> getNickNameByUsername(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);

    // 埋点打卡
    @POST("v1/api/server/add/users/active")
    Observable<NormalNetResultVo> recordUserActivity(@HeaderMap Map<String, String> headers, @Body Map<String, Object> body);

}
