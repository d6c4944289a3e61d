package com.cyletec.precheckin.api;

import com.cyletec.precheckin.BuildConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.Executor;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * Builds one Retrofit adapter per instance. Every service created from it shares the same
 * endpoint, request interceptor and executor.
 */
public class HangAPIClient {

    private String mEndpoint;
    private RequestInterceptor requestInterceptor;
    private RestAdapter restAdapter;

    public HangAPIClient (String endpoint, RequestInterceptor requestInterceptor, Executor executor){
        mEndpoint = endpoint;
        this.requestInterceptor = requestInterceptor;
        restAdapter = createAdapter(executor);
    }

    private RestAdapter createAdapter(Executor executor){
        Gson gson = new GsonBuilder().create();

        // The same executor runs both the HTTP calls and the callbacks. Async callbacks therefore
        // arrive on its threads, not on the Android main thread. Only debug builds log, in full
        // with headers and bodies.
        return new RestAdapter.Builder()
                .setEndpoint(mEndpoint)
                .setRequestInterceptor(requestInterceptor)
                .setConverter(new GsonConverter(gson))
                .setLogLevel(BuildConfig.DEBUG ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                .setExecutors(executor, executor)
                .build();

    }

    public <T> T createService(Class<T> clazz) {
        return restAdapter.create(clazz);
    }
}
