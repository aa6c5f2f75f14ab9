package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Maps' GoogleMap (play-services-maps, which no registry serves, and whose
 * renderer needs Google Play services): a plain map that keeps its camera and its markers and
 * draws them in its view, each marker (a view with its icon and title) at its projected position.
 * A tap on a marker goes to the marker click listener, else opens the marker's info window; a tap
 * on the info window goes to the info window click listener. Camera moves happen at once (no
 * animation); listeners hear of them on the main thread, as with the real map.
 */
public final class GoogleMap {
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings(this);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Marker, TextView> markers = new LinkedHashMap<>();
    private final List<OnMapLoadedCallback> loadedCallbacks = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0);
    private boolean loaded;
    /** Set when the map's fragment view is gone; nothing is reported after that. */
    private boolean destroyed;
    private Marker infoWindowMarker;
    private LinearLayout infoWindow;
    private OnCameraChangeListener cameraChangeListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        /** True when the click was handled; false lets the map open the marker's info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    GoogleMap(Context context, GoogleMapOptions options) {
        view = new MapView(context);
        // Null options hide the zoom controls, whereas Google Maps shows them by default.
        showZoomControls(options != null && options.zoomControlsEnabled);
    }

    View getView() {
        return view;
    }

    void destroy() {
        destroyed = true;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The stand-in knows no device location and draws no location dot. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), density());
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        if (update.bounds != null) {
            double west = Projection.worldX(update.bounds.southwest.longitude);
            double east = Projection.worldX(update.bounds.northeast.longitude);
            double north = Projection.worldY(update.bounds.northeast.latitude);
            double south = Projection.worldY(update.bounds.southwest.latitude);
            target = new LatLng(Projection.latitude((north + south) / 2), (west + east) / 2 * 360 - 180);
            // Before the view has a size, width() and height() fall back to the screen size,
            // whereas Google Maps throws IllegalStateException for newLatLngBounds on a map not
            // yet laid out.
            double fitX = (width() - 2.0 * update.padding) / (256 * density() * Math.max(east - west, 1e-9));
            double fitY = (height() - 2.0 * update.padding) / (256 * density() * Math.max(south - north, 1e-9));
            zoom = (float) (Math.log(Math.max(Math.min(fitX, fitY), 1e-9)) / Math.log(2));
        }
        camera = new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), camera.tilt);
        view.requestLayout();
        view.invalidate();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(camera);
                }
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    /** As moveCamera: the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** Called once the map has been laid out; at once (on the main thread) when it already has. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (loaded) {
            deliverLoaded(callback);
        } else {
            loadedCallbacks.add(callback);
        }
    }

    /** A picture of the map as it is shown now. */
    public void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(width(), 1), Math.max(height(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onSnapshotReady(bitmap);
                }
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options, view);
        TextView markerView = new TextView(view.getContext());
        // The title is always shown under the icon, whereas Google Maps shows a marker's title
        // only in its info window.
        markerView.setText(options.getTitle());
        markerView.setTextSize(11);
        markerView.setGravity(Gravity.CENTER_HORIZONTAL);
        // Without an icon the marker is text alone, whereas Google Maps draws its default pin.
        if (options.getIcon() != null) {
            Drawable icon = view.getContext().getDrawable(options.getIcon().getResourceId());
            markerView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        }
        markerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                    moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
                }
            }
        });
        markers.put(marker, markerView);
        view.addView(markerView);
        return marker;
    }

    void showZoomControls(boolean show) {
        view.zoomControls.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void deliverLoaded(final OnMapLoadedCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapLoaded();
                }
            }
        });
    }

    private int width() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    /** The map's view: a plain background with a grid, the markers, the info window and the zoom controls. */
    private final class MapView extends FrameLayout implements Marker.Owner {
        private final Paint grid = new Paint();
        final LinearLayout zoomControls;

        MapView(Context context) {
            super(context);
            setWillNotDraw(false);
            setBackgroundColor(Color.rgb(232, 239, 227));
            grid.setColor(Color.rgb(205, 215, 198));
            zoomControls = new LinearLayout(context);
            zoomControls.setOrientation(LinearLayout.VERTICAL);
            zoomControls.addView(zoomButton("+", 1));
            zoomControls.addView(zoomButton("-", -1));
            addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM));
        }

        private Button zoomButton(String text, final int step) {
            Button button = new Button(getContext());
            button.setText(text);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveCamera(CameraUpdateFactory.zoomTo(camera.zoom + step));
                }
            });
            return button;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (w > 0 && h > 0 && !loaded) {
                loaded = true;
                for (OnMapLoadedCallback callback : loadedCallbacks) {
                    deliverLoaded(callback);
                }
                loadedCallbacks.clear();
            }
            if (w > 0 && h > 0 && cameraIdleListener != null) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed && cameraIdleListener != null) {
                            cameraIdleListener.onCameraIdle();
                        }
                    }
                });
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            Projection projection = getProjection();
            for (Map.Entry<Marker, TextView> entry : markers.entrySet()) {
                MarkerOptions options = entry.getKey().getOptions();
                TextView markerView = entry.getValue();
                Point point = projection.toScreenLocation(options.getPosition());
                Drawable icon = markerView.getCompoundDrawables()[1];
                int iconHeight = icon != null ? icon.getIntrinsicHeight() : markerView.getMeasuredHeight();
                int x = point.x - Math.round(options.getAnchorU() * markerView.getMeasuredWidth());
                int y = point.y - Math.round(options.getAnchorV() * iconHeight);
                markerView.layout(x, y, x + markerView.getMeasuredWidth(), y + markerView.getMeasuredHeight());
                if (entry.getKey() == infoWindowMarker && infoWindow != null) {
                    int infoX = point.x - infoWindow.getMeasuredWidth() / 2;
                    int infoY = y - infoWindow.getMeasuredHeight();
                    infoWindow.layout(infoX, infoY, infoX + infoWindow.getMeasuredWidth(), y);
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // a grid fixed to the world, so camera moves show
            double world = Projection.worldSize(camera.zoom, density());
            double step = world / Math.pow(2, Math.floor(Math.log(world / 64) / Math.log(2)));
            double originX = getWidth() / 2.0 - Projection.worldX(camera.target.longitude) * world;
            double originY = getHeight() / 2.0 - Projection.worldY(camera.target.latitude) * world;
            for (double x = originX % step; x < getWidth(); x += step) {
                canvas.drawLine((float) x, 0, (float) x, getHeight(), grid);
            }
            for (double y = originY % step; y < getHeight(); y += step) {
                canvas.drawLine(0, (float) y, getWidth(), (float) y, grid);
            }
        }

        @Override
        public void markerChanged(final Marker marker) {
            if (infoWindow != null) {
                removeView(infoWindow);
                infoWindow = null;
            }
            if (infoWindowMarker != null && infoWindowMarker != marker && infoWindowMarker.isInfoWindowShown()) {
                infoWindowMarker.hideInfoWindow();
            }
            infoWindowMarker = marker.isInfoWindowShown() ? marker : null;
            if (infoWindowMarker != null) {
                infoWindow = new LinearLayout(getContext());
                infoWindow.setOrientation(LinearLayout.VERTICAL);
                infoWindow.setBackgroundColor(Color.WHITE);
                infoWindow.setPadding(12, 8, 12, 8);
                infoWindow.addView(infoText(marker.getTitle(), true));
                if (marker.getSnippet() != null && !marker.getSnippet().isEmpty()) {
                    infoWindow.addView(infoText(marker.getSnippet(), false));
                }
                infoWindow.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (infoWindowClickListener != null) {
                            infoWindowClickListener.onInfoWindowClick(marker);
                        }
                    }
                });
                addView(infoWindow);
            }
        }

        private TextView infoText(String text, boolean title) {
            TextView textView = new TextView(getContext());
            textView.setText(text);
            textView.setTextColor(Color.BLACK);
            textView.setTypeface(null, title ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            return textView;
        }

        @Override
        public void markerRemoved(Marker marker) {
            if (marker == infoWindowMarker) {
                marker.hideInfoWindow();
            }
            TextView markerView = markers.remove(marker);
            if (markerView != null) {
                removeView(markerView);
            }
        }
    }
}
