/*
 * Builds one shared Retrofit client, whose ApiInterface proxy callers reach through
 * getInstance().getApi(). The OkHttp client uses 30-second timeouts, no automatic retry and
 * HTTP/1.1 only; below API 21 it wraps the platform's default X509 trust manager in a compat
 * socket factory. Each request passes through BaseUrlInterceptor, which reads a "baseUrl" header
 * naming a target and swaps in that target's scheme, host and port while keeping the rest of the
 * URL.
 */
package com.tallario.smartlock.api;

import android.os.Build;

import java.io.IOException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitServiceManager {
    private Retrofit mRetrofit;
    private ApiInterface apiInterface;
    /**
     * Created lazily in getInstance; public and non-final, so it can also be assigned from
     * outside.
     */
    public static RetrofitServiceManager instance;
    public static final String HEAD_NAME = "baseUrl";

    public static RetrofitServiceManager getInstance() {
        // Every call takes the class lock, so only the first caller builds the instance and later
        // calls return it.
        synchronized (RetrofitServiceManager.class) {
            if (instance == null) {
                synchronized (RetrofitServiceManager.class) {
                    if (instance == null) {
                        instance = new RetrofitServiceManager();
                    }
                }
            }
            return instance;
        }
    }

    /**
     * The base URL is read from NetApi once, at construction. Later host changes reach requests
     * only through the interceptor's "formal" case, which rereads it per request.
     */
    public RetrofitServiceManager() {
        mRetrofit = new Retrofit.Builder().client(getOkHttpClient())
                .baseUrl(NetApi.getNetApi().getNetHost()).addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create()).build();
        apiInterface = mRetrofit.create(ApiInterface.class);
    }

    //设置超时处理
    public static final int DEFAULT_TIME_OUT = 30;
    public static final int DEFAULT_READ_TIME_OUT = 30;

    private OkHttpClient getOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        //设置超时处理
        builder.connectTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS);
        builder.writeTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS);
        builder.readTimeout(DEFAULT_READ_TIME_OUT, TimeUnit.SECONDS);
        // OkHttp doesn't retry failed connections itself, so callers see the failure directly.
        builder.retryOnConnectionFailure(false);
        // Only HTTP/1.1 is offered, so HTTP/2 is never negotiated.
        builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        if (Build.VERSION.SDK_INT < 21) {
            try {
                //使用系统默认的证书校验
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Initialising with a null KeyStore loads the system's default trusted certificate
                // authorities.
                trustManagerFactory.init((KeyStore) null);
                X509TrustManager trustManager = null;
                for (TrustManager manager : trustManagerFactory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        trustManager = (X509TrustManager) manager;
                        break;
                    }
                }
                if (trustManager == null) {
                    throw new IllegalStateException("No default X509TrustManager");
                }
                // The first X509TrustManager found is paired with the compat socket factory, so
                // pre-21 devices still verify certificates against the system authorities.
                builder.sslSocketFactory(new SSLSocketFactoryCompat(trustManager), trustManager);
            } catch (Exception e) {
                // Any failure in this setup aborts building the client.
                throw new RuntimeException(e);
            }
        }
        builder.addInterceptor(new BaseUrlInterceptor());
        return builder.build();
    }

    // 根据请求头切换域名
    public class BaseUrlInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            HttpUrl oldUrl = request.url();
            Request.Builder builder = request.newBuilder();
            // Only the first "baseUrl" header value is used, and the header is removed so it is
            // not sent to the server.
            List<String> pathSegments = request.headers(HEAD_NAME);
            if (null != pathSegments && pathSegments.size() > 0) {
                builder.removeHeader(HEAD_NAME);
                String head = pathSegments.get(0);
                HttpUrl baseUrl = null;
                // Each name maps to a fixed host, except "formal", which reads NetApi's current
                // host on every request.
                switch (head) {
                    case "live":
                        baseUrl = HttpUrl
                                .parse("http://cloud.pushcloud.example:8087/");
                        break;

                    case "weixin":
                        baseUrl = HttpUrl.parse("https://weixin.pushcloud.example/");
                        break;

                    case "area":
                        baseUrl = HttpUrl.parse("http://area.pushcloud.example:9090/");
                        break;

                    case "developer":
                        baseUrl = HttpUrl.parse("https://developer.pushcloud.example:8100/");
                        break;

                    case "formal":
                        baseUrl = HttpUrl.parse(NetApi.getNetApi().getNetHost());
                        break;

                    case "iot":
                        baseUrl = HttpUrl.parse("https://iot.pushcloud.example:6445/");
                        break;

                    default:
                        break;
                }
                // Only scheme, host and port change. A request for /user/info keeps that path and
                // its query on the new host, and any path in the target URL is ignored.
                HttpUrl newUrl = oldUrl.newBuilder().scheme(baseUrl.scheme()).host(baseUrl.host())
                        .port(baseUrl.port()).build();
                request = builder.url(newUrl).build();
            }
            // Requests without the header go out unchanged.
            return chain.proceed(request);
        }
    }

    public ApiInterface getApi() {
        return apiInterface;
    }
}
