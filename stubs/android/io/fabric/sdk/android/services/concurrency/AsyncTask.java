/*
 * Stand-in for Fabric's io.fabric.sdk.android.services.concurrency.AsyncTask (not served): the
 * app subclasses it as it would Android's AsyncTask, which does the work here.
 */
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
