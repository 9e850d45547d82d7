/*
 * Builds a line-drawn gizmo for a light inside one container and keeps the gizmo aligned with the
 * light. create adds children according to the light's type, then calls update. update copies the
 * light's position and rotation into the container and, for a spot light, rescales child 0 as the
 * cone. update relies on create having run first, and each create call adds new children to the
 * same container.
 */
package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.IcosahedronGeometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.geometries.WireframeGeometry;
import com.pelmerio.bricks3dengine.lights.Light;
import com.pelmerio.bricks3dengine.lights.PointLight;
import com.pelmerio.bricks3dengine.lights.SpotLight;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;

public class LightHelper {
    private final Light light;
    private final Object3D container = new Object3D();

    private final Vector3 tmpVector = new Vector3();

    public LightHelper(Light light) {
        this.light = light;
    }

    /**
     * Point lights get a small wireframe sphere sized to 7.5% of the light's distance, plus a
     * faint icosahedron shell scaled by the distance. Lights that are neither point nor spot
     * lights leave the container empty.
     */
    public Object3D create() {
        light.updateMatrix();

        if (light instanceof PointLight) {
            final float distance = ((PointLight) light).getDistance();

            final SphereGeometry sphere = new SphereGeometry(0.075f * distance, 4, 2);
            final WireframeGeometry icosahedronWireframe = new WireframeGeometry(sphere);
            final Material icosahedronMaterial = new LineMaterial(light.getColor(), 1.0f);

            container.addChild(new Mesh(icosahedronWireframe, icosahedronMaterial));

            final WireframeGeometry wireframe = new WireframeGeometry(new IcosahedronGeometry(1.0f, 2));
            final Material wireframeMaterial = new LineMaterial(light.getColor(), 1.0f);
            wireframeMaterial.setOpacity(0.05f);

            final Mesh shell = new Mesh(wireframe, wireframeMaterial);
            shell.scale.set(distance);

            container.addChild(shell);
        } else if (light instanceof SpotLight) {
            // A unit circle at z = 1 as 32 segments, each stored as two endpoints of three floats,
            // for 192 floats; the last segment ends at angle 2π, closing the ring.
            final float[] array3D = new float[32 * 2 * 3];

            int index = 0;
            for (float i = 0; i < 32; i++) {
                final float a1 = (i / 32) * (float) Math.PI * 2;
                final float a2 = ((i + 1) / 32) * (float) Math.PI * 2;

                array3D[index] = (float) Math.cos(a1);
                array3D[index + 1] = (float) Math.sin(a1);
                array3D[index + 2] = 1;

                array3D[index + 3] = (float) Math.cos(a2);
                array3D[index + 4] = (float) Math.sin(a2);
                array3D[index + 5] = 1;

                index += 6;
            }

            final Geometry geometry = new Geometry();
            // Five spokes run from the apex at the origin to the centre and to four rim points of
            // the unit circle at z = 1, followed by the ring. The cone therefore has radius 1 at
            // depth 1 until update scales it.
            geometry.setVertices(ArrayUtils.addAll(new float[]{
                    0, 0, 0, 0, 0, 1,
                    0, 0, 0, 1, 0, 1,
                    0, 0, 0, -1, 0, 1,
                    0, 0, 0, 0, 1, 1,
                    0, 0, 0, 0, -1, 1,
            }, array3D));

            final LineMaterial geometryMaterial = new LineMaterial(light.getColor(), 1);

            container.addChild(new Line(geometry, geometryMaterial));
        }

        update();

        return container;
    }

    public void update() {
        container.position.setFromMatrixPosition(light.matrix);
        container.quaternion.setFromRotationMatrix(light.matrix);

        if (light instanceof SpotLight) {
            final SpotLight spotLight = (SpotLight) light;

            // A distance of zero or less is drawn as length 1000. The width is the base radius at
            // that length, so an angle of π/4 gives a width of 1000 for a length of 1000.
            final float coneLength = spotLight.getDistance() > 0 ? spotLight.getDistance() : 1000;
            final float coneWidth = (float) (coneLength * Math.tan(spotLight.getAngle()));

            final Object3D cone = container.getChildAt(0);

            cone.scale.set(coneWidth, coneWidth, coneLength);

            // Aims the cone at the light's position mirrored through the origin.
            tmpVector.setFromMatrixPosition(light.matrix).negate();
            cone.lookAt(tmpVector);
        }
    }
}
