/*
 * A view onto one slot of a CompactMap that holds only the map and the slot index, so its reads
 * always see the map's current arrays.
 */
package app.collections;

import java.util.Map;

/** The entry in one slot of a CompactMap; it reads and writes the map itself. */
public final class CompactMapEntry implements Map.Entry<Object, Object> {
    private final CompactMap map;
    private final int index;

    public CompactMapEntry(CompactMap map, int index) {
        this.map = map;
        this.index = index;
    }

    @Override
    public Object getKey() {
        return map.keysArray[index];
    }

    @Override
    public Object getValue() {
        return map.valuesArray == null ? null : map.valuesArray[index];
    }

    /** Changes the value only, so iterators stay valid (modCount is not bumped). */
    @Override
    public Object setValue(Object value) {
        map.checkIsMutable();
        if (map.valuesArray == null) {
            // Sized to keysArray so every existing slot gets a value cell; addKey later grows both
            // arrays to the same length.
            map.valuesArray = new Object[map.keysArray.length];
        }
        Object old = map.valuesArray[index];
        map.valuesArray[index] = value;
        return old;
    }
}
