// Stand-in for fused location's LocationServices (Play services): hands out the location client.
package location;

import android.content.Context;

public final class LocationServices {
    public static FusedLocationClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationClient(context);
    }
}
