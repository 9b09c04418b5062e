/*
 * Runs one of three federated-auth calls, chosen by RequestType. CODE asks for an authorization
 * code through the request's own template, using named URL variables. TOKEN exchanges the stored
 * auth code for an OAuthToken, and REFRESH_TOKEN trades a refresh token for a new OAuthToken; both
 * POST a TokenParams body through a separate RestTemplate whose logging and error bodies pass
 * through maskTokensInUrl. After TOKEN or REFRESH_TOKEN, RefreshTokenHandler records the new token
 * under the refresh token it replaces, and the token's string form is returned.
 */
package com.prinolix.cmx.android.network.requests;

import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.logging.LogLevel;
import com.prinolix.cmx.android.network.LynxSSLClientRequestFactory;
import com.prinolix.cmx.android.network.RefreshTokenHandler;
import com.prinolix.cmx.android.network.RequestType;
import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.network.models.AuthRequestRetryPolicy;
import com.prinolix.cmx.android.network.models.OAuthToken;
import com.prinolix.cmx.android.utility.Utility;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.Assert;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * to get flow out of federated authentication
 */
public class AuthProviderRequest extends SpringAndroidSpiceRequest<String> {

	private final RequestType requestType;
	/**
	 * Used only by the CODE branch; the refresh-token constructor passes an empty string.
	 */
	private final String emailAddress;
	private final String responseType = "code";
	private final String CLIENT_ID = "YOUR_CLIENT_ID";
	/**
	 * Used only for TOKEN; REFRESH_TOKEN sets its own grant type literal.
	 */
	private final String grantType;
	private final String redirectUriCustomScheme;
	
	/**
	 * Set by the refresh constructor. If it is still null when REFRESH_TOKEN runs, it is loaded
	 * from device settings, so after loading it holds the refresh token that was actually sent.
	 */
	private String refreshToken = null;
	
	public AuthProviderRequest(RequestType requestType, String emailAddress){

		super(String.class);
		this.requestType = requestType;
		this.emailAddress = emailAddress;
		grantType = "authorization_code";
		redirectUriCustomScheme = "com.prinolix://localhost:16389";
						
		setRetryPolicy(new AuthRequestRetryPolicy());
	}


	/**
	 * Request to refresh the current token 
	 */
	public AuthProviderRequest(String refreshToken) {
		this(RequestType.REFRESH_TOKEN, "");
		this.refreshToken = refreshToken;
	}

