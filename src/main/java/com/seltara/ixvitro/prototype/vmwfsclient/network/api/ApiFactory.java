/*
 * Builds Retrofit service proxies for the OAuth, identify, profile, resource and IP endpoints on
 * top of two OkHttp clients created once in the constructor. The first four services share client,
 * which has 15-second connect, write and read timeouts and an interceptor that adds an x-vmwifi-id
 * header to every outgoing request. The IP service uses ipClient, which has only a 5-second
 * connect timeout and no such header. Each create method builds a fresh Retrofit instance with
 * Gson conversion and RxJava call adapters, and reads its base URL from the app's string resources
 * at call time.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.network.api;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import com.seltara.ixvitro.prototype.vmwfsclient.Wfs;
import com.seltara.ixvitro.prototype.vmwfsclient.device.DeviceSetup;
import com.virginmedia.simplewifi.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class ApiFactory {

    /**
     * Shared by the OAuth, identify, profile and resource services, so they all carry the id
     * header and the 15-second timeouts.
     */
    private OkHttpClient client;
    /**
     * Used only by the IP service; its read and write timeouts are left at OkHttp's defaults.
     */
    private OkHttpClient ipClient;

    public ApiFactory() {
        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Both clients add this same instance, so changing the level here changes logging for
        // both; at NONE it writes nothing.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

        client = builder
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .addInterceptor(new Interceptor() {
                    // Tags every request with the device id, or "notrack" when tracking is off.
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        String id;
                        // The tracking setting is read on every request rather than once, so
                        // turning tracking off takes effect on the next call without rebuilding
                        // the client.
                        boolean trackUser = Wfs.getInstance().getWfsApi().isUsageTrackingEnabled(Wfs.getInstance());
                        if (trackUser) {
                            id = DeviceSetup.getInstance().getCarrierIdOrDefault(Wfs.getInstance());
                        } else {
                            id = "notrack";
                        }
                        // addHeader appends rather than replaces, so if the caller already set
                        // x-vmwifi-id the request goes out carrying both values.
                        okhttp3.Request request = chain
                                .request()
                                .newBuilder()
                                .addHeader("x-vmwifi-id", id)
                                .build();
                        return chain.proceed(request);
                    }
                })
                .build();

        ipClient = new OkHttpClient().newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .build();
    }

    public OAuthApi createOAuthApi() {
        return new Retrofit.Builder()
                .baseUrl(Wfs.getInstance().getString(R.string.oauth_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(client)
                .build()
                .create(OAuthApi.class);
    }

    public IdentifyApi createIdentifyApi() {
        return new Retrofit.Builder()
                .baseUrl(Wfs.getInstance().getString(R.string.identify_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(client)
                .build()
                .create(IdentifyApi.class);
    }

    public ProfileApi createProfileApi() {
        return new Retrofit.Builder()
                .baseUrl(Wfs.getInstance().getString(R.string.wfsapi_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(client)
                .build()
                .create(ProfileApi.class);
    }

    public WfsResourceApi createWfsResourceApi() {
        return new Retrofit.Builder()
                .baseUrl(Wfs.getInstance().getString(R.string.login_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(client)
                .build()
                .create(WfsResourceApi.class);
    }

    /**
     * Uses ipClient, so IP lookups stop trying to connect after 5 seconds and are sent without the
     * x-vmwifi-id header.
     */
    public IpApi createIpApi() {
        return new Retrofit.Builder()
                .baseUrl(Wfs.getInstance().getString(R.string.ip_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(ipClient)
                .build()
                .create(IpApi.class);
    }
}
