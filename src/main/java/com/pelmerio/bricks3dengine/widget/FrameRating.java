/*
 * Measures the CPU time of each frame and the frames per second, then draws two small overlay
 * panels showing the latest value, the min-max range and a history graph. A renderer calls
 * onBeginDrawFrame and onEndDrawFrame around each frame. The end call adds up the frame time and,
 * once a second of wall time has passed, pushes averages into the FPS and MS panels. Every end
 * call then draws both panels through one shared GLCanvas, and nothing is drawn until setRenderer
 * has supplied a renderer.
 */
package com.pelmerio.bricks3dengine.widget;

import android.os.SystemClock;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

import java.util.ArrayList;

public class FrameRating {

    public static class Panel {

        private final int maxValue;
        private final int order;
        private String label = "";
        private int value;
        /**
         * min starts at the largest float and max at the most negative one, so the first update
         * replaces both.
         */
        private float min = Float.MAX_VALUE;
        private float max = -Float.MAX_VALUE;
        private int color;
        private boolean visible = true;
        private boolean enabled = false;
        /**
         * Holds the history of samples scaled to 0..255 of maxValue and stored as bytes. drawPanel
         * keeps only the last 17 and reads them back with & 0xff.
         */
        private final ArrayList<Byte> graph = new ArrayList<>();

        public Panel(int maxValue, int order) {
            this.maxValue = maxValue;
            this.order = order;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        /**
         * Overwrites min and max with the caller's range, but update(value) then still widens them
         * to include value.
         */
        public void update(float value, float min, float max) {
            this.min = min;
            this.max = max;
            this.update(value);
        }

        public void update(float value) {
            this.value = Math.round(value);
            this.min = Math.min(this.min, value);
            this.max = Math.max(this.max, value);
            // Sampling starts at the first positive value, so leading zeros add no graph points
            // and keep the panel hidden; once enabled, a panel stays enabled.
            if (!enabled && value > 0) enabled = true;
            if (enabled) {
                // For the FPS panel, 60 fps is stored as (60 / 100) * 255 = 153.
                graph.add((byte) ((value / maxValue) * 255));
            }
        }
    }

    private GLRenderer renderer;
    private GLCanvas canvas;

    private long lastTime = 0;
    private long startTime = 0;
    private int frameCount = 0;
    private float sumFrameTime = 0;
    private float minFrameTime = Float.MAX_VALUE;
    private float maxFrameTime = -Float.MAX_VALUE;
    private final Panel fpsPanel;
    private final Panel msPanel;

    public FrameRating() {
        fpsPanel = new Panel(100, 0);
        fpsPanel.label = "FPS";
        fpsPanel.color = 0xd70000;

        msPanel = new Panel(16, 1);
        msPanel.label = "MS";
        msPanel.color = 0x00d700;
    }

    public void setRenderer(GLRenderer renderer) {
        this.renderer = renderer;
    }

    public Panel getFPSPanel() {
        return fpsPanel;
    }

    public Panel getMSPanel() {
        return msPanel;
    }

    public void onBeginDrawFrame() {
        // lastTime is seeded only on the first frame, which starts the first one-second window.
        if (lastTime == 0) {
            lastTime = SystemClock.elapsedRealtime();
        }
        // startTime is thread CPU time, so the frame time excludes time the thread spent not
        // running.
        startTime = SystemClock.currentThreadTimeMillis();
    }

    private void update() {
        long time = SystemClock.elapsedRealtime();
        // A window closes after at least 1000 ms; for example, 59 frames over 1003 ms gives 1000 *
        // 59 / 1003, about 58.8, stored rounded as 59.
        if (time >= lastTime + 1000) {
            fpsPanel.update(((1000f * frameCount) / (time - lastTime)));
            // Passes the window's average, minimum and maximum frame times, each capped at 99.
            // frameCount is at least 1 here, because onEndDrawFrame increments it first.
            this.msPanel.update(
                    Math.min(sumFrameTime / frameCount, 99),
                    Math.min(minFrameTime, 99),
                    Math.min(maxFrameTime, 99));
            lastTime = time;
            frameCount = 0;
            minFrameTime = Float.MAX_VALUE;
            maxFrameTime = -Float.MAX_VALUE;
            sumFrameTime = 0;
        }
        drawPanel(fpsPanel);
        drawPanel(msPanel);
    }

