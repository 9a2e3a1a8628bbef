package com.ralnoro.iquery.execution.util;

import java.util.List;

/** Small helpers over arrays. */
public class ArrayUtils {

    private ArrayUtils() {
    }

    /** @return an array of count copies of c */
    public static char[] repeat(char c, int count) {
        // A count of 0 gives an empty array. A negative count throws NegativeArraySizeException.
        char[] result = new char[count];
        java.util.Arrays.fill(result, c);
        return result;
    }

    /** @return the elements of a followed by those of b */
    public static int[] concatenate(int[] a, int[] b) {
        // Null arrays throw NullPointerException. For example, {1,2} and {3} give {1,2,3}.
        int[] result = new int[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /** @return the int values of a list of numbers */
    public static int[] makeIntArray(List numbers) {
        int[] result = new int[numbers.size()];
        for (int i = 0; i < result.length; i++) {
            // Elements must be Numbers. Fractions are truncated (2.9 gives 2), and long values
            // beyond int range wrap.
            result[i] = ((Number) numbers.get(i)).intValue();
        }
        return result;
    }
}
