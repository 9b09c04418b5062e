/*
 * Downloads the preview of one asset revision over HttpURLConnection and writes the response body
 * to a file in the app cache directory. The request result is that file's absolute path.
 * loadDataFromNetwork builds the URL, sets the auth, device and accept headers, connects, and
 * passes the input stream to handleStream. If reading or writing fails, the error becomes a Spring
 * HttpClientErrorException, either from an auth challenge or from the response code plus any
 * error-stream text, so that later handling sees an HTTP status.
 */
package com.prinolix.cmx.android.network.requests;

import android.content.Context;

import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.logging.LogLevel;
import com.prinolix.cmx.android.network.JsonSpiceService;
import com.prinolix.cmx.android.network.LynxSSLClientRequestFactory;
import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.network.models.AuthRequestRetryPolicy;
import com.prinolix.cmx.android.utility.LynxPreferences;
import com.prinolix.cmx.android.utility.Utility;
import com.octo.android.robospice.request.SpiceRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * API to fetch the HTML preview of an asset revision into the cache directory
 */
public class FilePreviewRequest extends SpiceRequest<String> {

    public static final String TAG = "FilePreviewRequest";

    private final String assetId;
    private final String revisionId;
    private final Context ctx;

    public FilePreviewRequest(String assetId, String revisionId, Context ctx) {
        super(String.class);
        this.assetId = assetId;
        this.revisionId = revisionId;
        this.ctx = ctx;
        // The retry policy is set here because this class extends SpiceRequest directly and does
        // not inherit one from LynxSpringBaseRequest.
        setRetryPolicy(new AuthRequestRetryPolicy());
    }

    @Override
    public String loadDataFromNetwork() throws Exception {

        long startTime = System.currentTimeMillis();

        // Example: asset a1 and revision r2 give server address + API prefix +
        // "assets/a1/revisions/r2/preview".
        String urlString = RequestConstants.getServerAddress() + RequestConstants.getAPILocationV2() + "assets/" + assetId + "/revisions/" + revisionId + "/preview";
        URL url = new URL(urlString);

        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        // Only HTTPS connections get the custom SSL socket factory. Plain HTTP keeps the default.
        if (httpConn instanceof HttpsURLConnection) {
            LynxSSLClientRequestFactory factory = new LynxSSLClientRequestFactory();
            SSLSocketFactory sslSocketFactory = factory.getSSLSocketFactory();
            ((HttpsURLConnection) httpConn).setSSLSocketFactory(sslSocketFactory);
        }

        // Only the read timeout is set, so the connect timeout stays at the connection's default.
        httpConn.setReadTimeout(JsonSpiceService.CONNECTION_TIMEOUT);
        httpConn.setRequestMethod("GET");
        httpConn.setRequestProperty("Accept", "text/html");
        // The header name comes from RequestConstants and its value from the current device
        // settings, read when the request runs.
        httpConn.setRequestProperty(RequestConstants.getAuthHeader(), LynxContext.getAppContext().getDeviceSettings().getAuthHeaderValue());
        httpConn.setRequestProperty("Connection", "keep-alive");
        httpConn.setRequestProperty("Device", LynxPreferences.getPreferences().getDeviceId());

        if (LLog.logEnabled(LogLevel.DEBUG)) {
            LLog.d("NETWORK", "[REQUEST] GET:" + urlString + ", " + Utility.headerToString(httpConn.getRequestProperties().entrySet().iterator()));
        }
        if (LLog.logEnabled(LogLevel.TRACE)) {
            LLog.t("NETWORK", "[REQUEST] GET:" + urlString + ", [empty body]");
        }
        httpConn.connect();

        LLog.d("NETWORK", "FilePreviewRequest - Preview: %s", urlString);

        String downloadPath = Utility.getCacheDir(ctx);
        // The file name is assetId_revisionId, so fetching the same revision again overwrites the
        // earlier copy.
        File outputFileObj = new File(downloadPath, assetId + "_" + revisionId);

        LLog.d("NETWORK", "FilePreviewRequest - Preview file=%s", outputFileObj.getAbsolutePath());

        InputStream stream = null;

        try {

            stream = httpConn.getInputStream();
            handleStream(stream, outputFileObj);

        } catch (Exception e) {

            // We may need to handle WWW-Authenticate header..
            HttpClientErrorException ex = Utility.handleAuthChallengeIOException(e);
            if (ex != null) {
                throw ex;
            }

            // Any exception from the try block ends up here, including a write failure inside
            // handleStream, and is reported with the connection's response code.
            int responseCode = httpConn.getResponseCode();
            String responseMessage = httpConn.getResponseMessage();
            // HttpStatus.valueOf throws IllegalArgumentException for a code that Spring does not
            // define.
            HttpStatus statusCode = HttpStatus.valueOf(responseCode);

            // If there are any error messages on the error stream, include it as the error
            String err = convertStreamToString(httpConn.getErrorStream(), urlString);
            // When there is no error stream, the HTTP status message is used as the error text.
            if (err == null)
                err = responseMessage;

            throw new HttpClientErrorException(statusCode, err);
        } finally {
            // Runs on both success and failure, and the input stream is closed after the
            // disconnect.
            httpConn.disconnect();
            Utility.safeClose(stream);
        }

        long finishTime = System.currentTimeMillis();

        LLog.d("NETWORK", "FilePreviewRequest time (" + assetId + "): " + (finishTime - startTime));

        return outputFileObj.getAbsolutePath();
    }

    /**
     * Writes the contents of the response from the server to disk.
     *
     * @param is    our server response as a stream
     * @param toDoc the file to write to
     * @throws IOException if reading or writing fails
     */
    private void handleStream(InputStream is, File toDoc) throws IOException {

        int count = 0;
        byte buffer[] = new byte[1024];

        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(toDoc);
            // read returns -1 only at the end of the stream, so a zero-byte read writes nothing
            // and the loop carries on.
            while ((count = is.read(buffer, 0, buffer.length)) > -1) {
                fos.write(buffer, 0, count);
            }

        } finally {
            Utility.safeClose(fos);
        }
    }

    /**
     * Handles reading an {@link InputStream} into a string.
     *
     * @param inputStream the stream to read, may be null
     * @param url         the request URL, used for logging
     * @return the contents of the {@link InputStream} as a {@link String}, or null if there is no stream
     */
    private String convertStreamToString(InputStream inputStream, String url) {
        if (inputStream == null)
            return null;

        BufferedReader readerBufr = new BufferedReader(new InputStreamReader(inputStream));

        StringBuilder outputBuilder = new StringBuilder();

        try {
            String line;
            while ((line = readerBufr.readLine()) != null) {
                // readLine strips line endings, so every line, including the last one, gets a
                // trailing newline here.
                outputBuilder.append(line + "\n");
            }
        } catch (IOException ioe) {
            // Text read before the IOException is still returned.
            LLog.d("NETWORK", "FilePreviewRequest - Exception while reading stream: %s", url, ioe);
        } finally {
            try {
                readerBufr.close();
                inputStream.close();
            } catch (IOException e) {
                LLog.d("NETWORK", "FilePreviewRequest - Exception while reading stream: %s", url, e);
            }
        }

        return outputBuilder.toString();
    }
}
