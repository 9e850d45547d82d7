/*
 * Records 2D drawing calls (filled and stroked paths, text, images and textured meshes) in a queue
 * and replays them with OpenGL ES 2.0 when render is called. Drawing methods run points through
 * the current context's affine transform on the CPU and flatten curves into x,y lists. Each call
 * appends a RenderableObject that keeps its slice of the shared fill and stroke point lists, plus
 * its color, paint, blending and scissor. render uploads those lists once, then drains the queue
 * in order: fills use a two-pass stencil technique (or draw directly when convex), and edges use a
 * feathered stroke shader for antialiasing. save and restore push and pop copies of the drawing
 * context, while clear discards pending work and schedules a clear; with its own RenderTarget the
 * canvas also supports pixel readback, texture copies and post-processing.
 */
package com.pelmerio.bricks3dengine.renderer;

import android.graphics.Color;
import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.core.InterleavedFloatArrayBuffer;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.core.Stack;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.extras.font.Font;
import com.pelmerio.bricks3dengine.extras.font.Glyph;
import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.extras.shape.Path;
import com.pelmerio.bricks3dengine.extras.shape.PathStroke;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.extras.shape.curves.ArcCurve;
import com.pelmerio.bricks3dengine.extras.shape.curves.EllipseCurve;
import com.pelmerio.bricks3dengine.extras.shape.curves.LineCurve;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Box2;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector4;
import com.pelmerio.bricks3dengine.math.XForm;
import com.pelmerio.bricks3dengine.postprocessing.PostProcessManager;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * A Canvas-like interface that renders shapes using OpenGL.
 */
public class GLCanvas implements EventListeners.OnDestroyListener {

    /**
     * Font used by the text methods; renderText loads one through FontUtils and stores it here
     * when this is null.
     */
    private Font font;

    /**
     * Drawing state that every draw call reads; save pushes a copy and restore replaces this
     * reference with the popped copy.
     */
    private CanvasContext currentContext = new CanvasContext();
    /**
     * Saved contexts, capped at MAX_STACK_SIZE entries by save.
     */
    private final Stack<CanvasContext> contextStack = new Stack<>();

    /**
     * Both materials are built once per canvas; their GL programs are created lazily by
     * setCurrentMaterial and released in onDestroy.
     */
    private final ShaderMaterial fillMaterial = createFillMaterial();
    private final ShaderMaterial strokeMaterial = createStrokeMaterial();

    /**
     * Color used when a pending clear runs on the owned render target, and the fill color that
     * clearRect paints with.
     */
    private int clearColor = 0xffffffff;

    /**
     * Scratch box reused by text layout and measurement; each computeBoundingBox call overwrites
     * it.
     */
    private final Box2 boundingBox = new Box2();
    /**
     * Scratch x,y list for stroke outlines of shapes that have no fill points; it is emptied after
     * each use.
     */
    private final FloatList tmpPoints = new FloatList();
    /**
     * Path being built by moveTo, lineTo and the curve calls; moveTo moves a non-empty one into
     * subPaths and starts a new Path.
     */
    private Path currentPath = new Path();
    /**
     * Flattened x,y pairs of every filled shape queued since the last render; each RenderableShape
     * keeps an offset and length into it, and render uploads it whole into fillVertices.
     */
    private final FloatList currentFillPoints = new FloatList();
    /**
     * Stroke vertices for the same period, three floats each: x, y and the packed value that the
     * stroke shader decodes from position.z.
     */
    private final FloatList currentStrokePoints = new FloatList();
    private final ArrayList<Path> subPaths = new ArrayList<>();
    /**
     * Pending draw operations in call order; render drains it, so each queued object is drawn
     * once.
     */
    private final ArrayDeque<RenderableObject> renderableObjects = new ArrayDeque<>();

    /**
     * Unit square in triangle-strip order, shared by images (as both position and uv) and by the
     * stencil cover pass in renderFill.
     */
    private final FloatArrayBuffer quadVertices = new FloatArrayBuffer(2);
    /**
     * Reused for every mesh; each vertex holds two floats of position followed by two of uv.
     */
    private final InterleavedFloatArrayBuffer meshVertices = new InterleavedFloatArrayBuffer(2, 2);
    /**
     * GPU-side copies of currentFillPoints and currentStrokePoints, filled at the start of a
     * render pass and emptied after it.
     */
    private final FloatArrayBuffer fillVertices = new FloatArrayBuffer(2);
    private final FloatArrayBuffer strokeVertices = new FloatArrayBuffer(3);

    /**
     * requestClear starts true so the first render clears the target; every draw call sets
     * requestRender, and render returns at once while both are false.
     */
    private boolean requestClear = true;
    private boolean requestRender = false;
    /**
     * Program last bound by setCurrentMaterial; render resets it to null, so the first material
     * bound in a pass calls use().
     */
    private GLProgram currentProgram = null;

    /**
     * Per-character cache of glyph geometry, keyed by the char value; renderText drops groups that
     * were built for a different font.
     */
    private final SparseArray<GlyphGroup> glyphGroups = new SparseArray<>();

    /**
     * Scratch point and transform shared by the draw and render methods; tmpXForm is also the
     * array handed to the xform uniforms, so the shader sees whatever it holds when the uniform is
     * assigned.
     */
    private final Vector2 tmpPoint = new Vector2();
    private final float[] tmpXForm = XForm.getInstance();
    /**
     * Base subdivision count for curves; parseCurveSegments scales it per curve type and clamps
     * the result to 1..64.
     */
    private byte curveSegments = 8;
    /**
     * Width in pixels of the antialiasing edge, also used by scalePoints to shrink filled shapes;
     * 3.0 gives an inset of 2 pixels across each axis.
     */
    private float feather = 3.0f;
    /**
     * Multiplied into alpha when color, gradient, image and mesh calls are made, so changing it
     * does not alter colors that are already set.
     */
    private float globalAlpha = 1.0f;
    /**
     * When true, filled shapes also get a feathered stroke around their edge, and their fill
     * points are inset by scalePoints.
     */
    private boolean antialias = true;

    /**
     * Offscreen target owned by the canvas, or null when the canvas draws straight into whatever
     * target the renderer has bound.
     */
    private final RenderTarget renderTarget;
    private PostProcessManager postProcessManager;
    /**
     * Canvas size in pixels; this same Vector2 instance is the viewSize uniform of both materials.
     */
    private final Vector2 viewSize;

    /**
     * Keeps onDestroy from running twice, including the call made back from
     * renderTarget.onDestroy.
     */
    private boolean destroyed = false;

    public GLCanvas(int width, int height) {
        this(width, height, true);
    }

    /**
     * With useRenderTarget, creates an offscreen target whose onRender draws this canvas and whose
     * destruction also destroys the canvas. The target gets a stencil buffer, which the fill
     * passes need, and no depth buffer, since render disables depth testing and depth writes.
     */
    public GLCanvas(int width, int height, boolean useRenderTarget) {
        if (useRenderTarget) {
            renderTarget = new RenderTarget(width, height) {
                @Override
                public void onRender(GLRenderer renderer) {
                    GLCanvas.this.render(renderer);
                }

                @Override
                public void onDestroy() {
                    super.onDestroy();

                    GLCanvas.this.onDestroy();
                }
            };
            renderTarget.setUseDepthBuffer(false);
            renderTarget.setUseStencilBuffer(true);
        } else {
            renderTarget = null;
        }
        // Corners (0,0), (0,1), (1,0), (1,1); as a triangle strip they cover the unit square.
        quadVertices.put(new float[]{0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f});
        quadVertices.setNeedsUpdate(true);

        viewSize = new Vector2(width, height);
        // Both shaders map pixel coordinates to clip space through this uniform, so the canvas
        // works in pixels with y pointing down.
        fillMaterial.uniform("viewSize").value = viewSize;
        strokeMaterial.uniform("viewSize").value = viewSize;
    }

    /**
     * Clears to opaque black.
     */
    public synchronized void clear() {
        clear(0xff000000);
    }

    /**
     * Drops all pending points, paths and queued objects along with the current scissor, and
     * schedules a clear to color at the next render; nothing reaches the target until then.
     */
    public synchronized void clear(int color) {
        clearColor = color;

        currentFillPoints.clear();
        currentStrokePoints.clear();
        subPaths.clear();

        currentPath.clear();
        currentContext.scissor = null;

        renderableObjects.clear();

        requestClear = true;
    }

    /**
     * Reads RGBA8 pixels through the three-argument overload.
     */
    public byte[] getPixels(GLRenderer renderer, boolean flipOnY) {
        return getPixels(renderer, flipOnY, Format.RGBA8);
    }

    /**
     * Binds the owned target, if there is one, only for the read and then restores the previously
     * bound target.
     */
    public int[] getPixelsARGB(GLRenderer renderer, boolean flipOnY) {
        RenderTarget oldRenderTarget = renderer.currentRenderTarget;
        if (renderTarget != null) {
            renderer.setRenderTarget(renderTarget);
        }
        int[] result = renderer.getPixelsARGB(0, 0, getWidth(), getHeight(), flipOnY);
        if (renderTarget != null) {
            renderer.setRenderTarget(oldRenderTarget);
        }
        return result;
    }

