/*
 * Builds a named marker from a name string and a list of floats. The name's prefix can carry group
 * numbers and a parent index; the rest becomes the marker name. Exactly six floats form a line
 * segment, and any other count is kept as raw vertices. Direction, center and radius are computed
 * from whichever of the two is present. Markers sort by first group when both have groups, and
 * otherwise by name.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Line3;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;

public class Marker implements Comparable<Marker> {

    /*
    Name format: Marker<number>[groups]{parent-index}-name

    example:
    Marker2[0]{0}-Gun
        Marker = identifier (required)
        2 = number (optional)
        [0] = groups (optional)
        {0} = parent-index (optional)
        - (required)
        Gun: marker-name
    * */

    public final byte[] groups;
    /**
     * -1 when the name has no braces.
     */
    public final byte parentIndex;
    public final String name;
    public final Line3 line;
    public final float[] vertices;

    /**
     * -1 means no bone is bound; the animation loops skip such markers.
     */
    public byte boneIndex = -1;

    public Marker(String name, FloatList vertices) {
        if (name != null) {
            // Both brackets must be present; a non-numeric entry makes Byte.parseByte throw
            // NumberFormatException.
            groups = name.contains("[") && name.contains("]") ? parseGroups(name) : null;
            parentIndex = name.contains("{") && name.contains("}") ? parseParentIndex(name) : -1;

            // Strip the prefix up to and including the first '-'.
            this.name = name.replaceFirst("Marker[0-9]*(\\[[0-9,]+\\])?(\\{[0-9]+\\})?\\-", "");
        } else {
            groups = null;
            parentIndex = -1;
            this.name = "";
        }

        // Exactly six floats form one segment; any other count, such as nine for a triangle, is
        // kept as an array.
        if (vertices.size() == 6) {
            this.line = new Line3();
            this.line.start.set(vertices.get(0), vertices.get(1), vertices.get(2));
            this.line.end.set(vertices.get(3), vertices.get(4), vertices.get(5));
            this.vertices = null;
        } else {
            this.line = null;
            this.vertices = vertices.toArray();
        }
    }

    public Vector3 getDirection(Vector3 result) {
        if (line != null) {
            return line.getDirection(result);
        } else {
            // The direction is the normal of the first three points, so at least nine floats are
            // needed.
            Vector3 p0 = new Vector3().fromArray(vertices, 0);
            Vector3 p1 = new Vector3().fromArray(vertices, 3);
            Vector3 p2 = new Vector3().fromArray(vertices, 6);
            Triangle.computeNormal(p0, p1, p2, result);
            return result;
        }
    }

    public Vector3 getDirection() {
        return getDirection(new Vector3());
    }

    public Vector3 getCenter(Vector3 result) {
        if (line != null) {
            return line.getCenter(result);
        } else {
            // The center is that of the bounding box of all vertices.
            Box3 box = new Box3().setFromArray(vertices);
            return box.getCenter(result);
        }
    }

    public Vector3 getCenter() {
        return getCenter(new Vector3());
    }

    public float getRadius() {
        if (line != null) {
            // A segment of length 4 gives radius 2.
            return line.getSize() * 0.5f;
        } else {
            Box3 box = new Box3().setFromArray(vertices);
            return box.getRadius();
        }
    }

    private static byte[] parseGroups(String name) {
        int indexStart = name.indexOf("[");
        int indexEnd = name.indexOf("]");

        // Uses the first '[' and first ']'; "[0,1]" yields {0, 1}.
        String[] groupsString = name.substring(indexStart + 1, indexEnd).split(",");
        byte[] groups = new byte[groupsString.length];
        for (int i = 0, l = groups.length; i < l; i++) {
            groups[i] = Byte.parseByte(groupsString[i]);
        }

        return groups;
    }

    private static byte parseParentIndex(String name) {
        int indexStart = name.indexOf("{");
        int indexEnd = name.indexOf("}");

        String parentIndex = name.substring(indexStart + 1, indexEnd);
        return Byte.parseByte(parentIndex);
    }

    @Override
    public int compareTo(Marker o) {
        // Only the first group is compared. If either marker lacks groups, the stripped names are
        // compared instead.
        if (groups != null && o.groups != null) {
            return Byte.compare(groups[0], o.groups[0]);
        } else {
            return name.compareTo(o.name);
        }
    }
}
