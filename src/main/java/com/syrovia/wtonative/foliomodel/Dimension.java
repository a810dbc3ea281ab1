/*
 * Holds an immutable width and height with value equality. hashCode is width*31+height, so
 * 1024x768 hashes to 32512, and toString gives "1024x768".
 */
package com.syrovia.wtonative.foliomodel;

/**
 * A size in pixels.
 */
public class Dimension {
    public final int width;
    public final int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dimension && ((Dimension) o).width == width && ((Dimension) o).height == height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