    /**
     * Reads width by height pixels from the owned target or, without one, from the currently bound
     * target, into a new array of width × height × bytesPerPixel bytes.
     */
    public byte[] getPixels(GLRenderer renderer, boolean flipOnY, Format format) {
        RenderTarget oldRenderTarget = renderer.currentRenderTarget;
        if (renderTarget != null) {
            renderer.setRenderTarget(renderTarget);
        }
        int bytesPerPixel = format.bytesPerPixel();
        int width = getWidth();
        int height = getHeight();
        int bufferSize = width * height * bytesPerPixel;
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
        // A pack alignment of 1 keeps rows tightly packed, so each row is exactly rowSize bytes
        // and the offsets below hold for any width.
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
        GLES20.glReadPixels(0, 0, width, height, format.value, format.dataType, byteBuffer);
        if (renderTarget != null) {
            renderer.setRenderTarget(oldRenderTarget);
        }
        int rowSize = width * bytesPerPixel;
        byte[] result = new byte[bufferSize];
        // glReadPixels returns the bottom row first, so flipping copies source row height − y − 1
        // into row y; with height 3, row 0 receives source row 2 and row 2 receives row 0.
        if (flipOnY) {
            for (int y = 0; y < height; y++) {
                ((Buffer) byteBuffer).position((height - y - 1) * rowSize);
                byteBuffer.get(result, y * rowSize, rowSize);
            }
        } else {
            byteBuffer.get(result);
        }
        return result;
    }

    /**
     * Drops the current transform so later points are used as given; the next translate, rotate or
     * scale creates a new one.
     */
    public synchronized void resetTransform() {
        currentContext.xform = null;
    }

    /**
     * Paints the rectangle as a fill in clearColor with COPY blending and no paint, then restores
     * the four context values it changed; the color is the one from the last clear call.
     */
    public synchronized void clearRect(float x, float y, float w, float h) {
        PaintStyle prevPaintStyle = currentContext.paintStyle;
        int prevColor = currentContext.color;
        Paint prevPaint = currentContext.paint;
        Material.Blending prevBlending = currentContext.blending;

        currentContext.paintStyle = PaintStyle.FILL;
        currentContext.color = clearColor;
        currentContext.paint = null;
        currentContext.blending = Material.Blending.COPY;

        drawRect(x, y, w, h);

        currentContext.paintStyle = prevPaintStyle;
        currentContext.color = prevColor;
        currentContext.paint = prevPaint;
        currentContext.blending = prevBlending;
    }

    public byte getCurveSegments() {
        return curveSegments;
    }

    /**
     * {@link Curve} segments determine how detailed curved paths will be rendered.
     */
    public void setCurveSegments(int curveSegments) {
        // The int is narrowed to a byte, so values outside -128..127 wrap.
        this.curveSegments = (byte) curveSegments;
    }

    public float getFeather() {
        return feather;
    }

    /**
     * Read both when fill points are inset at draw time and when strokes are rendered.
     */
    public void setFeather(float feather) {
        this.feather = feather;
    }

    public float getGlobalAlpha() {
        return globalAlpha;
    }

    /**
     * Affects only the colors, gradients, images and meshes that are set or drawn after this call.
     */
    public void setGlobalAlpha(float globalAlpha) {
        this.globalAlpha = globalAlpha;
    }

    public Material.Blending getBlending() {
        return currentContext.blending;
    }

    /**
     * Stored in the context, so save and restore cover it.
     */
    public void setBlending(Material.Blending blending) {
        currentContext.blending = blending;
    }

    public boolean isAntialias() {
        return antialias;
    }

    /**
     * Read at draw time (edge stroke generation and fill inset) and again at render time (feather
     * width and stroke clipping).
     */
    public void setAntialias(boolean antialias) {
        this.antialias = antialias;
    }

    /**
     * Pushes a copy of the context; once MAX_STACK_SIZE entries are saved, further calls are
     * ignored without error.
     */
    public synchronized void save() {
        if (contextStack.size() >= MAX_STACK_SIZE) {
            return;
        }
        contextStack.push(currentContext.clone());
    }

    /**
     * Calling restore with an empty stack leaves the current context unchanged.
     */
    public synchronized void restore() {
        if (contextStack.isEmpty()) {
            return;
        }
        currentContext = contextStack.pop();
    }

    /**
     * The transform is created on first use; later translate, rotate and scale calls compose into
     * the same array in place.
     */
    public synchronized void translate(float x, float y) {
        if (currentContext.xform == null) {
            currentContext.xform = XForm.getInstance();
        }
        XForm.translate(currentContext.xform, x, y);
    }

    /**
     * The angle is in degrees and is converted to radians for XForm.rotate.
     */
    public synchronized void rotate(float angle) {
        if (currentContext.xform == null) {
            currentContext.xform = XForm.getInstance();
        }
        XForm.rotate(currentContext.xform, Mathf.toRadians(angle));
    }

    /**
     * Composes a translate by the negated origin, the rotation and a translate by the origin, in
     * that call order.
     */
    public synchronized void rotate(float angle, float originX, float originY) {
        translate(-originX, -originY);
        rotate(angle);
        translate(originX, originY);
    }

    public synchronized void scale(float x, float y) {
        if (currentContext.xform == null) {
            currentContext.xform = XForm.getInstance();
        }
        XForm.scale(currentContext.xform, x, y);
    }

    /**
     * Used by texts drawn later and by getTextWidth and getTextHeight.
     */
    public void setTextSize(float size) {
        currentContext.textSize = size;
    }

    public void setColor(int color) {
        setColor(color, 1.0f);
    }

    /**
     * Replaces the color's alpha with alpha × globalAlpha and clears any gradient or pattern
     * paint; an alpha of 0.5 with globalAlpha 0.5 gives 0.25.
     */
    public void setColor(int color, float alpha) {
        currentContext.color = ColorUtils.setAlpha(color, alpha * globalAlpha);
        currentContext.paint = null;
    }

    /**
     * Sets repeat wrapping on the texture object itself, so the setting stays on it after this
     * call. The fill shader maps each pixel to uv = (pos − (x, y)) / (w, h), so the image tiles
     * every w by h pixels. The context color becomes white, which is the color the edge stroke of
     * patterned shapes uses.
     */
    public void setImagePattern(Texture texture, float x, float y, float w, float h) {
        texture.setWrapMode(WrapMode.REPEAT);

        Paint paint = new Paint();
        paint.type = Type.IMAGE_PATTERN;
        paint.values = new float[]{x, y, w, h};
        paint.texture = texture;

        currentContext.paint = paint;
        currentContext.color = 0xffffffff; // white
    }

    public void setLinearGradient(float fromX, float fromY, float toX, float toY, int fromColor, int toColor) {
        setLinearGradient(fromX, fromY, toX, toY, fromColor, toColor, 1, 1);
    }

    /**
     * Stores the start point, the vector to the end point, each color packed by ColorUtils.toRGB,
     * and each alpha times globalAlpha. The shader projects each pixel onto that vector: from
     * (0,0) to (100,0), a pixel at x = 25 gets t = 0.25, and t is clamped to 0..1 past the ends.
     * The context color becomes the midpoint color, which the antialiasing edge uses.
     */
    public void setLinearGradient(float fromX, float fromY, float toX, float toY, int fromColor, int toColor,
                                  float fromAlpha, float toAlpha) {
        Paint paint = new Paint();
        paint.type = Type.LINEAR_GRADIENT;
        paint.values = new float[]{fromX, fromY, toX - fromX, toY - fromY, ColorUtils.toRGB(fromColor),
                fromAlpha * globalAlpha, ColorUtils.toRGB(toColor), toAlpha * globalAlpha};

        currentContext.paint = paint;
        currentContext.color = ColorUtils.interpolate(fromColor, toColor, 0.5f);
    }

    public void setRadialGradient(float centerX, float centerY, float innerRadius, float outerRadius, int innerColor,
                                  int outerColor) {
        setRadialGradient(centerX, centerY, innerRadius, outerRadius, innerColor, outerColor, 1, 1);
    }

    /**
     * Expressed as a box gradient whose half-size and corner radius both equal the mean radius,
     * which turns the rounded box into a circle. With radii 10 and 30, the radius is 20 and the
     * feather 20; the shader's t = (distance to that circle + 10) / 20 is 0 at 10 pixels from the
     * center and 1 at 30. Keeping the feather at least 1 keeps the shader's divisor paint[5]
     * non-zero.
     */
    public void setRadialGradient(float centerX, float centerY, float innerRadius, float outerRadius, int innerColor,
                                  int outerColor, float innerAlpha, float outerAlpha) {
        Paint paint = new Paint();
        paint.type = Type.BOX_GRADIENT;
        float radius2 = (innerRadius + outerRadius) * 0.5f;
        float featherSize = Math.max(1, outerRadius - innerRadius);
        paint.values = new float[]{centerX, centerY, radius2, radius2, radius2, featherSize,
                ColorUtils.toRGB(innerColor), innerAlpha * globalAlpha, ColorUtils.toRGB(outerColor),
                outerAlpha * globalAlpha};

        currentContext.paint = paint;
        currentContext.color = ColorUtils.interpolate(innerColor, outerColor, 0.5f);
    }

    public void setBoxGradient(float x, float y, float w, float h, float radius, float featherSize, int innerColor,
                               int outerColor) {
        setBoxGradient(x, y, w, h, radius, featherSize, innerColor, outerColor, 1, 1);
    }

    /**
     * Laid out to match the fill shader's paint array: center, half-size reduced by half the
     * feather, corner radius, feather, then packed colors and alphas. A 100 by 60 box with feather
     * 10 gives a half-size of 45 by 25 around its center, so t runs from 0 at 10 pixels inside the
     * box edge to 1 at the edge itself.
     */
    public void setBoxGradient(float x, float y, float width, float height, float radius, float featherSize,
                               int innerColor, int outerColor, float innerAlpha, float outerAlpha) {
        Paint paint = new Paint();
        paint.type = Type.BOX_GRADIENT;
        featherSize = Math.max(1, featherSize);
        float featherSize2 = featherSize * 0.5f;
        float halfWidth = width * 0.5f;
        float halfHeight = height * 0.5f;
        paint.values = new float[]{x + halfWidth, y + halfHeight, halfWidth - featherSize2, halfHeight - featherSize2,
                radius, featherSize, ColorUtils.toRGB(innerColor), globalAlpha * innerAlpha,
                ColorUtils.toRGB(outerColor), globalAlpha * outerAlpha};

        currentContext.paint = paint;
        currentContext.color = ColorUtils.interpolate(innerColor, outerColor, 0.5f);
    }

