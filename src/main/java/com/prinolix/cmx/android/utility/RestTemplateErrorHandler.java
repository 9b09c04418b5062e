/*
 * Wraps Spring's default response error handling so that HTTP status failures are logged at DEBUG
 * and then rethrown unchanged. The log line has the real method and URI only when the response is
 * the WrappedClientHttpResponse produced by RestTemplateLogInterceptor; otherwise placeholders
 * stand in.
 */
package com.prinolix.cmx.android.utility;

import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.logging.LogLevel;

import java.io.IOException;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.HttpStatusCodeException;

public class RestTemplateErrorHandler extends DefaultResponseErrorHandler {
    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
        try {
            super.handleError(response);
        } catch (HttpStatusCodeException e) {
            printException(e, response);
            throw e;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static void printException(HttpStatusCodeException exception, ClientHttpResponse httpResponse) {
        if (LLog.logEnabled(LogLevel.DEBUG)) {
            String method = "[unknown method]";
            String uri = "[unknown uri]";
            // Method and URI come from the request held by the wrapper; a plain response carries
            // neither, so the placeholders remain.
            if (httpResponse instanceof WrappedClientHttpResponse) {
                WrappedClientHttpResponse wrappedResponse = (WrappedClientHttpResponse) httpResponse;
                if (wrappedResponse.getRequest() != null) {
                    if (wrappedResponse.getRequest().getMethod() != null) {
                        method = wrappedResponse.getRequest().getMethod().name();
                    }
                    if (wrappedResponse.getRequest().getURI() != null) {
                        uri = wrappedResponse.getRequest().getURI().toString();
                    }
                }
            }
            // Missing headers are passed as null, which the overload below prints as
            // [headers=null].
            printException(exception,
                    uri,
                    method,
                    httpResponse.getHeaders() == null || httpResponse.getHeaders().entrySet() == null ?
                            null :
                            httpResponse.getHeaders().entrySet().toString());

        }
    }

    @SuppressWarnings({"WeakerAccess"})
    public static void printException(HttpStatusCodeException exception, String uri, String method, String headers) {
        // Rechecks DEBUG because this public overload can be called directly. Output reads like
        // [RESPONSE] GET:/items,[headers=null], status=404 responseBody=<body>.
        if (LLog.logEnabled(LogLevel.DEBUG)) {
            LLog.d("NETWORK", "[RESPONSE] " + method + ":" + uri + "," + (headers == null ? "[headers=null]" : headers) + ", status=" + exception.getStatusCode()+" responseBody="+exception.getResponseBodyAsString());
        }
    }
}
