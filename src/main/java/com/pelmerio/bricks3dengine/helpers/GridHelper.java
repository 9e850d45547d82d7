package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.math.Box2;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.ArrayList;
import java.util.List;

/**
 * Static factories for grid helpers, plus functions that snap points to a grid.
 */
public abstract class GridHelper {

    /**
     * Cria um objeto helper baseado em um plano horizontal (plano XZ) com as opções padrão.
     */
    public static Object3D create(int size, int divisions) {
        return create(size, divisions, new Options());
    }

    /**
     * Cria um objeto helper baseado em um plano horizontal (plano XZ)
     *
     * @param size        Tamanho da grade.
     * @param divisions   Número de divisões ao longo de cada eixo.
     * @param parameters  Parâmetros da grade.
     */
    public static Object3D create(int size, int divisions, Options parameters) {
        ArrayList<Vector3> lines = new ArrayList<>();
        ArrayList<Vector3> centerLines = new ArrayList<>();

        // Integer division. With an even divisions the center index lands on k = 0; divisions 4
        // gives index 2.
        final int centerLine = divisions / 2;
        // Lines span from -size to size, hence 2 * size / divisions: size 10 and divisions 4 give
        // step 5.
        final float step = 2f * size / divisions;

        float k = -size;
        // Each step adds one line parallel to X at z = k and one parallel to Z at x = k.
        for (int i = 0; i <= divisions; i++, k += step) {
            // The center pair goes into its own Line so it can use the center color and width.
            ArrayList<Vector3> target = (i == centerLine) ? centerLines : lines;

            target.add(new Vector3(-size, 0f, k));
            target.add(new Vector3(size, 0f, k));
            target.add(new Vector3(k, 0f, -size));
            target.add(new Vector3(k, 0f, size));
        }

        Object3D helper = new Object3D();
        helper.setName("GridHelper");
        helper.addChild(new Line(lines, new LineMaterial(parameters.lineColor, parameters.lineWidth)));
        helper.addChild(new Line(centerLines, new LineMaterial(parameters.centerLineColor, parameters.centerLineWidth)));
        return helper;
    }

    /**
     * Faz um vetor aderir a uma grade de passo especificado e origem padrão.
     */
    public static void snapToGrid(Vector3 vector, Vector3 step) {
        snapToGrid(vector, step, Vector3.zero);
    }

    /**
     * Faz um vetor aderir a uma grade de passo e origem da origem especificada.
     */
    public static void snapToGrid(Vector3 vector, Vector3 step, Vector3 origin) {
        vector.x = snapToGrid(vector.x, step.x, origin.x);
        vector.y = snapToGrid(vector.y, step.y, origin.y);
        vector.z = snapToGrid(vector.z, step.z, origin.z);
    }

    /**
     * Faz um vetor aderir a uma grade de passo e origem da origem especificada.
     */
    public static void snapToGrid(Vector3 vector, float step, Vector3 origin) {
        vector.x = snapToGrid(vector.x, step, origin.x);
        vector.y = snapToGrid(vector.y, step, origin.y);
        vector.z = snapToGrid(vector.z, step, origin.z);
    }

    /**
     * Faz uma coordenada aderir a uma grade de passo especificado e origem padrão.
     */
    public static float snapToGrid(float coordinate, float step) {
        return snapToGrid(coordinate, step, 0f);
    }

    /**
     * Faz uma coordenada aderir a uma grade de passo e origem específicos.
     */
    public static float snapToGrid(float coordinate, float step, float origin) {
        // Taking the floor and adding half a step puts the result in the middle of its cell: 2.3
        // with step 1 gives 2.5, and -0.3 gives -0.5. step must be nonzero.
        float result = (float) (Math.floor(coordinate / step) * step + (step / 2f));
        // A positive origin that is an exact multiple of 2 * step shifts the result back half a
        // step onto a grid line; origin 4 with step 1 turns 2.5 into 2.0. Any other origin is
        // ignored.
        if (origin > 0f) {
            result -= (origin % (step * 2f)) != 0f ? 0f : step / 2f;
        }
        return result;
    }

    /**
     * Faz um vetor aderir a uma grade relativa a uma direção específica.
     */
    public static void snapToGrid(Vector3 vector, Vector3 direction, float step) {
        // Rotates into the direction's frame, rounds x and y there, keeps the third component and
        // rotates back.
        Quaternion quaternion = new Quaternion().lookAt(direction);
        Quaternion quaternionInv = quaternion.clone().inverse();

        Vector3 vector2d = vector.clone();
        vector2d.applyQuaternion(quaternionInv);
        vector2d.x = Mathf.roundTo(vector2d.x, step);
        vector2d.y = Mathf.roundTo(vector2d.y, step);
        vector2d.applyQuaternion(quaternion);
        vector.copy(vector2d);
    }

    /**
     * Cria um objeto de grade sobre um plano específico com as opções padrão.
     */
    public static Object3D create(Vector3 origin, Vector3 direction, int size, List<Object3D> targets) {
        return create(origin, direction, size, targets, new Options());
    }

