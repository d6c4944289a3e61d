package com.cyletec.precheckin.api.requestInterceptor;

import com.parse.ParseUser;

import retrofit.RequestInterceptor;

/**
 * Adds the signed-in Parse user's session token to every request, read when the request is made.
 * Without a signed-in user no header is added, and the server answers 403.
 */
public class DefaultRequestInterceptor implements RequestInterceptor {

    @Override
    public void intercept(RequestFacade request) {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null && currentUser.getSessionToken() != null) {
            request.addHeader("X-Parse-Session-Token", currentUser.getSessionToken());
        }
    }
}
