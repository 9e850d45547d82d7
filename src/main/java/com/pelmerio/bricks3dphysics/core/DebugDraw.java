/*
 * Static helpers that draw physics objects into a scene as outlines. Each helper looks up a scene
 * child by a fixed name, creates it on the first call, and on later calls only moves it or
 * replaces its vertices. Names come from the shape child id or from the identity hash of the wheel
 * or rotor. Pooled vectors are borrowed and returned within each call.
 */
package com.pelmerio.bricks3dphysics.core;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.geometries.WireframeGeometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.MainRotor;
import com.pelmerio.bricks3dphysics.objects.VehicleWheel;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

/**
 * Draws physics objects into a scene as lines, for debugging. Each object keeps one named scene child that
 * the next call updates.
 */
public abstract class DebugDraw {

    private static final int COLOR = 0x00FF00;
    private static final int CIRCLE_SEGMENTS = 16;

    /**
     * A half transparent material with a color of its own for each id.
     */
    public static Material createMaterial(int id) {
        // The hue steps 137.5 degrees per id: ids 0, 1, 2 and 3 get hues 0, 137.5, 275 and 52.5,
        // so consecutive ids get well separated colors.
        MeshMaterial material = new MeshMaterial(Color.HSVToColor(new float[]{(id * 137.5f) % 360, 0.75f, 1}));
        return material.setOpacity(0.5f).setTransparent(true);
    }

    /**
     * Draws the wireframe of a shape of the body at its present place.
     */
    public static void drawShape(Scene scene, Body body, ShapeChild shapeChild) {
        String name = "DebugDraw-Shape-" + shapeChild.id;
        Object3D mesh = scene.getChildByName(name);
        // The wireframe is built from the shape only here; later calls reuse it and only set its
        // pose.
        if (mesh == null) {
            mesh = new Mesh(new WireframeGeometry(shapeChild.shape.toGeometry()), new LineMaterial(COLOR, 1));
            mesh.setName(name);
            scene.addChild(mesh);
        }
        // World pose of the child: the body rotation times the child's local rotation, and the
        // local offset carried through the body's position and rotation.
        body.quaternion.multiply(shapeChild.quaternion, mesh.quaternion);
        shapeChild.position.transform(body.position, body.quaternion, mesh.position);
    }

    /**
     * Draws the suspension ray of the wheel, down to the ground point when it touches the ground.
     */
    public static void drawWheel(Scene scene, VehicleWheel wheel) {
        Vector3 end = Vector3Pool.get();
        if (wheel.isOnGround()) {
            end.copy(wheel.raycastHit.point);
        } else {
            // Off the ground, the line runs down the chassis-rotated up axis for 1.09375 radii, so
            // radius 0.4 gives a length of 0.4375.
            end.copy(wheel.getUpAxis()).applyQuaternion(wheel.getChassisBody().quaternion)
                    .multiply(-(wheel.getRadius() + wheel.getRadius() * 0.09375f)).add(wheel.position);
        }
        setLine(scene, "DebugDraw-Wheel-" + System.identityHashCode(wheel), new float[]{
                wheel.position.x, wheel.position.y, wheel.position.z, end.x, end.y, end.z});
        // The end coordinates are already copied into the array, so the vector can go back to the
        // pool.
        Vector3Pool.free(end);
    }

    /**
     * Draws the rotor disc and the swashplate normal at the rotor hub.
     */
    public static void drawMainRotor(Scene scene, MainRotor mainRotor) {
        Body body = mainRotor.getVehicleBody();
        Vector3 hub = Vector3Pool.get();
        Vector3 normal = Vector3Pool.get();
        Vector3 u = Vector3Pool.get();
        Vector3 v = Vector3Pool.get();
        Vector3 point = Vector3Pool.get();
        float radius = mainRotor.getBladeSize();

        mainRotor.localPosition.transform(body.position, body.quaternion, hub);
        normal.copy(mainRotor.swashplateNormal).applyQuaternion(body.quaternion).normalize();
        // The helper axis is up unless the normal is nearly vertical, which keeps the cross
        // product away from zero; u and v then span the disc plane at right angles.
        u.crossVectors(normal, Math.abs(normal.y) < 0.9f ? Vector3.up : Vector3.right).normalize();
        v.crossVectors(normal, u);

        // Seventeen segments of two points each: the hub-to-normal stroke plus sixteen circle
        // edges, 102 floats.
        float[] vertices = new float[(CIRCLE_SEGMENTS + 1) * 6];
        hub.toArray(vertices, 0);
        point.copy(hub).multiplyAdd(radius, normal).toArray(vertices, 3);
        for (int i = 0; i < CIRCLE_SEGMENTS * 2; i++) {
            // Integer division pairs the points: i = 0..31 gives steps 0, 1, 1, 2, 2, ... 15, 15,
            // 16. Each segment runs from one circle point to the next, and the last reaches angle
            // 2π, closing the circle.
            double angle = ((i + 1) / 2) * Math.PI * 2 / CIRCLE_SEGMENTS;
            point.copy(hub)
                    .multiplyAdd((float) Math.cos(angle) * radius, u)
                    .multiplyAdd((float) Math.sin(angle) * radius, v)
                    .toArray(vertices, 6 + i * 3);
        }
        setLine(scene, "DebugDraw-MainRotor-" + System.identityHashCode(mainRotor), vertices);

        Vector3Pool.free(hub).free(normal).free(u).free(v).free(point);
    }

    private static void setLine(Scene scene, String name, float[] vertices) {
        Object3D line = scene.getChildByName(name);
        if (line == null) {
            line = new Line(vertices, new LineMaterial(COLOR, 1));
            line.setName(name);
            scene.addChild(line);
        } else {
            line.getGeometry().setVertices(vertices);
        }
    }
}
