/*
 * Exposes the keys of a CompactMap as a mutable set. add, contains, size, clear and single-element
 * remove call the map directly, and iteration uses a CollectionIterator in key mode. addAll,
 * removeAll and retainAll first call the map's checkIsMutable and then use the inherited
 * AbstractMutableSet versions, which reach the map through add, remove and the iterator. The
 * shared EMPTY instance wraps CompactMap.EMPTY.
 */
package app.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import kotlin.collections.AbstractMutableSet;

public final class CompactSet extends AbstractMutableSet implements Serializable {
    public static final CompactSet EMPTY = new CompactSet(CompactMap.EMPTY);
    public final CompactMap backing;

    public CompactSet(int initialCapacity) {
        super();
        CompactMap map = new CompactMap(initialCapacity);
        this.backing = map;
    }

    @Override
    public final boolean add(Object obj) {
        // A non-negative addKey result counts as a change; a negative result makes add return
        // false.
        return this.backing.addKey(obj) >= 0;
    }

    @Override
    public final boolean addAll(Collection collection) {
        collection.getClass();
        this.backing.checkIsMutable();
        return super.addAll(collection);
    }

    @Override
    public final void clear() {
        this.backing.clear();
    }

    @Override
    public final boolean contains(Object obj) {
        return this.backing.containsKey(obj);
    }

    @Override
    public final int getSize() {
        return this.backing.size;
    }

    @Override
    public final boolean isEmpty() {
        return this.backing.isEmpty();
    }

    @Override
    public final Iterator iterator() {
        CompactMap map = this.backing;
        map.getClass();
        return new CollectionIterator(map, 1);
    }

    @Override
    public final boolean remove(Object obj) {
        CompactMap map = this.backing;
        map.checkIsMutable();
        // findKey gives a negative value for an absent key, in which case nothing is removed and
        // false is returned.
        int keyIndex = map.findKey(obj);
        if (keyIndex < 0) {
            return false;
        }
        map.removeEntryAt(keyIndex);
        return true;
    }

    @Override
    public final boolean removeAll(Collection collection) {
        collection.getClass();
        this.backing.checkIsMutable();
        return super.removeAll(collection);
    }

    @Override
    public final boolean retainAll(Collection collection) {
        collection.getClass();
        this.backing.checkIsMutable();
        return super.retainAll(collection);
    }

    public CompactSet(CompactMap map) {
        super();
        map.getClass();
        this.backing = map;
    }
}
