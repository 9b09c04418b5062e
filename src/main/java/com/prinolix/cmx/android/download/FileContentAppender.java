package com.prinolix.cmx.android.download;

import android.util.Base64;

import com.prinolix.cmx.android.compression.LynxCompression;
import com.prinolix.cmx.android.crypto.CryptoKey;
import com.prinolix.cmx.android.crypto.WrappedKey;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.models.BlockMetadataDownload;
import com.prinolix.cmx.android.network.models.FileRevisionMetadata;
import com.prinolix.cmx.android.utility.BoundaryMatcher;
import com.prinolix.cmx.android.utility.LynxPreferences;
import com.prinolix.cmx.android.utility.ScannerUtility;
import com.prinolix.cmx.android.utility.Utility;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

/**
 * Writes decrypted, decompressed blocks to the file and keeps a SHA-1 over the whole content
 * across calls, while each block is also checked on its own.
 */
public class FileContentAppender {

	private static final String DEFAULT_DATA_CHARSET = "UTF-8";
	/**
	 * Initial capacity only, since the stream grows past it: 1,048,576 + 8,192 = 1,056,768 bytes.
	 */
	private static int DATA_BUFFER_SIZE = 1024 * 1024 + 8192; // 1 MB + 8k
	private final ByteArrayOutputStream buffer;
	private static final String JSON_START_BRACKET = "{";
	private FileOutputStream fileOutputStream;
	private FileRevisionMetadata fileMetadata;
	private MessageDigest digest;

	public FileContentAppender(FileRevisionMetadata metadata, FileOutputStream fileOutputStream) throws NoSuchAlgorithmException {
		buffer = new ByteArrayOutputStream(DATA_BUFFER_SIZE);
		this.fileMetadata = metadata;
		this.fileOutputStream = fileOutputStream;
		try {
			// This file-level digest is fed by every block and read once by getContentSignature.
			digest = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			LLog.w("DOWNLOAD", "FileContentAppender - Failed to get digest algorithm.", e);
			throw e;
		}
	}

	/**
	 * Processes incoming chunk of a multipart response. It locates the block between boundaries, decrypts and
	 * decompresses its data into the file output stream and verifies its size and signature against the block
	 * metadata.
	 * 
	 * @param chunk
	 *            chunk of data
	 * @param chunkSize
	 *            size of the chunk
	 * @param isBackupAsset
	 *            flag for a backup asset
	 * @return size of decrypted data
	 * @throws Exception
	 *             exception that might occur while decoding
	 */
	public int append(byte[] chunk, int chunkSize, boolean isBackupAsset, boolean isWorkspaceKeyUnwrapped, WrappedKey workspaceKey) throws Exception {

		try {
			int dataSize = 0;
			buffer.write(chunk, 0, chunkSize);

			// find boundary
			String boundary = ScannerUtility.nextLine(chunk, 0);
			int dataStart = -1;
			int dataEnd = -1;
			int searchFrom = 0;
			int nextBoundary;
			ContentBlock contentBlock = null;

			// The first match opens the block and marks where the metadata starts. The second
			// match sets the content offset and ends the metadata. The loop stops when a search
			// fails or both are found.
			do {
				byte[] array = buffer.toByteArray();
				if (contentBlock == null) {
					nextBoundary = BoundaryMatcher.indexOf(array, boundary.getBytes(DEFAULT_DATA_CHARSET), searchFrom, buffer.size());
					if (nextBoundary >= 0) {
						contentBlock = new ContentBlock(nextBoundary + 1);
						searchFrom += boundary.length(); // advance index
						// For example, a boundary at index 0 with length 40 puts the metadata
						// start at 41.
						dataStart = nextBoundary + 1 + boundary.length();
					} else {
						searchFrom = buffer.size() - boundary.length();
					}
				} else {
					if (contentBlock.getContentOffset() == 0) {
						nextBoundary = BoundaryMatcher.indexOf(array, boundary.getBytes(DEFAULT_DATA_CHARSET), searchFrom, buffer.size());
						if (nextBoundary >= 0) {
							contentBlock.setContentOffset(nextBoundary + 1);
							searchFrom += boundary.length(); // advance index
							dataEnd = nextBoundary;
							// both boundaries found, stop searching
							nextBoundary = -1;
						} else {
							searchFrom = buffer.size() - boundary.length();
						}
					} else {
						throw new IllegalStateException("enclosing boundary not found");
					}

				}
			} while (nextBoundary >= 0);

			// either start or end was not found
			if (dataStart == -1 || dataEnd == -1) {
				throw new IOException("failed to find metadata, start=" + dataStart + " end=" + dataEnd);
			}

			// parse metadata for block
			BlockMetadataDownload blockMetadata = readBlockMetadata(buffer, dataStart, dataEnd - dataStart);
			// Parsing can yield null as well as throw, and both abort the block.
			if (blockMetadata == null) {
				throw new IOException("failed to read metadata");
			}

			// Decrypt data.
			MessageDigest blockDigest = MessageDigest.getInstance("SHA1");
			dataSize = decryptBlock(fileOutputStream, fileMetadata, contentBlock, buffer, boundary, blockDigest, isBackupAsset, isWorkspaceKeyUnwrapped, workspaceKey);

			// Check block size
			if (blockMetadata.getRawDataSize().longValue() != dataSize) {
				throw new IOException("size of decrypted block is not equal to metadata size," + " blockSize=" + dataSize + " metadataSize="
						+ blockMetadata.getRawDataSize());
			}

			// Check block signature
			byte[] blockSig = blockDigest.digest();
			// NO_WRAP leaves no line breaks, so the string can match the metadata value exactly.
			String encodedsig = Base64.encodeToString(blockSig, Base64.NO_WRAP);
			String metadataSig = blockMetadata.getRawSignature();
			if (!encodedsig.equals(metadataSig)) {
				throw new IOException("block signature doesn't match to metadata block signature");
			}

			// clear buffer
			buffer.reset();
			return dataSize;
		} finally {
			if (buffer != null) {
				buffer.close();
			}
		}
	}

