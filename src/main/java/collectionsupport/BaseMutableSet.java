package collectionsupport;

import java.util.AbstractSet;

/** A mutable set whose size comes from getSize(). */
public abstract class BaseMutableSet extends AbstractSet<Object> {
    // The int is not used; subclasses pass 0.
    protected BaseMutableSet(int unused) {
    }

    // For java.io deserialization of serializable subclasses.
    protected BaseMutableSet() {
    }

    public abstract int getSize();

    @Override
    public final int size() {
        return getSize();
    }
}
