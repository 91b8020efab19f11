// Stand-in for the parent mod's sketch, written from what this mod calls: ARGB pixels indexed
// [x][y], equal to any sketch with the same pixels.
package net.nornenex.esquissemod.component;

import java.util.Arrays;

public final class SketchData {
    private final int[][] pixels;

    private SketchData(int[][] pixels) {
        this.pixels = pixels;
    }

    public static SketchData fromArray(int[][] pixels) {
        int[][] copy = new int[pixels.length][];
        for (int x = 0; x < pixels.length; x++) {
            copy[x] = pixels[x].clone();
        }
        return new SketchData(copy);
    }

    /** The pixels in a new width × height array; what lies outside the sketch stays 0. */
    public int[][] toArray(int width, int height) {
        int[][] result = new int[width][height];
        for (int x = 0; x < width && x < pixels.length; x++) {
            System.arraycopy(pixels[x], 0, result[x], 0, Math.min(height, pixels[x].length));
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SketchData other && Arrays.deepEquals(pixels, other.pixels);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(pixels);
    }
}
