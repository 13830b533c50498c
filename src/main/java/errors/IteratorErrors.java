package errors;

import java.util.NoSuchElementException;

public final class IteratorErrors {
    public static void noMoreElements() {
        throw new NoSuchElementException();
    }
}
