/*
 * All instances compare equal to each other, and hashCode is a fixed value built from the hashes
 * of Long.MAX_VALUE and 0. toString wraps the joined contents of a list produced by Utils.build.
 */
package app.flow;

import collections.CompactList;
import collectionsupport.CollectionFunctions;
import util.Utils;

public final class WhileSubscribed {
    public final int hashCode() {
        return Long.hashCode(Long.MAX_VALUE) + (Long.hashCode(0L) * 31);
    }

    public final String toString() {
        CompactList list = Utils.build(new CompactList(2));
        return "SharingStarted.WhileSubscribed(" + CollectionFunctions.joinToString(list, null, null, null, null, 63) + ')';
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof WhileSubscribed)) {
            return false;
        }
        return true;
    }
}
