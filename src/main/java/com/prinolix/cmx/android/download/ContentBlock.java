package com.prinolix.cmx.android.download;

import com.prinolix.cmx.android.network.models.BlockMetadataDownload;
import com.prinolix.cmx.android.utility.BoundaryMatcher;
import com.prinolix.cmx.android.utility.Utility;

import java.io.UnsupportedEncodingException;

/**
 * One block of a multipart block response: the metadata part from offset to contentOffset (the next boundary),
 * then the data part, whose headers end with a blank line.
 */
public class ContentBlock {

	/**
	 * The blank line, CRLF CRLF, that ends the data part's headers.
	 */
	private static final byte[] HEADERS_END = {'\r', '\n', '\r', '\n'};

	private final int offset;
	private int contentOffset;
	private int dataOffset;
	private BlockMetadataDownload blockMetadata;

	public ContentBlock(final int offset) {
		this.offset = offset;
	}

	public int getContentOffset() {
		return contentOffset;
	}

	public void setContentOffset(final int contentOffset) {
		this.contentOffset = contentOffset;
	}

	/**
	 * Parses the block metadata and finds the start of the data.
	 *
	 * @param buffer
	 *            the response
	 * @param length
	 *            end of the data in the buffer
	 */
	public void read(final byte[] buffer, final int length) throws UnsupportedEncodingException {
		// setContentOffset must come first; with contentOffset still 0 the length is negative and
		// the String constructor throws.
		String metadata = new String(buffer, offset, contentOffset - offset, "UTF-8");
		// The JSON runs from the first '{' to the last '}', which drops the part headers around
		// it. A part with no braces throws StringIndexOutOfBoundsException.
		blockMetadata = Utility.parseJson(metadata.substring(metadata.indexOf('{'), metadata.lastIndexOf('}') + 1),
				BlockMetadataDownload.class);
		// The search starts at the boundary, and the data starts just after the blank line.
		dataOffset = BoundaryMatcher.indexOf(buffer, HEADERS_END, contentOffset, length) + HEADERS_END.length;
	}

	public BlockMetadataDownload getBlockMetadata() {
		return blockMetadata;
	}

	public int getDataOffset(final int length) {
		return dataOffset;
	}

	/**
	 * The data runs from dataOffset up to length; for example, length 1000 and dataOffset 240 give
	 * 760 bytes.
	 */
	public int getDataLength(final int length) {
		return length - dataOffset;
	}
}
