/*
 * Builds one combined path and, beside it, splits the drawing into sub-paths. Each moveTo starts a
 * new sub-path, and each later drawing call is sent both to that sub-path and to the combined
 * path, so both record the same geometry. toShapes then sorts the sub-paths by winding: clockwise
 * ones become solid Shapes and the others become holes, matched by winding order or, when that
 * disagrees, by point containment. Drawing calls made before the first moveTo go only to the
 * combined path, so toShapes never sees them.
 */
package com.pelmerio.bricks3dengine.extras.shape;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;

public class Shape extends Path {
    /**
     * One entry per moveTo, in drawing order. toShapes uses this order to pair holes with solids.
     */
    private final ArrayList<Path> subPaths = new ArrayList<>(0);
    /**
     * Holes attached directly. toShapes fills the holes of the new Shapes it creates, not this
     * list.
     */
    private ArrayList<Path> holes = new ArrayList<>(0);

    /**
     * The sub-path that receives drawing calls; it is null before the first moveTo and after
     * clear.
     */
    private Path currentPath;

    public Shape() {
        super();
    }

    protected Shape(@NonNull ArrayList<Curve> curves) {
        super(curves);
    }

    public Shape addHole(Path path) {
        holes.add(path);
        return this;
    }

    public ArrayList<Path> getHoles() {
        return holes;
    }

    /**
     * Stores the caller's list itself, so later changes to either one are seen by both.
     */
    public void setHoles(@NonNull ArrayList<? extends Path> holes) {
        this.holes = (ArrayList<Path>) holes;
    }

    @NonNull
    public ArrayList<ArrayList<Vector2>> getHolesPoints(int divisions) {
        ArrayList<ArrayList<Vector2>> holesPoints = new ArrayList<>();
        for (Path path : holes) {
            holesPoints.add(path.getPoints(divisions));
        }
        return holesPoints;
    }

    @NonNull
    public ArrayList<ArrayList<Vector2>> getHolesPoints() {
        return getHolesPoints(6);
    }

    @Override
    public Path moveTo(float x, float y) {
        // Each moveTo opens a new sub-path, so separate outlines are kept apart.
        currentPath = new Path();
        subPaths.add(currentPath);
        currentPath.moveTo(x, y);
        return super.moveTo(x, y);
    }

    @Override
    public Path lineTo(float x, float y) {
        if (currentPath != null) currentPath.lineTo(x, y);
        return super.lineTo(x, y);
    }

    @Override
    public Path bezierCurveTo(float cp1x, float cp1y, float cp2x, float cp2y, float x, float y) {
        if (currentPath != null) currentPath.bezierCurveTo(cp1x, cp1y, cp2x, cp2y, x, y);
        return super.bezierCurveTo(cp1x, cp1y, cp2x, cp2y, x, y);
    }

    @Override
    public Path quadraticCurveTo(float cpx, float cpy, float x, float y) {
        if (currentPath != null) currentPath.quadraticCurveTo(cpx, cpy, x, y);
        return super.quadraticCurveTo(cpx, cpy, x, y);
    }

    @Override
    public Path arcTo(float aX, float aY, float aX1, float aY1, float radius) {
        if (currentPath != null) currentPath.arcTo(aX, aY, aX1, aY1, radius);
        return super.arcTo(aX, aY, aX1, aY1, radius);
    }

    @Override
    public Path arc(float aX, float aY, float radius, float aStartAngle, float aEndAngle, boolean clockwise) {
        if (currentPath != null) currentPath.arc(aX, aY, radius, aStartAngle, aEndAngle, clockwise);
        return super.arc(aX, aY, radius, aStartAngle, aEndAngle, clockwise);
    }

    @Override
    public Path ellipse(float aX, float aY, float xRadius, float yRadius) {
        if (currentPath != null) currentPath.ellipse(aX, aY, xRadius, yRadius);
        return super.ellipse(aX, aY, xRadius, yRadius);
    }

    @Override
    public Path rect(float x, float y, float width, float height) {
        if (currentPath != null) currentPath.rect(x, y, width, height);
        return super.rect(x, y, width, height);
    }

    @Override
    public Path stroke(float origin_x, float origin_y, float width, float height, float stroke_width) {
        if (currentPath != null) currentPath.stroke(origin_x, origin_y, width, height, stroke_width);
        return super.stroke(origin_x, origin_y, width, height, stroke_width);
    }

    @Override
    public Path star(float origin_x, float origin_y, int spikes, float outer_radius, float inner_radius) {
        if (currentPath != null)
            currentPath.star(origin_x, origin_y, spikes, outer_radius, inner_radius);
        return super.star(origin_x, origin_y, spikes, outer_radius, inner_radius);
    }

    @Override
    public Path roundRect(float origin_x, float origin_y, float width, float height, float radius) {
        if (currentPath != null)
            currentPath.roundRect(origin_x, origin_y, width, height, radius);
        return super.roundRect(origin_x, origin_y, width, height, radius);
    }

    @Override
    public Path roundRect(float origin_x, float origin_y, float width, float height, float[] radius) {
        if (currentPath != null)
            currentPath.roundRect(origin_x, origin_y, width, height, radius);
        return super.roundRect(origin_x, origin_y, width, height, radius);
    }

    @Override
    public Path roundCorner(float origin_x, float origin_y, float width, float height, float corner, float radius, float border) {
        if (currentPath != null)
            currentPath.roundCorner(origin_x, origin_y, width, height, corner, radius, border);
        return super.roundCorner(origin_x, origin_y, width, height, corner, radius, border);
    }

