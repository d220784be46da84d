/*
 * Builds the OkHttp client and the Retrofit service for the message API. The logging level and the
 * base URL both come from the Om singleton, so it must be set up before either the constructor or
 * setupService runs.
 */
package co.ixvitro.om.data.remote;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import co.ixvitro.om.Om;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class RetrofitHelper {

    OkHttpClient mOkHttpClient;

    public RetrofitHelper() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // The level is read once here; a later change to the logging setting does not affect this
        // client.
        httpLoggingInterceptor.setLevel(
                Om.getInstance().getLoggingEnabled()
                ? HttpLoggingInterceptor.Level.BODY
                : HttpLoggingInterceptor.Level.NONE);
        mOkHttpClient =
                new OkHttpClient.Builder().addInterceptor(httpLoggingInterceptor).build();
    }

    public OmApiService setupService() {
        // Gson turns response bodies into Message, and the RxJava adapter lets the interface
        // return Observable.
        return new Retrofit.Builder().baseUrl(Om.getInstance().getEndpoint())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(mOkHttpClient)
                .build()
                .create(OmApiService.class);
    }
}
