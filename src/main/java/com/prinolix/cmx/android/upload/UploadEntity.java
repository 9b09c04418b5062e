package com.prinolix.cmx.android.upload;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.prinolix.cmx.android.crypto.CryptoAlgorithm;
import com.prinolix.cmx.android.crypto.CryptoKey;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class represents the file which has to be uploaded to the server.
 */
public class UploadEntity {

	private String name = null;
	private Long size = null;
	private Long time = null;
	private final static String DATE_MODIFIED = "date_modified";

	private Uri content = null;
	private Context context = null;
	private boolean isFile = false;

	private boolean isUpdate = false;
	private boolean isModified = false;
	private String assetId = null;
	private Long revision = null;

	private CryptoKey mContentKey = null;
	private String mContentSignature = null;

	/**
	 * Hashing reads the content in blocks of 500 * 1024 = 512000 bytes.
	 */
	private static final int BUFFER_SIZE = 500 * 1024;
	/**
	 * 1048576 = 1024 * 1024 bytes, sent as the block size in the upload initiate metadata.
	 */
	public static final int DEFAULT_BLOCK_SIZE = 1048576;// 1M
	private String mimeType = null;
	private String assetType = null;
	private boolean localModifiedFile = false;
	private String originalFolderName;
	private boolean isUploadWithinApp = false;
	private String originalAssetId;
	private Long originalRevision;

	/**
	 * UploadEntity constructor for uploading a new resource
	 *
	 * @param context
	 *          required to load data from the storage uri if the uri is not a
	 *          file
	 * @param uri
	 *          uri of the content to upload
	 */
	public UploadEntity(final Context context, final Uri uri) {
		if (context == null) {
			throw new IllegalArgumentException("context can not be null");
		}
		if (uri == null) {
			throw new IllegalArgumentException("content can not be null");
		}
		// context and content must be assigned before handleContentUri, which reads both.
		this.context = context;
		this.content = uri;
		handleContentUri(content);
	}

	/**
	 * UploadEntity constructor for updating the existing resource
	 *
	 * @param context
	 *          required to load data from the storage uri if the uri is not a
	 *          file
	 * @param fileID
	 *          ID of the resource need to be updated
	 * @param revision
	 *          Revision number which needs to be updated of the resource
	 * @param fileName
	 *          Name of the file to be updated
	 */
	public UploadEntity(final Context context, final String fileID, final Long revision, final String fileName) {
		if (context == null) {
			throw new IllegalArgumentException("context can not be null");
		}
		if (fileID == null) {
			throw new IllegalArgumentException("assetId can not be null");
		}
		if (revision == null) {
			throw new IllegalArgumentException("revision can not be null");
		}
		if (fileName == null) {
			throw new IllegalArgumentException("fileName can not be null");
		}

		this.context = context;

		// Creating the URI and handling the content uri
		final String uri = Utility.getDownloadsSyncPath(context)
				+ File.separator
				+ Utility.createDownloadedFilePath(fileID, revision.longValue(), fileName);
		this.content = Uri.fromFile(new java.io.File(uri));
		// isUpdate and name are set before handleContentUri so that, for this file uri, the given
		// fileName is kept instead of the last path segment.
		isUpdate = true;
		this.assetId = fileID;
		this.revision = revision;
		name = fileName;
		handleContentUri(content);
	}

	/**
	 * Creates a folder entity: no context or content uri is set, and the time is the creation
	 * moment.
	 */
	public UploadEntity(final String folderName, final String assetType) {
		if (folderName == null) {
			throw new IllegalArgumentException("folderName can not be null");
		}
		this.name = folderName;
		this.originalFolderName = this.name;
		this.assetType = assetType;
		this.time = System.currentTimeMillis();
	}

	public void resetSourceFilePath(final String fileName, final String assetId, final String revision) {
		final String uri = Utility.getDownloadsSyncPath(context)
				+ File.separator
				+ Utility.createDownloadedFilePath(assetId, revision, fileName);
		this.content = Uri.fromFile(new java.io.File(uri));
		// Set before handleContentUri so the given fileName survives for the file uri.
		isUpdate = true;
		this.assetId = assetId;
		try {
			// If parsing fails, the previous revision is kept and only a warning is logged, while
			// the path above still uses the raw string.
			this.revision = Long.valueOf(revision);
		} catch (final NumberFormatException ex) {
			LLog.w("LYNX-ASSERT",
					"UploadEntity.resetSourceFilePath failed to parse revision", ex);
		}
		name = fileName;
		handleContentUri(content);
	}

