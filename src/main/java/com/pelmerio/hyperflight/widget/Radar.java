/*
 * Top-down radar that draws a marker bitmap for each tracked position lying within a fixed radius
 * of a target point, on top of the radar drawable. Markers read their coordinates live from the
 * Vector3 given to addMarker, using x and z as plane coordinates, so moving the object moves its
 * blip with no further calls. Each draw clips the canvas to a circle, rotates it by the stored
 * rotation plus 180 degrees about the center, and shifts it so the target sits in the middle. The
 * marker list's own lock guards iteration in removeMarker and onDraw.
 */
package com.pelmerio.hyperflight.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.hyperflight.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Radar extends AppCompatImageView {
    /**
     * World distance from the center to the edge, so the view width covers 2 * radius world units.
     */
    private final int radius = 50000;
    private final byte markerSize = 26;
    /**
     * World x and z of the view center, set directly by callers.
     */
    public final Vector2 target = new Vector2();
    private final List<Marker> markers = Collections.synchronizedList(new ArrayList<>());
    private float rotation;
    private Bitmap markerBitmap;
    private Path cropPath;
    private float scale;
    private float centerOffset;
    private boolean initialized = false;

    public Radar(Context context) {
        super(context);
        setImageResource(R.drawable.radar);
    }

    public Radar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.radar);
    }

    public Radar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setImageResource(R.drawable.radar);
    }

    /**
     * The Point keeps a reference to position, not a copy of its values. IDs are not checked for
     * uniqueness, and removeMarker removes the first match.
     */
    public Radar.Marker addMarker(int id, Vector3 position) {
        final Radar.Marker marker = new Radar.Marker(id, new Radar.Point() {
            @Override
            public float getX() {
                return position.x;
            }

            @Override
            public float getY() {
                return position.z;
            }
        });

        markers.add(marker);
        return marker;
    }

    public void removeMarker(int id) {
        synchronized (markers) {
            for (Marker marker : markers) {
                if (marker.id == id) {
                    // Breaking right after the removal stops the for-each before it touches the
                    // modified list, which would otherwise throw ConcurrentModificationException.
                    markers.remove(marker);
                    break;
                }
            }
        }
    }

    /**
     * Overridden without calling super, so the View itself is never rotated. The value, in
     * radians, only turns the drawn map in onDraw and does not trigger a redraw.
     */
    @Override
    public float getRotation() {
        return rotation;
    }

    @Override
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        float size = this.getWidth();

        if (size == 0) {
            return;
        }

        // scale is used twice: first as pixels per unit of a 256-wide grid to size the clip inset
        // and the marker, then as pixels per world unit. For a width of 512: first 2, giving a 60
        // px inset and a 52 px marker, then 512 / 100000 = 0.00512.
        if (!initialized) {
            // Initializes values.
            this.scale = size / 256.0f;

            float x = 30.0f * this.scale;

            cropPath = new Path();
            cropPath.arcTo(new RectF(x, x, size - x, size - x), 0, 359);

            final int pixelMarkerSize = (int) (markerSize * this.scale);
            final BitmapFactory.Options options = new BitmapFactory.Options();

            options.inScaled = false;
            markerBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.radar_marker, options);
            markerBitmap = Bitmap.createScaledBitmap(markerBitmap, pixelMarkerSize, pixelMarkerSize, true);
            centerOffset = pixelMarkerSize * 0.5f;
            this.scale = size / (radius * 2.0f);
            initialized = true;
        }

        // Clipping before the rotation and translation keeps the circle fixed on screen.
        canvas.clipPath(cropPath);

        float angle = Mathf.toDegrees(rotation) + 180.0f;
        float center = size * 0.5f;

        canvas.rotate(angle, center, center);

        // Center the view on the target.
        canvas.translate(-target.x * this.scale, -target.y * this.scale);

        synchronized (this.markers) {
            for (Marker marker : this.markers) {
                float x = marker.point.getX();
                float y = marker.point.getY();

                // Adding radius maps the world point (-radius, -radius) to pixel 0, and
                // centerOffset centers the bitmap on the point. For example, with a width of 512
                // and the marker at the target (0, 0): 50000 * 0.00512 - 26 = 230, so the 52 px
                // bitmap covers 230..282, around the center at 256.
                if (Vector2.distance(x, y, target.x, target.y) <= radius) {
                    canvas.drawBitmap(markerBitmap, (x + radius) * this.scale - centerOffset, (y + radius) * this.scale - centerOffset, null);
                }
            }
        }
    }

    public static class Marker {
        private final int id;
        private final Radar.Point point;

        private Marker(int id, Radar.Point point) {
            this.id = id;
            this.point = point;
        }
    }

    private interface Point {
        float getX();

        float getY();
    }
}
