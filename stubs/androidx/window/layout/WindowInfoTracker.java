// Stand-in for androidx.window's WindowInfoTracker (not served): the member a minified build had.
package androidx.window.layout;

public interface WindowInfoTracker {
    final class Companion {
        // The window extension backend: this device has none.
        public static Object a() { return null; }
    }
}
