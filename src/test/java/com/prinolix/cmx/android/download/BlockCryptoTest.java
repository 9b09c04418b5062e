/*
 * Builds a device configuration from a random user key and a sync workspace key wrapped with it.
 * It derives the content key from the SHA-256 of the file and wraps that key into revision
 * metadata declaring three blocks. Each block is encrypted as the upload path does it, packed into
 * a multipart response, and handed to a FileContentAppender that writes the downloaded file. One
 * test checks that all three blocks give back the original bytes. The other checks that a changed
 * block whose signature still belongs to the original block is refused with an IOException
 * mentioning the signature.
 */
package com.prinolix.cmx.android.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.prinolix.cmx.android.crypto.CryptoAlgorithm;
import com.prinolix.cmx.android.crypto.CryptoKey;
import com.prinolix.cmx.android.crypto.UnwrappedKey;
import com.prinolix.cmx.android.crypto.WrappedKey;
import com.prinolix.cmx.android.network.models.DeviceConfiguration;
import com.prinolix.cmx.android.network.models.FileRevisionMetadata;
import com.prinolix.cmx.android.upload.FileUploadUtil;
import com.prinolix.cmx.android.utility.LynxPreferences;
import com.prinolix.cmx.android.utility.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Blocks encrypted on the upload path and decrypted on the download path, keys from the device configuration. */
@RunWith(RobolectricTestRunner.class)
public class BlockCryptoTest {

    /**
     * The file is 2 * 100000 + 4321 = 204321 bytes, so it splits into three blocks, the last of
     * 4321 bytes, which matches numBlocks 3 in the metadata.
     */
    private static final int BLOCK_SIZE = 100000;

    private final byte[] file = new byte[2 * BLOCK_SIZE + 4321];
    private CryptoKey contentKey;
    private File downloaded;
    private FileContentAppender appender;

    @Before
    public void setUp() throws Exception {
        Random random = new Random(5);
        for (int i = 0; i < file.length; i++) {
            // Every 7th byte is random and the rest hold i/300, so the data changes both within
            // and across blocks.
            file[i] = (byte) (i % 7 == 0 ? random.nextInt() : i / 300);
        }
        // The user key is 32 random bytes, Base64 encoded without line breaks.
        UnwrappedKey userKey = new WrappedKey(Base64.encodeToString(randomBytes(random), Base64.NO_WRAP));
        // The workspace key is wrapped with the user key before it is stored in the configuration.
        String syncWorkspaceKey = new CryptoKey(new WrappedKey(Base64.encodeToString(randomBytes(random), Base64.NO_WRAP)))
                .wrapWith(userKey).toString();
        LynxPreferences.getPreferences().setDeviceConfiguration(Utility.parseJson("{\"keyStack\":[{\"keyData\":\"" + userKey.getKeyData()
                + "\"}],\"workspaces\":[{\"workspaceType\":\"SYNC\",\"wsKey\":{\"keyData\":\"" + syncWorkspaceKey + "\"}}]}",
                DeviceConfiguration.class), false);

        // The content key is the SHA-256 digest of the whole file, used as an AES key.
        contentKey = new CryptoKey(new SecretKeySpec(MessageDigest.getInstance("SHA256").digest(file), "AES"), CryptoAlgorithm.REV1KEY,
                Cipher.ENCRYPT_MODE);
        // The keys are read back from preferences, so wrapping uses the configuration just stored.
        String wrappedContentKey = FileUploadUtil.wrapContentKey(LynxPreferences.getPreferences().getUserKey(),
                LynxPreferences.getPreferences().getSyncWorkspaceKey(), contentKey);
        FileRevisionMetadata metadata = Utility.parseJson("{\"numBlocks\":3,\"contentKey\":{\"keyData\":\"" + wrappedContentKey + "\"}}",
                FileRevisionMetadata.class);
        downloaded = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloaded");
        appender = new FileContentAppender(metadata, new FileOutputStream(downloaded));
    }

    @Test
    public void fileOfSeveralBlocksComesBack() throws Exception {
        // Blocks start at 0, 100000 and 200000, and the last range stops at the end of the file.
        for (int start = 0; start < file.length; start += BLOCK_SIZE) {
            byte[] raw = Arrays.copyOfRange(file, start, Math.min(start + BLOCK_SIZE, file.length));
            append(blockResponse(raw, FileUploadUtil.calculateRawSignature(raw)));
        }
        assertArrayEquals(file, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void changedBlockIsRefused() throws Exception {
        byte[] raw = Arrays.copyOf(file, BLOCK_SIZE);
        byte[] changed = raw.clone();
        // One byte is changed while the signature is still computed from the unchanged block.
        changed[10]++;
        try {
            append(blockResponse(changed, FileUploadUtil.calculateRawSignature(raw)));
            fail("changed block accepted");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("signature"));
        }
    }

    private void append(byte[] response) throws Exception {
        // The whole response is appended at once, and the workspace key comes from the stored
        // configuration.
        appender.append(response, response.length, false, false, new WrappedKey(LynxPreferences.getPreferences().getSyncWorkspaceKey()));
    }

    /** The block as the gateway serves it: block metadata and encrypted data, multipart. */
    private byte[] blockResponse(byte[] raw, String rawSignature) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The JSON part carries the raw size, the raw signature and the block key encrypted with
        // the content key; the boundary is B.
        out.write(("--B\r\nContent-Type: application/json\r\n\r\n{\"rawDataSize\":" + raw.length + ",\"rawSignature\":\"" + rawSignature
                + "\",\"blockKey\":{\"keyData\":\"" + FileUploadUtil.encryptBlockKey(raw, contentKey)
                + "\"}}\r\n--B\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        out.write(FileUploadUtil.encryptBlockData(raw));
        // The closing boundary ends the multipart body after the encrypted data.
        out.write("\r\n--B--".getBytes("UTF-8"));
        return out.toByteArray();
    }

    /**
     * Each call draws 32 bytes from the seeded generator, so the keys are the same on every run.
     */
    private static byte[] randomBytes(Random random) {
        byte[] key = new byte[32];
        random.nextBytes(key);
        return key;
    }
}
