package com.prinolix.cmx.android.upload;

import com.prinolix.cmx.android.compression.LynxCompression;
import com.prinolix.cmx.android.crypto.CryptoKey;
import com.prinolix.cmx.android.crypto.CryptoUtility;
import com.prinolix.cmx.android.crypto.UnwrappedKey;
import com.prinolix.cmx.android.crypto.WrappedKey;
import com.prinolix.cmx.android.logging.LLog;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;

/**
 * Utility methods used to upload the files.
 * 
 */
public final class FileUploadUtil {

	private FileUploadUtil() {

	}

	/**
	 * Computes the raw signature.
	 * 
	 * @param rawData
	 *            rawData
	 * @return raw signature
	 */
	public static String calculateRawSignature(final byte[] rawData) {
		return CryptoUtility.calculateBlockHashAsString(rawData, "SHA1");
	}

	/**
	 * Computes the block signature.
	 * 
	 * @param encryptedData
	 *            encryptedData
	 * @return block signature
	 * @throws Exception
	 *             Exception
	 */
	public static String calculateBlockSignature(final byte[] encryptedData) throws Exception {
		// Same hash as calculateRawSignature but over the encrypted bytes, so the two signatures
		// of one block differ.
		return CryptoUtility.calculateBlockHashAsString(encryptedData, "SHA1");
	}

	/**
	 * Computes the encrypted data for a block.
	 * 
	 * @param rawData
	 *            rawData
	 * @return encrypted data
	 * @throws Exception
	 *             Exception
	 */
	public static byte[] encryptBlockData(final byte[] rawData) throws Exception {
		// Null or empty input gives an empty array, with no key computed and no exception.
		if ((rawData == null) || (rawData.length == 0)) {
			return new byte[] {};
		}
		else {
			try {
				// encryptBlockKey also derives its key from rawData through computeBlockKey. Pass
				// both methods the same bytes so the wrapped key belongs to this block.
				CryptoKey cryptoKey = CryptoKey.computeBlockKey(rawData);
				cryptoKey.setMode(Cipher.ENCRYPT_MODE);
				// Data is compressed first and the compressed bytes are encrypted. Reversing this
				// would change the output.
				return cryptoKey.encrypt(LynxCompression.compressByteArray(rawData));
			}
			catch (Exception e) {
				LLog.w("UPLOAD", "Failed to get encrypted block data.", e);
				// The exception is only logged here; callers still receive it.
				throw e;
			}
		}
	}

	/**
	 * Computes the block key for a block.
	 * 
	 * @param rawData
	 *            rawData
	 * @param contentKey
	 *            contentKey
	 * @return block key
	 * @throws Exception
	 *             Exception
	 */
	public static String encryptBlockKey(final byte[] rawData, final CryptoKey contentKey) throws Exception {
		try {
			CryptoKey blockKey = CryptoKey.computeBlockKey(rawData);
			WrappedKey wrappedBlockKey = blockKey.wrapWith(contentKey);
			return wrappedBlockKey.toString();
		}
		catch (Exception e) {
			LLog.w("UPLOAD", "Failed to encrypt block key.", e);
			throw e;
		}
	}

	/**
	 * Read the data from a stream for that can fill the data size given.
	 * 
	 * @param buffer
	 *            buffer
	 * @param stream
	 *            stream
	 * @return number of bytes read, or -1 if nothing could be read
	 * @throws IOException
	 *             IOException
	 */
	public static int readFromStream(final byte[] buffer, final InputStream stream) throws IOException {
		// A single read may return fewer bytes than asked, so this loops until the buffer is full
		// or the stream ends. Example: a 10-byte buffer with 4 bytes left returns 4, and the next
		// call returns -1. A zero-length buffer always returns -1.
		int read = 0;
		boolean eofReached = true;
		int n = 0;
		int toRead = buffer.length;
		do {
			n = stream.read(buffer, read, toRead);
			if (n == -1) {
				break;
			}
			else if (n > 0) {
				eofReached = false;
				read += n;
				toRead -= n;
			}
		}
		while (read < buffer.length);
		if (eofReached) {
			return -1;
		}

		return read;
	}

	/**
	 * Unwraps the workspace key with the user key and wraps the content key with the workspace key.
	 * 
	 * @param userKey
	 *            user key used to unwrap the workspace key
	 * @param wrappedWorkspaceKey
	 *            workspace key wrapped with the user key
	 * @param contentKey
	 *            contentKey used to encrypt the block keys
	 * @return content key wrapped with the workspace key
	 * @throws Exception
	 *             exception thrown
	 */
	public static String wrapContentKey(
			final String userKey,
			final String wrappedWorkspaceKey,
			final CryptoKey contentKey) throws Exception {
		WrappedKey userWrappingKey = new WrappedKey(userKey);
		WrappedKey workspaceKeyData = new WrappedKey(wrappedWorkspaceKey);
		// The workspace key must be unwrapped before the content key can be wrapped with it.
		UnwrappedKey workspaceKey = workspaceKeyData.unwrapWith(userWrappingKey);
		WrappedKey wrappedContentKey = contentKey.wrapWith(workspaceKey);
		return wrappedContentKey.toString();
	}
}