	/**
	 * Tries to open the content Uri to see if it exists
	 *
	 * @return True if the content uri is valid
	 */
	public boolean validate() {
		InputStream is = null;
		try {
			// A size of 0 means the provider gave no size, so the content is probed by opening it
			// and reading one byte; a non-zero size counts as valid without opening anything.
			if (size == 0) {
				is = context.getContentResolver().openInputStream(content);
				is.read();
			}
			return true;
		} catch (final FileNotFoundException e) {
			LLog.d("UPLOAD.Entity", "Content not found: " + content, e);
		} catch (final IOException e) {
			LLog.d("UPLOAD.Entity", "Failed to estimate the size: " + content, e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (final IOException ignored) {
					LLog.w("UPLOAD.Entity", "validate: failed to close stream", ignored);
				}
			}
		}
		return false;
	}

	/**
	 * Calculates the size of the file by using {@code InputStream.read()} method.
	 *
	 * @return Always returns {@code true}
	 * @throws IOException
	 *           throws IOException
	 */
	private boolean calculateSize() throws IOException {
		InputStream inputStream = null;
		try {
			inputStream = context.getContentResolver().openInputStream(content);
			final int bufSize = 1024;
			byte[] buff = new byte[bufSize];
			int length = 0;
			// The local total shadows the field, which is assigned only after a full read, so an
			// IOException leaves the old size in place.
			long size = 0;
			while ((length = inputStream.read(buff, 0, bufSize)) != -1) {
				size += length;
			}
			this.size = size;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (final IOException e) {
					LLog.w("UPLOAD.Entity", "calculateSize: size was measured, but we have problem to close a stream");
				}
			}
		}
		return true;
	}

	/**
	 * Get the information from the Uri content resolver
	 *
	 * @param uri
	 *          {@code Uri} of the content
	 */
	private void handleContentUri(final Uri uri) {
		final String scheme = uri.getScheme();
		// Schemes other than file and content leave isFile at its current value.
		if (scheme != null && "file".equalsIgnoreCase(scheme)) {
			isFile = true;
		} else if (scheme != null && "content".equalsIgnoreCase(scheme)) {
			isFile = false;
		}
		if (isFile) {
			// Updates keep the caller-supplied name.
			if (!isUpdate) {
				name = uri.getLastPathSegment();
			}
			final File file = new File(content.getPath());
			// java.io.File returns 0 for both time and length when the file does not exist.
			time = file.lastModified();
			size = file.length();
		} else {
			name = findContentName(uri);
			time = findContentTime(uri);
			// A missing or non-positive provider time falls back to the current time.
			if (time == null || time <= 0) {
				time = System.currentTimeMillis();
			}
			size = findContentSize(uri);
			if (size == null) {
				// 0 marks the size as unknown; getSize and validate treat 0 that way.
				size = 0L;
			}
			// If the content cannot be opened, the encoded path is tried as a plain filesystem
			// path.
			if (!validate()) {
				postHandle(uri);
			}
		}
	}

	private void postHandle(final Uri uri) {
		final String filePathStr = uri.getEncodedPath();
		if (filePathStr != null) {
			final File filePath = new File(filePathStr);
			// Fields are overwritten only when that path exists on disk.
			if (filePath.exists()) {
				name = filePath.getName();
				time = filePath.lastModified();
				size = filePath.length();
			}
		}
	}

	private String findContentName(final Uri uri) {
		Cursor cursor = null;
		try {
			final String[] projection = { OpenableColumns.DISPLAY_NAME };
			cursor = context.getContentResolver().query(uri, projection, null, null, null);
		} catch (final Exception e) {
			LLog.w("UPLOAD.Entity", "failed to get content name", e);
		}
		if (cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		LLog.d("UPLOAD.Entity", "findContentName, colums: " + Arrays.toString(cursor.getColumnNames()) + " uri: " + uri);

		int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		String name = null;
		// A missing display name column leaves the name null.
		if (nameIndex == -1) {
			LLog.d("UPLOAD.Entity", "Name of content not found: " + content);
		} else {
			name = cursor.getString(nameIndex);
		}
		cursor.close();
		return name;
	}

	public Uri getContent() {
		return content;
	}

	public String getName() {
		return name;
	}

	public void setName(final String newName) {
		this.name = newName;
	}

	public InputStream getInputStream() throws FileNotFoundException {
		// File uris are read directly; every other uri goes through the content resolver.
		if (isFile) {
			return new FileInputStream(new File(content.getPath()));
		} else {
			return context.getContentResolver().openInputStream(content);
		}
	}

	public long getSize() {
		// 0 is treated as unknown, so the whole stream is read to count it; truly empty content is
		// re-read on every call, and a failed count returns 0.
		if (size == 0) {
			try {
				calculateSize();
			} catch (final IOException e) {
				LLog.e("UPLOAD.Entity", "Failed to calculate the size", e);
			}
		}
		return size;
	}

	public String getContentSignature() {
		return mContentSignature;
	}

	public long getLastModifiedTime() {
		return time;
	}

	public void setLastModifiedTime(final long timestamp) {
		this.time = timestamp;
	}

	private Long findContentSize(final Uri uri) {
		Cursor cursor = null;
		try {
			final String[] projection = { OpenableColumns.SIZE };
			cursor = context.getContentResolver().query(uri, projection, null, null, null);
		} catch (final Exception e) {
			LLog.w("UPLOAD.Entity", "failed to get content size", e);
		}
		if (cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		final int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
		Long size = null;
		if (sizeIndex == -1) {
			LLog.d("UPLOAD.Entity", "Size of content not found: " + content);
		} else {
			size = cursor.getLong(sizeIndex);
		}
		cursor.close();
		return size;
	}

	private Long findContentTime(final Uri uri) {
		Cursor cursor = null;
		try {
			final String[] projection = { DATE_MODIFIED };
			cursor = context.getContentResolver().query(uri, projection, null, null, null);
		} catch (final Exception e) {
			LLog.w("UPLOAD.Entity", "failed to get content time", e);
		}
		if (cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		final int timeIndex = cursor.getColumnIndex(DATE_MODIFIED);
		Long time = null;
		if (timeIndex == -1) {
			LLog.d("UPLOAD.Entity", "Last modified time of content not found: " + content);
		} else {
			time = cursor.getLong(timeIndex);
			// The column value is in seconds and is converted to milliseconds, e.g. 1500 becomes
			// 1500000.
			time *= 1000L;
		}
		cursor.close();
		return time;
	}

	public boolean isUpdate() {
		return isUpdate;
	}

	public Long getRevision() {
		return revision;
	}

	public void setRevision(final Long revision) {
		// The original revision is recorded only when no revision was set before, so it stays null
		// for entities built with a revision.
		if (this.revision == null) {
			this.originalRevision = revision;
		}
		this.revision = revision;
	}

	public String getAssetId() {
		return assetId;
	}

	public void setAssetId(final String assetId) {
		this.assetId = assetId;
	}

	public void setIsUpdate(final boolean isUpdate) {
		this.isUpdate = isUpdate;
	}

	public boolean isModified() {
		return isModified;
	}

	public void setIsModified(final boolean isModified) {
		this.isModified = isModified;
	}

	/**
	 * Reads the content, recalculates its size, calculates the SHA1 content
	 * signature and derives the content key from the SHA256 digest.
	 *
	 * @throws Exception
	 *           if reading the content fails
	 */
	public void calculateContentSignatureAndKey() throws Exception {

		MessageDigest sha1Digest = null;
		MessageDigest sha256Digest = null;
		final byte[] buffer = new byte[BUFFER_SIZE];

		try {
			sha1Digest = MessageDigest.getInstance("SHA1");
			sha256Digest = MessageDigest.getInstance("SHA256");
		} catch (final NoSuchAlgorithmException e) {
			LLog.e("UPLOAD.Entity", "Exception while getting Digest", e);
			// When a digest is unavailable, the signature and key keep their previous values.
			return;
		}

		InputStream inputStream = null;
		try {
			inputStream = context.getContentResolver().openInputStream(content);
			// Size is recounted from the bytes actually hashed, so it matches the signature.
			size = 0L;

			while (true) {
				final int len = readBlock(inputStream, buffer);
				if (len > 0) {
					sha1Digest.update(buffer, 0, len);
					sha256Digest.update(buffer, 0, len);
					size += len;
				}
				// readBlock returns 0 only at end of stream; a full or partial block is hashed
				// first.
				if (len <= 0) {
					break;
				}
			}
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}

		// A 20-byte SHA1 digest encodes to 28 Base64 characters on one line.
		mContentSignature = Base64.encodeToString(
        sha1Digest.digest(),
        Base64.NO_WRAP);

		// The key bytes are the 32-byte SHA-256 of the content, so identical content always yields
		// the same key.
		SecretKey key = new SecretKeySpec(sha256Digest.digest(), CryptoAlgorithm.REV1KEY.keyAlgorithm());

		mContentKey = new CryptoKey(key, CryptoAlgorithm.REV1KEY, Cipher.ENCRYPT_MODE);
	}

	/**
	 * This method blocks the thread and reads the data from the stream. It
	 * doesn't return unless the given buffer is full or the end of the stream
	 * has been reached.
	 *
	 * @param in
	 *          inputStream which contains the data to be read
	 * @param buf
	 *          store data in this buffer
	 * @return The number of bytes read, or 0 if the end of the stream has been
	 *         reached before any byte was read.
	 * @throws IOException
	 *           if any I/O problem occurs.
	 */
	private int readBlock(final InputStream in, final byte[] buf) throws IOException {
		int numbytes = 0;
		int index = 0;
		int blockSize = buf.length;

		while (true) {
			// Each read fills the rest of the buffer from the current index; e.g. reads of 300000
			// and then 212000 bytes fill a 512000-byte buffer.
			int bytes = in.read(buf, index, blockSize);

			if (bytes == -1) {
				break;
			}
			// A read returning 0 simply loops again.
			if (bytes > 0) {
				numbytes += bytes;
				index += bytes;
				blockSize -= bytes;
			}
			// Returns early only when the buffer is full; a short count means end of stream.
			if (numbytes >= buf.length) {
				break;
			}
		}
		return numbytes;
	}

	public CryptoKey getContentKey() {
		return mContentKey;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(final String mime) {
		this.mimeType = mime;
		LLog.d("UPLOAD.Entity", "setMimeType=" + mime);
	}

	public String getAssetType() {
		return assetType;
	}

	public void setAssetType(final String type) {
		this.assetType = type;
		LLog.d("UPLOAD.Entity", "setAssetType=" + type);
	}

	public String getNameFromPath() {
		if (content != null) {
			return content.getLastPathSegment();
		}
		return null;
	}

	public boolean isLocalModifiedFile() {
		return localModifiedFile;
	}

	public void setLocalModifiedFile(final boolean localModifiedFile) {
		this.localModifiedFile = localModifiedFile;
	}

	/**
	 * Returns the extension from the file name. For example, if the name is
	 * mypicture.jpg, jpg will be returned. If an extension is not present in
	 * file name, empty string will be returned. Extension should be one or more
	 * character long.
	 *
	 * @return the extension of the file name
	 */
	public String getExtension() {
		final String fileNameWithExtension = getName();
		if (fileNameWithExtension == null) {
			return "";
		}
		final int extensionIndex = fileNameWithExtension.lastIndexOf(".");
		if (extensionIndex == -1) {
			return "";
		}
		// A trailing dot yields an empty extension; a leading dot yields the rest, so ".profile"
		// gives "profile".
		if (extensionIndex + 1 >= fileNameWithExtension.length()) {
			return "";
		}
		return fileNameWithExtension.substring(extensionIndex + 1);
	}

	public String getOriginalFolderName() {
		return originalFolderName;
	}

	public boolean isUploadWithinApp() {
		return isUploadWithinApp;
	}

	public void setUploadWithinApp(final boolean isUploadWithinApp, final String originalAssetId) {
		this.isUploadWithinApp = isUploadWithinApp;
		this.originalAssetId = originalAssetId;
	}

	public String getOriginalAssetId() {
		return originalAssetId;
	}

	public Long getOriginalRevision() {
		return originalRevision;
	}
}
