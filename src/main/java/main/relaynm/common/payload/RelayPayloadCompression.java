/*
 * Deflates and inflates relay payload bodies with java.util.zip, reading output in 4096-byte
 * chunks and releasing the native codec in a finally block. inflate caps the output size and
 * reports truncated, oversized and corrupt input as IllegalArgumentException.
 */
package main.relaynm.common.payload;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class RelayPayloadCompression {
    private RelayPayloadCompression() {
    }

    public static byte[] deflate(byte[] body, int level) {
        Deflater deflater = new Deflater(level);
        try {
            deflater.setInput(body);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            while (!deflater.finished()) {
                out.write(chunk, 0, deflater.deflate(chunk));
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    public static byte[] inflate(byte[] data, int max) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            while (!inflater.finished()) {
                int count = inflater.inflate(chunk);
                // No output while the inflater wants more input or a preset dictionary means the
                // data ended before the stream did; without this check finished() would never turn
                // true and the loop would not end.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IllegalArgumentException("Relay payload truncated");
                }
                // The check comes before writing: with max 32768 and 30000 bytes already out, a
                // 4096-byte chunk is refused rather than copied.
                if (out.size() + count > max) {
                    throw new IllegalArgumentException("Relay payload too large after inflation");
                }
                out.write(chunk, 0, count);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("Relay payload corrupt", e);
        } finally {
            inflater.end();
        }
    }
}
