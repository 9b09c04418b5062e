/*
 * Compresses and decompresses a block three times the size of ZLIB_BUFFER_SIZE plus 17 bytes, so
 * the inflate step must loop over its buffer, and checks the returned size and the bytes.
 */
package com.prinolix.cmx.android.compression;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LynxCompressionTest {

    @Test
    public void blockLargerThanTheInflateBufferComesBackWhole() throws Exception {
        // Adding 17 makes the last buffer only partly filled.
        byte[] block = new byte[3 * LynxCompression.ZLIB_BUFFER_SIZE + 17];
        Random random = new Random(7);
        for (int i = 0; i < block.length; i++) {
            // Every 64th byte is random and the rest hold i/64, so bytes 1 to 63 are 0 and bytes
            // 65 to 127 are 1, giving long compressible runs with breaks.
            block[i] = (byte) (i % 64 == 0 ? random.nextInt() : i / 64);
        }

        byte[] compressed = LynxCompression.compressByteArray(block);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = LynxCompression.decompressByteArray(compressed, out);

        assertEquals(block.length, size);
        assertArrayEquals(block, out.toByteArray());
    }
}
