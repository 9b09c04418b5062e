/*
 * Wraps a ClientHttpResponse together with the HttpRequest that produced it, so that code holding
 * only the response can still get the request back. Each response method passes through to the
 * wrapped response when there is one. With no response they return null, a raw status of 0, or do
 * nothing on close.
 */
package com.prinolix.cmx.android.utility;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;

public class WrappedClientHttpResponse implements ClientHttpResponse {

	private ClientHttpResponse response;
	private HttpRequest request;

	public WrappedClientHttpResponse(final ClientHttpResponse response,
			final HttpRequest request) {
		this.response = response;
		this.request = request;
	}

	@Override
	public InputStream getBody() throws IOException {
		if (response != null)
			return response.getBody();
		return null;
	}

	@Override
	public HttpHeaders getHeaders() {
		if (response != null)
			return response.getHeaders();
		return null;
	}

	@Override
	public void close() {
		if (response != null)
			response.close();
	}

	@Override
	public int getRawStatusCode() throws IOException {
		if (response != null)
			return response.getRawStatusCode();

		return 0;
	}

	@Override
	public HttpStatus getStatusCode() throws IOException {
		if (response != null)
			return response.getStatusCode();

		return null;
	}

	@Override
	public String getStatusText() throws IOException {
		if (response != null)
			return response.getStatusText();

		return null;
	}

	/**
	 * Returns the request given to the constructor, which may be null.
	 */
	public HttpRequest getRequest() {
		return request;
	}
}
