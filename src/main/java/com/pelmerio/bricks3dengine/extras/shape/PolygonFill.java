/*
 * Fills polygons into a DataTexture by scanline rasterisation with an even-odd rule. A point list
 * becomes an edge table; each texture row then updates a list of active edges kept sorted by x,
 * and pixels are filled between pairs of crossings. With antialiasing, eight passes at sub-pixel
 * offsets add coverage into a per-texel alpha buffer, and that coverage then scales the colour's
 * alpha for every texel. Each private fill pass must follow setPoints, because the pass consumes
 * the shared edge state and moves its x crossings forward.
 */
package com.pelmerio.bricks3dengine.extras.shape;

import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.texture.DataTexture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class PolygonFill {
    private boolean antialias = false;
    /**
     * One coverage byte per texel, allocated on the first antialiased fill at width × height and
     * reused after that.
     */
    private ByteBuffer alphaBuffer;
    private final DataTexture texture;
    /**
     * Offsets in sixths of a pixel (divided by 6 at use): a 3×3 grid at ±1/3 pixel with the centre
     * left out.
     */
    private final byte[][] sampleOffsets = {
            {-2, -2},
            {0, -2},
            {2, -2},
            {-2, 0},
            {2, 0},
            {-2, 2},
            {0, 2},
            {2, 2}
    };
    /**
     * round(255 / 8) = 32, so eight covering samples sum to 256, which the min(255, …) in the pass
     * clamps to full coverage.
     */
    private final short sampleWeight = (short) Mathf.round(255f / (float) sampleOffsets.length);

    public PolygonFill(@NonNull DataTexture texture) {
        this.texture = texture;
    }

    private void setPoints(@NonNull List<Vector2> points, float offsetX, float offsetY) {
        allocateArrays(points.size());
        buildEdgeTable(points, offsetX, offsetY);
    }

    /**
     * Per-edge state indexed by edge number: xCoords is the crossing at the current row centre,
     * and each edge covers the half-open row range [minYCoords, maxYCoords).
     */
    private float[] xCoords;
    private short[] minYCoords;
    private short[] maxYCoords;
    private int[] edges;
    private int[] activeEdges;
    private float[] slopes;
    private int numEdges;
    private int numActiveEdges;
    private short minY;
    private short maxY;

    /**
     * Only grows; each point contributes at most one edge, so the point count bounds the edge
     * count.
     */
    private void allocateArrays(int numPoints) {
        if (xCoords == null || numPoints > xCoords.length) {
            xCoords = new float[numPoints];
            minYCoords = new short[numPoints];
            maxYCoords = new short[numPoints];
            edges = new int[numPoints];
            activeEdges = new int[numPoints];
            slopes = new float[numPoints];
        }
    }

    private void buildEdgeTable(@NonNull List<Vector2> points, float offsetX, float offsetY) {
        minY = Short.MAX_VALUE;
        maxY = Short.MIN_VALUE;
        int edgeCount = 0;
        for (int i = 0; i < points.size(); i++) {
            // Wrapping to index 0 joins the last point to the first, so the outline is always
            // closed.
            int nextIndex = (i + 1) % points.size();

            Vector2 start = points.get(i);
            Vector2 end = points.get(nextIndex);

            float startX = start.x + offsetX;
            float startY = start.y + offsetY;
            float endX = end.x + offsetX;
            float endY = end.y + offsetY;

            short startYHalf = (short) Mathf.round(startY);
            short endYHalf = (short) Mathf.round(endY);

            // Edges on a single row add no crossings, and edges ending at or above row 0 never
            // reach a drawn row, because the row range is half-open.
            if (startYHalf == endYHalf || (startYHalf <= 0 && endYHalf <= 0)) {
                continue;
            }

            short edgeMinY;
            short edgeMaxY;
            float edgeMinX;
            float edgeMinYExact;

            // Orients each edge so that its minimum fields describe the upper endpoint, where
            // scanning starts.
            if (startYHalf > endYHalf) {
                edgeMinY = endYHalf;
                edgeMaxY = startYHalf;
                edgeMinX = endX;
                edgeMinYExact = endY;
            } else {
                edgeMinY = startYHalf;
                edgeMaxY = endYHalf;
                edgeMinX = startX;
                edgeMinYExact = startY;
            }

            // dx per unit of y. It never divides by zero, because equal rounded ends were skipped
            // and so startY differs from endY.
            float slope = (startX - endX) / (startY - endY);
            // Samples x at the centre of row edgeMinY. Example: an edge from (0, 0.2) to (10,
            // 10.2) has slope 1 and starts at row 0, giving x = 0 + (0 − 0.2 + 0.5) × 1 = 0.3.
            xCoords[edgeCount] = edgeMinX + ((edgeMinY - edgeMinYExact + 0.5f) * slope) + 0.00001f;
            minYCoords[edgeCount] = edgeMinY;
            maxYCoords[edgeCount] = edgeMaxY;
            slopes[edgeCount] = slope;
            edges[edgeCount] = edgeCount;

            if (edgeMinY < minY) {
                minY = edgeMinY;
            }
            if (edgeMaxY > maxY) {
                maxY = edgeMaxY;
            }

            edgeCount++;
        }

        this.numEdges = edgeCount;
        // Clears any active list left by an earlier pass, since each pass activates its edges
        // afresh.
        numActiveEdges = 0;
    }

    public boolean isAntialias() {
        return antialias;
    }

    public void setAntialias(boolean antialias) {
        this.antialias = antialias;
    }

    public void fill(@NonNull List<Vector2> points, @ColorInt int color, float lineWidth) {
        fill(points, color, lineWidth, PathStroke.JoinStyle.MITER, PathStroke.CapStyle.BUTT);
    }

    /**
     * Turns the polyline into a stroke outline and fills that outline as one polygon.
     */
    public void fill(@NonNull List<Vector2> points, @ColorInt int color, float lineWidth, PathStroke.JoinStyle joinStyle, PathStroke.CapStyle capStyle) {
        PathStroke.Result stroke = PathStroke.create(points, lineWidth, joinStyle, capStyle, 6);
        // Joining the second side after the first makes a single closed ring around the stroke.
        stroke.positivePoints.addAll(stroke.negativePoints);
        fill(stroke.positivePoints, color);
    }

    public void fill(@NonNull List<Vector2> points, @ColorInt int color) {
        if (antialias) {
            initAlphaBuffer();

            // Accumulate coverage from several sub-pixel offsets into the alpha buffer
            for (byte[] sampleOffset : sampleOffsets) {
                // Each pass rebuilds the edges shifted by ±1/3 pixel, because the pass below moves
                // the x crossings forward as it scans.
                setPoints(points, sampleOffset[0] / 6f, sampleOffset[1] / 6f);
                fill(color, true);
            }

            short width = texture.getWidth();
            short height = texture.getHeight();

            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            int alpha = Color.alpha(color);

            byte bytesPerPixel = texture.getFormat().bytesPerPixel();

            int textureDataLimit = width * height * bytesPerPixel;
            // Buffer index n maps to texture byte n × bytesPerPixel. Every texel is written, and a
            // texel with no coverage gets alpha 0.
            for (int byteIndex = 0, bufferIndex = 0; byteIndex < textureDataLimit; byteIndex += bytesPerPixel, bufferIndex++) {
                // Coverage 0–255 becomes 0–1. For example, 4 of 8 samples give 128, so the
                // colour's alpha is scaled by about 0.5.
                float pixelAlpha = (alphaBuffer.get(bufferIndex) & 0xFF) * (1f / 255f);
                texture.setRGBA(byteIndex, red, green, blue, (int) (alpha * pixelAlpha), true);
            }
        } else {
            setPoints(points, 0, 0);
            fill(color, false);
        }
    }

    /**
     * Coverage must start at zero on every call, because passes only add to it.
     */
    private void initAlphaBuffer() {
        if (alphaBuffer == null) {
            alphaBuffer = ByteBuffer.allocateDirect(texture.getWidth() * texture.getHeight()).order(ByteOrder.nativeOrder());
        }
        int alphaBufferLimit = alphaBuffer.limit();
        for (int index = 0; index < alphaBufferLimit; index++) {
            alphaBuffer.put(index, (byte) 0);
        }
    }

    private void fill(@ColorInt int color, boolean useAntialias) {
        short width = texture.getWidth();
        short height = texture.getHeight();

        // Clips the scan to texture rows. The upper bound is exclusive, and rows at maxY have no
        // active edges anyway.
        short minY = (short) Math.max(this.minY, 0);
        short maxY = (short) Math.min(height, this.maxY + 1);

        // Edges that begin above row 0 are advanced to the first drawn row and activated there,
        // because activateEdges only picks up edges starting exactly on a row.
        if (this.minY != 0) {
            shiftXCoordsAndActivate(minY);
        }

        boolean flipY = texture.isFlipY();
        for (short y = minY; y < maxY; y++) {
            removeInactiveEdges(y);
            activateEdges(y);

            // Scanning runs in polygon y, and only the stored row is mirrored when the texture is
            // flipped.
            short textureY = flipY ? (short) (height - 1 - y) : y;

            // Even-odd rule: consecutive sorted crossings bound inside spans.
            for (int i = 0; i < numActiveEdges; i += 2) {
                // Adding 0.5 and truncating picks the nearest pixel boundary, and the span covers
                // [start, end) within [0, width].
                short startXHalf = (short) Mathf.clamp((short) (xCoords[activeEdges[i]] + 0.5f), 0, width);
                short endXHalf = (short) Mathf.clamp((short) (xCoords[activeEdges[i + 1]] + 0.5f), 0, width);

                if (useAntialias) {
                    for (short x = startXHalf; x < endXHalf; x++) {
                        // Uses the flipped row, so the index matches the linear order of the
                        // composite loop.
                        int alphaIndex = (textureY * width) + x;
                        alphaBuffer.put(alphaIndex, (byte) Math.min(255, sampleWeight + (alphaBuffer.get(alphaIndex) & 0xFF)));
                    }
                } else {
                    int red = Color.red(color);
                    int green = Color.green(color);
                    int blue = Color.blue(color);
                    int alpha = Color.alpha(color);

                    for (short x = startXHalf; x < endXHalf; x++) {
                        texture.setRGBA(x, textureY, red, green, blue, alpha, true);
                    }
                }
            }

            // Moves every active crossing down one row for the next iteration.
            updateXCoords();
        }
    }

    /**
     * For example, an edge spanning rows −3 to 5 with slope 2 gets x += 2 × (0 − (−3)) = 6 before
     * row 0.
     */
    private void shiftXCoordsAndActivate(int startY) {
        for (int i = 0; i < numEdges; i++) {
            int edge = edges[i];
            if (minYCoords[edge] < startY && maxYCoords[edge] >= startY) {
                xCoords[edge] += slopes[edge] * (startY - minYCoords[edge]);
                activeEdges[numActiveEdges++] = edge;
            }
        }
        sortActiveEdges();
    }

    /**
     * The list is re-sorted only when edges have crossed within this row step.
     */
    private void updateXCoords() {
        float lastXCoord = -Float.MAX_VALUE;
        boolean orderedXCoords = true;

        for (int i = 0; i < numActiveEdges; i++) {
            int edge = activeEdges[i];
            float xCoord = xCoords[edge] + slopes[edge];
            xCoords[edge] = xCoord;
            if (xCoord < lastXCoord) {
                orderedXCoords = false;
            }
            lastXCoord = xCoord;
        }

        if (!orderedXCoords) {
            sortActiveEdges();
        }
    }

    /**
     * Selection sort by current x, which is enough for the small active lists.
     */
    private void sortActiveEdges() {
        for (int i = 0; i < numActiveEdges; i++) {
            int edgeWithMinX = i;
            for (int j = i; j < numActiveEdges; j++) {
                if (xCoords[activeEdges[j]] < xCoords[activeEdges[edgeWithMinX]]) {
                    edgeWithMinX = j;
                }
            }
            int temp = activeEdges[edgeWithMinX];
            activeEdges[edgeWithMinX] = activeEdges[i];
            activeEdges[i] = temp;
        }
    }

    /**
     * Keeps an edge only while y is in its half-open range, so a shared vertex is counted once and
     * not twice.
     */
    private void removeInactiveEdges(int y) {
        for (int i = 0; i < numActiveEdges; ) {
            int edge = activeEdges[i];
            if (y >= minYCoords[edge] && y < maxYCoords[edge]) {
                i++;
            } else {
                final int remaining = numActiveEdges - 1 - i;
                if (remaining >= 0) {
                    // Closes the gap over the removed edge; i stays put so the shifted entry is
                    // checked next.
                    System.arraycopy(activeEdges, i + 1, activeEdges, i, remaining);
                }
                numActiveEdges--;
            }
        }
    }

    /**
     * Inserts each edge starting on row y at its sorted x position, so the list stays ordered
     * without a full sort.
     */
    private void activateEdges(int y) {
        for (int i = 0; i < numEdges; i++) {
            int edge = edges[i];
            if (y == minYCoords[edge]) {
                int position = 0;
                while (position < numActiveEdges && xCoords[edge] > xCoords[activeEdges[position]]) {
                    position++;
                }

                final int remaining = numActiveEdges - position;
                if (remaining >= 0) {
                    System.arraycopy(activeEdges, position, activeEdges, position + 1, remaining);
                }
                activeEdges[position] = edge;
                numActiveEdges++;
            }
        }
    }

    /**
     * Builds a new filler for each call, so no edge or alpha buffers are reused.
     */
    public static void fill(@NonNull DataTexture texture, @NonNull List<Vector2> points, @ColorInt int color, boolean antialias) {
        PolygonFill polygonFill = new PolygonFill(texture);
        polygonFill.setAntialias(antialias);
        polygonFill.fill(points, color);
    }
}
