package com.seltara.ixvitro.prototype.vmwfsclient.network.api;

import c.l;

import com.seltara.ixvitro.prototype.vmwfsclient.Wfs;
import com.seltara.ixvitro.prototype.vmwfsclient.device.DeviceSetup;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class ApiFactory {

    private OkHttpClient client;
    private OkHttpClient ipClient;

    public ApiFactory() {
        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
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
                        boolean trackUser = Wfs.getInstance().getUsageTracker().getPreferences().isTrackingAllowed();
                        if (trackUser) {
                            id = DeviceSetup.getInstance().getCarrierIdOrDefault(Wfs.getInstance());
                        } else {
                            id = "notrack";
                        }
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
        return new l.a_2()
                .a("https://oauth.provider.example")
                .a(c.b.a.a_2.a())
                .a(c.a.a.e_2.a())
                .a(client)
                .a()
                .a(OAuthApi.class);
    }

    public IdentifyApi createIdentifyApi() {
        return new l.a_2()
                .a("http://wfsapi.provider.example")
                .a(c.b.a.a_2.a())
                .a(c.a.a.e_2.a())
                .a(client)
                .a()
                .a(IdentifyApi.class);
    }

    public WfsApi createWfsApi() {
        return new l.a_2()
                .a("https://wfsapi.provider.example")
                .a(c.b.a.a_2.a())
                .a(c.a.a.e_2.a())
                .a(client)
                .a()
                .a(WfsApi.class);
    }

    public WfsResourceApi createWfsResourceApi() {
        return new l.a_2()
                .a("https://login.provider.example")
                .a(c.b.a.a_2.a())
                .a(c.a.a.e_2.a())
                .a(client)
                .a()
                .a(WfsResourceApi.class);
    }

    public IpApi createIpApi() {
        return new l.a_2()
                .a("https://api.ipify.org")
                .a(c.b.a.a_2.a())
                .a(c.a.a.e_2.a())
                .a(ipClient)
                .a()
                .a(IpApi.class);
    }
}
