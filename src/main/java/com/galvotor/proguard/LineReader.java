package com.galvotor.proguard;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A class for reading lines of text. Provides the same functionality
 * as {@link java.io.BufferedReader#readLine()} but for bytes rather
 * than characters.
 */
public class LineReader implements Closeable {
    public final InputStream inputStream;
    public final Charset charset;
    public byte[] buf;
    public int bufferPos;
    public int bufferLen;

    /**
     * Creates a new LineReader with the specified charset.
     *
     * @param inputStream the InputStream to read data from.
     * @param charset     the non-null {@link java.nio.charset.Charset}
     *                    used to decode data.  Only {@link Charsets#LINE_CHARSET} is
     *                    supported.
     * @throws NullPointerException     if {@code inputStream} or {@code charset} is
     *                                  null.
     * @throws IllegalArgumentException if the specified charset is not
     *                                  supported.
     */
    public LineReader(InputStream inputStream, Charset charset) {
        if (inputStream == null || charset == null) {
            // Throwing null raises a NullPointerException.
            throw null;
        }
        if (!(charset.equals(StandardCharsets.US_ASCII))) {
            throw new IllegalArgumentException("Unsupported encoding");
        }
        this.inputStream = inputStream;
        this.charset = charset;

        // Buffer of 8192 bytes; a line longer than that is gathered across refills.
        this.buf = new byte[8192];
    }

    /**
     * Closes the reader by closing the underlying InputStream and
     * marking this reader as closed.
     *
     * @throws IOException for errors when closing the underlying InputStream.
     */
    @Override
    public void close() throws IOException {
        // Locking on the stream serializes close with readLine; setting buf to null makes a second
        // close a no-op.
        synchronized (inputStream) {
            if (buf != null) {
                buf = null;
                inputStream.close();
            }
        }
    }

    /**
     * Reads the next line using the specified character encoding.
     * Does not include the newline character in the result.
     *
     * @return a String containing the next line of text from the stream.
     * @throws EOFException if the end of stream has been reached.
     * @throws IOException for underlying {@code InputStream} read errors.
     */
    public String readLine() throws IOException {
        synchronized (inputStream) {
            // Read more data if we are at the end of the buffered data.
            // Though it's an error to read after an exception, we will let
            // {@code fillBuffer()} throw again if that happens; thus we need to
            // handle end == -1 as well as end == pos.
            if (buf == null) {
                throw new IOException("LineReader is closed");
            }
            if (bufferPos >= bufferLen) {
                fillBuffer();
            }
            // Try to find LF in the buffered data and return the line if successful.
            for (int i = bufferPos; i != bufferLen; ++i) {
                if (buf[i] == '\n') {
                    // A CR just before the LF is dropped, so CRLF and LF lines give the same text.
                    int lineEnd = (i != bufferPos && buf[i - 1] == '\r') ? i - 1 : i;
                    String res = new String(buf, bufferPos, lineEnd - bufferPos, charset.name());
                    bufferPos = i + 1;
                    return res;
                }
            }

            // Let's anticipate up to 80 characters on top of those already read.
            ByteArrayOutputStream out = new ByteArrayOutputStream(bufferLen - bufferPos + 80) {
                @Override
                public String toString() {
                    // A CR is dropped only at the very end, which covers a CR before the LF that
                    // lands just before a refill.
                    int length = (count > 0 && buf[count - 1] == '\r') ? count - 1 : count;
                    try {
                        return new String(buf, 0, length, charset.name());
                    } catch (UnsupportedEncodingException e) {
                        throw new AssertionError(e); // Since we control the charset this will never happen.
                    }
                }
            };

            while (true) {
                out.write(buf, bufferPos, bufferLen - bufferPos);
                // Mark unterminated line in case fillBuffer throws EOFException or IOException.
                bufferLen = -1;
                fillBuffer();
                // Try to find LF in the buffered data and return the line if successful.
                for (int i = bufferPos; i != bufferLen; ++i) {
                    if (buf[i] == '\n') {
                        if (i != bufferPos) {
                            out.write(buf, bufferPos, i - bufferPos);
                        }
                        bufferPos = i + 1;
                        return out.toString();
                    }
                }
            }
        }
    }

    /**
     * Reads new input data into the buffer. Call only with pos == end or end == -1,
     * depending on the desired outcome if the function throws.
     */
    public final void fillBuffer() throws IOException {
        int result = inputStream.read(buf, 0, buf.length);
        if (result == -1) {
            // EOF is reported as an exception, not null, so callers must catch it to detect the
            // end.
            throw new EOFException();
        }
        bufferPos = 0;
        bufferLen = result;
    }
}
