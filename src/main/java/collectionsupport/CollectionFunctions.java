/*
 * Forwards to Kotlin's joinToString, taking each defaulted argument from the mask.
 */
package collectionsupport;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class CollectionFunctions {
    /**
     * Joins the elements as text. A set bit of mask means "use the default" for that argument:
     * 1 separator (", "), 2 prefix (""), 4 postfix (""), 8 transform (none: each element's toString()).
     */
    public static String joinToString(Iterable<?> list, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Function1 transform, int mask) {
        // A limit of -1 joins every element, so the "..." text never appears; e.g. mask 3 with
        // postfix "]" and no transform joins a and b as "a, b]".
        return CollectionsKt.joinToString(list, (mask & 1) != 0 ? ", " : separator, (mask & 2) != 0 ? "" : prefix,
                (mask & 4) != 0 ? "" : postfix, -1, "...", (mask & 8) != 0 ? null : transform);
    }
}
