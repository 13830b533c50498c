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

    public static byte[] joinBuffers(ArrayDeque buffers, int totalLength) {
        if (buffers.isEmpty()) {
            return new byte[0];
        }
        byte[] first = (byte[]) buffers.remove();
        // When the first buffer holds exactly totalLength bytes, it is returned without a copy.
        if (first.length == totalLength) {
            return first;
        }
        // The number of bytes still owed from later buffers. For example, with buffers of 128 and
        // 512 and totalLength = 300, the first 128 are copied and 172 come from the second.
        int remaining = totalLength - first.length;
        byte[] joined = Arrays.copyOf(first, totalLength);
        while (remaining > 0) {
            byte[] next = (byte[]) buffers.remove();
            int min = Math.min(remaining, next.length);
            System.arraycopy(next, 0, joined, totalLength - remaining, min);
            remaining -= min;
        }
        return joined;
    }

    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        inputStream.getClass();
        ArrayDeque buffers = new ArrayDeque(20);
        // Integer.highestOneBit(0) is 0, so the first buffer is always 128 bytes.
        int bufferSize = Math.min(8192, Math.max(128, Integer.highestOneBit(0) * 2));
        int totalRead = 0;
        // 2147483639 is Integer.MAX_VALUE - 8; buffers grow until that total is reached.
        while (totalRead < 2147483639) {
            int min = Math.min(bufferSize, 2147483639 - totalRead);
            byte[] buffer = new byte[min];
            buffers.add(buffer);
            int offset = 0;
            while (offset < min) {
                int read = inputStream.read(buffer, offset, min - offset);
                if (read == -1) {
                    return joinBuffers(buffers, totalRead);
                }
                offset += read;
                totalRead += read;
            }
            // Growth is fourfold below 4096 and twofold after that: 128, 512, 2048, 8192, 16384.
            bufferSize = Utils.saturatedCast(((long) bufferSize) * (bufferSize < 4096 ? 4 : 2));
        }
        // At the cap, one extra read tells an input that fits exactly apart from one that is too
        // large.
        if (inputStream.read() != -1) {
            throw new OutOfMemoryError("input is too large to fit in a byte array");
        }
        return joinBuffers(buffers, 2147483639);
    }
}