    /**
     * Used only when paintStyle is STROKE; filled shapes record a stroke width of 0.
     */
    public synchronized void setStrokeWidth(float width) {
        currentContext.strokeWidth = width;
    }

    public float getStrokeWidth() {
        return currentContext.strokeWidth;
    }

    public void setStrokeJoinStyle(PathStroke.JoinStyle style) {
        currentContext.strokeJoinStyle = style;
    }

    public PathStroke.JoinStyle getStrokeJoinStyle() {
        return currentContext.strokeJoinStyle;
    }

    public void setStrokeCapStyle(PathStroke.CapStyle style) {
        currentContext.strokeCapStyle = style;
    }

    public PathStroke.CapStyle getStrokeCapStyle() {
        return currentContext.strokeCapStyle;
    }

    public void setPaintStyle(PaintStyle style) {
        currentContext.paintStyle = style;
    }

    /**
     * Draws the four corners plus the first one again with antialiasing switched off for the call,
     * so a filled rectangle gets no edge stroke or inset. It also marks the shape convex so
     * renderShape skips the stencil passes, and the caller's antialias setting is restored
     * afterwards.
     */
    public synchronized void drawRect(float x, float y, float w, float h) {
        boolean currentAntialias = antialias;
        antialias = false;
        float x2 = x + w;
        float y2 = y + h;
        drawPolygon(x, y, x2, y, x2, y2, x, y2, x, y);
        ((RenderableShape) renderableObjects.getLast()).convex = true;
        antialias = currentAntialias;
    }

    /**
     * A square whose radius comes within half a pixel of half its side is drawn as a circle
     * instead; w = h = 40 with r = 19.5 becomes a circle of radius 20 centered in the square. The
     * resulting shape is flagged convex.
     */
    public synchronized void drawRoundRect(float x, float y, float w, float h, float r) {
        if (w == h) {
            float r2 = w * 0.5f;
            if (r >= r2 - 0.5f) {
                drawCircle(x + r2, y + r2, r2);
                return;
            }
        }
        beginPath();
        drawPath(currentPath.roundRect(x, y, x + w, y + h, r));
        ((RenderableShape) renderableObjects.getLast()).convex = true;
    }

    /**
     * Takes per-corner radii; the resulting shape is flagged convex.
     */
    public synchronized void drawRoundRect(float x, float y, float w, float h, float[] radii) {
        beginPath();
        drawPath(currentPath.roundRect(x, y, x + w, y + h, radii));
        ((RenderableShape) renderableObjects.getLast()).convex = true;
    }

    /**
     * Starts a new path, so any path being built is discarded.
     */
    public synchronized void drawCircle(float x, float y, float r) {
        beginPath();
        drawPath(currentPath.ellipse(x, y, r, r));
        ((RenderableShape) renderableObjects.getLast()).convex = true;
    }

    public synchronized void drawArc(float cx, float cy, float r, float startAngle, float endAngle) {
        drawArc(cx, cy, r, startAngle, endAngle, false);
    }

    /**
     * Draws the arc, then a line back to the center and a close, which gives a pie slice rather
     * than an open arc.
     */
    public synchronized void drawArc(float cx, float cy, float r, float startAngle, float endAngle, boolean clockwise) {
        beginPath();
        this.currentPath.arc(cx, cy, r, startAngle, endAngle, clockwise);
        this.currentPath.lineTo(cx, cy);
        this.currentPath.closePath();
        drawPath(this.currentPath);
    }

    public synchronized void drawStar(float x, float y, int points, float outerRadius, float innerRadius) {
        beginPath();
        drawPath(currentPath.star(x, y, points, outerRadius, innerRadius));
    }

    /**
     * Builds the current path from the two end points and the context stroke width, then draws it
     * with the current paint style like any other path.
     */
    public synchronized void drawLine(float x1, float y1, float x2, float y2) {
        beginPath();
        drawPath(currentPath.stroke(x1, y1, x2, y2, currentContext.strokeWidth));
    }

    /**
     * Points are flat x,y pairs, and the CPU runs each one through the context transform before it
     * is stored.
     */
    public synchronized void drawPolygon(float... points) {
        RenderableShape shape = new RenderableShape();
        shape.color = currentContext.color;
        shape.paint = currentContext.paint;
        shape.blending = currentContext.blending;
        // For fills, the transformed points are appended to currentFillPoints and bounded;
        // fillStart and fillCount count floats, and render halves them to get vertex indices.
        if (currentContext.paintStyle == PaintStyle.FILL) {
            shape.boundingBox = new Box2();
            shape.fillStart = currentFillPoints.size();
            for (int i = 0; i < points.length; i += 2) {
                tmpPoint.set(points[i], points[i + 1]);
                if (currentContext.xform != null) {
                    tmpPoint.applyXForm(currentContext.xform);
                }
                currentFillPoints.add(tmpPoint.x, tmpPoint.y);
                shape.boundingBox.expand(tmpPoint);
            }
            shape.fillCount = (short) (currentFillPoints.size() - shape.fillStart);
            // With antialiasing on, the fill is shrunk toward its box center by scalePoints before
            // the stroke is built from it.
            scalePoints(shape.boundingBox, currentFillPoints, shape.fillStart, shape.fillCount);
        }
        // A stroke is built either for the outline style or as the antialiasing edge around a
        // fill; the edge's recorded width of 0 is widened to the feather by renderShape.
        if (antialias || currentContext.paintStyle == PaintStyle.STROKE) {
            shape.strokeStart = currentStrokePoints.size();
            shape.strokeWidth = currentContext.paintStyle == PaintStyle.STROKE ? currentContext.strokeWidth : 0;
            // When fill points exist, the stroke follows them, inset included; otherwise the raw
            // points are transformed into tmpPoints just for the stroke.
            if (shape.fillCount > 0) {
                PathStroke.create(currentFillPoints, shape.fillStart, shape.fillCount, currentContext.strokeJoinStyle,
                        currentContext.strokeCapStyle, curveSegments, currentStrokePoints);
            } else {
                for (int i = 0; i < points.length; i += 2) {
                    tmpPoint.set(points[i], points[i + 1]);
                    if (currentContext.xform != null) {
                        tmpPoint.applyXForm(currentContext.xform);
                    }
                    tmpPoints.add(tmpPoint.x, tmpPoint.y);
                }
                PathStroke.create(tmpPoints, currentContext.strokeJoinStyle, currentContext.strokeCapStyle,
                        curveSegments, currentStrokePoints);
                tmpPoints.clear();
            }
            shape.strokeCount = (short) (currentStrokePoints.size() - shape.strokeStart);
        }
        // Each queued object keeps its own copy of the scissor rectangle taken at call time.
        shape.scissor = currentContext.scissor != null ? currentContext.scissor.clone() : null;
        renderableObjects.add(shape);
        requestRender = true;
    }

    /**
     * The default tint 0x00ffffff is white; its alpha is replaced by opacity × globalAlpha.
     */
    public synchronized void drawMesh(float[] vertices, Texture texture) {
        drawMesh(vertices, texture, 0x00ffffff);
    }

    public synchronized void drawMesh(float[] vertices, Texture texture, int color) {
        drawMesh(vertices, texture, color, 1);
    }

    public synchronized void drawMesh(float[] vertices, Texture texture, int color, float opacity) {
        drawMesh(vertices, texture, color, opacity, TintMode.MULTIPLY);
    }

    /**
     * vertices holds x, y, u, v per vertex and is drawn as independent triangles; the array is
     * kept by reference until render, while the transform and scissor are copied at call time.
     */
    public synchronized void drawMesh(float[] vertices, Texture texture, int color, float opacity, TintMode tintMode) {
        RenderableMesh mesh = new RenderableMesh();
        mesh.color = ColorUtils.setAlpha(color, opacity * globalAlpha);
        mesh.blending = currentContext.blending;
        mesh.texture = texture;
        mesh.vertices = vertices;
        mesh.tintMode = tintMode;
        mesh.xform = currentContext.xform != null ? currentContext.xform.clone() : null;
        mesh.scissor = currentContext.scissor != null ? currentContext.scissor.clone() : null;
        renderableObjects.add(mesh);
        requestRender = true;
    }

    /**
     * Clears the path and drops the sub-paths, so the next moveTo or curve call starts fresh.
     */
    public synchronized void beginPath() {
        currentPath.clear();
        subPaths.clear();
    }

    /**
     * A moveTo on a path that already has content closes off a sub-path: the old Path object goes
     * into subPaths and a new one receives this point.
     */
    public synchronized void moveTo(float x, float y) {
        if (!currentPath.isEmpty()) {
            subPaths.add(currentPath);
            currentPath = new Path();
        }
        currentPath.moveTo(x, y);
    }

    public synchronized void lineTo(float x, float y) {
        currentPath.lineTo(x, y);
    }

    public synchronized void arcTo(float x1, float y1, float x2, float y2, float radius) {
        currentPath.arcTo(x1, y1, x2, y2, radius);
    }

    public synchronized void quadraticCurveTo(float cpX, float cpY, float x, float y) {
        currentPath.quadraticCurveTo(cpX, cpY, x, y);
    }

    public synchronized void bezierCurveTo(float cp1X, float cp1Y, float cp2X, float cp2Y, float x, float y) {
        currentPath.bezierCurveTo(cp1X, cp1Y, cp2X, cp2Y, x, y);
    }

    /**
     * @param font Font that will be used when rendering texts.
     */
    public synchronized void setFont(Font font) {
        this.font = font;
    }

    public Font getFont() {
        return font;
    }

    /**
     * Renders a text within the view bounds using the specified content.
     */
    public synchronized void drawText(Object object) {
        drawText(object, 0);
    }

