/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterApiClient (not served). Its
 * services are Retrofit 1 services on the social stand-in's Twitter REST base
 * (<social_base_url>/twitter), each request carrying the session's token in an OAuth
 * Authorization header, from which the stand-in knows the caller.
 */
package com.twitter.sdk.android.core;

import com.cyletec.precheckin.R;
import com.twitter.sdk.android.core.services.AccountService;

import java.util.concurrent.ConcurrentHashMap;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class TwitterApiClient {
    private final RestAdapter restAdapter;
    private final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<>();

    public TwitterApiClient(final Session session) {
        if (session == null) {
            throw new IllegalArgumentException("Session must not be null.");
        }
        String endpoint = TwitterCore.getInstance().getContext().getString(R.string.social_base_url) + "/twitter";
        restAdapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        request.addHeader("Authorization", "OAuth oauth_token=\"" + session.getAuthToken().token + "\"");
                    }
                })
                .build();
    }

    public AccountService getAccountService() {
        return getService(AccountService.class);
    }

    @SuppressWarnings("unchecked")
    protected <T> T getService(Class<T> cls) {
        Object service = services.get(cls);
        if (service == null) {
            service = restAdapter.create(cls);
            services.putIfAbsent(cls, service);
        }
        return (T) service;
    }
}