	/**
	 * Custom resttemplate for the token requests.
	 * 1. The Custom error handler replaces the token with 'XXXXXXX' in the exception while logging it
	 * 2. Allow the Actual RestTemplate to Handle redirects (Code 302)
	 */
	private RestTemplate getCustomRestTemplate() {

		// The true argument asks Spring for Android to register its default message converters.
		// doExecute follows the usual execute, check and extract flow, but its log lines use
		// masked URLs.
		RestTemplate template = new RestTemplate(true) {
			// We Should Mask The Tokens before logging it to the log file
			@Override
			protected <T> T doExecute(URI url, HttpMethod method, RequestCallback requestCallback,
					ResponseExtractor<T> responseExtractor)
							throws RestClientException {
				Assert.notNull(url, "'url' must not be null");
				Assert.notNull(method, "'method' must not be null");
				ClientHttpResponse response = null;
				try {
					ClientHttpRequest request = createRequest(url, method);
					if (requestCallback != null) {
						requestCallback.doWithRequest(request);
					}
					response = request.execute();
					// For an error response, handleResponseError logs and then the error handler
					// throws, so the extractor is not reached.
					if (!getErrorHandler().hasError(response)) {

						logResponseStatus(method, url, response);
					}
					else {

						handleResponseError(method, url, response);
					}
					if (responseExtractor != null) {
						return responseExtractor.extractData(response);
					}
					else {
						return null;
					}
				}
				catch (IOException ex) {
					// Wraps I/O failures in ResourceAccessException, an unchecked
					// RestClientException, so callers see a single exception family.
					throw new ResourceAccessException("I/O error: " + ex.getMessage(), ex);
				}
				finally {
					// The response is closed even after a successful extraction, so the extractor
					// must finish reading the body before it returns.
					if (response != null) {
						response.close();
					}
				}
			}


			private void handleResponseError(HttpMethod method, URI url, ClientHttpResponse response)
			throws IOException {
				// The log is built only when WARN is enabled, and an IOException from reading the
				// status is swallowed so the error handler still runs.
				if (LLog.logEnabled(LogLevel.WARN)) {
					try {
						LLog.w("NETWORK", method.name()
								+ " request for \"" + maskTokensInUrl(url) + "\" resulted in "
								+ response.getStatusCode() + " (" + response.getStatusText() + ")"
								+ "; invoking error handler");
					}
					catch (IOException ex) {
						// ignore
					}
				}
				getErrorHandler().handleError(response);
			}

			private void logResponseStatus(HttpMethod method, URI url, ClientHttpResponse response) {
				if (LLog.logEnabled(LogLevel.DEBUG)) {
					try {
						LLog.d("NETWORK", method.name()
								+ " request for \"" + maskTokensInUrl(url) + "\" resulted in "
								+ response.getStatusCode() + " (" + response.getStatusText() + ")");
					}
					catch (IOException ex) {
						// ignore
					}
				}
			}
		};

		/**
		 * Set the request factory.
		 */
		template.setRequestFactory(new LynxSSLClientRequestFactory());
		Utility.configureTimeouts(template);    // set timeouts
		// Reads the body once, masks any token in it, and throws HttpClientErrorException for 4xx,
		// HttpServerErrorException for 5xx and RestClientException for any other status series.
		template.setErrorHandler(new DefaultResponseErrorHandler() {

			@Override
			public void handleError(ClientHttpResponse response) throws IOException {
				HttpStatus statusCode = response.getStatusCode();
				MediaType contentType = response.getHeaders().getContentType();
				// With no Content-Type the charset is null, and masking then decodes and
				// re-encodes with the platform default charset.
				Charset charset = contentType!=null ? contentType.getCharSet() : null;
				byte[] body = getResponseBody(response);
				switch (statusCode.series()) {
				case CLIENT_ERROR:
					throw new HttpClientErrorException(statusCode, response.getStatusText(),
							maskTokensInUrl(body, charset), charset);
				case SERVER_ERROR:
					throw new HttpServerErrorException(statusCode, response.getStatusText(),
							maskTokensInUrl(body, charset), charset);
				default:
					throw new RestClientException("Unknown status code [" + statusCode + "]");
				}
			}

			// Returns an empty array when there is no body or reading it fails, so masking always
			// gets a non-null array.
			private byte[] getResponseBody(ClientHttpResponse response) {
				try {
					InputStream responseBody = response.getBody();
					if (responseBody != null) {
						return FileCopyUtils.copyToByteArray(responseBody);
					}
				}
				catch (IOException ex) {
					// ignore
				}
				return new byte[0];
			}

		});
		return template;
	}

	/**
	 * Decodes with the given charset, masks, and re-encodes with that same charset, so the byte
	 * form keeps its encoding.
	 */
	public static final byte[] maskTokensInUrl(byte[] errorData, Charset charset) {
		if(errorData == null)
			return null;

		String errorText = charset!=null ? new String(errorData, charset) : new String(errorData);
		errorText = maskTokensInUrl(errorText);
		return charset!=null? errorText.getBytes(charset) : errorText.getBytes();
	}

	public static final String maskTokensInUrl(URI uri) {

		if(uri == null)
			return null;
		// Masks the URI's string form.
		return maskTokensInUrl("" + uri); //this is safe as URI always escapes Strings (So No Quotes Are inserted)
	}

