/*
 * Stand-in for the map view of the map SDKs (AMap 3D map, Google Maps), which no registry serves
 * in a form that draws off a device: a plain View that keeps a camera (centre and zoom), markers,
 * circles and polylines, draws them as simple shapes on a blank background and reports loading,
 * camera moves (drag), map taps and marker taps. It renders no map tiles.
 */
package mapview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps markers (under generated ids, in insertion order), circles and polylines in memory and
 * draws them in onDraw around a camera centre and zoom. A drag of more than 16 px moves the
 * camera, reporting finished false during the drag and true on release. A short tap becomes a
 * marker click (first hit wins) or a map click at coordinates converted back from pixels.
 * moveCamera clamps zoom to 2–21 and reports finished true at once.
 */
public class StandInMapView extends View {

    public interface Listener {
        void onMapLoaded();

        void onCameraMove(double latitude, double longitude, boolean finished);

        void onMapClick(double latitude, double longitude);

        void onMarkerClick(Marker marker);
    }

    public static class Marker {
        public final String id;
        public double latitude;
        public double longitude;
        public String title;
        public String snippet;
        public int iconRes;
        public boolean infoWindowShown;

        Marker(String id) {
            this.id = id;
        }
    }

    public static class Circle {
        public double latitude;
        public double longitude;
        public double radiusMeters;
    }

    private final Map<String, Marker> markers = new LinkedHashMap<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<double[][]> polylines = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Listener listener;
    private double centerLatitude;
    private double centerLongitude;
    private float zoom = 3;
    private int nextId;
    private boolean loaded;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public StandInMapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(236, 236, 228));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A real map reports "loaded" once its first frame is ready; here that is the first post
        // after attaching.
        post(() -> {
            loaded = true;
            if (listener != null) {
                listener.onMapLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void moveCamera(double latitude, double longitude, float zoom) {
        centerLatitude = latitude;
        centerLongitude = longitude;
        this.zoom = Math.max(2, Math.min(21, zoom));
        invalidate();
        if (listener != null) {
            listener.onCameraMove(latitude, longitude, true);
        }
    }

    public double getCenterLatitude() {
        return centerLatitude;
    }

    public double getCenterLongitude() {
        return centerLongitude;
    }

    public float getZoom() {
        return zoom;
    }

    public Marker addMarker(double latitude, double longitude, String title, int iconRes) {
        Marker marker = new Marker("marker" + (nextId++));
        marker.latitude = latitude;
        marker.longitude = longitude;
        marker.title = title;
        marker.iconRes = iconRes;
        markers.put(marker.id, marker);
        invalidate();
        return marker;
    }

    public void removeMarker(String id) {
        markers.remove(id);
        invalidate();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers.values());
    }

    public Circle addCircle(double latitude, double longitude, double radiusMeters) {
        Circle circle = new Circle();
        circle.latitude = latitude;
        circle.longitude = longitude;
        circle.radiusMeters = radiusMeters;
        circles.add(circle);
        invalidate();
        return circle;
    }

    public List<Circle> getCircles() {
        return circles;
    }

    public void addPolyline(double[][] points) {
        polylines.add(points);
        invalidate();
    }

    public List<double[][]> getPolylines() {
        return polylines;
    }

    public void clear(boolean keepMarkers) {
        if (!keepMarkers) {
            markers.clear();
        }
        circles.clear();
        polylines.clear();
        invalidate();
    }

    /**
     * Pixels per degree of longitude at the current zoom (256 px tiles, 2^zoom tiles round the
     * world).
     */
    private double pixelsPerDegree() {
        return 256 * Math.pow(2, zoom) / 360.0;
    }

    private float toX(double longitude) {
        return (float) (getWidth() / 2.0 + (longitude - centerLongitude) * pixelsPerDegree());
    }

    private float toY(double latitude) {
        // Latitude scales linearly like longitude, a flat projection; the map SDKs use Web
        // Mercator, so points far from the equator sit elsewhere than on a real map.
        return (float) (getHeight() / 2.0 - (latitude - centerLatitude) * pixelsPerDegree());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.rgb(60, 130, 220));
        for (double[][] line : polylines) {
            for (int i = 1; i < line.length; i++) {
                canvas.drawLine(toX(line[i - 1][1]), toY(line[i - 1][0]), toX(line[i][1]), toY(line[i][0]), paint);
            }
        }
        for (Circle circle : circles) {
            float r = (float) (circle.radiusMeters / 111320.0 * pixelsPerDegree());
            canvas.drawCircle(toX(circle.longitude), toY(circle.latitude), r, paint);
        }
        for (Marker marker : markers.values()) {
            float x = toX(marker.longitude), y = toY(marker.latitude);
            Drawable icon = marker.iconRes != 0 ? getContext().getDrawable(marker.iconRes) : null;
            if (icon != null) {
                icon.setBounds((int) x - 24, (int) y - 48, (int) x + 24, (int) y);
                icon.draw(canvas);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.RED);
                canvas.drawCircle(x, y, 12, paint);
            }
            // Only the snippet is drawn, as plain text, unlike the SDKs' default info window with
            // title and snippet in a bubble.
            if (marker.infoWindowShown && marker.snippet != null) {
                paint.setColor(Color.BLACK);
                paint.setTextSize(28);
                canvas.drawText(marker.snippet, x + 28, y - 24, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) + Math.abs(event.getY() - downY) > 16) {
                    dragging = true;
                }
                if (dragging) {
                    centerLongitude -= (event.getX() - lastX) / pixelsPerDegree();
                    centerLatitude += (event.getY() - lastY) / pixelsPerDegree();
                    lastX = event.getX();
                    lastY = event.getY();
                    invalidate();
                    if (listener != null) {
                        listener.onCameraMove(centerLatitude, centerLongitude, false);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    if (dragging) {
                        listener.onCameraMove(centerLatitude, centerLongitude, true);
                    } else {
                        tap(event.getX(), event.getY());
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void tap(float x, float y) {
        for (Marker marker : markers.values()) {
            if (Math.abs(toX(marker.longitude) - x) < 32 && Math.abs(toY(marker.latitude) - 24 - y) < 32) {
                listener.onMarkerClick(marker);
                return;
            }
        }
        listener.onMapClick(centerLatitude + (getHeight() / 2.0 - y) / pixelsPerDegree(),
                centerLongitude + (x - getWidth() / 2.0) / pixelsPerDegree());
    }
}
