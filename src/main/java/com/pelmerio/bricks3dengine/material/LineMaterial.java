/*
 * Line material with a width, dash and gap sizes, and a per-vertex buffer of cumulative distances
 * used for dashed lines. Turning dashing on or off sets both needsUpdate, because DASHED_LINE and
 * hashValue change, and lineDistancesNeedsUpdate. The distances are rebuilt later when
 * updateLineDistances is called with the geometry. The two synchronized methods share the instance
 * lock, so a toggle and a rebuild do not interleave.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.LineMaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.LineMaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;

public class LineMaterial extends Material {

    /**
     * One float per vertex: the distance travelled along the line up to that vertex.
     */
    public final FloatArrayBuffer lineDistances = new FloatArrayBuffer(1);

    private float lineWidth = 1.0f;
    private float dashSize = 0.0f;
    private float gapSize = 1.0f;
    /**
     * Set by setDashedLine and cleared at the start of updateLineDistances.
     */
    private boolean lineDistancesNeedsUpdate = false;
    private boolean dashedLine = false;

    public LineMaterial() {
        super();
    }

    public LineMaterial(int color) {
        super();
        this.color = color;
    }

    public LineMaterial(int color, float lineWidth) {
        super();
        this.color = color;
        this.lineWidth = lineWidth;
    }

    public synchronized void setDashedLine(boolean dashedLine) {
        this.dashedLine = dashedLine;
        this.lineDistancesNeedsUpdate = true;
        this.needsUpdate = true;
    }

    public boolean isDashedLine() {
        return dashedLine;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getDashSize() {
        return dashSize;
    }

    public void setDashSize(float dashSize) {
        this.dashSize = dashSize;
    }

    public float getGapSize() {
        return gapSize;
    }

    public void setGapSize(float gapSize) {
        this.gapSize = gapSize;
    }

    public boolean isLineDistancesNeedsUpdate() {
        return lineDistancesNeedsUpdate;
    }

    public void setLineDistancesNeedsUpdate(boolean lineDistancesNeedsUpdate) {
        this.lineDistancesNeedsUpdate = lineDistancesNeedsUpdate;
    }

    public synchronized void updateLineDistances(Geometry geometry) {
        this.lineDistancesNeedsUpdate = false;

        // With dashing off, the buffer is emptied and still flagged, so the cleared state is
        // uploaded.
        if (!dashedLine) {
            this.lineDistances.clear();
            this.lineDistances.setNeedsUpdate(true);
            return;
        }

        Vector3 current = new Vector3();
        Vector3 previous = new Vector3();
        float accumulated;

        // Replaces the buffer with a zeroed array, one slot per vertex, before filling it.
        lineDistances.put(new float[geometry.vertices.count()]);
        accumulated = 0.0f;

        // Every consecutive pair of vertices counts as a segment. Vertices (0,0,0), (3,4,0) and
        // (3,4,12) give distances 0, 5 and 17.
        for (int i = 0, c = geometry.vertices.count(); i < c; i++) {
            if (i > 0) {
                int _i = i - 1;
                current.set(geometry.vertices.getX(i), geometry.vertices.getY(i), geometry.vertices.getZ(i));
                previous.set(geometry.vertices.getX(_i), geometry.vertices.getY(_i), geometry.vertices.getZ(_i));
                accumulated += current.distanceTo(previous);
            }

            this.lineDistances.put(i, accumulated);
        }

        this.lineDistances.setNeedsUpdate(true);
    }

    @Override
    public String hashValue() {
        // The flag changes the shader defines, so it separates compiled programs.
        return super.hashValue() + (dashedLine ? "t" : "f");
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int program) {
        return new LineMaterialUniforms(program);
    }

    @Override
    public MaterialAttributes getMaterialAttributes(int program) {
        return new LineMaterialAttributes(program);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readString(context, R.raw.line_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readString(context, R.raw.line_material_frag);
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);

        if (this.dashedLine) {
            defines.put("DASHED_LINE");
        }
    }

    @Override
    public Material clone() {
        // Starts from a default instance, so the copy overwrites its fields.
        return new LineMaterial().copy(this);
    }

    @Override
    public Material copy(Material source) {
        super.copy(source);
        // For a non-line source only the base fields are copied.
        if (!(source instanceof LineMaterial)) {
            return this;
        }

        LineMaterial sourceMaterial = (LineMaterial) source;

        this.lineWidth = sourceMaterial.lineWidth;
        this.dashSize = sourceMaterial.dashSize;
        this.gapSize = sourceMaterial.gapSize;
        this.dashedLine = sourceMaterial.dashedLine;

        // An empty source buffer leaves this material's distances unchanged;
        // lineDistancesNeedsUpdate is never copied.
        if (!sourceMaterial.lineDistances.isEmpty()) {
            this.lineDistances.put(sourceMaterial.lineDistances.array().clone());
            this.lineDistances.setNeedsUpdate(true);
        }

        return this;
    }

}
