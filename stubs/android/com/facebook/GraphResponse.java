/*
 * Stand-in for the Facebook Android SDK's com.facebook.GraphResponse: what a GraphRequest stand-in
 * got back; the app reads only its error (null when the call succeeded).
 */
package com.facebook;

public class GraphResponse {
    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