    @NonNull
    public ArrayList<Shape> toShapesNoHoles() {
        ArrayList<Shape> shapes = new ArrayList<>();
        for (Path path : subPaths) {
            // Drops any point cache left from toShapes, so each new Shape is built from its curves
            // alone.
            path.cachedPoints = null;
            shapes.add(new Shape(path.curves));
        }
        return shapes;
    }

    @NonNull
    public ArrayList<Shape> toShapes() {
        // With no sub-paths (nothing drawn after a moveTo), the result is empty.
        if (subPaths.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<Shape> shapes = new ArrayList<>();
        // A single sub-path becomes a single Shape whatever its winding, with no holes.
        if (subPaths.size() == 1) {
            Shape shape = new Shape(subPaths.get(0).curves);
            shapes.add(shape);
            return shapes;
        }

        // If the first outline runs counter-clockwise, holes are taken to come before their solid;
        // otherwise holes follow the solid they belong to.
        boolean useWindOrder = !ShapeUtils.isClockwise(subPaths.get(0).getPoints());
        SparseArray<ArrayList<Path>> holesFirst = new SparseArray<>();
        SparseArray<Shape> solidsFirst = new SparseArray<>();
        SparseArray<ArrayList<Path>> newHoles = new SparseArray<>();

        int idx = 0;
        // Slot 0 starts empty, so the check below can tell whether any clockwise outline was
        // found.
        solidsFirst.put(idx, null);
        newHoles.put(idx, new ArrayList<>());

        for (Path path : subPaths) {
            final ArrayList<Vector2> points = path.getPoints();
            final boolean isClockwise = ShapeUtils.isClockwise(points);

            if (isClockwise) {
                // When holes follow their solid, each new solid after the first moves to a fresh
                // slot, and later holes gather under it.
                if (!useWindOrder && solidsFirst.get(idx) != null) {
                    idx++;
                }

                Shape shape = new Shape(path.curves);
                shape.cachedPoints = points;
                solidsFirst.put(idx, shape);

                // When holes come before their solid, the next slot collects holes for the solid
                // that comes after.
                if (useWindOrder) {
                    idx++;
                }

                newHoles.put(idx, new ArrayList<>());
            } else {
                path.cachedPoints = points;
                // The cached points are kept so the containment test below can read the hole's
                // first point.
                newHoles.get(idx).add(path);
            }
        }

        // Slot 0 stays null only when no solid was placed there (no clockwise outline first, or
        // none at all); each sub-path then becomes its own Shape.
        if (solidsFirst.get(0) == null) {
            return toShapesNoHoles();
        }

        if (solidsFirst.size() > 1) {
            boolean inconsistentWinding = false;
            boolean unassignedHoles = false;

            for (int i = 0; i < solidsFirst.size(); i++) {
                holesFirst.put(i, new ArrayList<>());
            }

            for (int i = 0; i < solidsFirst.size(); i++) {
                ArrayList<Path> holePathsList = newHoles.get(i);
                for (int j = 0; j < holePathsList.size(); j++) {
                    Path hole = holePathsList.get(j);
                    // Tests a single vertex of the hole against each solid outline.
                    Vector2 holePoint = hole.cachedPoints.get(0);

                    boolean validHole = true;
                    for (int k = 0; k < solidsFirst.size(); k++) {
                        Shape solid = solidsFirst.get(k);
                        if (ShapeUtils.isPointInPolygon(holePoint, solid.cachedPoints)) {
                            if (i != k) {
                                inconsistentWinding = true;
                            }
                            // A hole inside several solids goes to the first one; the extra
                            // matches mark the grouping as ambiguous.
                            if (validHole) {
                                validHole = false;
                                holesFirst.get(k).add(hole);
                            } else {
                                unassignedHoles = true;
                            }
                        }
                    }

                    if (validHole) {
                        holesFirst.get(i).add(hole);
                    }
                }
            }
            // The containment grouping is used only if it moved some hole to another solid and no
            // hole fell inside more than one solid; otherwise the winding-order grouping stands.
            if (!inconsistentWinding || unassignedHoles) {
                holesFirst = newHoles;
            }
        } else {
            holesFirst = newHoles;
        }

        for (int i = 0; i < solidsFirst.size(); i++) {
            Shape shape = solidsFirst.get(i);
            shapes.add(shape);
            ArrayList<Path> paths = holesFirst.get(i);
            shape.holes.addAll(paths);
        }

        // Clears the caches set on the sub-paths during this call. The new solid Shapes keep the
        // point lists given to them.
        for (Path path : subPaths) {
            path.cachedPoints = null;
        }

        return shapes;
    }

    @Override
    public void closePath() {
        if (currentPath != null) currentPath.closePath();
        super.closePath();
    }

    @Override
    public void scale(float x, float y) {
        // Both the combined path and every sub-path are transformed, so toShapes returns the
        // transformed geometry.
        super.scale(x, y);
        for (Path subPath : subPaths) {
            subPath.scale(x, y);
        }
    }

    @Override
    public void translate(float x, float y) {
        super.translate(x, y);
        for (Path subPath : subPaths) {
            subPath.translate(x, y);
        }

    }

    @Override
    public void clear() {
        // Resets currentPath, so later drawing calls go to a sub-path only after a new moveTo.
        currentPath = null;
        subPaths.clear();
        holes.clear();
        super.clear();
    }
}
