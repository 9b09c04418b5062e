/*
 * Finds the first occurrence of a byte pattern inside a range of a byte array using
 * Knuth–Morris–Pratt matching, so data bytes are never re-scanned after a partial match fails.
 */
package com.prinolix.cmx.android.utility;

public final class BoundaryMatcher {
    private BoundaryMatcher(){};

    public static int indexOf(byte[] data, byte[] target, int start, int stop) {
        int[] failure = computeMatchFailure(target);
        int j = 0;
        // An empty range returns -1. target must be non-empty, since target[0] is read, and the
        // result is an absolute index into data.
        if ((stop - start) == 0) return -1;
        for (int i = start; i < stop; i++) {
            while (j > 0 && target[j] != data[i]) {
                j = failure[j - 1];
            }
            if (target[j] == data[i]) {
                j++;
            }
            if (j == target.length) {
                return (i - target.length + 1);
            }
        }
        return -1;
    }

    /**
     * Computes the failure function using a boot-strapping process,
     * where the pattern is matched against itself.
     */
    private static int[] computeMatchFailure(byte[] pattern) {
        int m = pattern.length;
        int[] f = new int[m];
        int j = 0;
        for (int i = 1; i < m; i++) {
            while (j > 0 && pattern[j] != pattern[i]) {
                j = f[j - 1];
            }
            if (pattern[j] == pattern[i]) {
                j++;
            }
            // For pattern {1,2,1,3} this yields {0,0,1,0}.
            f[i] = j;
        }
        return f;
    }
}
