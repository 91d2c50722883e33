// Stand-in for Google Maps' OnMapReadyCallback (Play services): told when the map fragment's map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
