// Stands in for the vendor cloud (the REST API of ApiInterface): an in-memory HTTP server on 127.0.0.1 for the start command and the tests.
package com.tallario.standin.cloud;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tallario.smartlock.apconfig.OnlineVo;
import com.tallario.smartlock.api.NetApi;
import com.tallario.smartlock.model.AddDeviceResult;
import com.tallario.smartlock.model.AddUserResultVo;
import com.tallario.smartlock.model.AddUserVo;
import com.tallario.smartlock.model.BaseDevice;
import com.tallario.smartlock.model.ConfigDeviceVo;
import com.tallario.smartlock.model.DeviceInfo;
import com.tallario.smartlock.model.DistributionVo;
import com.tallario.smartlock.model.FriendVo;
import com.tallario.smartlock.model.GuideVo;
import com.tallario.smartlock.model.LiveTokenVo;
import com.tallario.smartlock.model.MainDeviceInfo;
import com.tallario.smartlock.model.NetEventInfo;
import com.tallario.smartlock.model.NetMsgGroupDateVo;
import com.tallario.smartlock.model.NormalNetResultVo;
import com.tallario.smartlock.model.PhoneCodeVo;
import com.tallario.smartlock.model.QrCodeConfigVo;
import com.tallario.smartlock.model.ShareDeviceVo;
import com.tallario.smartlock.model.ShareGroupVo;
import com.tallario.smartlock.model.ShareVo;
import com.tallario.smartlock.model.UserInfo;
import com.tallario.smartlock.model.UserLoginResponseVo;
import com.tallario.smartlock.utils.EncryptUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The cloud the app logs in to: accounts with captchas, devices and their binding (by the app or
 * by a QR key that the device reports), friends, shares and events, all kept in memory. Answers
 * use the app's model classes, so their field names are the JSON keys. Errors are
 * {"message": "..."} with status 400, and 401 for a missing or unknown Token header.
 */
public final class CloudStandIn {
    /** The app's own placeholders for its API key and sign key (WXDoorbellAPI). */
    public static final String API_KEY = "YOUR_API_KEY", SIGN_KEY = "YOUR_SIGN_KEY";
    private static final int MAX_DEVICES = 20;
    private static final long QR_KEY_LIFE = 300;

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final HttpServer server;
    private long nextId = 1;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, String> firmware = new HashMap<>();
    private final Map<String, QrKey> qrKeys = new HashMap<>();
    private final List<Share> shares = new ArrayList<>();
    private final List<Friend> friends = new ArrayList<>();
    private final List<Event> events = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    private final List<GuideVo> guides = new ArrayList<>();
    private final Map<String, String> smsAreaCodes = new HashMap<>();

    private static class User {
        final UserInfo info = new UserInfo();
        String password, callPushToken, notifyPushToken, osPushToken;
        byte[] avatar;
    }

    private static class Device {
        final MainDeviceInfo info = new MainDeviceInfo();
        long owner, onlineTime;
        String token;
        int screenTimeout = 30;
    }

    /** One device (uid) of owner shared with one friend, in a named group. */
    private static class Share {
        String uid, group, remark = "";
        long owner, friend, start, end;
        List<String> per = new ArrayList<>();
        int status = 1;
    }

    /** A friend request from one user to another, a friendship once accepted; each side's remark. */
    private static class Friend {
        long id, from, to;
        boolean accepted;
        String fromRemark = "", toRemark = "";
    }

    private static class Event {
        long id, time, start, end;
        int video;
        String uid, guid, type, img, info, memberId = "", remarks = "";
        int memberType;
    }

