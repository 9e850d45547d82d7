/*
 * Draws a material on a large sphere seen from inside, centred on the viewer, as a backdrop. init
 * builds a private perspective camera and the sphere mesh. Each render copies the scene camera's
 * projection and only its rotation into that private camera, so the sphere turns with the view but
 * never moves away from it. setMaterial drops the mesh and camera and clears the initialized flag,
 * so the next render rebuilds them; init builds nothing while the material is null.
 */
package com.pelmerio.bricks3dengine.scene;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class MaterialBackground extends Background {
    /**
     * Radius of the unit sphere after scaling. The projection is copied from the scene camera, so
     * the sphere is only visible if this radius lies within that camera's clipping range.
     */
    protected float size = 1000f;
    protected Object3D object;
    protected Camera camera;
    private Material material;

    public MaterialBackground() {
    }

    public MaterialBackground(Material material) {
        this.material = material;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public Material getMaterial() {
        return material;
    }

    public synchronized void setMaterial(Material material) {
        this.material = material;

        this.object = null;
        this.camera = null;
        this.initialized = false;
    }

    /**
     * Copying only the rotation leaves the translation at zero, so the sphere stays around the
     * eye. The inverse is recomputed so it matches the new matrix.
     */
    protected void updateCameraMatrix(Camera camera) {
        Matrix4.copy(camera.projectionMatrix, this.camera.projectionMatrix);
        Matrix4.extractRotation(this.camera.matrix, camera.matrix);
        Matrix4.inverse(this.camera.inverseMatrix, this.camera.matrix);
    }

    @Override
    protected synchronized void init() {
        if (material != null) {
            this.camera = new PerspectiveCamera();

            Geometry geometry = new SphereGeometry(1f, 32, 64);
            geometry.normals.clear();

            // Culling front faces keeps the inside of the sphere, which the camera sees from the
            // centre. With depth test and depth write off, the backdrop never hides scene geometry
            // drawn after it.
            material.setFaceCulling(Material.FaceCulling.FRONT);
            material.setDepthTest(false);
            material.setDepthWrite(false);

            this.object = new Mesh(geometry, this.material);
        }
        super.init();
    }

    @Override
    public synchronized void render(GLRenderer renderer, Scene scene, Camera camera) {
        super.render(renderer, scene, camera);

        if (material != null) {
            // Scale and matrix are applied again every frame, so setSize takes effect without
            // rebuilding the mesh.
            object.scale.set(this.size);
            object.updateMatrix();
            updateCameraMatrix(camera);

            renderer.renderObject(scene, this.camera, object, material);
        }
    }

    @Override
    public void onDestroy() {
        // Only the sphere's geometry and the material are released; the object and camera fields
        // keep their references.
        Object3D object = this.object;
        if (object != null) {
            object.getGeometry().onDestroy();
        }
        Material material = this.material;
        if (material != null) {
            material.onDestroy();
        }
    }
}
