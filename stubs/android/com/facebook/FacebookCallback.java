/*
 * Stand-in for the Facebook Android SDK's com.facebook.FacebookCallback: told by the ShareDialog
 * stand-in what it would have posted.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);
}
