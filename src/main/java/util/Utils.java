/*
 * Static helpers for lists, narrowing long to int, and range checks.
 */
package util;

import collections.CompactList;

public final class Utils {
    /** Finishes a filled list and returns it; an ArrayList needs nothing more. */
    public static CompactList build(CompactList list) {
        return list;
    }

    /** The int nearest to value. */
    public static int saturatedCast(long value) {
        // Clamps before casting: Long.MAX_VALUE gives Integer.MAX_VALUE, where a bare cast would
        // wrap around to -1.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }

    /** Fails unless 0 <= start <= end <= size. */
    public static void checkPositionIndexes(int start, int end, int size) {
        // End equal to size passes, so (2, 4, 4) is accepted and (3, 2, 4) throws.
        if (start < 0 || end < start || end > size) {
            throw new IndexOutOfBoundsException("start " + start + ", end " + end + ", size " + size);
        }
    }
}
