// Stand-in for androidx.window's SafeActivityEmbeddingComponentProvider (not served): the members a minified build had.
// This device has no activity embedding extension: no component, and every check fails.
package androidx.window.embedding;

public final class SafeActivityEmbeddingComponentProvider {
    public static Object B() { return null; }
    public static boolean h0() { return false; }
    public static boolean J() { return false; }
    public static boolean f() { return false; }
    public static boolean v() { return false; }
    public static boolean W() { return false; }
    public static boolean a0() { return false; }
}
