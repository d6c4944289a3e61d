/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Api: the type of the API
 * a GoogleApiClient is built with (LocationServices.API).
 */
package com.google.android.gms.common.api;

public final class Api {
}
