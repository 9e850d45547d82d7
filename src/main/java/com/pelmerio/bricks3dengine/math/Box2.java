/*
 * Axis-aligned 2D bounding rectangle kept as two mutable corner vectors, min and max. Every
 * mutator changes them in place and returns this for chaining. An empty box stores inverted
 * sentinel corners that expand and union move toward real points. getCenter, getSize and getRadius
 * read whatever corners are current at the time of the call.
 */
package com.pelmerio.bricks3dengine.math;

import java.util.List;

public class Box2 {
    public final Vector2 min;
    public final Vector2 max;

    /**
     * Starts empty: min holds the largest float and max its negation, so getWidth on a fresh box
     * overflows to negative infinity and contains is false for every point.
     */
    public Box2() {
        min = new Vector2(Float.MAX_VALUE, Float.MAX_VALUE);
        max = new Vector2(-Float.MAX_VALUE, -Float.MAX_VALUE);
    }

    public Box2(float minX, float minY, float maxX, float maxY) {
        min = new Vector2();
        max = new Vector2();
        set(minX, minY, maxX, maxY);
    }

    public Box2 set(float minX, float minY, float maxX, float maxY) {
        min.set(minX, minY);
        max.set(maxX, maxY);
        return this;
    }

    /**
     * Resets first so earlier bounds do not survive; an empty list leaves the box empty.
     */
    public Box2 setFromPoints(List<Vector2> points) {
        makeEmpty();
        for (Vector2 point : points) expand(point);
        return this;
    }

    public Box2 expand(Vector2 point) {
        min.min(point);
        max.max(point);
        return this;
    }

    public Box2 expand(float x, float y) {
        min.min(x, y);
        max.max(x, y);
        return this;
    }

    public Box2 union(Box2 box) {
        min.min(box.min);
        max.max(box.max);
        return this;
    }

    public Vector2 getCenter(Vector2 result) {
        return result.addVectors(min, max).multiply(0.5f);
    }

    public Vector2 getCenter() {
        return getCenter(new Vector2());
    }

    public float getCenterX() {
        return (min.x + max.x) * 0.5f;
    }

    public float getCenterY() {
        return (min.y + max.y) * 0.5f;
    }

    public Vector2 getSize(Vector2 result) {
        return result.subVectors(max, min);
    }

    public Vector2 getSize() {
        return getSize(new Vector2());
    }

    public float getWidth() {
        return max.x - min.x;
    }

    public float getHeight() {
        return max.y - min.y;
    }

    /**
     * Half of the diagonal: a 6 by 8 box has diagonal 10 and radius 5.
     */
    public float getRadius() {
        return getSize().length() * 0.5f;
    }

    public Box2 makeEmpty() {
        min.set(Float.MAX_VALUE);
        max.set(-Float.MAX_VALUE);
        return this;
    }

    public Box2 copy(Box2 box) {
        min.copy(box.min);
        max.copy(box.max);
        return this;
    }

    /**
     * Points on the edges count as inside.
     */
    public boolean contains(Vector2 point) {
        return min.x <= point.x && point.x <= max.x && min.y <= point.y && point.y <= max.y;
    }

    @Override
    public Box2 clone() {
        return new Box2().copy(this);
    }
}
