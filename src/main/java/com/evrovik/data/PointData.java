package com.evrovik.data;

/**
 * One point of a graph, in data units.
 */
public class PointData {
    private final float x;
    private final float y;

    public PointData(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