    private static class QrKey {
        long owner, time, exp;
        JsonObject request;
        String message = "waiting";
    }

    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message, null, false, false);
            this.status = status;
        }
    }

    private CloudStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static CloudStandIn start(int port) throws IOException {
        CloudStandIn cloud = new CloudStandIn(port);
        log("listening on " + cloud.baseUrl());
        return cloud;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Stores the server choice the way the app's own server picker does (NetApi.saveCurrentNetApi):
     * REST on http://host:port/, push and device hosts on host.
     */
    public static void pointAppAt(Context context, String host, int port) {
        NetApi.saveCurrentNetApi(context, new NetApi("http://" + host + ":" + port + "/", host, host, 0));
    }

    public void pointAppAt(Context context) {
        pointAppAt(context, "127.0.0.1", port());
    }

    // ---- hooks for tests, the start command and the other stand-ins

    /** A registered user; the name may also be a phone number or an email address. Returns the id. */
    public synchronized long addUser(String username, String password) {
        return newUser(username, password).info.getId();
    }

    public synchronized UserInfo user(String username) {
        User u = findUser(username);
        return u == null ? null : u.info;
    }

    /** Binds a device to a user as the app's add-device call does; returns the device id. */
    public synchronized long addDevice(String username, String uid, String type, String name) {
        JsonObject req = new JsonObject();
        req.addProperty("device", type);
        req.addProperty("name", name);
        req.addProperty("push", 1);
        req.addProperty("time_zone", 480);
        bind(uid, findUser(username).info.getId(), req);
        return devices.get(uid).info.getId();
    }

    public synchronized MainDeviceInfo device(String uid) {
        Device d = devices.get(uid);
        return d == null ? null : d.info;
    }

    /** The token a live session with the device must present (created with the device record). */
    public synchronized String deviceToken(String uid) {
        return device(uid, true).token;
    }

    /** The device reports that it came online now. */
    public synchronized void deviceOnline(String uid) {
        Device d = device(uid, true);
        d.onlineTime = now();
        d.info.setOnline_type(21);
    }

    /** The device came online on the Wi-Fi it joined: the record keeps that Wi-Fi's name. */
    public synchronized void deviceOnline(String uid, String ssid) {
        deviceOnline(uid);
        device(uid, true).info.setWifi(ssid);
    }

    /**
     * The device read a setup QR code and reports its key: it is bound to the key's owner. Returns
     * the binding's message ("success", "added to myself", "added to others", "add limited") or
     * "invalid key".
     */
    public synchronized String bindByUserKey(String userKey, String uid) {
        QrKey k = qrKeys.get(userKey);
        if (k == null || !"waiting".equals(k.message) || now() > k.exp) return "invalid key";
        deviceOnline(uid);
        k.message = bind(uid, k.owner, k.request);
        return k.message;
    }

    /** A friend request from a to b, or a friendship if accepted. */
    public synchronized void befriend(String a, String b, boolean accepted) {
        Friend f = new Friend();
        f.id = nextId++;
        f.from = findUser(a).info.getId();
        f.to = findUser(b).info.getId();
        f.accepted = accepted;
        friends.add(f);
    }

    /**
     * A device event (type as in the app, e.g. "1" call, "5"/"6" lock) at a time in seconds; the
     * image URL and the info JSON are sent Base64-encoded. Lock data (type 5 in the image field,
     * type 6 in info) names the lock user: user_id and event_type become the event's member, which
     * remarks are set for. Returns the event id.
     */
    public synchronized long addEvent(String uid, String type, long timeStamp, String imageUrl, String infoJson) {
        Event e = new Event();
        e.id = nextId++;
        e.uid = uid;
        e.type = type;
        e.time = e.start = timeStamp;
        e.end = timeStamp + 10;
        e.guid = UUID.randomUUID().toString();
        e.img = base64(imageUrl);
        e.info = base64(infoJson);
        for (String text : new String[]{imageUrl, infoJson}) {
            try {
                JsonObject lock = JsonParser.parseString(text).getAsJsonObject();
                if (lock.has("user_id")) {
                    e.memberId = lock.get("user_id").getAsString();
                    e.memberType = lock.has("event_type") ? lock.get("event_type").getAsInt() : 0;
                }
            } catch (RuntimeException notLockData) {
                // a plain image URL or info without a lock user
            }
        }
        events.add(e);
        return e.id;
    }

    /** The device recorded a clip for the event (start and end as the device keeps them): it is offered for download. */
    public synchronized void eventVideo(long eventId, long start, long end) {
        for (Event e : events) {
            if (e.id == eventId) {
                e.video = 1;
                e.start = start;
                e.end = end;
            }
        }
    }

    public synchronized List<Long> eventIds(String uid) {
        List<Long> ids = new ArrayList<>();
        for (Event e : events) if (e.uid.equals(uid)) ids.add(e.id);
        return ids;
    }

    /** The code last sent to this phone number or email address and not yet used, or null. */
    /** A login of a registered user, as the login endpoint would answer it (for a saved login). */
    public synchronized UserLoginResponseVo issueToken(String username) {
        User u = findUser(username);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.info.getId());
        return new UserLoginResponseVo(u.info.getId(), token, UUID.randomUUID().toString().replace("-", ""), now());
    }

    /** Whether the user's password on the cloud is this one. */
    public synchronized boolean passwordIs(String username, String password) {
        User u = findUser(username);
        return u != null && u.password.equals(password);
    }

    /** The country calling code that the last SMS code to this phone number went out with, or null. */
    public synchronized String smsAreaCode(String phone) {
        return smsAreaCodes.get(phone);
    }

    public synchronized String lastCaptcha(String account) {
        return captchas.get(account.toLowerCase(Locale.US));
    }

    /** Release notes of the newest firmware for a device type, answered to the firmware query. */
    public synchronized void publishFirmware(String deviceType, String notes) {
        firmware.put(deviceType, notes);
    }

    /** The phone maker's push token the user's app registered with its call token, or null. */
    public synchronized String osPushToken(String username) {
        User u = findUser(username);
        return u == null ? null : u.osPushToken;
    }

    /** An ad page (splash image and link) that the guide list hands out from now on. */
    public synchronized void publishGuide(GuideVo guide) {
        guides.add(guide);
    }

    /** The owner shares a device with a friend (befriended before) for a year, with these permissions. */
    public synchronized void share(String owner, String friend, String uid, String... per) {
        Share s = new Share();
        s.uid = uid;
        s.owner = findUser(owner).info.getId();
        s.friend = findUser(friend).info.getId();
        s.group = "share" + nextId++;
        s.start = now();
        s.end = s.start + 365 * 86400L;
        s.per.addAll(Arrays.asList(per));
        shares.add(s);
    }

    /** The owner's share groups as the group list answers them (name, device, friends, time window, permissions). */
    public synchronized List<ShareGroupVo> groups(String owner) {
        return groups(findUser(owner).info.getId());
    }

    /** What apps reported about calls, oldest first: "link <uid> <status>" (live-view connection log), "transfer <uid> <friend id>". */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** The call push token the user's app registered, or null. */
    public synchronized String callPushToken(String username) {
        User u = findUser(username);
        return u == null ? null : u.callPushToken;
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        try {
            synchronized (this) {
                out = route(ex);
            }
        } catch (Fail f) {
            status = f.status;
            out = new NormalNetResultVo(f.getMessage());
        } catch (RuntimeException e) {
            log("bad request " + ex.getRequestURI() + ": " + e);
            status = 400;
            out = new NormalNetResultVo("error");
        }
        boolean image = out instanceof byte[];
        byte[] bytes = image ? (byte[]) out : gson.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", image ? "image/png" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private Object route(HttpExchange ex) throws IOException {
        String m = ex.getRequestMethod(), p = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] raw = read(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        boolean multipart = type != null && type.startsWith("multipart");
        JsonObject b = raw.length > 0 && !multipart
                ? JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        String seg = p.substring(p.lastIndexOf('/') + 1);
        switch (m + " " + p) {
            case "POST v2/api/user/login":
                return login(b);
            case "PUT v1/api/phone/register":
                return sendSms(s(b, "phone"), s(b, "area_code"), findUser(s(b, "phone")) == null, "phone exist");
            case "GET v1/api/email/register":
                return sendCaptcha(q.get("email"), findUser(q.get("email")) == null, "being used");
            case "POST v1/api/phone/register":
                return register(s(b, "phone"), true, b);
            case "POST v1/api/email/register":
                return register(s(b, "email"), false, b);
            case "PUT v1/api/phone/retrieve":
                return sendSms(s(b, "phone"), s(b, "area_code"), findUser(s(b, "phone")) != null, "phone no exist");
            case "POST v1/api/phone/retrieve":
                return resetPassword(s(b, "phone"), b);
            case "PUT v1/api/user/passwordcode/email":
                return sendCaptcha(s(b, "email"), findUser(s(b, "email")) != null, "email error");
            case "PUT v1/api/user/email/reset/password":
                return resetPassword(s(b, "email"), b);
            case "GET v1/api/area/code":
                return Arrays.asList(new PhoneCodeVo("China", 86), new PhoneCodeVo("Hong Kong", 852),
                        new PhoneCodeVo("United States", 1), new PhoneCodeVo("United Kingdom", 44),
                        new PhoneCodeVo("Germany", 49), new PhoneCodeVo("France", 33), new PhoneCodeVo("Japan", 81));
            case "GET v1/api/device/online": {
                Device d = devices.get(q.get("uid"));
                return d == null || d.onlineTime == 0 ? new ArrayList<>()
                        : Collections.singletonList(new OnlineVo(d.info.getUid(), d.onlineTime, now()));
            }
        }
        if (m.equals("GET") && p.startsWith("v1/api/user/avatar/")) {
            User u = users.get(Long.valueOf(seg));
            if (u == null || u.avatar == null) throw new Fail(404, "error");
            return u.avatar;
        }
        String token = ex.getRequestHeaders().getFirst("Token");
        User me = token == null ? null : users.get(tokens.get(token));
        if (me == null) throw new Fail(401, "invalid token");
        long my = me.info.getId();
        switch (m + " " + p) {
            case "POST v1/api/user/logout":
                tokens.remove(token);
                return ok();
            case "GET v1/api/user":
                return Collections.singletonList(me.info);
            case "PUT v1/api/user/password":
                if (!me.password.equals(s(b, "oldpassword"))) throw new Fail(400, "oldpassword error");
                me.password = s(b, "password");
                return ok();
            case "PUT v1/api/user/username": {
                User other = findUser(s(b, "username"));
                if (me.info.getNumber() >= 1) throw new Fail(400, "upper limit");
                if (other != null && other != me) throw new Fail(400, "username exist");
                me.info.setUsername(s(b, "username"));
                me.info.setNumber(1);
                return ok();
            }
            case "POST v1/api/app/user/apply/replace": {
                User other = findUser(s(b, "userData"));
                boolean phone = "phone".equals(s(b, "mode"));
                return phone ? sendSms(s(b, "userData"), s(b, "area_code"), other == null || other == me, "phone bound")
                        : sendCaptcha(s(b, "userData"), other == null || other == me, "mail bound");
            }
            case "POST v1/api/app/user/confirm/replace":
                useCaptcha(s(b, "userData"), s(b, "userDataCode"));
                if ("phone".equals(s(b, "mode"))) me.info.setPhone(s(b, "userData"));
                else me.info.setEmail(s(b, "userData"));
                return ok();
            case "POST v1/api/app/user/apply/logoff":
                return "phone".equals(s(b, "mode")) ? sendSms(s(b, "userData"), s(b, "area_code"), findUser(s(b, "userData")) == me, "error")
                        : sendCaptcha(s(b, "userData"), findUser(s(b, "userData")) == me, "error");
            case "POST v1/api/app/user/confirm/logoff":
                if (findUser(s(b, "userData")) != me) throw new Fail(400, "error");
                useCaptcha(s(b, "userData"), s(b, "userDataCode"));
                deleteUser(me);
                return ok();
            case "POST v1/api/users/cancel/account":
                if (!EncryptUtils.shaEncode(token + API_KEY + my + SIGN_KEY).equals(s(b, "sign"))) throw new Fail(400, "error");
                deleteUser(me);
                return ok();
            case "POST v1/api/user/avatar/logo":
                me.avatar = filePart(raw, type, "faces");
                if (me.avatar == null) throw new Fail(400, "error");
                me.info.setAvatar(baseUrl() + "v1/api/user/avatar/" + my + "?v=" + nextId++);
                return ok();
            case "POST v1/api/user/token":
                me.callPushToken = s(b, "push_token");
                me.osPushToken = s(b, "os_token");
                return ok();
            case "POST v1/api/user/message/token":
                me.notifyPushToken = s(b, "push_token");
                return ok();
            case "POST v1/api/app/link":
                calls.add("link " + s(b, "uid") + " " + i(b, "status"));
                return ok();
            case "POST v1/api/device/app/transfer": {
                Device d = devices.get(s(b, "duid"));
                long friend = b.get("suid").getAsLong();
                if (d == null || d.owner != my || share(d.info.getUid(), friend) == null) throw new Fail(400, "error");
                calls.add("transfer " + d.info.getUid() + " " + friend);
                return ok();
            }
            case "GET v1/api/user/business/list":
                return guides;
            case "POST v1/api/user/friend/username": {
                User u = findUser(s(b, "username"));
                if (u == null) return new ArrayList<>();
                Friend f = friendship(my, u.info.getId(), true);
                String remark = f == null ? "" : f.from == my ? f.fromRemark : f.toRemark;
                return Collections.singletonList(Collections.singletonMap("alias", remark.isEmpty() ? displayName(u) : remark));
            }
            // devices
            case "POST v1/api/user/device": {
                String msg = bind(s(b, "uid"), my, b);
                if (!"success".equals(msg) && !"added to myself".equals(msg)) throw new Fail(400, msg);
                AddDeviceResult result = new AddDeviceResult();
                result.setMessage(msg);
                return result;
            }
            case "GET v1/api/user/device":
                return ownDevices(my);
            case "GET v1/api/user/all/device/list": {
                // An empty list is left out of the answer (DeviceInfo: either list may be null).
                DeviceInfo info = new DeviceInfo();
                List<MainDeviceInfo> own = ownDevices(my);
                info.setMainList(own.isEmpty() ? null : own);
                List<ShareDeviceVo> list = new ArrayList<>();
                for (Share s : shares) if (s.friend == my) list.add(sharedDevice(s));
                info.setShareList(list.isEmpty() ? null : list);
                return info;
            }
            case "GET v1/api/device/screen/light":
                return Collections.singletonList(Collections.singletonMap("screenon_timeout", usable(q.get("uid"), my).screenTimeout));
            case "POST v1/api/device/screen/light":
                ownDevice(s(b, "uid"), my).screenTimeout = b.get("screenon_timeout").getAsInt();
                return ok();
            case "POST v1/api/device/standby_mode/status":
                ownDevice(s(b, "uid"), my).info.setStandby_mode(b.get("standby_mode").getAsInt());
                return ok();
            case "PUT v1/api/user/time/zone":
                ownDevice(s(b, "uid"), my).info.setTime_zone(i(b, "time_zone"));
                return ok();
            case "POST v1/api/device/target/ev":
                ownDevice(s(b, "uid"), my).info.setTargetEv(b.get("target_ev").getAsInt());
                return ok();
            case "GET v1/api/all/network/list":
                return catalogue();
            case "GET v1/api/app/firmware": {
                String notes = firmware.get(usable(q.get("uuid"), my).info.getDevice());
                return notes == null ? new ArrayList<>() : Collections.singletonList(Collections.singletonMap("content", notes));
            }
            case "POST v1/api/user/app/qr/code": {
                QrKey k = new QrKey();
                k.owner = my;
                k.request = b;
                k.time = now();
                k.exp = k.time + QR_KEY_LIFE;
                String key = UUID.randomUUID().toString().replace("-", "");
                qrKeys.put(key, k);
                log("setup key for " + me.info.getUsername() + ": " + key);
                return Collections.singletonMap("user_key", key);
            }
            case "GET v1/api/user/device/qr/code/list": {
                QrKey k = qrKeys.get(q.get("user_key"));
                if (k == null || k.owner != my || ("waiting".equals(k.message) && now() > k.exp)) throw new Fail(400, "invalid key");
                return Collections.singletonList(new QrCodeConfigVo(k.message, "", k.time, k.exp));
            }
            // friends
            case "GET v1/api/device/share/friend":
                return friendList(my, 0);
            case "GET v1/api/add/share/friend":
                return friendList(my, 1);
            case "GET v1/api/add/friend/share":
                return friendList(my, 2);
            case "GET v1/api/shield/share/friend": {
                List<FriendVo> list = friendList(my, 0);
                for (Iterator<FriendVo> it = list.iterator(); it.hasNext(); ) {
                    if (share(q.get("uid"), it.next().getFriendId()) != null) it.remove();
                }
                return list;
            }
            case "GET v1/api/selecte/share/friend": {
                User u = findUser(q.get("name"));
                if (u == me) throw new Fail(400, "use myself");
                return u == null ? new ArrayList<>() : Collections.singletonList(new AddUserVo(u.info.getId(),
                        u.info.getUsername(), u.info.getPhone(), u.info.getEmail(), u.info.getAvatar()));
            }
            case "POST v1/api/add/share/friend":
                return addFriend(my, b.get("suid").getAsLong());
            case "POST v1/api/device/share/friend": {
                Friend f = friendship(b.get("suid").getAsLong(), my, false);
                if (f == null || f.to != my) throw new Fail(400, "not applying");
                f.accepted = true;
                return ok();
            }
            // sharing
            case "POST v1/api/device/app/share":
                return saveGroup(my, null, b, i(b, "status"));
            case "GET v1/api/device/app/group/share":
                return groups(my);
            case "GET v1/api/device/share/group":
                return shareRows(my, q.get("group"), null);
            case "GET v1/api/device/share/device":
                return shareRows(my, null, q.get("uid"));
            // events
            case "POST v1/api/user/device/event/total/time/stamp":
                return eventDays(my, b);
            case "POST v1/api/user/choose/event/time/stamp":
                return eventPage(my, b);
            case "POST v1/api/users/event/member":
                usable(s(b, "uid"), my);
                for (Event e : events) {
                    if (e.uid.equals(s(b, "uid")) && e.memberId.equals(s(b, "event_user_id")) && e.memberType == i(b, "member_type")) {
                        e.remarks = s(b, "remarks");
                    }
                }
                return ok();
        }
        if (p.matches("v1/api/user/device/\\d+")) {
            Device d = null;
            for (Device x : devices.values()) if (x.owner == my && x.info.getId() == Long.parseLong(seg)) d = x;
            if (d == null) throw new Fail(400, "device uid no exist");
            if (m.equals("GET")) return Collections.singletonList(withTotal(d));
            if (m.equals("DELETE")) {
                unbind(d);
                return ok();
            }
            d.info.setName(s(b, "name"));
            d.info.setPush(i(b, "push"));
            d.info.setIspush(i(b, "ispush"));
            return ok();
        }
        if (m.equals("GET") && p.matches("v1/api/user/device/\\d+/token")) {
            return liveToken(my, Long.parseLong(p.split("/")[4]), null);
        }
        if (m.equals("GET") && p.startsWith("v1/api/user/device/all/") && p.endsWith("/token")) {
            return liveToken(my, 0, p.split("/")[5]);
        }
        if (m.equals("DELETE") && p.matches("v1/api/(device/share/friend|add/share/friend|add/friend)/\\d+(/friend)?")) {
            long id = Long.parseLong(p.split("/")[p.endsWith("/friend") && p.startsWith("v1/api/add/friend") ? 4 : 5]);
            for (Friend f : friends) {
                boolean mine = p.startsWith("v1/api/device") ? f.accepted && (f.from == my || f.to == my)
                        : !f.accepted && (p.startsWith("v1/api/add/share") ? f.from == my : f.to == my);
                if (f.id == id && mine) {
                    friends.remove(f);
                    unshare(f.from, f.to);
                    return ok();
                }
            }
            throw new Fail(400, "error");
        }
        if (m.equals("PUT") && p.startsWith("v1/api/device/share/friend/")) {
            for (Friend f : friends) {
                if (f.id == Long.parseLong(seg) && f.accepted && (f.from == my || f.to == my)) {
                    if (f.from == my) f.fromRemark = s(b, "realm");
                    else f.toRemark = s(b, "realm");
                    return ok();
                }
            }
            throw new Fail(400, "error");
        }
        if (m.equals("PUT") && p.startsWith("v1/api/device/share/group/")) {
            return saveGroup(my, seg, b, i(b, "startus"));
        }
        if (m.equals("DELETE") && p.startsWith("v1/api/device/delete/group/share/")) {
            if (!removeShares(my, seg)) throw new Fail(400, "error");
            return ok();
        }
        if (m.equals("PUT") && p.startsWith("v1/api/device/share/app/")) {
            String name = s(b, "group_name");
            if (!shareRows(my, name, null).isEmpty()) throw new Fail(400, "group_name exist");
            for (Share s : shares) if (s.owner == my && s.group.equals(seg)) s.group = name;
            return ok();
        }
        if (p.startsWith("v1/api/device/share/name/") || p.startsWith("v1/api/device/share/per/")
                || p.startsWith("v1/api/app/device/share/")) {
            Share s = share(seg, my);
            if (s == null) throw new Fail(400, "device uid no exist");
            if (m.equals("DELETE")) shares.remove(s);
            else if (p.contains("/name/")) s.remark = s(b, "remarkname");
            else s.status = i(b, "status");
            return ok();
        }
        if (m.equals("DELETE") && p.matches("v1/api/user/devices/\\d+/event_record")) {
            for (Event e : events) {
                if (e.id == Long.parseLong(p.split("/")[4]) && visible(e.uid, my)) {
                    events.remove(e);
                    return ok();
                }
            }
            throw new Fail(400, "no event");
        }
        throw new Fail(404, "error");
    }

    // ---- accounts

    private Object login(JsonObject b) {
        String name = s(b, "username");
        User u = findUser(name);
        if (u == null) throw new Fail(400, "no user");
        String sign = EncryptUtils.shaEncode((name + API_KEY + u.password + SIGN_KEY + b.get("time").getAsLong()).toLowerCase());
        if (!sign.equals(s(b, "sign"))) throw new Fail(400, "username or password error");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.info.getId());
        log(u.info.getUsername() + " logged in");
        return new UserLoginResponseVo(u.info.getId(), token, UUID.randomUUID().toString().replace("-", ""), now());
    }

    private Object sendCaptcha(String account, boolean allowed, String refusal) {
        if (account == null || account.isEmpty()) throw new Fail(400, "error");
        if (!allowed) throw new Fail(400, refusal);
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        captchas.put(account.toLowerCase(Locale.US), code);
        // Nothing is sent by SMS or email here, unlike a real verification service that delivers
        // the code to the phone or mailbox. The code is only printed and stored under the
        // lower-cased account, where lastCaptcha and useCaptcha look it up.
        log("captcha for " + account + ": " + code);
        return ok();
    }

    /** A code by SMS: the number's country calling code must be a real one (1 to 4 digits). */
    private Object sendSms(String phone, String areaCode, boolean allowed, String refusal) {
        // Unlike a real SMS gateway, the phone number is never checked or reached. Only the
        // country calling code must look valid, and it is stored so that smsAreaCode can report
        // it.
        if (areaCode == null || !areaCode.matches("[1-9][0-9]{0,3}")) throw new Fail(400, "error");
        Object answer = sendCaptcha(phone, allowed, refusal);
        smsAreaCodes.put(phone, areaCode);
        return answer;
    }

    private void useCaptcha(String account, String code) {
        String key = account == null ? "" : account.toLowerCase(Locale.US);
        if (code == null || !code.equals(captchas.get(key))) throw new Fail(400, "code error");
        captchas.remove(key);
    }

    private Object register(String account, boolean phone, JsonObject b) {
        if (findUser(account) != null) throw new Fail(400, phone ? "phone exist" : "being used");
        if (!API_KEY.equals(s(b, "apikey"))) throw new Fail(400, "invalid key");
        useCaptcha(account, s(b, "code"));
        User u = newUser(account, s(b, "password"));
        if (phone) u.info.setPhone(account);
        else u.info.setEmail(account);
        return ok();
    }

    private Object resetPassword(String account, JsonObject b) {
        User u = findUser(account);
        useCaptcha(account, s(b, "code"));
        if (u == null) throw new Fail(400, "no user");
        u.password = s(b, "password");
        return ok();
    }

    private User newUser(String username, String password) {
        if (findUser(username) != null) throw new IllegalArgumentException("user exists: " + username);
        User u = new User();
        u.info.setId(nextId++);
        u.info.setUsername(username);
        u.password = password;
        users.put(u.info.getId(), u);
        return u;
    }

    /** The user whose name, phone or email is this (case ignored). */
    private User findUser(String name) {
        if (name == null || name.isEmpty()) return null;
        for (User u : users.values()) {
            UserInfo i = u.info;
            if (name.equalsIgnoreCase(i.getUsername()) || name.equalsIgnoreCase(i.getPhone()) || name.equalsIgnoreCase(i.getEmail())) {
                return u;
            }
        }
        return null;
    }

    private void deleteUser(User u) {
        long id = u.info.getId();
        users.remove(id);
        tokens.values().removeAll(Collections.singleton(id));
        for (Iterator<Friend> it = friends.iterator(); it.hasNext(); ) {
            Friend f = it.next();
            if (f.from == id || f.to == id) it.remove();
        }
        for (Device d : new ArrayList<>(devices.values())) if (d.owner == id) unbind(d);
        for (Iterator<Share> it = shares.iterator(); it.hasNext(); ) if (it.next().friend == id) it.remove();
    }

    private static String displayName(User u) {
        String realm = u.info.getRealm();
        return realm == null || realm.isEmpty() ? u.info.getUsername() : realm;
    }

    // ---- devices

    private Device device(String uid, boolean create) {
        Device d = devices.get(uid);
        if (d == null && create) {
            d = new Device();
            d.info.setId(nextId++);
            d.info.setUid(uid);
            d.info.setBattery(-1);
            d.info.setOnline_type(20);
            d.token = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            devices.put(uid, d);
        }
        return d;
    }

    /** Binds uid to owner with the settings of an add-device request; returns the message. */
    private String bind(String uid, long owner, JsonObject req) {
        if (uid == null || uid.isEmpty()) return "error";
        Device d = device(uid, true);
        if (d.owner != 0 && d.owner != owner) return "added to others";
        boolean again = d.owner == owner;
        if (!again && ownDevices(owner).size() >= MAX_DEVICES) return "add limited";
        d.owner = owner;
        d.info.setName(s(req, "name"));
        d.info.setDevice(s(req, "device"));
        d.info.setPush(i(req, "push"));
        d.info.setTime_zone(i(req, "time_zone"));
        log("device " + uid + " bound to user " + owner);
        return again ? "added to myself" : "success";
    }

    private void unbind(Device d) {
        d.owner = 0;
        for (Iterator<Share> it = shares.iterator(); it.hasNext(); ) if (it.next().uid.equals(d.info.getUid())) it.remove();
    }

    private List<MainDeviceInfo> ownDevices(long my) {
        List<MainDeviceInfo> list = new ArrayList<>();
        for (Device d : devices.values()) if (d.owner == my) list.add(withTotal(d));
        return list;
    }

    private MainDeviceInfo withTotal(Device d) {
        int total = 0;
        for (Share s : shares) if (s.uid.equals(d.info.getUid())) total++;
        d.info.setTotal(total);
        return d.info;
    }

    private Device ownDevice(String uid, long my) {
        Device d = devices.get(uid);
        if (d == null || d.owner != my) throw new Fail(400, "device uid no exist");
        return d;
    }

    /** A device the user owns or that is shared with the user. */
    private Device usable(String uid, long my) {
        if (!visible(uid, my)) throw new Fail(400, "device uid no exist");
        return devices.get(uid);
    }

    private boolean visible(String uid, long my) {
        Device d = devices.get(uid);
        return d != null && (d.owner == my || (d.owner != 0 && share(uid, my) != null));
    }

    private LiveTokenVo liveToken(long my, long id, String uid) {
        for (Device d : devices.values()) {
            if (uid == null ? d.owner == my && d.info.getId() == id : d.info.getUid().equals(uid) && visible(uid, my)) {
                LiveTokenVo vo = new LiveTokenVo();
                vo.setToken(d.token);
                vo.setDevice(d.info.getDevice());
                Share s = share(d.info.getUid(), my);
                vo.setAsc(d.owner == my ? LiveTokenVo.UserType.SELF : LiveTokenVo.UserType.OTHER);
                vo.setPermission(d.owner == my || s == null ? "" : join(s.per));
                return vo;
            }
        }
        throw new Fail(400, "device uid no exist");
    }

    /** The kinds of device the app can set up, one per way of setup (1 hotspot, 2 BLE, 3 sound, 4 QR). */
    private List<DistributionVo> catalogue() {
        List<ConfigDeviceVo> bells = new ArrayList<>(Arrays.asList(
                new ConfigDeviceVo("TLBELL01", 1, "Doorbell (hotspot)", "", 1),
                new ConfigDeviceVo("TLBELL02", 3, "Doorbell (sound)", "", 5),
                new ConfigDeviceVo("TLCAM01", 2, "Camera (Bluetooth)", "", 3)));
        List<ConfigDeviceVo> locks = new ArrayList<>(Collections.singletonList(
                new ConfigDeviceVo("LSPDL001", 4, "Smart lock (QR code)", "", 8)));
        for (ConfigDeviceVo vo : bells) vo.setCategory(1);
        for (ConfigDeviceVo vo : locks) vo.setCategory(2);
        for (List<ConfigDeviceVo> list : Arrays.asList(bells, locks)) {
            for (ConfigDeviceVo vo : list) {
                vo.setCodePic("");
                vo.setNetworkHints("");
            }
        }
        return Arrays.asList(new DistributionVo(1, 1, "", "Video doorbells", bells),
                new DistributionVo(2, 1, "", "Smart locks", locks));
    }

    // ---- friends and shares

    private Friend friendship(long a, long b, boolean accepted) {
        for (Friend f : friends) {
            if (f.accepted == accepted && ((f.from == a && f.to == b) || (accepted && f.from == b && f.to == a))) return f;
        }
        return null;
    }

    private Object addFriend(long my, long suid) {
        User other = users.get(suid);
        if (other == null || suid == my) throw new Fail(400, "no user");
        if (friendship(my, suid, true) != null) throw new Fail(400, "friend exist");
        if (friendship(my, suid, false) != null) throw new Fail(400, "suid exist");
        AddUserResultVo vo = new AddUserResultVo();
        vo.setMessage("success");
        Friend theirs = friendship(suid, my, false);
        if (theirs != null) {
            theirs.accepted = true;
        } else {
            Friend f = new Friend();
            f.id = nextId++;
            f.from = my;
            f.to = suid;
            friends.add(f);
            vo.setIsneed(1);
        }
        return vo;
    }

    /** type 0 friends (with my remark as nick name), 1 my open requests, 2 open requests to me. */
    private List<FriendVo> friendList(long my, int type) {
        List<FriendVo> list = new ArrayList<>();
        for (Friend f : friends) {
            boolean fits = type == 0 ? f.accepted && (f.from == my || f.to == my) : !f.accepted && (type == 1 ? f.from == my : f.to == my);
            if (!fits) continue;
            User o = users.get(f.from == my ? f.to : f.from);
            String remark = f.from == my ? f.fromRemark : f.toRemark;
            list.add(new FriendVo(f.id, o.info.getId(), o.info.getUsername(), remark.isEmpty() ? displayName(o) : remark,
                    o.info.getPhone(), o.info.getEmail(), o.info.getAvatar()));
        }
        return list;
    }

    private Share share(String uid, long friend) {
        for (Share s : shares) if (s.uid.equals(uid) && s.friend == friend) return s;
        return null;
    }

    /** Drops the shares between two users, both ways. */
    private void unshare(long a, long b) {
        for (Iterator<Share> it = shares.iterator(); it.hasNext(); ) {
            Share s = it.next();
            if ((s.owner == a && s.friend == b) || (s.owner == b && s.friend == a)) it.remove();
        }
    }

    private boolean removeShares(long owner, String group) {
        boolean any = false;
        for (Iterator<Share> it = shares.iterator(); it.hasNext(); ) {
            Share s = it.next();
            if (s.owner == owner && s.group.equals(group)) {
                it.remove();
                any = true;
            }
        }
        return any;
    }

    /** Creates (oldName null; a name in use is refused) or replaces a share group: the device shared with each friend in the list. */
    private Object saveGroup(long my, String oldName, JsonObject b, int status) {
        String uid = s(b, "duid"), name = s(b, "group_name");
        ownDevice(uid, my);
        if (name == null || name.isEmpty()) throw new Fail(400, "error");
        if (!name.equals(oldName) && !shareRows(my, name, null).isEmpty()) throw new Fail(400, "group_name exist");
        List<Share> saved = new ArrayList<>();
        for (JsonElement e : b.getAsJsonArray("suids")) {
            long friend = e.getAsLong();
            if (friendship(my, friend, true) == null) continue;
            Share old = share(uid, friend);
            if (old != null) shares.remove(old);
            Share s = new Share();
            s.uid = uid;
            s.owner = my;
            s.friend = friend;
            s.group = name;
            s.start = b.get("starttime").getAsLong();
            s.end = b.get("endtime").getAsLong();
            s.status = status;
            s.remark = old == null ? "" : old.remark;
            JsonArray per = b.getAsJsonArray("per");
            if (per != null) for (JsonElement x : per) s.per.add(x.getAsString());
            saved.add(s);
        }
        removeShares(my, oldName);
        shares.addAll(saved);
        return ok();
    }

    private List<ShareGroupVo> groups(long my) {
        Map<String, ShareGroupVo> groups = new LinkedHashMap<>();
        for (Share s : shares) {
            if (s.owner != my) continue;
            ShareGroupVo g = groups.get(s.group);
            if (g == null) {
                g = new ShareGroupVo(s.group);
                g.setUid(s.uid);
                g.setStartTime(s.start);
                g.setEndTime(s.end);
                g.setPermissions(new ArrayList<>(s.per));
                g.setStatus(s.status);
                groups.put(s.group, g);
            }
            g.getFriendId().add(s.friend);
        }
        return new ArrayList<>(groups.values());
    }

    private List<ShareVo> shareRows(long my, String group, String uid) {
        List<ShareVo> list = new ArrayList<>();
        for (Share s : shares) {
            if (s.owner == my && (group == null || s.group.equals(group)) && (uid == null || s.uid.equals(uid))) {
                list.add(new ShareVo(s.uid, s.friend, s.start, s.end, join(s.per)));
            }
        }
        return list;
    }

    private ShareDeviceVo sharedDevice(Share s) {
        BaseDevice d = devices.get(s.uid).info;
        ShareDeviceVo vo = new ShareDeviceVo();
        vo.setId(d.getId());
        vo.setDevice(d.getDevice());
        vo.setBattery(d.getBattery());
        vo.setImg(d.getImg());
        vo.setOnline_type(d.getOnline_type());
        vo.setOrientation(d.getOrientation());
        vo.setRssi(d.getRssi());
        vo.setStandby_mode(d.getStandby_mode());
        vo.setMinEv(d.getMinEv());
        vo.setMaxEv(d.getMaxEv());
        vo.setCurEv(d.getCurEv());
        vo.setTargetEv(d.getTargetEv());
        vo.setDuid(s.uid);
        vo.setPer(join(s.per));
        vo.setRealm(displayName(users.get(s.owner)));
        vo.setRemarkname(s.remark.isEmpty() ? d.getName() : s.remark);
        vo.setStatus(s.status);
        return vo;
    }

    // ---- events

    /** Events per day in the client's zone, oldest day first; today is always the last group. */
    private List<NetMsgGroupDateVo> eventDays(long my, JsonObject b) {
        JsonElement zone = b.get("time_zone");
        TimeZone tz = zone != null && zone.isJsonPrimitive() && !zone.getAsJsonPrimitive().isNumber()
                ? TimeZone.getTimeZone(zone.getAsString()) : new SimpleTimeZone(i(b, "time_zone_offset") * 60000, "client");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(tz);
        String today = day.format(new Date());
        TreeMap<String, Integer> counts = new TreeMap<>();
        counts.put(today, 0);
        for (Event e : events) {
            String d = day.format(new Date(e.time * 1000));
            if (visible(e.uid, my) && d.compareTo(today) <= 0) counts.put(d, counts.containsKey(d) ? counts.get(d) + 1 : 1);
        }
        List<NetMsgGroupDateVo> list = new ArrayList<>();
        for (Map.Entry<String, Integer> c : counts.entrySet()) list.add(new NetMsgGroupDateVo(c.getKey(), c.getValue()));
        return list;
    }

    /** Events in [start_time, end_time] (seconds), newest first, one page of page_number. */
    private List<NetEventInfo> eventPage(long my, JsonObject b) {
        long start = b.get("start_time").getAsLong(), end = b.get("end_time").getAsLong();
        int size = i(b, "page_number"), skip = i(b, "page") * size;
        List<Event> hits = new ArrayList<>();
        for (Event e : events) if (e.time >= start && e.time <= end && visible(e.uid, my)) hits.add(e);
        Collections.sort(hits, (x, y) -> x.time != y.time ? Long.compare(y.time, x.time) : Long.compare(y.id, x.id));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<NetEventInfo> list = new ArrayList<>();
        for (Event e : hits.subList(Math.min(skip, hits.size()), Math.min(skip + size, hits.size()))) {
            list.add(new NetEventInfo(e.id, e.uid, e.guid, e.type, utc.format(new Date(e.time * 1000)), e.img, e.start,
                    e.end, e.video, e.info, e.time, e.memberId, e.memberType, e.remarks));
        }
        return list;
    }

    // ---- helpers

    private static NormalNetResultVo ok() {
        return new NormalNetResultVo("success");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String s(JsonObject b, String key) {
        JsonElement e = b.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int i(JsonObject b, String key) {
        JsonElement e = b.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static String join(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String s : list) sb.append(sb.length() > 0 ? "," : "").append(s);
        return sb.toString();
    }

    private static String base64(String text) {
        return text == null ? "" : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Query parameters; a '+' stays a '+' (the app sends the email unencoded). */
    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8"));
        }
        return q;
    }

    /** The bytes of the named part of a multipart/form-data body. */
    private static byte[] filePart(byte[] raw, String contentType, String name) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head > 0 && part.substring(0, head).contains("name=\"" + name + "\"")) {
                String data = part.substring(head + 4);
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                return data.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static void log(String message) {
        System.out.println("[cloud] " + message);
    }
}
