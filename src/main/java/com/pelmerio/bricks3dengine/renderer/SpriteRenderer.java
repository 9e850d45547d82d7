/*
 * Draws one sprite at a time through the shared GLRenderer as a unit square scaled and rotated in
 * the shader. `render` selects the sprite's material and compiles its program when needed. It
 * uploads the projection and fog uniforms only when the active program changes, then sets the
 * model-view, scale/rotation and texture uniforms and the vertex attributes before drawing. It
 * reads and writes the renderer's `currentProgram`, `textures` and `tmpMatrix`, and stores the
 * computed world scale back into the sprite's `_scaleX` and `_scaleY`.
 */
package com.pelmerio.bricks3dengine.renderer;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.OrthographicCamera;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.math.Vector4;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.renderer.shader.SpriteMaterialUniforms;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * Renderer used to render quads based on the 3D placement, scale and rotation.
 */
public class SpriteRenderer implements EventListeners.OnDestroyListener {
    private final GLRenderer renderer;
    private final Geometry geometry;
    /**
     * `vector` and `mvPosition` are scratch objects reused by every `render` call, so no
     * per-sprite vectors are allocated.
     */
    private final Vector3 vector;
    private final Vector4 mvPosition;

    /**
     * Creates a sprite renderer.
     *
     * @param renderer The renderer used to render the sprite.
     */
    public SpriteRenderer(GLRenderer renderer) {
        this.geometry = new Geometry();
        this.vector = new Vector3();
        this.mvPosition = new Vector4();
        this.renderer = renderer;

        // A square of side 1 centred on the origin, ordered top-left, bottom-left, top-right,
        // bottom-right, so a four-vertex triangle strip covers it with two triangles.
        geometry.setVertices(
                -0.5f, 0.5f, 0,
                -0.5f, -0.5f, 0,
                0.5f, 0.5f, 0,
                0.5f, -0.5f, 0
        );
    }

    /**
     * Renders a sprite.
     *
     * @param scene  A scene.
     * @param camera The camera through which the sprite will be rendered.
     * @param sprite The sprite.
     */
    public void render(Scene scene, Camera camera, Sprite sprite) {
        SpriteMaterial material = (SpriteMaterial) sprite.getMaterial();
        renderer.state.setMaterial(material);

        Vector3 direction = sprite.getDirection();
        boolean useDirection = direction != null;
        // Whether a direction is used changes the compiled program, so switching it marks the
        // material for rebuilding.
        if (useDirection != material._useDirection) {
            material._useDirection = useDirection;
            material.setNeedsUpdate(true);
        }

        if (material._program == null || material.isNeedsUpdate()) {
            renderer.initMaterial(material, sprite);
        }

        SpriteMaterialUniforms materialUniforms = (SpriteMaterialUniforms) material._program.materialUniforms;

        // Projection and fog uniforms are sent only when the program changes. Consecutive sprites
        // sharing a program reuse what was uploaded before, and the texture-unit bookkeeping is
        // reset for the new program.
        if (renderer.currentProgram != material._program) {
            renderer.currentProgram = material._program;
            renderer.textures.clear();
            renderer.currentProgram.use();
            GLES20.glUniformMatrix4fv(materialUniforms.projectionMatrixId, 1, false, camera.projectionMatrix, 0);
            if (materialUniforms.useFogUniforms) {
                renderer.setFogUniforms(scene, materialUniforms);
            }
        }

        // `tmpMatrix` now holds the model-view matrix; the fixed-size branch below reuses it.
        Matrix4.multiplyMatrices(renderer.tmpMatrix, camera.inverseMatrix, sprite.matrix);
        GLES20.glUniformMatrix4fv(materialUniforms.modelViewMatrixId, 1, false, renderer.tmpMatrix, 0);
        materialUniforms.assign(renderer, sprite, material);

        // Column lengths of the model matrix give its scale per axis; for example, a first column
        // of (2,0,0) gives 2.
        float modelScaleX = vector.setFromMatrixColumn(sprite.matrix, 0).length();
        float modelScaleY = vector.setFromMatrixColumn(sprite.matrix, 1).length();

        // Calculate the world scale.
        sprite._scaleX = sprite.getWidth() * modelScaleX;
        // For example, width 3 with model scale 2 gives `_scaleX` 6.
        sprite._scaleY = sprite.getHeight() * modelScaleY;

        // Correct world scale for when the sprite is rendered at a fixed pixel size.
        if (sprite.isFixedSize()) {
            float oldScaleX = sprite._scaleX;
            if (camera instanceof PerspectiveCamera) {
                // The length of the sprite origin in view space is divided by the world scale; for
                // example, length 10 and `_scaleX` 5 give 2.
                sprite._scaleX = mvPosition.set(0, 0, 0, 1).applyMatrix4(renderer.tmpMatrix).length() / sprite._scaleX;
            } else if (camera instanceof OrthographicCamera) {
                sprite._scaleX /= camera.getZoom();
            }
            // Y is scaled by the same ratio as X to keep the aspect: if X goes from 6 to 2, a
            // `_scaleY` of 9 becomes 3.
            sprite._scaleY *= sprite._scaleX / oldScaleX;
        }

        if (useDirection) {
            vector.setFromMatrixPosition(camera.matrix).sub(sprite.position).normalize();
            GLES20.glUniform3f(materialUniforms.cameraDirectionId, vector.x, vector.y, vector.z);
            GLES20.glUniform3f(materialUniforms.directionId, direction.x, direction.y, direction.z);
            // Model scale is divided back out here; for example, `_scaleX` 6 with `modelScaleX` 2
            // sends 3.
            GLES20.glUniform3f(materialUniforms.scaleRotationId,
                    sprite._scaleX / modelScaleX, sprite._scaleY / modelScaleY, material.getRotation());
        } else {
            GLES20.glUniform3f(materialUniforms.scaleRotationId, sprite._scaleX, sprite._scaleY, material.getRotation());
        }

        // Uniform transformation for the texture.
        if (material.getTexture() != null) {
            Texture texture = material.getTexture();
            GLTextures.bindTexture(texture, renderer.textures.setTextureUnit(materialUniforms.mapId, "map"));
            GLES20.glUniform4f(materialUniforms.uvOffsetScaleId, texture.offset.x, texture.offset.y, texture.scale.x, texture.scale.y);
            Material.TextureCombine textureCombine = material.getTextureCombine();
            // The enum ordinal is sent as the value, so reordering `TextureCombine` changes what
            // the shader receives.
            if (textureCombine != Material.TextureCombine.MULTIPLY) {
                GLES20.glUniform1i(materialUniforms.textureCombineId, textureCombine.ordinal());
            }
        }

        if (renderer.isUpdateVertexAttributes(geometry)) {
            renderer.state.initAttributes();
            renderer.currentProgram.materialAttributes.assign(renderer, geometry, material);
            renderer.state.disableUnusedAttributes();
        }

        // Draws the four quad vertices as one triangle strip.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public void onDestroy() {
        // Only the quad geometry is released; the renderer is not destroyed here.
        geometry.onDestroy();
    }
}
