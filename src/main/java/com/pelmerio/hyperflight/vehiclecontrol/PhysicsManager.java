/*
 * Builds and owns the physics World for a stage, together with the static bodies around it. The
 * constructor sets up the world. setupStage then adds a heightfield terrain body and bodies for
 * chosen container children, and through createWalls it adds a water plane and five wall planes,
 * each backed by a mesh in the stage container. getWheelShape caches polyhedron wheel shapes by
 * their dimensions, so wheels of the same size share one shape. destroy releases the wall texture
 * and geometry, clears the world's bodies and removes the wall meshes, so it relies on setupStage
 * having run first.
 */
package com.pelmerio.hyperflight.vehiclecontrol;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.CameraFadeMaterial;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.HeightfieldShape;
import com.pelmerio.bricks3dphysics.shapes.PlaneShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;

/**
 * Manages vehicle physics and shape factory.
 */
public class PhysicsManager {
    /**
     * Scale factor used by vehicle control for sizes, speeds and gravity. With a value of 64,
     * INV_SCALE is 0.015625.
     */
    public static final short SCALE = 64;
    /**
     * After createWalls clears each wall body's layer set, this is the only layer the body keeps.
     */
    public static final byte LAYER_WALL = 1;
    public static final float INV_SCALE = 1f / SCALE;
    public final World world;
    public final ArrayAssoc<Shape> cachedShapes = new ArrayAssoc<>();
    /**
     * Five slots, one for each direction in createWalls: left, right, back, forward and up.
     */
    private final Mesh[] wallMeshes = new Mesh[5];
    protected final Body[] wallBodies = new Body[5];
    protected Body waterBody;
    private PlaneGeometry wallGeometry;
    private CameraFadeMaterial wallMaterial;

    public PhysicsManager() {
        world = new World();
        world.setSleepSpeedLimit(6f);
        // With SCALE at 64, this is -640 along Y.
        world.setGravity(0f, -10 * SCALE, 0f);
        world.broadphase.tree.setFattenFactor(8f);
    }

    /**
     * Set the physical structures of the stage.
     *
     * @param stageManager the stage manager.
     */
    public void setupStage(StageManager stageManager) {
        // Terrain
        HeightfieldShape heightfieldShape = new HeightfieldShape(stageManager.getHeightMap(), StageManager.TERRAIN_ELEMENT_SIZE);
        Body terrainBody = new Body();
        terrainBody.addShape(heightfieldShape);
        world.addBody(terrainBody);
        // Trees and raw geometry
        for (int i = 0; i < stageManager.container.getChildCount(); i++) {
            Object3D object3D = stageManager.container.getChildAt(i);
            String name = object3D.getName();
            Geometry geometry = object3D.getGeometry();
            Shape shape = null;
            // Only children whose names start with these prefixes get a body; every other child is
            // left without physics.
            if (name.startsWith("Tree-")) {
                // The box takes the geometry's bounding-box size multiplied by the object's scale,
                // so a 2 by 10 by 2 box at scale 3 becomes 6 by 30 by 6.
                Vector3 size = geometry.getBoundingBox().getSize().multiply(object3D.scale);
                shape = new BoxShape(size.x, size.y, size.z);
            } else if (name.startsWith("RawGeometry-")) {
                shape = new TrimeshShape(object3D.getGeometry());
            }
            if (shape != null) {
                Body body = new Body();
                // Given zero mass, like the water and wall bodies.
                body.setMass(0f);
                body.addShape(shape);
                body.setVisualObject(object3D);
                world.addBody(body);
            }
        }
        createWalls(stageManager);
    }

    /**
     * Get the wheel shape of the given dimensions. If it is not cached, it will be created.
     */
    public PolyhedronShape getWheelShape(int wheelRadius, int wheelWidth, int subDivisions) {
        // The key is built from the three ints, so radius 32, width 16 and 12 subdivisions give
        // WheelShape-32-16-12. Changing any one of them produces a separate cached shape.
        String id = "WheelShape-" + wheelRadius + "-" + wheelWidth + "-" + subDivisions;
        if (!cachedShapes.containsKey(id)) {
            CylinderGeometry cylinder = new CylinderGeometry(wheelRadius, wheelRadius, wheelWidth, subDivisions);
            // The cylinder is turned a quarter turn about Z before the shape is built, so the
            // cached shape keeps that rotation.
            cylinder.rotateZ((float) -Math.PI / 2f);
            cachedShapes.put(id, new PolyhedronShape(cylinder));
        }
        return (PolyhedronShape) cachedShapes.get(id);
    }

    private void createWalls(StageManager stageManager) {
        // This one PlaneShape instance is shared by the water body and by all five wall bodies.
        PlaneShape planeShape = new PlaneShape();
        waterBody = new Body();
        waterBody.setMass(0f);
        waterBody.addShape(planeShape);
        waterBody.position.y = stageManager.getWaterHeight();
        // The water plane gets its height from the stage's water level and is rotated -90 degrees
        // about X.
        waterBody.quaternion.rotateX((float) -Math.PI / 2f);
        world.addBody(waterBody);
        wallGeometry = new PlaneGeometry(233216f, 233216f, 8, 8);
        Texture texture = DataTexture.createStripeTexture(12, 192, 0xff000000, 0xffffffff, true);
        texture.setWrapMode(WrapMode.REPEAT);
        texture.setFilter(Filter.NEAREST);
        texture.scale.set(455.5f);
        GLRenderer renderer = stageManager.activity.getRenderer();
        wallMaterial = new CameraFadeMaterial();
        // The fade distance is the cull distance of frustum 2, the same index each wall mesh uses
        // below.
        wallMaterial.setMaxDistance(renderer.getFrustumAt(2).getCullDistance());
        wallMaterial.setTexture(texture);
        wallMaterial.setOpacity(0.1f);
        wallMaterial.setFog(true);
        Vector3[] vec = new Vector3[]{Vector3.left, Vector3.right, Vector3.back, Vector3.forward, Vector3.up};
        for (int i = 0; i < vec.length; i++) {
            Mesh mesh = new Mesh(wallGeometry, wallMaterial);
            // Each mesh looks along the negated direction, toward the origin.
            mesh.quaternion.lookAt(vec[i].clone().negate());
            // Side walls sit 116608 from the origin, half the 233216 plane width, so neighbouring
            // side walls meet at their edges. The up wall sits at 50000.
            mesh.position.copy(vec[i]).multiply(vec[i] != Vector3.up ? 116608f : 50000f);
            mesh.setFrustumCulling(Object3D.FrustumCulling.BOUNDING_BOX);
            mesh.setRenderOrder(1);
            mesh.setCullDistanceIndex(2);
            wallMeshes[i] = mesh;
            stageManager.container.addChild(mesh);
            Body body = new Body();
            // Clearing first leaves LAYER_WALL as the only layer set on each wall body.
            body.layers.clear();
            body.layers.set(LAYER_WALL);
            body.setMass(0f);
            body.addShape(planeShape);
            body.setVisualObject(wallMeshes[i]);
            wallBodies[i] = body;
            world.addBody(body);
        }
    }

    protected void destroy() {
        wallMaterial.getTexture().onDestroy();
        wallGeometry.onDestroy();
        world.getBodies().clear();
        // This relies on createWalls having filled all five slots.
        for (Mesh mesh : wallMeshes) {
            mesh.remove();
        }
        wallMaterial = null;
        wallGeometry = null;
    }
}