    /**
     * Cria um objeto de grade sobre um plano específico, dimensionado pelas faces de targets
     * que estão sobre esse plano.
     *
     * @param direction  Define o ângulo da grade.
     * @param size       Espaçamento entre as linhas da grade.
     * @param targets    As superfícies usadas para dimensionar a grade.
     * @param parameters Parâmetros da grade.
     */
    public static Object3D create(Vector3 origin, Vector3 direction, int size, List<Object3D> targets, Options parameters) {
        // A triangle counts only when its midpoint lies within 0.01 of this plane and its normal
        // is almost equal to direction.
        final Plane plane = new Plane(direction, origin);
        Quaternion quaternion = new Quaternion().lookAt(direction);
        Quaternion quaternionInv = quaternion.clone().inverse();
        Triangle triangle = new Triangle();
        Box2 box2 = new Box2();
        Box3 box3 = new Box3();
        Geometry geometry;
        Object3D tempObject = new Object3D();

        for (Object3D object : targets) {
            if (object instanceof InstancedMesh) {
                InstancedMesh instancedMesh = (InstancedMesh) object;
                InstancedGeometry instancedGeometry = (InstancedGeometry) instancedMesh.getGeometry();
                geometry = instancedGeometry.getBaseGeometry();

                for (int i = 0, len = instancedMesh.getSubMeshCount(); i < len; i++) {
                    // deslocamentos de posição, rotação e escala em cada transformação
                    tempObject.position.fromArrayBuffer(instancedGeometry.transforms, i, 0);
                    tempObject.quaternion.fromArrayBuffer(instancedGeometry.transforms, i, 4);
                    tempObject.scale.fromArrayBuffer(instancedGeometry.transforms, i, 8);
                    tempObject.updateMatrix();

                    // getVerticesAt overwrites the triangle's vertices on each pass, so the
                    // in-place changes below only touch scratch data.
                    for (Integer index : geometry) {
                        geometry.getVerticesAt(index, triangle.vA, triangle.vB, triangle.vC);
                        triangle.applyMatrix4(tempObject.matrix);
                        if (Math.abs(plane.distanceToPoint(triangle.midpoint())) <= 0.01f && triangle.computeNormal().isAlmostEquals(direction)) {
                            for (byte i1 = 0; i1 < 3; i1++) {
                                Vector3 vertex = triangle.get(i1);
                                // box3 must be expanded before the vertex is rotated: it collects
                                // world coordinates, while box2 collects the in-plane x and y.
                                box3.expand(vertex);
                                vertex.applyQuaternion(quaternionInv);
                                box2.expand(vertex.x, vertex.y);
                            }
                        }
                    }
                }
            } else if (object instanceof Mesh) {
                // The matrix is refreshed first so the faces are tested in current world space.
                object.updateMatrix();
                geometry = object.getGeometry();

                for (Integer index : geometry) {
                    geometry.getVerticesAt(index, triangle.vA, triangle.vB, triangle.vC);
                    triangle.applyMatrix4(object.matrix);
                    if (Math.abs(plane.distanceToPoint(triangle.midpoint())) < 0.01f && triangle.computeNormal().isAlmostEquals(direction)) {
                        for (byte i1 = 0; i1 < 3; i1++) {
                            Vector3 vertex = triangle.get(i1);
                            box3.expand(vertex);
                            vertex.applyQuaternion(quaternionInv);
                            box2.expand(vertex.x, vertex.y);
                        }
                    }
                }
            }
        }

        // Half extents in the plane, rounded to a multiple of size and truncated to int.
        int width = (int) Mathf.roundTo(box2.getWidth() / 2, size);
        int height = (int) Mathf.roundTo(box2.getHeight() / 2, size);

        ArrayList<Vector3> lines = new ArrayList<>();
        ArrayList<Vector3> centerLines = new ArrayList<>();
        // Lines are built in the local XY plane at z = 0; the helper's quaternion turns that plane
        // to face direction.
        for (int y = -width; y <= width; y += size) {
            for (int x = -height; x <= height; x += size) {
                ArrayList<Vector3> target = (x == 0 && y == 0) ? centerLines : lines;

                target.add(new Vector3(-width, x, 0));
                target.add(new Vector3(width, x, 0));
                target.add(new Vector3(y, -height, 0));
                target.add(new Vector3(y, height, 0));
            }
        }

        Object3D helper = new Object3D();
        helper.setName("GridHelper");
        helper.addChild(new Line(lines, new LineMaterial(parameters.lineColor, parameters.lineWidth)));
        helper.addChild(new Line(centerLines, new LineMaterial(parameters.centerLineColor, parameters.centerLineWidth)));

        // Ajusta a posição da grade para que fique centrada e alinhada ao objeto alvo.
        box3.getCenter(helper.position).applyQuaternion(quaternionInv);
        // Only the in-plane components are snapped to size; the component along direction stays on
        // the faces' plane.
        helper.position.x = Mathf.roundTo(helper.position.x, size);
        helper.position.y = Mathf.roundTo(helper.position.y, size);
        helper.position.applyQuaternion(quaternion);
        helper.quaternion.lookAt(direction);

        return helper;
    }

    /**
     * Opções para os objetos da grade. Use para alterar a aparência.
     */
    public static class Options {

        public int lineColor = 0x898989;
        public int centerLineColor = 0x404040;
        public float lineWidth = 1f;
        public float centerLineWidth = 1f;
    }

}