	// Handles only the first code or refresh_token; the token ends at the next quote or at the end
	public static final String maskTokensInUrl(String str) {

		if(str == null)
			return null;
		int index;
		int length;
		// "code=" is tried before "refresh_token=", so when both appear only the code is masked.
		if(str.contains("code="))
		{
			index = str.indexOf("code=");
			length = "code=".length();
		}
		else if(str.contains("refresh_token="))
		{
			index = str.indexOf("refresh_token=");
			length = "refresh_token=".length();
		}
		else
		{
			index = -1; length = 0;
		}

		// Masking needs at least one character after the marker, so a string ending in "code="
		// comes back unchanged. The token is replaced by a fixed run of 20 X characters, so
		// "a=1&code=abc\"z" becomes "a=1&code=XXXXXXXXXXXXXXXXXXXX\"z". With no closing quote,
		// everything after the marker is replaced, including any later parameters.
		if(index > -1 && str.length() > index + length)
		{
			int endIndex = str.indexOf("\"",index + length); // Assumes tokens format with no quotation marks
			if(endIndex > -1)
				return str.substring(0,index+length) + "XXXXXXXXXXXXXXXXXXXX" + str.substring(endIndex);
			else
				return str.substring(0,index+length) + "XXXXXXXXXXXXXXXXXXXX" ;

		}
		return str;
	}
	/**
	 * Load from the http layer. Depending on the request type this requests the
	 * authorization code, exchanges the code for a token or refreshes the token.
	 * 
	 * @see com.octo.android.robospice.request.SpiceRequest#loadDataFromNetwork()
	 */
	@Override
	public String loadDataFromNetwork() throws Exception {

		LLog.d("NETWORK", "AuthProviderRequest requestType=" + requestType);
		// params feeds the named URL variables for CODE, and tokenParams becomes the POST body for
		// TOKEN and REFRESH_TOKEN.
		HashMap<String, String> params = new HashMap<String, String>();
		TokenParams tokenParams = new TokenParams();


		switch (requestType) {
		case CODE:

			String codeUrl = RequestConstants.getAuthProvider();
			params.put("responseType", responseType);
			params.put("redirectUri", redirectUriCustomScheme);
			params.put("clientId", CLIENT_ID);
			params.put("emailAddress", emailAddress);
			// Uses the request's shared template, not the masking one, and fills named
			// placeholders from the map.
			return  getRestTemplate().getForObject(codeUrl, String.class, params);


		case TOKEN:

			LLog.d("NETWORK", "AuthProviderRequest TOKEN requested");

			// Url Without Any Parameters (a POST request)
			String tokenUrl = RequestConstants.getToken();

			tokenParams.setGrant_type(grantType);
			// The code to be passed to get the credentials
			tokenParams.setCode(LynxContext.getAppContext().getDeviceSettings().getFedAuthCode().trim());

			OAuthToken token = getCustomRestTemplate().postForObject(tokenUrl, tokenParams, OAuthToken.class);
			// Cache DeviceSettings and set the Token
			// Remember the refresh token it replaces, as a refresh does
			OAuthToken replaced = LynxContext.getAppContext().getDeviceSettings().getFedAuthToken();
			RefreshTokenHandler.setLastRefreshedToken(replaced != null ? replaced.getRefreshToken() : null, token);
			return token.toString();

		case REFRESH_TOKEN:

			LLog.d("NETWORK", "AuthProviderRequest REFRESH-TOKEN requested");
			String refreshUrl = RequestConstants.getToken();


			// Falls back to the refresh token of the stored federated token when none was passed
			// in.
			if(refreshToken == null)
				refreshToken = LynxContext.getAppContext().getDeviceSettings().getFedAuthToken().getRefreshToken();

			tokenParams.setGrant_type("refresh_token");
			tokenParams.setRefresh_token(refreshToken);

			OAuthToken refreshedToken = getCustomRestTemplate().postForObject(refreshUrl, tokenParams, OAuthToken.class);
			// Remember the refreshed Token for the old refresh token
			RefreshTokenHandler.setLastRefreshedToken(refreshToken, refreshedToken);
			return refreshedToken.toString();

		// UNKNOWN and any other value both throw, so only the three handled types can reach the
		// network.
		case UNKNOWN:
			throw new IllegalArgumentException("Illegal Value for the Request Type");
		default:
			throw new IllegalArgumentException("Illegal Value for the Request Type");

		}

	}

	/**
	 * Returns the refresh token that was sent, or null for non-refresh requests.
	 */
	public String getOldRefreshToken()
	{
		return refreshToken;
	}


	/**
	 * An inner, non-static class, so its field initializers read the outer instance's redirect URI
	 * and client id. With NON_NULL inclusion, an unset code or refresh_token is left out of the
	 * JSON body.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public class TokenParams {

		private String grant_type;
		private String redirect_uri = redirectUriCustomScheme;
		private String client_id = CLIENT_ID;
		private String code;
		private String refresh_token;


		public String getGrant_type() {
			return grant_type;
		}
		public void setGrant_type(String grant_type) {
			this.grant_type = grant_type;
		}
		public String getRedirect_uri() {
			return redirect_uri;
		}
		public void setRedirect_uri(String redirect_uri) {
			this.redirect_uri = redirect_uri;
		}
		public String getClient_id() {
			return client_id;
		}
		public void setClient_id(String client_id) {
			this.client_id = client_id;
		}
		public String getCode() {
			return code;
		}
		public void setCode(String code) {
			this.code = code;
		}
		public String getRefresh_token() {
			return refresh_token;
		}
		public void setRefresh_token(String refresh_token) {
			this.refresh_token = refresh_token;
		}
	}




}