	/**
	 * Reads block metadata from buffer.
	 */
	private BlockMetadataDownload readBlockMetadata(final ByteArrayOutputStream buffer, final int pos, int bytes) throws IOException {
		BlockMetadataDownload metadata;
		ByteArrayOutputStream in = new ByteArrayOutputStream(bytes);
		try {
			in.write(buffer.toByteArray(), pos, bytes);
			String jsonString = new String(in.toByteArray());
			// Text before the first "{" is dropped. Without any "{" indexOf returns -1 and
			// substring throws StringIndexOutOfBoundsException.
			jsonString = jsonString.substring(jsonString.indexOf(JSON_START_BRACKET));
			metadata = Utility.parseJson(jsonString, BlockMetadataDownload.class);

		} finally {
			if (in != null) {
				in.close();
			}
		}
		return metadata;
	}

	/**
	 * Decrypts and decompresses the block data into the file output stream.
	 * 
	 * @return size of the decompressed data
	 */
	private int decryptBlock(FileOutputStream fileOutputStream, FileRevisionMetadata fileMeta, ContentBlock mContentBlock, ByteArrayOutputStream buffer,
			String boundary, MessageDigest mBlockDigest, boolean isBackupAsset, boolean isWorkspaceKeyUnwrapped, WrappedKey workspaceKey) throws Exception {

		WrappedKey unwrappedWorkspaceKey = workspaceKey;
		if (!isWorkspaceKeyUnwrapped) {
			// the given key is itself wrapped with the stored user key, unwrap it first
			unwrappedWorkspaceKey = unwrappedWorkspaceKey.unwrapWith(new WrappedKey(LynxPreferences.getPreferences().getUserKey()));
		}

		// Key chain: workspace key unwraps the content key, which unwraps the block key below.
		WrappedKey contentKey = new WrappedKey(fileMeta.getContentKey().getKeyData()).unwrapWith(unwrappedWorkspaceKey);

		// Decrypt data
		if (mContentBlock != null && mContentBlock.getContentOffset() > 0) {

			// read data
			mContentBlock.read(buffer.toByteArray(), buffer.size() - boundary.length() - 4);

			WrappedKey blockKey = new WrappedKey(mContentBlock.getBlockMetadata().getBlockKey().getKeyData()).unwrapWith(contentKey);

			// decrypt data
			CryptoKey key = new CryptoKey(blockKey);

			key.setMode(Cipher.DECRYPT_MODE);

			ByteArrayOutputStream out = new ByteArrayOutputStream(0);

			int blockSize = 0;
			try {

				int toDecrypt = buffer.size() - boundary.length() - 4;

				// Decrypt data.
				key.decrypt(buffer.toByteArray(), mContentBlock.getDataOffset(toDecrypt), mContentBlock.getDataLength(toDecrypt), out);

				// Uncompress
				blockSize = LynxCompression.decompressByteArray(out.toByteArray(), fileOutputStream, digest, mBlockDigest);

				out.reset();

			} finally {
				if (out != null) {
					out.close();
				}
			}
			return blockSize;
		} else {
			throw new IllegalStateException("no data found");
		}
	}

	/**
	 * Returns content signature.
	 */
	public String getContentSignature() {
		// MessageDigest.digest() resets the digest, so call this once, after the last block.
		return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
	}

}
