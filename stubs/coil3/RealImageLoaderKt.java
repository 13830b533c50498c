// Stand-in for coil3's RealImageLoader.kt: the members a minified build had; no loader parts are built.
package coil3;

public final class RealImageLoaderKt {
    public static Object a() { return null; }
    public static Object b() { return null; }
}
