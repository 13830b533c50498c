/*
 * Keeps keys, values and per-slot hashes in three parallel arrays indexed by slot; lookups scan
 * slots 0 to length-1, comparing the stored hash before calling equals. addKey appends at the next
 * slot and returns it, and values are written separately through CompactMapEntry. Removal marks a
 * slot with -1 so later scans skip it, and only clear() makes slots reusable. modCount changes on
 * every structural change.
 */
package app.collections;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/** An insertion-ordered map over parallel arrays, scanned to find a key; a removed entry's slot stays empty. */
public final class CompactMap implements Serializable {
    /** Read-only: every change fails. */
    public static final CompactMap EMPTY = new CompactMap(0);

    public Object[] keysArray;
    /** Allocated by the first value set, so null while no entry has a value. */
    public Object[] valuesArray;
    /** Each used slot's key hash (never negative), or -1 once the slot's entry was removed. */
    public int[] presenceArray;
    /** Slots used (removed ones included) and live entries. */
    public int length;
    public int size;
    public int modCount;

    public CompactMap(int initialCapacity) {
        this.keysArray = new Object[initialCapacity];
        this.presenceArray = new int[initialCapacity];
    }

    public void checkIsMutable() {
        if (this == EMPTY) {
            throw new UnsupportedOperationException();
        }
    }

    public int findKey(Object key) {
        // Masking clears the sign bit, so a stored hash is never -1 and removed slots never match;
        // e.g. hashCode -5 becomes 2147483643. A null key hashes to 0 and is found like any other.
        int hash = Objects.hashCode(key) & Integer.MAX_VALUE;
        for (int i = 0; i < length; i++) {
            if (presenceArray[i] == hash && Objects.equals(keysArray[i], key)) {
                return i;
            }
        }
        return -1;
    }

    /** Adds the key and returns its new slot; when it is already there, returns -(its slot) - 1. */
    public int addKey(Object key) {
        checkIsMutable();
        int found = findKey(key);
        if (found >= 0) {
            return -found - 1;
        }
        // Growth doubles the arrays with 8 as the least, 0 to 8 then 8 to 16; valuesArray grows
        // alongside once it exists, so a slot index stays valid in all three.
        if (length == keysArray.length) {
            int capacity = Math.max(8, length * 2);
            keysArray = Arrays.copyOf(keysArray, capacity);
            presenceArray = Arrays.copyOf(presenceArray, capacity);
            if (valuesArray != null) {
                valuesArray = Arrays.copyOf(valuesArray, capacity);
            }
        }
        keysArray[length] = key;
        presenceArray[length] = Objects.hashCode(key) & Integer.MAX_VALUE;
        size++;
        modCount++;
        return length++;
    }

    public void removeEntryAt(int index) {
        keysArray[index] = null;
        if (valuesArray != null) {
            valuesArray[index] = null;
        }
        presenceArray[index] = -1;
        size--;
        modCount++;
    }

    public boolean containsKey(Object key) {
        return findKey(key) >= 0;
    }

    public void clear() {
        checkIsMutable();
        Arrays.fill(keysArray, 0, length, null);
        if (valuesArray != null) {
            Arrays.fill(valuesArray, 0, length, null);
        }
        length = 0;
        size = 0;
        modCount++;
    }

    public boolean isEmpty() {
        return size == 0;
    }
}
