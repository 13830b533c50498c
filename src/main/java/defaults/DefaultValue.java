/*
 * Holds one sentinel object that callers test for with ==.
 */
package defaults;

public final class DefaultValue {
    /** Stands for "no value given": compared by identity. */
    public static final Object VALUE = new Object();
}
