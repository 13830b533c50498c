/*
 * An OutputStream that discards every write. It still rejects a null array and, for ranged writes,
 * uses Utils.checkPositionIndexes to check the offset and length against the array.
 */
package app.streams;

import java.io.OutputStream;

import util.Utils;

public final class NullOutputStream extends OutputStream {
    @Override
    public final void write(byte[] bytes) {
        bytes.getClass();
    }

    @Override
    public final void write(byte[] bytes, int off, int len) {
        bytes.getClass();
        Utils.checkPositionIndexes(off, off + len, bytes.length);
    }

    @Override
    public final void write(int i) {
    }

    @Override
    public final String toString() {
        return "ByteStreams.nullOutputStream()";
    }
}
