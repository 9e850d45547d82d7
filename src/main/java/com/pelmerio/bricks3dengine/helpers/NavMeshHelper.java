/*
 * Turns a navigation mesh into a debug object: a translucent mesh with one random colour per
 * region, plus a child line tracing every region's border edges. Vertices and group entries are
 * added in step, one region index per vertex, so each triangle's group points at its region's slot
 * in the colour array.
 */
package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.ai.navmesh.HalfEdge;
import com.pelmerio.bricks3dengine.ai.navmesh.NavMesh;
import com.pelmerio.bricks3dengine.ai.navmesh.Region;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.ArrayList;

public class NavMeshHelper {
    public static Object3D create(NavMesh navMesh) {
        final FloatList vertices = new FloatList();
        final FloatList groups = new FloatList();
        final ArrayList<Region> regions = navMesh.getRegions();
        final int[] colors = new int[regions.size()];

        for (Region region : regions) {
            // region.index doubles as the array slot, so indices must lie from 0 to regions.size()
            // - 1; the colours differ on every call.
            colors[region.index] = ColorUtils.randomColor();
            final ArrayList<Vector3> triangles = region.triangulate();
            // triangulate returns three vertices per triangle, so the loop steps by 3 and the list
            // size must be a multiple of 3.
            for (int i = 0; i < triangles.size(); i += 3) {
                final Vector3 a = triangles.get(i);
                final Vector3 b = triangles.get(i + 1);
                final Vector3 c = triangles.get(i + 2);
                vertices.add(a.x, a.y, a.z);
                vertices.add(b.x, b.y, b.z);
                vertices.add(c.x, c.y, c.z);
                groups.add(region.index);
                groups.add(region.index);
                groups.add(region.index);
            }
        }

        final Geometry geometry = new Geometry();
        geometry.setVertices(vertices.toArray());
        geometry.setGroups(groups.toArray());

        final MeshMaterial material = new MeshMaterial();
        material.setColors(colors);
        material.setOpacity(0.4f);

        final ArrayList<Vector3> vertices1 = new ArrayList<>();
        for (Region region : regions) {
            // Each border edge contributes its head and tail as one consecutive pair of points.
            for (HalfEdge edge : region.getBorderEdges()) {
                vertices1.add(edge.head());
                vertices1.add(edge.tail());
            }
        }

        final Object3D object = new Mesh(geometry, material);
        object.addChild(new Line(vertices1, new LineMaterial(0x212121, 2)));

        return object;
    }
}
