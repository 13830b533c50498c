package app.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

import util.Utils;

public abstract class ByteStreams {
    static {
        new NullOutputStream();
    }

    public static byte[] joinBuffers(ArrayDeque arrayDeque, int i) {
        if (arrayDeque.isEmpty()) {
            return new byte[0];
        }
        byte[] first = (byte[]) arrayDeque.remove();
        // When the first buffer holds exactly i bytes, it is returned without a copy.
        if (first.length == i) {
            return first;
        }
        // The number of bytes still owed from later buffers. For example, with buffers of 128 and
        // 512 and i = 300, the first 128 are copied and 172 come from the second.
        int length = i - first.length;
        byte[] copyOf = Arrays.copyOf(first, i);
        while (length > 0) {
            byte[] next = (byte[]) arrayDeque.remove();
            int min = Math.min(length, next.length);
            System.arraycopy(next, 0, copyOf, i - length, min);
            length -= min;
        }
        return copyOf;
    }

    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        inputStream.getClass();
        ArrayDeque arrayDeque = new ArrayDeque(20);
        // Integer.highestOneBit(0) is 0, so the first buffer is always 128 bytes.
        int bufferSize = Math.min(8192, Math.max(128, Integer.highestOneBit(0) * 2));
        int i = 0;
        // 2147483639 is Integer.MAX_VALUE - 8; buffers grow until that total is reached.
        while (i < 2147483639) {
            int min = Math.min(bufferSize, 2147483639 - i);
            byte[] buffer = new byte[min];
            arrayDeque.add(buffer);
            int offset = 0;
            while (offset < min) {
                int read = inputStream.read(buffer, offset, min - offset);
                if (read == -1) {
                    return joinBuffers(arrayDeque, i);
                }
                offset += read;
                i += read;
            }
            // Growth is fourfold below 4096 and twofold after that: 128, 512, 2048, 8192, 16384.
            bufferSize = Utils.saturatedCast(((long) bufferSize) * (bufferSize < 4096 ? 4 : 2));
        }
        // At the cap, one extra read tells an input that fits exactly apart from one that is too
        // large.
        if (inputStream.read() != -1) {
            throw new OutOfMemoryError("input is too large to fit in a byte array");
        }
        return joinBuffers(arrayDeque, 2147483639);
    }
}
