package markers;

/** Marks the project's own collection classes. */
public interface CollectionMarker {
}
