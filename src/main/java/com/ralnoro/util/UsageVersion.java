package com.ralnoro.util;

/**
 * The version of the software that an object was saved for, major and minor. It is kept in the
 * metadata as a number: major * 1000000 + minor * 10000.
 */
public class UsageVersion implements Comparable {

    private final int major;
    private final int minor;

    public UsageVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public int getMajorVersion() {
        return major;
    }

    public int getMinorVersion() {
        return minor;
    }

    public double encode() {
        // Version 9.4 encodes as 9040000. A minor must stay within 0 to 99 to survive decoding.
        return major * 1000000.0 + minor * 10000.0;
    }

    public static UsageVersion decode(double encoded) {
        // Rounding absorbs floating error in the stored double. Digits below 10000 are dropped, so
        // 9045000 decodes as 9.4.
        long value = Math.round(encoded);
        return new UsageVersion((int) (value / 1000000), (int) (value % 1000000 / 10000));
    }

    public int compareTo(Object o) {
        // Any other type throws ClassCastException.
        UsageVersion other = (UsageVersion) o;
        return major != other.major ? Integer.compare(major, other.major) : Integer.compare(minor, other.minor);
    }

    public boolean equals(Object o) {
        return o instanceof UsageVersion && compareTo(o) == 0;
    }

    public int hashCode() {
        return major * 31 + minor;
    }

    public String toString() {
        return major + "." + minor;
    }
}
