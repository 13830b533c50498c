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
