// Stand-in for coil 2's ImageLoader (not served): the member a minified build had.
package coil;

public interface ImageLoader {
    final class Builder {
        // A lazily built default of the builder: none here.
        public static Object a() { return null; }
    }
}
