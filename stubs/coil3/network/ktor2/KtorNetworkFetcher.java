// Stand-in for coil3's ktor2 KtorNetworkFetcher: the member a minified build had. No HTTP client is built.
package coil3.network.ktor2;

public final class KtorNetworkFetcher {
    public static Object a() { return null; }
}
