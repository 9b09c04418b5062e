package com.prinolix.cmx.android.compression;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Zlib helpers: compresses a whole array in one call and inflates a zlib stream into a caller's
 * stream.
 */
public final class LynxCompression {
    private LynxCompression() {}

    public static final String COMPRESSION_TYPE = "ZLIB";
    public static final int ZLIB_BUFFER_SIZE = 65536;
    public static final byte[] DECOMPRESSED_DATA = new byte[ZLIB_BUFFER_SIZE];
    public static final Inflater INFLATOR = new Inflater();

    /**
     * Compresses the whole array at the default level. An empty array still gives a short
     * non-empty zlib stream (header plus checksum).
     */
    public static byte[] compressByteArray(byte[] data) throws IOException {
        Deflater compresser = new Deflater();
        compresser.setLevel(Deflater.DEFAULT_COMPRESSION);
        compresser.setInput(data);
        compresser.finish();

        int count;
        ByteArrayOutputStream output = null;
        try {
            output = new ByteArrayOutputStream();
            byte[] buffer = new byte[ZLIB_BUFFER_SIZE];
            if (output == null || buffer == null) {
                return null;
            }
            // The output can be larger than one buffer, so deflate repeats until the end of the
            // stream has been written.
            while (!compresser.finished()) {
                count = compresser.deflate(buffer);
                output.write(buffer, 0, count);
            }

            // Frees the deflater's native memory; the deflater can't be used after this.
            compresser.end();

            if (output != null) {
                output.close();
            }

            return output.toByteArray();
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * This decompresses the input data bytes and writes the same to out stream
     *
     * @param data is byte array
     * @param out
     * @return number of bytes decompressed
     * @throws DataFormatException
     * @throws IOException
     */
    public static int decompressByteArray(byte[] data, OutputStream out) throws DataFormatException, IOException {
        int size = 0;
        int count = 0;
        // The inflater is reused across calls, so leftover state from the previous stream is
        // cleared before new input is set.
        INFLATOR.reset();
        INFLATOR.setInput(data);

        while (!INFLATOR.finished()) {
            count = INFLATOR.inflate(DECOMPRESSED_DATA);
            size += count;

            // No output with no input left means the data ended before the stream's end marker.
            // The loop stops and returns the bytes produced so far.
            if (count == 0 && INFLATOR.needsInput()) {
                break;
            }

            out.write(DECOMPRESSED_DATA, 0, count);
        }

        return size;
    }

    /**
     * This decompresses the input data bytes, writes the uncompressed bytes to out stream, and streams them
     * to MessageDigest to calculate checksum.
     *
     * @param data is byte array
     * @param out
     * @param fileDigest
     * @param blockDigest
     * @return number of bytes decompressed
     * @throws DataFormatException
     * @throws IOException
     */
    public static int decompressByteArray(byte[] data, OutputStream out, MessageDigest fileDigest, MessageDigest blockDigest) throws DataFormatException, IOException {
        int size = 0;
        int count = 0;
        INFLATOR.reset();
        INFLATOR.setInput(data);

        // Output comes in chunks of at most 65536 bytes, e.g. 150000 bytes arrive as 65536 + 65536
        // + 18928.
        while (!INFLATOR.finished()) {
            count = INFLATOR.inflate(DECOMPRESSED_DATA);
            size += count;

            if (count == 0 && INFLATOR.needsInput()) {
                break;
            }

            // Each chunk goes to out and to both digests, so both digests cover exactly the bytes
            // written.
            out.write(DECOMPRESSED_DATA, 0, count);
            fileDigest.update(DECOMPRESSED_DATA, 0, count);
            blockDigest.update(DECOMPRESSED_DATA, 0, count);
        }

        return size;
    }
}
