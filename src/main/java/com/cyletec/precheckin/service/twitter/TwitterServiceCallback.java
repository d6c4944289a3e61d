/*
 * Receives an asynchronous list result; TwitterService passes Friend objects, or null when the
 * request fails.
 */
package com.cyletec.precheckin.service.twitter;

import java.util.List;

/**
 * The service callback
 */
public interface TwitterServiceCallback {

    void onCallback(List listResponse);

}
