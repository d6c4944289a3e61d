/*
 * Stand-in for the Facebook Android SDK's com.facebook.FacebookRequestError: a failed Graph call
 * and its category. Code 190 (an invalid or expired token, OAuthException) can be fixed by signing
 * in again; a call that reached no server is transient; everything else is OTHER.
 */
package com.facebook;

public final class FacebookRequestError {
    static final int NO_RESPONSE = -1;
    private static final int INVALID_TOKEN = 190;

    public enum Category {
        LOGIN_RECOVERABLE,
        OTHER,
        TRANSIENT
    }

    private final int requestStatusCode;
    private final int errorCode;
    private final String errorType;
    private final String errorMessage;
    private final Category category;

    FacebookRequestError(int requestStatusCode, int errorCode, String errorType, String errorMessage) {
        this.requestStatusCode = requestStatusCode;
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
        if (requestStatusCode == NO_RESPONSE) {
            category = Category.TRANSIENT;
        } else if (errorCode == INVALID_TOKEN) {
            category = Category.LOGIN_RECOVERABLE;
        } else {
            category = Category.OTHER;
        }
    }

    public Category getCategory() {
        return category;
    }

    @Override
    public String toString() {
        return "{HttpStatus: " + requestStatusCode + ", errorCode: " + errorCode + ", errorType: "
                + errorType + ", errorMessage: " + errorMessage + "}";
    }
}
