// Stand-in for fused location's LocationRequest (Play services): how often and how precisely to locate.
package com.google.android.gms.location;

/** The fastest interval and the priority are kept only: the stand-in client listens to every enabled provider. */
public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    /**
     * A negative interval is stored as given here, while Play services throws
     * IllegalArgumentException.
     */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int value) {
        priority = value;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
