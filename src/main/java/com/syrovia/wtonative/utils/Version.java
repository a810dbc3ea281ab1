/*
 * Holds a version as an array of two or three ints and compares versions part by part, reading a
 * missing revision as 0 through part(). equals and hashCode also go through part(), so 1.7 and
 * 1.7.0 are equal and hash alike. toString keeps the parsed part count and prints "1.7" and
 * "1.7.0" differently.
 */
package com.syrovia.wtonative.utils;

/**
 * A dotted version number of two or three parts. When versions are compared, a missing part
 * counts as 0, so 1.7 equals 1.7.0.
 */
public class Version implements Comparable<Version> {
    private final int[] _parts;

    public Version(int major, int minor) {
        _parts = new int[] { major, minor };
    }

    public Version(int major, int minor, int revision) {
        _parts = new int[] { major, minor, revision };
    }

    /**
     * Takes the array as given; fromString passes it a freshly built one.
     */
    private Version(int[] parts) {
        _parts = parts;
    }

    /**
     * Parses "major.minor" or "major.minor.revision".
     *
     * @throws IllegalArgumentException if the text is not such a version.
     */
    public static Version fromString(String version) {
        if (version == null) {
            throw new IllegalArgumentException("No version given");
        }
        // split drops trailing empty strings, so "1.2." gives two pieces and parses as 1.2. "1..2"
        // has an empty piece, and parseInt's NumberFormatException is itself an
        // IllegalArgumentException.
        String[] pieces = version.trim().split("\\.");
        if (pieces.length < 2 || pieces.length > 3) {
            throw new IllegalArgumentException("Not a version: " + version);
        }
        int[] parts = new int[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            parts[i] = Integer.parseInt(pieces[i]);
        }
        return new Version(parts);
    }

    public int getMajor() {
        return part(0);
    }

    public int getMinor() {
        return part(1);
    }

    public int getRevision() {
        return part(2);
    }

    private int part(int index) {
        return index < _parts.length ? _parts[index] : 0;
    }

    @Override
    public int compareTo(Version other) {
        // Always compares three parts: 1.7 against 1.7.1 reaches index 2, compares 0 with 1 and
        // returns a negative value.
        for (int i = 0; i < 3; i++) {
            int difference = Integer.compare(part(i), other.part(i));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Version && compareTo((Version) other) == 0;
    }

    @Override
    public int hashCode() {
        // 1.7 hashes to (1*31+7)*31+0 = 1178, the same as 1.7.0, which keeps hashCode consistent
        // with equals.
        return (part(0) * 31 + part(1)) * 31 + part(2);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < _parts.length; i++) {
            if (i > 0) {
                builder.append('.');
            }
            builder.append(_parts[i]);
        }
        return builder.toString();
    }
}
