/*
 * Copies one entry's data from a pooled input stream into a pooled output file, inflating it when
 * compressed is positive and copying the bytes unchanged otherwise. The input is limited to
 * inLength bytes starting at inOffset, and output starts at outOffset, so separate operations can
 * fill different regions of the same output. Errors go to the listener with code -49, -50 or -59.
 * The finally block returns the stream, file and Inflater that were obtained to the pool even
 * after an error.
 */
package com.tencent.yybsdk.apkpatch.operation;

import com.tencent.yybsdk.apkpatch.io.PatchInputStream;
import com.tencent.yybsdk.apkpatch.util.Log2;

import java.io.RandomAccessFile;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class InflateOperation extends PatchOperation {

    private final int inOffset, outOffset, inLength, outLength;

    private final byte compressed;

    private OperationListener listener;

    private ResourcePool pool;

    public InflateOperation(int inOffset, int outOffset, byte compressed, int inLength, int outLength) {
        this.inOffset = inOffset;
        this.outOffset = outOffset;
        this.compressed = compressed;
        this.inLength = inLength;
        this.outLength = outLength;
    }

    @Override
    public void reportProgress(int code) {
        listener.onProgress(code);
    }

    @Override
    public void setPool(ResourcePool p) {
        pool = p;
    }

    @Override
    public void setListener(OperationListener l) {
        listener = l;
    }

    @Override
    public void run() {
        PatchInputStream pin = null;
        RandomAccessFile oufile = null;
        Inflater decompresser = null;
        try {
            oufile = pool.obtainOutputFile();
            oufile.seek(outOffset);

            pin = pool.obtainInputStream();
            pin.setOffset(inOffset);
            pin.setLimit(inLength);

            // Buffers are capped at 8192 bytes. A zero length is raised to 128 because
            // InflaterInputStream rejects a buffer size of 0, so outLength 0 gives a 128-byte
            // buffer.
            int out_max = outLength > 8192 ? 8192 : outLength;
            int in_max = inLength > 8192 ? 8192 : inLength;

            if (0 == out_max) {
                out_max = 128;
            }
            if (0 == in_max) {
                in_max = 128;
            }
            byte[] buf = new byte[out_max];

            int n;
            if (compressed > 0) {
                decompresser = pool.obtainInflater();
                InflaterInputStream in = new InflaterInputStream(pin, decompresser, in_max);

                int len = 0;

                while ((n = in.read(buf)) > 0) {
                    oufile.write(buf, 0, n);
                    len += n;
                }
                // A length mismatch is reported as -49, but the finally block still releases the
                // resources.
                if (len != outLength) {
                    String error = "inflateLen error:" + inOffset + "," + inLength + "," + outLength + ","
                            + len;
                    listener.onError(-49, error);
                }
            } else {
                while ((n = pin.read(buf)) > 0) {
                    oufile.write(buf, 0, n);
                }
            }
        } catch (Throwable e) {
            String reason = "";
            int retCode;
            /*
             * 磁盘满了后,写文件会抛出IOException:No space left on
             * device,需要给出明确的提示.
             */
            if (e.getMessage() != null && e.getMessage().contains("No space")) {
                retCode = -59;
            } else {
                reason = "InflateError:" + inOffset + "," + inLength + "," + outLength + ","
                        + e.getClass().getName() + " " + Log2.stackTraceOf(e);
                retCode = -50;
            }
            e.printStackTrace();
            listener.onError(retCode, reason);
        } finally {
            try {
                if (pin != null) {
                    pool.releaseInputStream(pin);
                }
                if (oufile != null) {
                    pool.releaseOutputFile(oufile);
                }
                if (decompresser != null) {
                    // The Inflater is reset before release so the next borrower starts a fresh
                    // stream.
                    decompresser.reset();
                    pool.releaseInflater(decompresser);
                }
            } catch (Throwable e) {
                // ignore
            }
        }
    }
}
