// Stand-in for fused location's LocationCallback (Play services): receives location updates.
package location;

import com.google.android.gms.location.LocationResult;

public class LocationResultCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