    /**
     * Renders a text within the view bounds (with a margin) using the specified content.
     */
    public synchronized void drawText(Object object, float margin) {
        // Queues a centered text, then marks it for auto-sizing: a textSize of -1 tells renderText
        // to fit the text into the view minus the margin on each side.
        drawText(object, viewSize.x * 0.5f, viewSize.y * 0.5f, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        RenderableText text = (RenderableText) renderableObjects.getLast();
        text.textSize = -1;
        text.margin = margin;
    }

    public synchronized void drawText(Object object, float x, float y) {
        drawText(object, x, y, HorizontalAlign.LEFT, VerticalAlign.TOP);
    }

    public synchronized void drawText(Object object, float x, float y, HorizontalAlign horizontalAlign) {
        drawText(object, x, y, horizontalAlign, VerticalAlign.TOP);
    }

    /**
     * Only the anchor point goes through the context transform, and the glyphs are laid out
     * untransformed. Leading and trailing whitespace is trimmed.
     */
    public synchronized void drawText(Object object, float x, float y, HorizontalAlign horizontalAlign,
                                      VerticalAlign verticalAlign) {
        RenderableText text = new RenderableText();
        text.text = String.valueOf(object).trim();
        text.color = currentContext.color;
        text.blending = currentContext.blending;
        text.paintStyle = currentContext.paintStyle;
        text.strokeWidth = currentContext.paintStyle == PaintStyle.STROKE ? currentContext.strokeWidth : 0;
        text.textSize = currentContext.textSize;
        text.horizontalAlign = horizontalAlign;
        text.verticalAlign = verticalAlign;
        if (currentContext.xform != null) {
            tmpPoint.set(x, y).applyXForm(currentContext.xform);
            x = tmpPoint.x;
            y = tmpPoint.y;
        }
        text.x = x;
        text.y = y;
        text.scissor = currentContext.scissor != null ? currentContext.scissor.clone() : null;
        renderableObjects.add(text);
        requestRender = true;
    }

    public synchronized void drawImage(Texture texture, float x, float y) {
        drawImage(texture, x, y, 0, 0);
    }

    /**
     * A width or height of 0 or less means the texture's own size.
     */
    public synchronized void drawImage(Texture texture, float x, float y, float width, float height) {
        drawImage(texture, x, y, width, height, 0x00ffffff);
    }

    public synchronized void drawImage(Texture texture, float x, float y, float width, float height, int color) {
        drawImage(texture, x, y, width, height, color, 1);
    }

    public synchronized void drawImage(Texture texture, float x, float y, float width, float height, int color,
                                       float opacity) {
        drawImage(texture, x, y, width, height, color, opacity, TintMode.MULTIPLY);
    }

    /**
     * The image transform maps the unit quad onto the x, y, width by height rectangle and is then
     * combined with the context transform through XForm.multiply.
     */
    public synchronized void drawImage(Texture texture, float x, float y, float width, float height, int color,
                                       float opacity, TintMode tintMode) {
        RenderableImage image = new RenderableImage();
        image.color = ColorUtils.setAlpha(color, opacity * globalAlpha);
        image.blending = currentContext.blending;
        image.tintMode = tintMode;
        image.texture = texture;
        XForm.set(image.xform, x, y, width > 0 ? width : texture.getWidth(), height > 0 ? height : texture.getHeight());
        if (currentContext.xform != null) {
            XForm.multiply(image.xform, image.xform, currentContext.xform);
        }
        image.scissor = currentContext.scissor != null ? currentContext.scissor.clone() : null;
        renderableObjects.add(image);
        requestRender = true;
    }

    public synchronized void closePath() {
        currentPath.closePath();
    }

    /**
     * Draws each sub-path left by earlier moveTo calls, then the current path, each as a separate
     * shape with its own stencil pass.
     */
    public synchronized void drawPath() {
        if (!subPaths.isEmpty()) {
            for (Path path : subPaths) {
                drawPath(path);
            }
        }
        drawPath(currentPath);
    }

    /**
     * Does the same bookkeeping as drawPolygon, but gets its points by flattening the path's
     * curves with appendFillPoints.
     */
    private synchronized void drawPath(Path path) {
        RenderableShape shape = new RenderableShape();
        shape.color = currentContext.color;
        shape.paint = currentContext.paint;
        shape.blending = currentContext.blending;
        if (currentContext.paintStyle == PaintStyle.FILL) {
            shape.boundingBox = new Box2();
            shape.fillStart = currentFillPoints.size();
            appendFillPoints(path, shape.boundingBox, currentFillPoints);
            shape.fillCount = (short) (currentFillPoints.size() - shape.fillStart);
            scalePoints(shape.boundingBox, currentFillPoints, shape.fillStart, shape.fillCount);
        }
        if (antialias || currentContext.paintStyle == PaintStyle.STROKE) {
            shape.strokeStart = currentStrokePoints.size();
            shape.strokeWidth = currentContext.paintStyle == PaintStyle.STROKE ? currentContext.strokeWidth : 0;
            appendStrokePoints(path, shape);
            shape.strokeCount = (short) (currentStrokePoints.size() - shape.strokeStart);
        }
        shape.scissor = currentContext.scissor != null ? currentContext.scissor.clone() : null;
        renderableObjects.add(shape);
        requestRender = true;
    }

    public synchronized void resetScissor() {
        currentContext.scissor = null;
    }

    /**
     * Converts to a GL scissor box with a bottom-left origin, flooring x and y and ceiling the far
     * edges; in a view 100 high, y = 10 and height 20 give a box bottom of 70.
     */
    public synchronized void scissor(float x, float y, float width, float height) {
        if (currentContext.xform != null) {
            tmpPoint.set(x, y).applyXForm(currentContext.xform);
            x = tmpPoint.x;
            y = tmpPoint.y;
        }
        short x0 = (short) Mathf.floor(x);
        short y0 = (short) Mathf.floor(y);
        short x1 = (short) Mathf.ceil(x + width);
        short y1 = (short) Mathf.ceil(y + height);
        currentContext.scissor = new short[4];
        currentContext.scissor[0] = x0;
        currentContext.scissor[1] = (short) (viewSize.y - (y0 + height));
        currentContext.scissor[2] = (short) (x1 - x0);
        currentContext.scissor[3] = (short) (y1 - y0);
    }

    /**
     * Drains the queue in order, enabling the scissor test only for objects that carry a scissor
     * and disabling it after each, so one object's box does not carry over to the next.
     */
    private void renderObjects(GLRenderer renderer) {
        while (!renderableObjects.isEmpty()) {
            RenderableObject renderableObject = renderableObjects.poll();
            if (renderableObject.scissor != null) {
                renderer.state.setScissorTest(true);
                renderer.state.scissor(renderableObject.scissor[0], renderableObject.scissor[1],
                        renderableObject.scissor[2], renderableObject.scissor[3]);
            }
            if (renderableObject instanceof RenderableShape) {
                renderShape(renderer, (RenderableShape) renderableObject);
            } else if (renderableObject instanceof RenderableText) {
                renderText(renderer, (RenderableText) renderableObject);
            } else if (renderableObject instanceof RenderableImage) {
                renderImage(renderer, (RenderableImage) renderableObject);
            } else if (renderableObject instanceof RenderableMesh) {
                renderMesh(renderer, (RenderableMesh) renderableObject);
            }
            renderer.state.setScissorTest(false);
        }
    }

    /**
     * Generate a texture with the current state of the canvas.
     */
    public synchronized Texture generateTexture(GLRenderer renderer) {
        // Returns null when the canvas has no render target of its own; otherwise pending draws
        // are rendered first, then the target's contents are copied to a new texture while it is
        // bound.
        if (renderTarget == null) {
            return null;
        }
        if (requestRender) {
            render(renderer);
        }
        RenderTarget oldRenderTarget = renderer.currentRenderTarget;
        renderer.setRenderTarget(renderTarget);
        Texture texture = GLTextures.copyTexture(renderTarget);
        renderer.setRenderTarget(oldRenderTarget);
        return texture;
    }

    /**
     * Render the current state of the Canvas.
     */
    public synchronized void render(GLRenderer renderer) {
        // Does nothing unless a clear or a draw is pending. The steps run in order: bind the owned
        // target, run the pending clear, upload the point lists once, draw every queued object,
        // reset renderer state, then post-process and restore the previous target.
        if (!requestClear && !requestRender) {
            return;
        }
        RenderTarget oldRenderTarget = renderer.currentRenderTarget;
        if (renderTarget != null) {
            renderer.setRenderTarget(renderTarget);
        }
        if (requestClear) {
            // With its own target the canvas clears to clearColor; when drawing into another
            // target it calls the renderer's clear with the first flag false and the other two
            // true.
            if (renderTarget != null) {
                renderer.state.setClearColor(clearColor);
                renderer.clear();
            } else {
                renderer.clear(false, true, true);
            }
            requestClear = false;
        }
        currentProgram = null;
        if (requestRender) {
            requestRender = false;
            // Each accumulated list is uploaded as one buffer, matching the offsets stored in the
            // shapes, and then emptied for the next pass.
            if (!currentFillPoints.isEmpty()) {
                fillVertices.put(currentFillPoints.toArray());
                fillVertices.setNeedsUpdate(true);
                currentFillPoints.clear();
            }
            if (!currentStrokePoints.isEmpty()) {
                strokeVertices.put(currentStrokePoints.toArray());
                strokeVertices.setNeedsUpdate(true);
                currentStrokePoints.clear();
            }

            // Fill is rendered using stencil testing, so it's necessary to configure the renderer state
            // this way to avoid problems or wrong renders.
            renderer.state.setFaceCulling(Material.FaceCulling.NONE);
            renderer.state.setDepthTest(false);
            renderer.state.setDepthWrite(false);
            renderObjects(renderer);
            renderer.resetState();

            // Empties the buffers after drawing, passing false through to FloatArrayBuffer.clear.
            fillVertices.clear(false);
            strokeVertices.clear(false);
        }
        if (renderTarget != null) {
            if (postProcessManager != null && postProcessManager.hasPasses()) {
                postProcessManager.process(this);
            }
            renderer.setRenderTarget(oldRenderTarget);
        }
    }

    /**
     * Draws one shape in up to two parts: the fill from its slice of fillVertices, then the stroke
     * from its slice of strokeVertices.
     */
    private void renderShape(GLRenderer renderer, RenderableShape shape) {
        // Color.alpha gives 0..255, and multiplying by 0.003921569 maps 255 to about 1.0.
        float opacity = Color.alpha(shape.color) * 0.003921569f;
        if (shape.fillCount > 0) {
            Uniform xFormUniform = fillMaterial.uniform("xform");
            xFormUniform.value = XForm.identity(tmpXForm);
            // A paint replaces the solid color: its values go to the paint uniform and its type
            // selects the shader branch.
            if (shape.paint != null) {
                fillMaterial.uniform("paint").value = shape.paint.values;
                fillMaterial.uniform("type").value = shape.paint.type.ordinal();
                if (shape.paint.type == Type.IMAGE_PATTERN) {
                    fillMaterial.uniform("map").value = shape.paint.texture;
                }
            } else {
                fillMaterial.setColor(shape.color);
                fillMaterial.setOpacity(opacity);
                fillMaterial.uniform("type").value = Type.COLOR.ordinal();
            }
            setCurrentMaterial(renderer, fillMaterial);
            renderer.state.initAttributes();
            renderer.bindVertexAttribute(currentProgram.materialAttributes.positionId, fillVertices);
            renderer.state.disableUnusedAttributes();
            int vertexStart = shape.fillStart / 2;
            int vertexCount = shape.fillCount / 2;
            // Convex shapes draw directly as a triangle fan. Other shapes first toggle stencil
            // values with the same fan, so pixels covered an odd number of times end with the low
            // bit set; a quad covering the bounding box is then drawn only where that bit is 1.
            if (shape.convex) {
                renderer.state.setBlending(shape.blending, false);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, vertexStart, vertexCount);
            } else {
                beginStencilTest(renderer);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, vertexStart, vertexCount);
                // The xform uniform scales the unit quad to the bounding box; assign pushes it at
                // once because the program is already bound.
                xFormUniform.value = XForm.set(tmpXForm, shape.boundingBox.min.x, shape.boundingBox.min.y,
                        shape.boundingBox.getWidth(), shape.boundingBox.getHeight());
                xFormUniform.assign(renderer);
                renderFill(renderer, shape.blending);
            }
            if (shape.paint != null) {
                fillMaterial.uniform("paint").value = null;
                fillMaterial.uniform("map").value = null;
            }
        }
        if (shape.strokeCount > 0) {
            // The stroke shader discards pixels outside clippingRect. For antialiased fills this
            // is the shape's bounding box, which keeps the feathered edge within it; otherwise it
            // is the whole view.
            Vector4 clip = (Vector4) strokeMaterial.uniform("clippingRect").value;
            if (antialias && shape.boundingBox != null) {
                clip.set(shape.boundingBox.min.x, shape.boundingBox.min.y,
                        shape.boundingBox.max.x, shape.boundingBox.max.y);
            } else {
                clip.set(0, 0, viewSize.x, viewSize.y);
            }
            renderer.state.setBlending(shape.blending, false);
            strokeMaterial.setColor(shape.color);
            strokeMaterial.setOpacity(opacity);
            // An edge stroke of width 0 is widened to the feather, and feather / strokeWidth is
            // the fraction of the half-width over which alpha fades. Feather 3 on an edge gives
            // width 3 and fraction 1, so alpha falls across the whole half-width; a 10-pixel
            // outline gives fraction 0.3.
            float strokeWidth = antialias ? Math.max(feather, shape.strokeWidth) : shape.strokeWidth;
            strokeMaterial.uniform("strokeWidth").value = strokeWidth;
            strokeMaterial.uniform("feather").value = antialias ? (feather / strokeWidth) : 0;
            strokeMaterial.uniform("xform").value = XForm.identity(tmpXForm);
            setCurrentMaterial(renderer, strokeMaterial);
            renderer.state.initAttributes();
            renderer.bindVertexAttribute(currentProgram.materialAttributes.positionId, strokeVertices);
            renderer.state.disableUnusedAttributes();
            // Stroke vertices are three floats each, so the float offsets are divided by 3.
            int vertexStart = shape.strokeStart / 3;
            int vertexCount = shape.strokeCount / 3;
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, vertexStart, vertexCount);
        }
    }

    /**
     * Lays out and draws one text: it resolves the font and size, finds the start point from the
     * alignment, records the pen position of each character in its glyph group, then draws each
     * group's cached geometry once per position.
     */
    private void renderText(GLRenderer renderer, RenderableText text) {
        boolean hasFont = font != null;
        // With no font set, one is loaded through FontUtils using the renderer's context and kept
        // in the font field for later texts; if that fails, the text is skipped.
        if (!hasFont) {
            font = FontUtils.getFont(renderer.getContext(), "RobotoRegular.ttf");
            if (font == null) {
                return;
            }
        }
        // -1 marks an auto-sized text queued by drawText(object, margin).
        if (text.textSize == -1) {
            float viewWidth = this.viewSize.x - text.margin * 2.0f;
            float viewHeight = this.viewSize.y - text.margin * 2.0f;
            text.textSize = getTextSizeForBox(text.text, viewWidth, viewHeight);
        }
        float distance = font.getLineHeight(text.textSize);
        float scale = text.textSize / font.getUnitsPerEm();

        // Calculate an offset from the specified alignment.
        font.computeBoundingBox(text.text, text.textSize, boundingBox);
        // The box's y values are negated to match the glyph vertices, which GlyphGroup stores with
        // y negated.
        boundingBox.max.y *= -1;
        boundingBox.min.y *= -1;
        float startX = 0;
        float startY = 0;
        // startX and startY form the pen origin that puts the chosen edge or center of the text
        // box on the given point; CENTER with a box from 0 to 100 places the pen 50 pixels left of
        // x.
        switch (text.horizontalAlign) {
            case LEFT:
                startX = text.x - boundingBox.min.x;
                break;
            case CENTER:
                startX = text.x - (boundingBox.max.x + boundingBox.min.x) * 0.5f;
                break;
            case RIGHT:
                startX = text.x - boundingBox.max.x;
                break;
        }
        switch (text.verticalAlign) {
            case BASELINE:
                startY = text.y + font.getDescender() * scale + distance;
                break;
            case TOP:
                startY = text.y - boundingBox.max.y;
                break;
            case MIDDLE:
                startY = text.y - (boundingBox.max.y + boundingBox.min.y) * 0.5f;
                break;
            case BOTTOM:
                startY = text.y - boundingBox.min.y;
                break;
        }

        // Updates the collection of glyph meshes.
        int fontId = font.getFullName().hashCode();
        for (int i = glyphGroups.size() - 1; i >= 0; i--) {
            GlyphGroup group = glyphGroups.valueAt(i);
            if (group.fontId != fontId) {
                glyphGroups.removeAt(i);
            } else {
                group.offsets.clear();
            }
        }
        float x = startX;
        float y = startY;
        for (int i = 0, count = text.text.length(); i < count; i++) {
            char character = text.text.charAt(i);
            // A line separator moves the pen down one line height and back to startX; characters
            // without a glyph add no advance.
            if (StringUtils.isLineSeparator(character)) {
                y += distance;
                x = startX;
                continue;
            }
            Glyph glyph = font.getGlyphAt(character);
            if (glyph != null) {
                GlyphGroup group = glyphGroups.get(character);
                if (group == null) {
                    // Glyph geometry is built once per character with half the curve segments, at
                    // least 4: a base of 8 gives 4, and 16 gives 8.
                    group = new GlyphGroup(glyph, Math.max(4, curveSegments / 2));
                    group.fontId = fontId;
                    glyphGroups.put(character, group);
                }
                group.offsets.add(x, y);
                x += glyph.getAdvanceWidth() * scale;
            }
        }

        float opacity = Color.alpha(text.color) * 0.003921569f;
        // Fill uses the same stencil technique as shapes: every glyph instance toggles the
        // stencil, then one quad over the text's bounding box paints where the low bit is 1.
        if (text.paintStyle == PaintStyle.FILL) {
            Uniform xFormUniform = fillMaterial.uniform("xform");
            xFormUniform.value = tmpXForm;
            fillMaterial.setColor(text.color);
            fillMaterial.setOpacity(opacity);
            fillMaterial.uniform("type").value = Type.COLOR.ordinal();
            setCurrentMaterial(renderer, fillMaterial);
            beginStencilTest(renderer);
            for (int i = 0, size = glyphGroups.size(); i < size; i++) {
                GlyphGroup group = glyphGroups.valueAt(i);
                if (group.offsets.isEmpty()) {
                    continue;
                }
                renderer.state.initAttributes();
                renderer.bindVertexAttribute(currentProgram.materialAttributes.positionId, group.fillVertices);
                renderer.state.disableUnusedAttributes();
                int vertexCount = group.fillVertices.count();
                for (int j = 0; j < group.offsets.size(); j += 2) {
                    // Each instance sets tmpXForm to its pen position and a uniform scale of
                    // textSize / unitsPerEm before pushing the uniform.
                    XForm.set(tmpXForm, group.offsets.get(j), group.offsets.get(j + 1), scale, scale);
                    xFormUniform.assign(renderer);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertexCount);
                }
            }
            XForm.set(tmpXForm, startX + boundingBox.min.x, startY + boundingBox.min.y, boundingBox.getWidth(),
                    boundingBox.getHeight());
            xFormUniform.assign(renderer);
            renderFill(renderer, text.blending);
        }
        // For outlines or antialiasing edges, each of a group's stroke buffers is drawn at each of
        // its positions with the same per-instance transform.
        if (antialias || text.paintStyle == PaintStyle.STROKE) {
            renderer.state.setBlending(text.blending, false);
            Vector4 clip = (Vector4) strokeMaterial.uniform("clippingRect").value;
            clip.set(0, 0, viewSize.x, viewSize.y);
            Uniform xFormUniform = strokeMaterial.uniform("xform");
            xFormUniform.value = tmpXForm;
            strokeMaterial.setColor(text.color);
            strokeMaterial.setOpacity(opacity);
            // The feather grows with text size and is capped at 3: textSize 12 gives 1, 48 gives
            // 3, and 60 would give 4 but is capped to 3.
            float deviceFeather = Math.min(3, Mathf.floor(text.textSize * 0.05f) + 1);
            float strokeWidth = antialias ? Math.max(deviceFeather, text.strokeWidth) : text.strokeWidth;
            strokeMaterial.uniform("strokeWidth").value = strokeWidth;
            strokeMaterial.uniform("feather").value = antialias ? (deviceFeather / strokeWidth) : 0;
            setCurrentMaterial(renderer, strokeMaterial);
            for (int i = 0, size = glyphGroups.size(); i < size; i++) {
                GlyphGroup group = glyphGroups.valueAt(i);
                if (group.offsets.isEmpty()) {
                    continue;
                }
                for (FloatArrayBuffer strokeVertices : group.strokeVertices) {
                    renderer.state.initAttributes();
                    renderer.bindVertexAttribute(currentProgram.materialAttributes.positionId, strokeVertices);
                    renderer.state.disableUnusedAttributes();
                    int vertexCount = strokeVertices.count();
                    for (int j = 0; j < group.offsets.size(); j += 2) {
                        XForm.set(tmpXForm, group.offsets.get(j), group.offsets.get(j + 1), scale, scale);
                        xFormUniform.assign(renderer);
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
                    }
                }
            }
        }
    }

    /**
     * Draws the unit quad through the image's transform, using the quad coordinates as uv too; the
     * vertex shader applies the texture's offset and scale.
     */
    private void renderImage(GLRenderer renderer, RenderableImage image) {
        renderer.state.setBlending(image.blending, true);
        Uniform textureUniform = fillMaterial.uniform("map");
        textureUniform.value = image.texture;
        fillMaterial.uniform("type").value = Type.IMAGE.ordinal();
        Uniform xFormUniform = fillMaterial.uniform("xform");
        xFormUniform.value = image.xform;
        // uvOffsetScale holds the offset in xy and the scale in zw; the vertex shader flips v
        // before applying it.
        Vector4 uvOffsetScale = (Vector4) fillMaterial.uniform("uvOffsetScale").value;
        uvOffsetScale.set(image.texture.offset.x, image.texture.offset.y, image.texture.scale.x, image.texture.scale.y);
        fillMaterial.setColor(image.color);
        fillMaterial.setOpacity(Color.alpha(image.color) * 0.003921569f);
        // MULTIPLY scales the texture color by the tint, while ADD adds tint × texture alpha;
        // either way the vertex shader first scales the tint by opacity.
        fillMaterial.uniform("tintMode").value = image.tintMode.ordinal();
        setCurrentMaterial(renderer, fillMaterial);
        renderer.state.initAttributes();
        renderer.bindVertexAttribute(currentProgram.materialAttributes.positionId, quadVertices);
        renderer.bindVertexAttribute(currentProgram.materialAttributes.uvId, quadVertices);
        renderer.state.disableUnusedAttributes();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, quadVertices.count());
        // The texture and transform are cleared from the material after the draw; the transform
        // array belongs to the RenderableImage.
        textureUniform.value = null;
        xFormUniform.value = null;
    }

    /**
     * Works like renderImage but with the mesh's own vertex data: the interleaved buffer is
     * refilled, position bound to its first attribute and uv to its second, drawn as triangles,
     * then emptied.
     */
    private void renderMesh(GLRenderer renderer, RenderableMesh mesh) {
        renderer.state.setBlending(mesh.blending, true);
        Uniform textureUniform = fillMaterial.uniform("map");
        textureUniform.value = mesh.texture;
        Uniform xFormUniform = fillMaterial.uniform("xform");
        xFormUniform.value = mesh.xform != null ? mesh.xform : XForm.identity(tmpXForm);
        fillMaterial.uniform("type").value = Type.IMAGE.ordinal();
        Vector4 uvOffsetScale = (Vector4) fillMaterial.uniform("uvOffsetScale").value;
        uvOffsetScale.set(mesh.texture.offset.x, mesh.texture.offset.y, mesh.texture.scale.x, mesh.texture.scale.y);
        fillMaterial.setColor(mesh.color);
        fillMaterial.setOpacity(Color.alpha(mesh.color) * 0.003921569f);
        fillMaterial.uniform("tintMode").value = mesh.tintMode.ordinal();
        setCurrentMaterial(renderer, fillMaterial);
        meshVertices.put(mesh.vertices);
        meshVertices.setNeedsUpdate(true);
        renderer.state.initAttributes();
        renderer.bindVertexAttribute(currentProgram.materialAttributes.positionId, 0, meshVertices);
        renderer.bindVertexAttribute(currentProgram.materialAttributes.uvId, 1, meshVertices);
        renderer.state.disableUnusedAttributes();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, meshVertices.count());
        meshVertices.clear(false);
        textureUniform.value = null;
        xFormUniform.value = null;
    }

    /**
     * Builds the shader used for solid fills, gradients, patterns, images and meshes. The type
     * uniform selects a branch by comparing against enum ordinals written into the source, so the
     * Java enum order and the shader stay in step.
     */
    private static ShaderMaterial createFillMaterial() {
        ShaderMaterial material = new ShaderMaterial("GLCanvasFillMaterial");
        // The vertex shader applies a six-value affine transform (x' = a·x + c·y + e, y' = b·x +
        // d·y + f) and maps pixels to clip space with y flipped, so y = 0 is the top edge. It also
        // computes the image tint colors and unpacks the gradient colors once per vertex.
        material.setVertexShader(
                "in vec2 position;",
                "uniform lowp int type;",
                "uniform vec3 color;",
                "uniform float opacity;",
                "uniform float xform[6];",
                "uniform vec4 uvOffsetScale;",
                "uniform int tintMode;",
                "uniform float paint[10];", // x, y, z, w, radius, feather, innerColor, innerAlpha, outerColor, outerAlpha
                "uniform vec2 viewSize;",
                "#include <utils>",
                "out vec2 vPos;",
                "out vec2 vUV;",
                "out vec3 vColor1;",
                "out vec3 vColor2;",
                "vec2 applyXForm(vec2 p) {",
                "return vec2(xform[0] * p.x + xform[2] * p.y + xform[4], xform[1] * p.x + xform[3] * p.y + xform[5]);",
                "}",
                "void main() {",
                "vPos = applyXForm(position);",
                "if (type == " + Type.IMAGE.ordinal() + ") {",
                "vUV = uvOffsetScale.xy + vec2(uv.x, 1.0 - uv.y) * uvOffsetScale.zw;",
                "vColor1 = (tintMode == " + TintMode.ADD.ordinal() + " ? color : vec3(0.0)) * opacity;",
                "vColor2 = (tintMode == " + TintMode.MULTIPLY.ordinal() + " ? color : vec3(1.0)) * opacity;",
                "}",
                "else if (type == " + Type.LINEAR_GRADIENT.ordinal() + ") {",
                "vColor1 = unpackColor(paint[4]);",
                "vColor2 = unpackColor(paint[6]);",
                "}",
                "else if (type == " + Type.BOX_GRADIENT.ordinal() + ") {",
                "vColor1 = unpackColor(paint[6]);",
                "vColor2 = unpackColor(paint[8]);",
                "}",
                "gl_Position = vec4(2.0 * vPos.x / viewSize.x - 1.0, 1.0 - 2.0 * vPos.y / viewSize.y, 0.0, 1.0);",
                "}"
        );
        // The fragment shader branches on type: flat color, tinted texture, a repeating pattern
        // from pixel position, a linear gradient by projection onto the from-to vector, or a box
        // gradient from a rounded-rectangle signed distance, faded across paint[5] pixels centered
        // on the box edge.
        material.setFragmentShader(
                "uniform lowp int type;",
                "uniform vec3 color;",
                "uniform float opacity;",
                "uniform float paint[10];",
                "uniform sampler2D map;",
                "in vec2 vPos;",
                "in vec2 vUV;",
                "in vec3 vColor1;",
                "in vec3 vColor2;",
                "float sdRoundRect(vec2 p, vec2 s, float r) {",
                "vec2 q = abs(p) - s + r;",
                "return min(max(q.x, q.y), 0.0) + length(max(q, 0.0)) - r;",
                "}",
                "void main() {",
                "if (type == " + Type.COLOR.ordinal() + ") {",
                "outFragColor = vec4(color, opacity);",
                "}",
                "else if (type == " + Type.IMAGE.ordinal() + ") {",
                "vec4 textureColor = texture(map, vUV);",
                "vec3 outputColor = textureColor.rgb * vColor2 + textureColor.a * vColor1;",
                "outFragColor = vec4(outputColor, textureColor.a * opacity);",
                "}",
                "else if (type == " + Type.IMAGE_PATTERN.ordinal() + ") {",
                "vec2 uv = (vPos - vec2(paint[0], paint[1])) / vec2(paint[2], paint[3]);",
                "outFragColor = texture(map, vec2(uv.x, 1.0 - uv.y));",
                "}",
                "else if (type == " + Type.LINEAR_GRADIENT.ordinal() + ") {",
                "vec2 size = vec2(paint[2], paint[3]);",
                "float t = clamp(dot(vPos - vec2(paint[0], paint[1]), size) / dot(size, size), 0.0, 1.0);",
                "outFragColor = mix(vec4(vColor1, paint[5]), vec4(vColor2, paint[7]), t);",
                "}",
                "else if (type == " + Type.BOX_GRADIENT.ordinal() + ") {",
                "float t = clamp((sdRoundRect(vPos - vec2(paint[0], paint[1]), vec2(paint[2], paint[3]), paint[4]) + paint[5] * 0.5) / paint[5], 0.0, 1.0);",
                "outFragColor = mix(vec4(vColor1, paint[7]), vec4(vColor2, paint[9]), t);",
                "}",
                "}"
        );
        // Defaults are the solid color type and the multiply tint.
        material.addUniform("type", Uniform.Type.i, Type.COLOR.ordinal());
        material.addUniform("paint", Uniform.Type.fv1);
        material.addUniform("xform", Uniform.Type.fv1);
        material.addUniform("tintMode", Uniform.Type.i, TintMode.MULTIPLY.ordinal());
        material.addUniform("map", Uniform.Type.t);
        material.addUniform("uvOffsetScale", Uniform.Type.v4, new Vector4());
        material.addUniform("viewSize", Uniform.Type.v2);
        material.setPrecision(Material.Precision.HIGHP);
        return material;
    }

    /**
     * Builds the shader that draws the stroke strips produced by PathStroke; each vertex is pushed
     * out from its centerline point at draw time.
     */
    private static ShaderMaterial createStrokeMaterial() {
        ShaderMaterial material = new ShaderMaterial("GLCanvasStrokeMaterial");
        // position.z packs three values: two 11-bit angle indices (divided by 8192 and by 4, each
        // taken modulo 2048) and a two-bit offset (modulo 4, minus 1). The vertex moves along the
        // normal of angle2 by offset × half the stroke width, lengthened by 1 / cos(angle1 −
        // angle2) where the two directions differ.
        material.setVertexShader(
                "uniform vec2 viewSize;",
                "uniform float strokeWidth;",
                "uniform float xform[6];",
                "out float vOffset;",
                "out vec2 vPos;",
                "vec2 applyXForm(vec2 p) {",
                "return vec2(xform[0] * p.x + xform[2] * p.y + xform[4], xform[1] * p.x + xform[3] * p.y + xform[5]);",
                "}",
                "void main() {",
                "float angle1 = mod(floor(position.z / 8192.0), 2048.0) * ANGLE_UNPACK_FACTOR - PI;",
                "float angle2 = mod(floor(position.z / 4.0), 2048.0) * ANGLE_UNPACK_FACTOR - PI;",
                "vOffset = mod(position.z, 4.0) - 1.0;",
                "float dist = vOffset * strokeWidth * 0.5 / cos(angle1 - angle2);",
                "vPos = applyXForm(position.xy);",
                "vPos.x += dist * sin(angle2);",
                "vPos.y -= dist * cos(angle2);",
                "gl_Position = vec4(2.0 * vPos.x / viewSize.x - 1.0, 1.0 - 2.0 * vPos.y / viewSize.y, 0.0, 1.0);",
                "}"
        );
        // Pixels outside clippingRect are discarded, and alpha fades from full to zero as
        // |vOffset| goes from 1 − feather to 1.
        material.setFragmentShader(
                "uniform vec3 color;",
                "uniform float opacity;",
                "uniform vec4 clippingRect;",
                "uniform float feather;",
                "in float vOffset;",
                "in vec2 vPos;",
                "void main() {",
                "if (vPos.x < clippingRect.x || vPos.y < clippingRect.y || vPos.x > clippingRect.z || vPos.y > clippingRect.w) discard;",
                "float alpha = (1.0 - smoothstep(max(0.0, 1.0 - feather), 1.0, abs(vOffset))) * opacity;",
                "outFragColor = vec4(color, alpha);",
                "}"
        );
        material.addUniform("xform", Uniform.Type.fv1);
        material.addUniform("clippingRect", Uniform.Type.v4, new Vector4());
        material.addUniform("strokeWidth", Uniform.Type.f);
        material.addUniform("feather", Uniform.Type.f);
        material.addUniform("viewSize", Uniform.Type.v2);
        // PI and ANGLE_UNPACK_FACTOR are injected as defines; the factor comes from PathStroke, so
        // packing and unpacking use the same scale.
        material.defines.put("PI", Mathf.PI);
        material.defines.put("ANGLE_UNPACK_FACTOR", PathStroke.ANGLE_UNPACK_FACTOR);
        return material;
    }

    /**
     * Builds the GL program on first use and looks up each uniform's location. The program is
     * bound only when it differs from the last one, but uniforms are assigned on every call.
     */
    private void setCurrentMaterial(GLRenderer renderer, ShaderMaterial material) {
        if (material._program == null) {
            GLProgram program = new GLProgram(renderer, material);
            for (Uniform uniform : material.getUniforms()) {
                uniform.fetchLocation(program.programId);
            }
            material._program = program;
            currentProgram = null;
        }
        if (currentProgram != material._program) {
            currentProgram = material._program;
            currentProgram.use();
        }
        currentProgram.materialUniforms.assign(renderer, null, material);
    }

    /**
     * Measures the font size so that the drawn text does not exceed the given box height and width.
     */
    public synchronized float getTextSizeForBox(String text, float width, float height) {
        if (font == null) {
            return 0;
        }
        // Measures at size 48 and scales linearly by the tighter of the two ratios: text 200 wide
        // and 40 high at size 48, in a 100 by 100 box, gives min(24, 120) = 24. Returns 0 without
        // a font.
        float textSize = 48;
        font.computeBoundingBox(text, textSize, boundingBox);
        return Math.min(width * textSize / (boundingBox.max.x - boundingBox.min.x),
                height * textSize / (boundingBox.max.y - boundingBox.min.y));
    }

    /**
     * Measures at the context text size; returns 0 while font is null, which lasts until setFont
     * or the first rendered text fills it.
     */
    public synchronized float getTextWidth(Object object) {
        if (font == null) {
            return 0;
        }
        return font.measureText(String.valueOf(object), currentContext.textSize);
    }

    /**
     * Returns the height of the text's bounding box at the context text size, or 0 without a font.
     */
    public synchronized float getTextHeight(Object object) {
        if (font == null) {
            return 0;
        }
        String text = String.valueOf(object);
        font.computeBoundingBox(text, currentContext.textSize, boundingBox);
        return boundingBox.max.y - boundingBox.min.y;
    }

    public RenderTarget getRenderTarget() {
        return renderTarget;
    }

    public PostProcessManager getPostProcessManager() {
        return postProcessManager;
    }

    /**
     * Its passes run at the end of render, and only when the canvas has its own render target.
     */
    public void setPostProcessManager(PostProcessManager postProcessManager) {
        this.postProcessManager = postProcessManager;
    }

    public int getWidth() {
        return (int) viewSize.x;
    }

    public int getHeight() {
        return (int) viewSize.y;
    }

    /**
     * Turns off color writes and blending; every fragment inverts the stencil value, so its low
     * bit ends at 1 on pixels covered an odd number of times by the fan.
     */
    private void beginStencilTest(GLRenderer renderer) {
        renderer.state.setBlending(Material.Blending.NONE, false);
        renderer.state.setColorWrite(false);
        renderer.state.setStencilTest(true);
        renderer.state.setStencilFunc(GLES20.GL_ALWAYS, 1, 0x1);
        renderer.state.setStencilOp(GLES20.GL_KEEP, GLES20.GL_INVERT, GLES20.GL_INVERT);
    }

    /**
     * Draws the unit quad, scaled by the xform uniform set beforehand, where the stencil low bit
     * is 1. Every fragment it touches zeroes the stencil so the next fill starts clean, and then
     * the stencil test is turned off.
     */
    private void renderFill(GLRenderer renderer, Material.Blending blending) {
        renderer.state.initAttributes();
        renderer.bindVertexAttribute(currentProgram.materialAttributes.positionId, quadVertices);
        renderer.state.disableUnusedAttributes();
        renderer.state.setBlending(blending, false);
        renderer.state.setColorWrite(true);
        renderer.state.setStencilFunc(GLES20.GL_EQUAL, 1, 0x1);
        renderer.state.setStencilOp(GLES20.GL_ZERO, GLES20.GL_ZERO, GLES20.GL_ZERO);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, quadVertices.count());
        renderer.state.setStencilTest(false);
    }

    /**
     * Releases both programs, the render target and all vertex buffers, including the cached glyph
     * geometry.
     */
    @Override
    public void onDestroy() {
        if (destroyed) {
            return;
        }
        // Set before renderTarget.onDestroy, whose override calls back here and then returns at
        // the check above.
        destroyed = true;
        if (fillMaterial._program != null) {
            fillMaterial._program.onDestroy();
        }
        if (strokeMaterial._program != null) {
            strokeMaterial._program.onDestroy();
        }
        if (renderTarget != null) {
            renderTarget.onDestroy();
        }
        quadVertices.clear();
        meshVertices.clear();
        fillVertices.clear();
        strokeVertices.clear();
        for (int index = 0, count = glyphGroups.size(); index < count; index++) {
            GlyphGroup group = glyphGroups.valueAt(index);
            group.fillVertices.clear();
            for (FloatArrayBuffer strokeVertices : group.strokeVertices) {
                strokeVertices.clear();
            }
        }
        glyphGroups.clear();
    }

    /**
     * Samples each curve at pointCount + 1 evenly spaced t values, transforms each point, and
     * skips it when it nearly equals the previous one, which removes the repeated joint between
     * consecutive curves. The first point passes the check because the previous coordinates start
     * at Float.MAX_VALUE. The box, when given, is rounded outward to whole pixels.
     */
    private void appendFillPoints(Path path, Box2 boundingBox, FloatList outPoints) {
        ArrayList<Curve> curves = path.getCurves();
        if (boundingBox != null) {
            boundingBox.makeEmpty();
        }
        float previousX = Float.MAX_VALUE;
        float previousY = Float.MAX_VALUE;
        for (Curve curve : curves) {
            int pointCount = parseCurveSegments(curve, curveSegments);
            for (int j = 0; j <= pointCount; j++) {
                float t = (float) j / pointCount;
                curve.getPoint(t, tmpPoint);
                if (currentContext.xform != null) {
                    tmpPoint.applyXForm(currentContext.xform);
                }
                if (!Mathf.isAlmostEquals(previousX, tmpPoint.x) ||
                        !Mathf.isAlmostEquals(previousY, tmpPoint.y)) {
                    outPoints.add(tmpPoint.x, tmpPoint.y);
                    if (boundingBox != null) {
                        boundingBox.expand(tmpPoint);
                    }
                    previousX = tmpPoint.x;
                    previousY = tmpPoint.y;
                }
            }
        }
        if (boundingBox != null) {
            boundingBox.min.x = Mathf.floor(boundingBox.min.x);
            boundingBox.min.y = Mathf.floor(boundingBox.min.y);
            boundingBox.max.x = Mathf.ceil(boundingBox.max.x);
            boundingBox.max.y = Mathf.ceil(boundingBox.max.y);
        }
    }

    /**
     * When the shape has a fill, the outline follows the already inset fill points. Otherwise the
     * path is flattened into tmpPoints just for the stroke, which also fills the shape's bounding
     * box when there is one; stroke-only shapes have none.
     */
    private void appendStrokePoints(Path path, RenderableShape shape) {
        if (shape.fillCount > 0) {
            PathStroke.create(currentFillPoints, shape.fillStart, shape.fillCount, currentContext.strokeJoinStyle,
                    currentContext.strokeCapStyle, curveSegments, currentStrokePoints);
        } else {
            appendFillPoints(path, shape.boundingBox, tmpPoints);
            PathStroke.create(tmpPoints, currentContext.strokeJoinStyle, currentContext.strokeCapStyle,
                    curveSegments, currentStrokePoints);
            tmpPoints.clear();
        }
    }

    /**
     * Shrinks a slice of points toward the box center so the filled area loses about featherSize
     * pixels per axis, leaving room for the edge stroke. Feather 3 gives featherSize 2, and a box
     * 100 wide scales by 100 / 102, so each edge moves in by about 1 pixel.
     */
    private void scalePoints(Box2 boundingBox, FloatList points, int start, int count) {
        if (!antialias) {
            return;
        }
        int featherSize = Mathf.floor(feather * 0.5f) * 2;
        float width = boundingBox.getWidth();
        float height = boundingBox.getHeight();
        float centerX = boundingBox.getCenterX();
        float centerY = boundingBox.getCenterY();
        float scaleX = width / (width + featherSize);
        float scaleY = height / (height + featherSize);
        for (int i = start, end = start + count; i < end; i += 2) {
            float x = points.get(i);
            float y = points.get(i + 1);
            points.set(i, (x - centerX) * scaleX + centerX);
            points.set(i + 1, (y - centerY) * scaleY + centerY);
        }
    }

    /**
     * Checks the types in order: LineCurve gets 1, EllipseCurve four times the base, and ArcCurve
     * the base times the number of started quarter turns; the result is clamped to 1..64. A base
     * of 8 with a half-turn arc gives 16.
     */
    private static int parseCurveSegments(Curve curve, int value) {
        if (curve instanceof LineCurve) {
            value = 1;
        } else if (curve instanceof EllipseCurve) {
            value *= 4;
        } else if (curve instanceof ArcCurve) {
            value *= Mathf.ceil(Math.abs(((ArcCurve) curve).getDeltaAngle()) / Mathf.HALF_PI);
        }
        return Math.max(1, Math.min(Math.abs(value), 64));
    }

    /**
     * Upper bound on the number of saved contexts.
     */
    private static final int MAX_STACK_SIZE = 32;

    /**
     * The tint mode ordinals are written into the fill shader's source.
     */
    public enum TintMode {
        MULTIPLY,
        ADD
    }

    public enum HorizontalAlign {
        LEFT,
        CENTER,
        RIGHT
    }

    public enum VerticalAlign {
        BASELINE,
        TOP,
        MIDDLE,
        BOTTOM
    }

    public enum PaintStyle {
        FILL,
        STROKE
    }

    /**
     * Holds the per-state drawing settings. copy duplicates the transform and scissor arrays,
     * because translate, rotate and scale change the transform in place, while paint is shared by
     * reference.
     */
    private static class CanvasContext {
        private float strokeWidth = 1.0f;
        private int color = 0xff000000;
        private PathStroke.JoinStyle strokeJoinStyle = PathStroke.JoinStyle.MITER;
        private PathStroke.CapStyle strokeCapStyle = PathStroke.CapStyle.BUTT;
        private PaintStyle paintStyle = PaintStyle.FILL;
        private Material.Blending blending = Material.Blending.NORMAL;
        private Paint paint;
        /**
         * Null means identity; translate, rotate and scale allocate it on demand.
         */
        private float[] xform;
        private float textSize = 12.0f;
        /**
         * GL scissor box as x, y from the bottom, width and height; null means no clipping.
         */
        private short[] scissor;

        @Override
        public CanvasContext clone() {
            return new CanvasContext().copy(this);
        }

        private CanvasContext copy(CanvasContext context) {
            xform = context.xform != null ? context.xform.clone() : null;
            scissor = context.scissor != null ? context.scissor.clone() : null;
            strokeWidth = context.strokeWidth;
            strokeJoinStyle = context.strokeJoinStyle;
            strokeCapStyle = context.strokeCapStyle;
            paintStyle = context.paintStyle;
            blending = context.blending;
            color = context.color;
            paint = context.paint;
            textSize = context.textSize;
            return this;
        }
    }

    /**
     * values is laid out for the fill shader's paint array, and type selects its branch.
     */
    private static class Paint {
        private Type type;
        private float[] values;
        private Texture texture;
    }

    /**
     * Base of the queued draw operations; scissor is copied at draw time, and color carries its
     * alpha in the top byte.
     */
    private static abstract class RenderableObject {
        protected short[] scissor;
        protected int color = 0xffffffff;
        protected Material.Blending blending = Material.Blending.NORMAL;
    }

    /**
     * fillStart and strokeStart are float offsets into the shared point lists of the current pass,
     * and the counts are float counts; convex shapes skip the stencil passes.
     */
    private static class RenderableShape extends RenderableObject {
        private int fillStart = 0;
        private short fillCount = 0;
        private int strokeStart = 0;
        private short strokeCount = 0;
        private float strokeWidth;
        private Paint paint;
        private Box2 boundingBox;
        private boolean convex = false;
    }

    /**
     * A textSize of -1 means fit to the view; x and y have already been through the context
     * transform.
     */
    private static class RenderableText extends RenderableObject {
        private String text;
        private float textSize;
        private float x;
        private float y;
        private float margin;
        private PaintStyle paintStyle;
        private float strokeWidth;
        private HorizontalAlign horizontalAlign;
        private VerticalAlign verticalAlign;
    }

    /**
     * xform maps the unit quad onto the image's rectangle.
     */
    private static class RenderableImage extends RenderableObject {
        private Texture texture;
        private final float[] xform = XForm.getInstance();
        private TintMode tintMode;
    }

    private static class RenderableMesh extends RenderableObject {
        private Texture texture;
        private float[] vertices;
        private float[] xform;
        private TintMode tintMode;
    }

    /**
     * Shader branch selectors; their ordinals are written into the fill shader source and sent
     * through the type uniform.
     */
    private enum Type {
        COLOR,
        IMAGE,
        IMAGE_PATTERN,
        LINEAR_GRADIENT,
        BOX_GRADIENT
    }

    /**
     * Cached unit-size geometry for one character of one font, plus the pen positions of that
     * character in the text being rendered.
     */
    private static class GlyphGroup {
        private int fontId;
        private final FloatArrayBuffer fillVertices = new FloatArrayBuffer(2);
        private final ArrayList<FloatArrayBuffer> strokeVertices = new ArrayList<>(1);
        private final FloatList offsets = new FloatList();

        /**
         * Builds the outline at unit size. The fill vertices are all outline points in one list,
         * drawn as a fan under the stencil test, while each sub-shape and each hole gets its own
         * stroke buffer. y is negated to match the canvas's downward y axis.
         */
        private GlyphGroup(Glyph glyph, int curveSegments) {
            Shape baseShape = glyph.generateShape(1.0f, 0.0f, 0.0f);

            // Points for fill operation.
            ArrayList<Vector2> points = baseShape.getPoints(curveSegments);
            FloatList vertices = new FloatList();
            for (Vector2 point : points) {
                vertices.add(point.x, -point.y);
            }
            fillVertices.put(vertices.toArray());
            fillVertices.setNeedsUpdate(true);

            // Points for stroke operation.
            for (Shape subShape : baseShape.toShapes()) {
                appendStrokePoints(subShape.getPoints(curveSegments));
                for (ArrayList<Vector2> hole : subShape.getHolesPoints(curveSegments)) {
                    appendStrokePoints(hole);
                }
            }
        }

        /**
         * Strokes one outline with miter joins, butt caps and one segment and stores it in its own
         * buffer; a null or empty outline adds nothing.
         */
        private void appendStrokePoints(ArrayList<Vector2> points) {
            if (points == null || points.isEmpty()) {
                return;
            }
            FloatList vertices = new FloatList();
            for (Vector2 point : points) {
                vertices.add(point.x, -point.y);
            }
            FloatList outStrokeVertices = new FloatList();
            PathStroke.create(vertices, PathStroke.JoinStyle.MITER, PathStroke.CapStyle.BUTT, 1, outStrokeVertices);
            FloatArrayBuffer strokeBuffer = new FloatArrayBuffer(3);
            strokeBuffer.put(outStrokeVertices.toArray());
            strokeBuffer.setNeedsUpdate(true);
            strokeVertices.add(strokeBuffer);
        }
    }
}
