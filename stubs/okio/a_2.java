// Stand-in for okio's members as a minified build had them (okio is not on the class path): o() and h(String) throw.
package okio;

import java.util.ConcurrentModificationException;

public final class a_2 {
    public static void o() {
        throw new ConcurrentModificationException();
    }

    public static void h(String message) {
        throw new IllegalStateException(message);
    }
}
