/*
 * Wraps another stream and drops zero bytes from both single-byte and bulk reads, reading again
 * until non-zero data or the end of the stream arrives.
 */
package driven.common.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Passes a stream on without its NUL (0) bytes, e.g. the padding a crash leaves in a file. */
public class NullEatingFilterInputStream extends FilterInputStream {

    public NullEatingFilterInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b;
        // Loops past each 0, so callers see only data bytes or -1 at end of stream.
        do {
            b = in.read();
        } while (b == 0);
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read;
        int kept;
        do {
            read = in.read(buffer, offset, length);
            if (read <= 0)
                return read;
            kept = 0;
            // Compacts non-zero bytes to the start of the window in place, e.g. a read of
            // [7,0,0,9] gives kept 2 with [7,9] at offset.
            for (int i = offset; i < offset + read; i++)
                if (buffer[i] != 0)
                    buffer[offset + kept++] = buffer[i];
        } while (kept == 0);
        return kept;
    }
}
