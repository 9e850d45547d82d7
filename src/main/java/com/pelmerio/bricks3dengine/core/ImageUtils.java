package com.pelmerio.bricks3dengine.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.io.OutputStream;
import java.util.List;

public abstract class ImageUtils {

    /**
     * Decodes an image from the app's assets.
     *
     * @return Returns the bitmap, or null if the file can't be read.
     */
    public static Bitmap getBitmapFromAsset(Context context, String path) {
        return getBitmapFromAsset(context, path, null);
    }

    public static Bitmap getBitmapFromAsset(Context context, String path, BitmapFactory.Options options) {
        try (InputStream stream = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(stream, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the id of the drawable resource with the given name, or 0.
     */
    public static int getImageResourceId(Context context, String name) {
        // Resource names are lowercase. Locale.ENGLISH keeps the case mapping the same on every
        // device locale.
        return context.getResources().getIdentifier(name.toLowerCase(Locale.ENGLISH), "drawable", context.getPackageName());
    }

    /**
     * Writes the bitmap into a PNG file.
     *
     * @return Returns true if the file was written.
     */
    public static boolean savePNG(Bitmap bitmap, File file) {
        try (OutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (IOException e) {
            return false;
        }
    }

    public static String base64Encode(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, stream);
        // NO_WRAP gives one line without breaks, which base64Decode() reads back.
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap base64Decode(String data) {
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        // Returns null if the bytes are not an image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Scales a bitmap. A width or height of 0 keeps the aspect ratio.
     */
    public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        // For example, 400x200 scaled to height 100 gives width round(400 * 100 / 200) = 200. The
        // minimum of 1 keeps very thin results valid.
        if (width == 0) width = Math.max(1, Math.round(bitmap.getWidth() * height / (float) bitmap.getHeight()));
        if (height == 0) height = Math.max(1, Math.round(bitmap.getHeight() * width / (float) bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height) {
        return createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Flips the rows of a mutable bitmap upside down.
     */
    public static void flipY(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] top = new int[width], bottom = new int[width];
        // Swaps row pairs from the outside in. An odd middle row stays where it is.
        for (int y = 0; y < height / 2; y++) {
            bitmap.getPixels(top, 0, width, 0, y, width, 1);
            bitmap.getPixels(bottom, 0, width, 0, height - 1 - y, width, 1);
            bitmap.setPixels(bottom, 0, width, 0, y, width, 1);
            bitmap.setPixels(top, 0, width, 0, height - 1 - y, width, 1);
        }
    }

    /**
     * Returns a copy of the destination with the source drawn over it, repeated to fill it, in the given mode.
     */
    public static Bitmap blend(Bitmap source, Bitmap destination, PorterDuff.Mode mode) {
        // A mutable ARGB_8888 copy lets the canvas draw into it while the destination stays
        // unchanged.
        Bitmap result = destination.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        // REPEAT tiles a smaller source across the whole result.
        paint.setShader(new BitmapShader(source, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        paint.setXfermode(new PorterDuffXfermode(mode));
        new Canvas(result).drawRect(0, 0, result.getWidth(), result.getHeight(), paint);
        return result;
    }

    /**
     * Draws the source into the mutable destination at (x, y).
     *
     * @return Returns the destination.
     */
    public static Bitmap copy(Bitmap destination, Bitmap source, int x, int y) {
        new Canvas(destination).drawBitmap(source, x, y, null);
        return destination;
    }

    /**
     * Returns a copy of the bitmap painted with the color where it is not transparent.
     */
    public static Bitmap tint(Bitmap bitmap, int color) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // SRC_IN keeps each pixel's alpha and replaces its color.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /**
     * Flood fills the white region around (x, y), marking its pixels as used, and lists the pixels where its
     * outline turns, in order around it.
     */
    public static void getFloodFillCorners(Bitmap image, int x, int y, boolean[][] used, List<int[]> corners) {
        // used is indexed [x][y] and must cover width x height.
        int width = image.getWidth(), height = image.getHeight();

        // An explicit stack keeps large regions from exhausting the call stack.
        Stack<int[]> stack = new Stack<>();
        stack.push(new int[]{x, y});
        while (!stack.isEmpty()) {
            int[] p = stack.pop();
            int px = p[0], py = p[1];
            // Neighbors are pushed without checks and filtered here when popped.
            if (px < 0 || py < 0 || px >= width || py >= height || used[px][py]
                    || !ColorUtils.isAlmostEquals(image.getPixel(px, py), Color.WHITE)) {
                continue;
            }
            used[px][py] = true;
            stack.push(new int[]{px + 1, py});
            stack.push(new int[]{px - 1, py});
            stack.push(new int[]{px, py + 1});
            stack.push(new int[]{px, py - 1});
        }

        // Follows the outline clockwise from (x, y), its top left pixel, keeping the outside on the left.
        // A used pixel next to the region belongs to it, as regions don't touch.
        final int[] dx = {1, 0, -1, 0}, dy = {0, 1, 0, -1};
        int cx = x, cy = y, direction = 0, firstDirection = -1;
        while (true) {
            int next = -1;
            // Tries a left turn, then straight on, then right, then back, relative to the current
            // direction.
            for (int turn : new int[]{3, 0, 1, 2}) {
                int d = (direction + turn) % 4, nx = cx + dx[d], ny = cy + dy[d];
                if (nx >= 0 && ny >= 0 && nx < width && ny < height && used[nx][ny]) {
                    next = d;
                    break;
                }
            }
            // A single pixel has no used neighbor, so it is its own only corner.
            if (next == -1) {
                corners.add(new int[]{cx, cy});
                return;
            }
            boolean atStart = cx == x && cy == y;
            // Tracing ends when it is back at the start and about to leave the way it first left.
            // The start counts as a corner only if the direction changes there.
            if (atStart && firstDirection == next) {
                if (next != direction) corners.add(new int[]{cx, cy});
                return;
            }
            // The first move from the start is only recorded. Whether the start is a corner is
            // decided on return.
            if (atStart && firstDirection == -1) {
                firstDirection = next;
            } else if (next != direction) {
                corners.add(new int[]{cx, cy});
            }
            direction = next;
            cx += dx[direction];
            cy += dy[direction];
        }
    }
}
