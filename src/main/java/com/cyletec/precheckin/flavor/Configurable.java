package com.cyletec.precheckin.flavor;

/**
 * Location update settings of this build flavor.
 */
public class Configurable {
    /** Wished interval between location updates, in milliseconds. */
    public static final long UPDATE_INTERVAL = 60 * 1000;
    /** Fastest interval the app accepts updates at, in milliseconds. */
    public static final long FASTEST_INTERVAL = 30 * 1000;
    /** Smallest move, in metres, that gives an update. */
    public static final float DISPLACEMENT = 50;
}
