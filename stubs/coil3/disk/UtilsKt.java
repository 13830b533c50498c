// Stand-in for coil3's disk/Utils.kt: the member a minified build had. No disk cache.
package coil3.disk;

public final class UtilsKt {
    public static Object a() { return null; }
}
