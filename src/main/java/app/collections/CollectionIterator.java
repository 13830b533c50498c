/*
 * Walks the slots of a CompactMap from index 0 up to map.length and yields, for each occupied
 * slot, an entry view, the key or the value, depending on mode; it can also remove the slot it
 * last returned. The constructor and each successful next() call skipEmptySlots, so between calls
 * the cursor sits on an occupied slot or at length. A snapshot of the map's modCount is compared
 * in next() and remove(). remove() takes the new count after its own removal, so deleting through
 * the iterator does not trip that check.
 */
package app.collections;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMutableIterator;

/** Iterates a CompactMap's entries (mode 0), keys (mode 1) or values (any other mode). */
public final class CollectionIterator implements Iterator, KMutableIterator {
    public final int mode;
    public final CompactMap map;
    /**
     * Next slot to read; after skipping it is an occupied slot or equals map.length.
     */
    public int index = 0;
    /**
     * Slot returned by the latest next(), or -1 before any next() and after remove(), so a second
     * remove() for the same element throws.
     */
    public int lastReturned = -1;
    public int expectedModCount = 0;

    public CollectionIterator(CompactMap backingMap, int mode) {
        this.mode = mode;
        backingMap.getClass();
        this.map = backingMap;
        this.expectedModCount = backingMap.modCount;
        // Moves the cursor onto the first occupied slot, so hasNext is already false for a map
        // whose slots are all empty.
        skipEmptySlots();
    }

    // Fails when the map was changed outside this iterator.
    public final void checkModCount() {
        if (this.map.modCount != this.expectedModCount) {
            throw new ConcurrentModificationException();
        }
    }

    @Override
    public final boolean hasNext() {
        // Only compares the cursor with length, because empty slots were skipped beforehand; no
        // modification check runs here.
        return this.index < this.map.length;
    }

    @Override
    public final Object next() {
        switch (this.mode) {
            case 0: {
                checkModCount();
                int i = this.index;
                Object next = null;
                CompactMap backingMap = this.map;
                if (i < backingMap.length) {
                    // The cursor advances first and skipEmptySlots then moves it on; for example,
                    // with slots [live, empty, live] a next() at 0 leaves index at 2.
                    this.index = i + 1;
                    this.lastReturned = i;
                    // The entry holds the map and the slot index, not the key and value
                    // themselves.
                    next = new CompactMapEntry(backingMap, i);
                    skipEmptySlots();
                } else {
                    throw new NoSuchElementException();
                }
                return next;
            }
            case 1: {
                checkModCount();
                int i = this.index;
                Object next = null;
                CompactMap backingMap = this.map;
                if (i < backingMap.length) {
                    this.index = i + 1;
                    this.lastReturned = i;
                    next = backingMap.keysArray[i];
                    skipEmptySlots();
                } else {
                    throw new NoSuchElementException();
                }
                return next;
            }
            default: {
                checkModCount();
                int i = this.index;
                Object value = null;
                CompactMap backingMap = this.map;
                if (i < backingMap.length) {
                    this.index = i + 1;
                    this.lastReturned = i;
                    Object[] values = backingMap.valuesArray;
                    values.getClass();
                    value = values[this.lastReturned];
                    skipEmptySlots();
                } else {
                    throw new NoSuchElementException();
                }
                return value;
            }
        }
    }

    @Override
    public final void remove() {
        checkModCount();
        if (this.lastReturned == -1) {
            throw new IllegalStateException("Call next() before removing element from the iterator.");
        }
        CompactMap backingMap = this.map;
        backingMap.checkIsMutable();
        // Uses the recorded slot, not index, since index has already moved past it.
        backingMap.removeEntryAt(this.lastReturned);
        this.lastReturned = -1;
        // Without taking the new count, the iterator's own removal would make the next
        // checkModCount throw.
        this.expectedModCount = backingMap.modCount;
    }

    // Negative presence values mark empty slots, which are skipped.
    public final void skipEmptySlots() {
        while (true) {
            int i = this.index;
            CompactMap backingMap = this.map;
            if (i >= backingMap.length) {
                return;
            }
            int[] presence = backingMap.presenceArray;
            if (presence[i] >= 0) {
                return;
            } else {
                this.index = i + 1;
            }
        }
    }
}
