/*
 * Logs each outgoing RestTemplate request and its response around the real execution, with headers
 * at DEBUG and bodies at TRACE. It then wraps the response together with its request so
 * RestTemplateErrorHandler can report the method and URI.
 */
package com.prinolix.cmx.android.utility;

import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.logging.LogLevel;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class RestTemplateLogInterceptor implements ClientHttpRequestInterceptor {
    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {

        if (LLog.logEnabled(LogLevel.DEBUG)) {
            LLog.d("NETWORK", "[REQUEST] " + request.getMethod() + ":" + request.getURI() + ", " + Utility.headerToString(request.getHeaders()));
        }
        if (LLog.logEnabled(LogLevel.TRACE)) {
            // Bytes are decoded with the platform default charset; a null or zero-length body
            // shows as [empty body].
            String requestBody = body == null || body.length == 0 ? "[empty body]" : new String(body);
            LLog.t("NETWORK", "[REQUEST] " + request.getMethod() + ":" + request.getURI() + ", " + requestBody);
        }
        ClientHttpResponse response = execution.execute(request, body);
        if (LLog.logEnabled(LogLevel.DEBUG)) {
            LLog.d("NETWORK", "[RESPONSE] " + request.getMethod() + ":" + request.getURI() + "," + response.getHeaders().entrySet() + ", status=" + response.getStatusCode());
        }
        if (LLog.logEnabled(LogLevel.TRACE)) {
            // The response stream is read here only when TRACE is enabled, before the response
            // goes back to the caller.
            String repsonseBody = Utility.inputStreamToString(response.getBody());
            repsonseBody = repsonseBody == null || repsonseBody.length() == 0 ? "[empty body]" : repsonseBody;
            LLog.t("NETWORK", "[RESPONSE] " + request.getMethod() + ":" + request.getURI() + ", " + repsonseBody);
        }
        // Wrapping keeps the request next to the response for
        // RestTemplateErrorHandler.printException.
        return new WrappedClientHttpResponse(response, request);
    }

}
