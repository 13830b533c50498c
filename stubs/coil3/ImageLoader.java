// Stand-in for coil3's ImageLoader: the member a minified build had (coil3.compose.AsyncImage loads images itself).
package coil3;

public interface ImageLoader {
    final class Builder {
        // A lazily built default of the builder: none here.
        public static Object f() { return null; }
    }
}
