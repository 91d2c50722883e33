// Stand-in for fused location's LocationCallback (Play services): receives location updates.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
