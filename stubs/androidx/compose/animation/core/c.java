// Stand-in for Compose animation-core's string helper as a minified build had it (the served animation-core has no class c).
package androidx.compose.animation.core;

public final class c {
    /** Appends text and then last, and returns the whole string built. */
    public static String r(StringBuilder builder, String text, char last) {
        builder.append(text);
        builder.append(last);
        return builder.toString();
    }
}
