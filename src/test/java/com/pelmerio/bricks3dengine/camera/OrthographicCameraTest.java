package com.pelmerio.bricks3dengine.camera;

import static org.junit.Assert.assertEquals;

import com.pelmerio.bricks3dengine.math.Vector3;

import org.junit.Test;

public class OrthographicCameraTest {

    /**
     * Projects a clone, so the given point is left unchanged between calls.
     */
    private static void assertProjects(OrthographicCamera camera, Vector3 point, float x, float y, float z) {
        Vector3 projected = point.clone().project(camera);
        assertEquals(x, projected.x, 1e-5f);
        assertEquals(y, projected.y, 1e-5f);
        assertEquals(z, projected.z, 1e-5f);
    }

    // The view box maps to [-1, 1] on each axis, near to -1 and far to 1, whatever the distance;
    // it moves with the camera and shrinks around its center by the zoom.
    @Test
    public void projectsTheViewBoxOntoTheClipCube() {
        OrthographicCamera camera = new OrthographicCamera(-4, 4, 2, -2, 1, 11);
        camera.updateMatrix();
        // The box's right, bottom and near corner lands on x 1, y -1, z -1.
        assertProjects(camera, new Vector3(4, -2, -1), 1, -1, -1);
        // x -2 is halfway to the left edge -4, giving -0.5; z -11 is the far plane, giving 1.
        assertProjects(camera, new Vector3(-2, 1, -11), -0.5f, 0.5f, 1);
        // z -6 is midway between near 1 and far 11, so depth 0.
        assertProjects(camera, new Vector3(0, 0, -6), 0, 0, 0);

        // The camera moves to x 4, so x 4 becomes the centre of the view.
        camera.position.set(4, 0, 0);
        camera.updateMatrix();
        assertProjects(camera, new Vector3(4, -2, -1), 0, -1, -1);

        // Zoom 2 halves the box to x -2..2 and y -1..1 around the camera at x 4, so (6, 1) is the
        // corner and z -6 is still depth 0.
        camera.setZoom(2);
        camera.updateProjectionMatrix();
        camera.updateMatrix();
        assertProjects(camera, new Vector3(6, 1, -6), 1, 1, 0);
    }
}