    public void onEndDrawFrame() {
        frameCount++;

        long endTime = SystemClock.currentThreadTimeMillis();
        // Each frame time is capped at the MS panel's maxValue of 16 ms, so its graph samples stay
        // within 0..255.
        float currentTime = Math.min(msPanel.maxValue, endTime - startTime);

        minFrameTime = Math.min(currentTime, minFrameTime);
        maxFrameTime = Math.max(currentTime, maxFrameTime);
        sumFrameTime += currentTime;

        update();
    }

    private void drawPanel(Panel panel) {
        // Drawing is skipped until the panel is visible, the panel is enabled and a renderer is
        // set.
        if (!panel.visible || !panel.enabled) return;
        if (renderer == null) return;

        if (canvas == null) {
            // The canvas is created once at the viewport size of the first draw and keeps that
            // size afterwards.
            canvas = new GLCanvas(renderer.viewport.width, renderer.viewport.height, false);
            canvas.setAntialias(false);
        }

        float width = UnitUtils.dpToPx(110);
        float height = UnitUtils.dpToPx(80);
        float texel = UnitUtils.dpToPx(5);

        String range = "(" + Math.round(panel.min) + "-" + Math.round(panel.max) + ")";

        canvas.clear();
        canvas.resetTransform();
        // Panels stack vertically by order: FPS (order 0) sits at the top, and MS (order 1) sits
        // one panel height, 80 dp, below it.
        canvas.translate(0, panel.order * height);

        // background

        int darkColor = ColorUtils.multiply(panel.color, 0.3f);

        canvas.setColor(darkColor, 0.6f);
        canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        canvas.drawRect(0, 0, width, height);

        // fill

        float paddingX = texel * 2;
        float paddingY = texel * 2;

        float innerWidth = width - paddingX;
        // The top half of the panel holds the text and the bottom half holds the graph, both inset
        // by texel.
        float innerHeight = height / 2 - paddingY;

        canvas.setColor(darkColor);
        canvas.drawRect(texel, (height / 2) + texel, innerWidth, innerHeight);

        // text

        canvas.setColor(panel.color);

        canvas.setTextSize(UnitUtils.dpToPx(34));
        canvas.drawText(panel.value, paddingX, (height / 4) + (texel / 2),
                GLCanvas.HorizontalAlign.LEFT, GLCanvas.VerticalAlign.MIDDLE);

        canvas.setTextSize(UnitUtils.dpToPx(14));
        canvas.drawText(panel.label, innerWidth, height / 4,
                GLCanvas.HorizontalAlign.RIGHT, GLCanvas.VerticalAlign.BOTTOM);

        canvas.setTextSize(UnitUtils.dpToPx(12));
        canvas.drawText(range, innerWidth, (height / 4) + (texel * 0.75f),
                GLCanvas.HorizontalAlign.RIGHT, GLCanvas.VerticalAlign.TOP);

        // graph

        float graphX = width - texel;
        float graphY = height - texel;
        // Sixteen steps span the inner width, so the 17 kept samples reach across the graph from
        // the right edge.
        final float step = innerWidth / 16;

        canvas.beginPath();
        canvas.moveTo(graphX, graphY);

        while (panel.graph.size() > 17) {
            panel.graph.remove(0);
        }

        // Clips drawing to the graph area so the path cannot spill over the text.
        canvas.scissor(texel, (height / 2) + texel, innerWidth, innerHeight);

        // Walks from the newest sample at the right edge toward the left; a byte of 255 reaches
        // the full innerHeight, and 153 reaches 60% of it.
        for (int i = panel.graph.size() - 1; i >= 0; --i) {
            int byteValue = panel.graph.get(i) & 0xff;
            float valueY = innerHeight * (byteValue / 255f);
            canvas.lineTo(graphX, graphY - valueY);
            // After the oldest sample the path drops back to the baseline, so the filled shape
            // closes along the bottom.
            if (i == 0) {
                canvas.lineTo(graphX, graphY);
            }
            graphX -= step;
        }

        canvas.drawPath();
        canvas.resetScissor();

        // Each panel is rendered right after being drawn, because the next drawPanel call clears
        // the shared canvas.
        canvas.render(renderer);
    }
}
