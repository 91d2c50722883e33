// Stand-in for Google Maps' GoogleMap (Play services): keeps the camera, the markers and the camera
// listeners, and draws them in a plain view (Web Mercator, no tiles) that pans when dragged, with a
// my-location button (id 2, beside the map surface id 1) and zoom buttons. Camera events are posted
// to the main thread after each move, as the real map reports them.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final RelativeLayout view;
    private final Surface surface;
    private final ImageButton myLocationButton;
    private final UiSettings uiSettings;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2f;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraMoveListener moveListener;
    private OnCameraIdleListener idleListener;

    /** Made by SupportMapFragment, which shows getView(). */
    public GoogleMap(Context context) {
        this.context = context;
        view = new RelativeLayout(context);
        surface = new Surface(context);
        surface.setId(1);
        view.addView(surface, new RelativeLayout.LayoutParams(-1, -1));

        myLocationButton = new ImageButton(context);
        myLocationButton.setId(2);
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setContentDescription("My location");
        myLocationButton.setVisibility(View.GONE);
        myLocationButton.setOnClickListener(v -> moveToMyLocation());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        view.addView(myLocationButton, params);

        LinearLayout zoomControls = new LinearLayout(context);
        zoomControls.addView(zoomButton("+", 1));
        zoomControls.addView(zoomButton("-", -1));
        zoomControls.setVisibility(View.GONE);
        params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        view.addView(zoomControls, params);
        uiSettings = new UiSettings(zoomControls);
    }

    public View getView() {
        return view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, () -> {
            markers.removeIf(Marker::isRemoved);
            surface.invalidate();
        });
        markers.add(marker);
        surface.invalidate();
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        // Unlike the real animateCamera, which eases the camera over time and reports onCameraMove
        // many times, this jumps at once, clamps zoom to 2–21 and posts a single started, move and
        // idle event.
        move(update.target, update.zoom, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public void clear() {
        markers.clear();
        surface.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // The real call turns on the device-location dot and throws SecurityException without a
        // location permission; this stub only shows or hides the button and checks no permission.
        myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    private Button zoomButton(String text, final int step) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(v -> move(target, zoom + step, OnCameraMoveStartedListener.REASON_API_ANIMATION));
        return button;
    }

    /** The my-location button centres the camera on the newest last known device location. */
    private void moveToMyLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return;
        }
        if (newest != null) {
            move(new LatLng(newest.getLatitude(), newest.getLongitude()), zoom, OnCameraMoveStartedListener.REASON_API_ANIMATION);
        }
    }

    private void move(LatLng newTarget, float newZoom, int reason) {
        report(0, reason);
        target = newTarget;
        zoom = Math.max(2f, Math.min(21f, newZoom));
        surface.invalidate();
        report(1, reason);
        report(2, reason);
    }

    /** Reports a camera event (0 started, 1 moving, 2 idle) to the listener set when it runs. */
    private void report(final int event, final int reason) {
        handler.post(() -> {
            if (event == 0 && moveStartedListener != null) {
                moveStartedListener.onCameraMoveStarted(reason);
            } else if (event == 1 && moveListener != null) {
                moveListener.onCameraMove();
            } else if (event == 2 && idleListener != null) {
                idleListener.onCameraIdle();
            }
        });
    }

    private class Surface extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;
        private float lastX;
        private float lastY;

        Surface(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            paint.setTextSize(14 * density);
            setBackgroundColor(0xFFE5E3DF);
        }

        private double worldSize() {
            return 256 * density * Math.pow(2, zoom);
        }

        private double x(double longitude) {
            return (longitude + 180) / 360 * worldSize();
        }

        private double y(double latitude) {
            double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
            return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            double left = x(target.longitude) - getWidth() / 2.0;
            double top = y(target.latitude) - getHeight() / 2.0;
            for (Marker marker : markers) {
                float px = (float) (x(marker.getPosition().longitude) - left);
                float py = (float) (y(marker.getPosition().latitude) - top);
                Bitmap icon = marker.getIcon();
                paint.setColor(Color.RED);
                if (icon != null) {
                    canvas.drawBitmap(icon, px - icon.getWidth() / 2f, py - icon.getHeight(), paint);
                    py -= icon.getHeight();
                } else {
                    // A marker with no icon is a plain red circle here, where the real map draws
                    // its default pin.
                    canvas.drawCircle(px, py, 8 * density, paint);
                }
                // Info windows open only through showInfoWindow, because a tap on a marker does
                // nothing in this stub, unlike the real map, where tapping a marker opens its
                // window.
                if (marker.isInfoWindowShown()) {
                    List<String> lines = new ArrayList<>();
                    if (marker.getTitle() != null) {
                        for (String line : marker.getTitle().split("\n")) lines.add(line);
                    }
                    if (marker.getSnippet() != null && marker.getSnippet().length() > 0) lines.add(marker.getSnippet());
                    float lineHeight = paint.getTextSize() * 1.2f;
                    float width = 0;
                    for (String line : lines) width = Math.max(width, paint.measureText(line));
                    float boxTop = py - lines.size() * lineHeight - 8 * density;
                    paint.setColor(Color.WHITE);
                    canvas.drawRect(px - width / 2 - 4 * density, boxTop, px + width / 2 + 4 * density, py - 4 * density, paint);
                    paint.setColor(Color.BLACK);
                    for (int i = 0; i < lines.size(); i++) {
                        canvas.drawText(lines.get(i), px - width / 2, boxTop + (i + 1) * lineHeight - 4 * density, paint);
                    }
                }
            }
            paint.setColor(Color.DKGRAY);
            canvas.drawText(String.format(Locale.US, "%.5f, %.5f  zoom %.1f", target.latitude, target.longitude, zoom),
                    8 * density, getHeight() - 8 * density, paint);
        }

        /** Dragging pans the camera and reports a gesture. */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Start is reported on touch-down even if the finger never moves, and there is
                    // no pinch zoom or fling; the real map reports a start only once the camera
                    // actually moves.
                    report(0, OnCameraMoveStartedListener.REASON_GESTURE);
                    break;
                case MotionEvent.ACTION_MOVE:
                    double size = worldSize();
                    double nx = x(target.longitude) - (event.getX() - lastX);
                    double ny = y(target.latitude) - (event.getY() - lastY);
                    double longitude = ((nx / size * 360 - 180) % 360 + 540) % 360 - 180;
                    double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * ny / size))));
                    target = new LatLng(latitude, longitude);
                    invalidate();
                    report(1, OnCameraMoveStartedListener.REASON_GESTURE);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    report(2, OnCameraMoveStartedListener.REASON_GESTURE);
                    break;
            }
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }
    }
}
