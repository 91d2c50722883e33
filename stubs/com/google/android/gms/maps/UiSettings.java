// Stand-in for Google Maps' UiSettings (Play services): shows or hides the map's zoom buttons.
package com.google.android.gms.maps;

import android.view.View;

public final class UiSettings {
    private final View zoomControls;

    UiSettings(View zoomControls) {
        this.zoomControls = zoomControls;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
}
