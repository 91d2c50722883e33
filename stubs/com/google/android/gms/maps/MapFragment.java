// Stand-in for Google Maps' MapFragment (Play services): the same map fragment as SupportMapFragment.
package com.google.android.gms.maps;

public class MapFragment extends SupportMapFragment {
}
