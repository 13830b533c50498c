/*
 * An ArrayList presized to the given capacity, with no behaviour of its own added.
 */
package collections;

import java.util.ArrayList;

/** A growable list, filled and then finished by Utils.build. */
public final class CompactList extends ArrayList<Object> {
    public CompactList(int initialCapacity) {
        super(initialCapacity);
    }
}
