/*
 * Runs RoboSpice requests on two worker threads through a Spring RestTemplate and caches results
 * with a Jackson JSON persister. createDefaultRestTemplate builds that template over
 * LynxSSLClientRequestFactory. Each request it creates gets headers from setDefaultHeaders, and
 * its RestClientExceptions are passed to Utility.handleRestClientException and rethrown. Jackson,
 * form and string converters are added before the timeouts are configured. setDefaultHeaders reads
 * the auth token and device id from app state each time a request is created.
 */
package com.prinolix.cmx.android.network;

import android.app.Application;
import android.app.Notification;
import android.util.Log;

import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.utility.LynxPreferences;
import com.prinolix.cmx.android.utility.Utility;
import com.octo.android.robospice.SpringAndroidSpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.springandroid.json.jackson.JacksonObjectPersisterFactory;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Vector;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import roboguice.util.temp.Ln;

public class JsonSpiceService extends SpringAndroidSpiceService {

    /**
     * 60 seconds.
     */
    public static final int CONNECTION_TIMEOUT = 60 * 1000;

    public JsonSpiceService() {
        // Sets RoboSpice's internal logging level to INFO each time the service is constructed.
        Ln.getConfig().setLoggingLevel(Log.INFO);
        LLog.i("NETWORK", "Setting logging level for SpiceManager to INFO");
    }

    @Override
    public int getThreadCount() {
        // At most two spice requests run at the same time, and the rest wait for a free thread.
        return 2;
    }

    @Override
    public RestTemplate createRestTemplate() {
        return createDefaultRestTemplate();
    }

    @Override
    public CacheManager createCacheManager(final Application application) throws CacheCreationException {
        CacheManager cacheManager = new CacheManager();

        // Cached results are written through Jackson, so any cached type must be serializable by
        // Jackson.
        JacksonObjectPersisterFactory jsonObjectPersisterFactory = new JacksonObjectPersisterFactory(application);
        cacheManager.addPersister(jsonObjectPersisterFactory);
        return cacheManager;
    }

    @Override
    public Notification createDefaultNotification() {
        return null;
    }

    /**
     * Creates the default RestTemplate with Jackson (accepting all media types), form and string converters,
     * default request headers and configured timeouts.
     *
     * @return the configured RestTemplate.
     */
    public static RestTemplate createDefaultRestTemplate() {
        // The no-argument factory checks against the app server key preference and stores the key
        // on first contact, because its defaults are APPSERVER with skipSaving false.
        RestTemplate restTemplate = new RestTemplate(new LynxSSLClientRequestFactory()) {

            @Override
            protected ClientHttpRequest createRequest(final URI url, final HttpMethod method)
                    throws IOException {
                ClientHttpRequest request = super.createRequest(url, method);
                // The defaults are applied right after the request is created and before Spring's
                // request callback writes the entity, so headers carried by a request entity can
                // replace them.
                setDefaultHeaders(request.getHeaders());
                return request;
            }

            @Override
            protected <T> T doExecute(final URI url, final HttpMethod method,
                    final RequestCallback requestCallback, final ResponseExtractor<T> responseExtractor)
                    throws RestClientException {
                try {
                    return super.doExecute(url, method, requestCallback, responseExtractor);
                } catch (RestClientException re) {
                    // Whatever Utility.handleRestClientException returns is thrown in place of the
                    // original exception.
                    throw Utility.handleRestClientException(re);
                }
            }
        };
        Utility.debugRestTemplate(restTemplate);

        final MappingJacksonHttpMessageConverter jacksonConverter = new MappingJacksonHttpMessageConverter();
        final StringHttpMessageConverter stringConverter = new StringHttpMessageConverter();
        final FormHttpMessageConverter formHttpMsgConverter = new FormHttpMessageConverter();
        // The new converters go after any the template already holds, and Spring uses the first
        // converter that can handle a type, so these act as fallbacks. Because Jackson accepts
        // MediaType.ALL, it reads JSON bodies whatever content type the server reports.
        final List<HttpMessageConverter<?>> listHttpMessageConverters = restTemplate.getMessageConverters();
        final List<MediaType> supportedMediaTypes = new Vector<MediaType>();

        supportedMediaTypes.add(MediaType.ALL);
        jacksonConverter.setSupportedMediaTypes(supportedMediaTypes);
        listHttpMessageConverters.add(jacksonConverter);
        listHttpMessageConverters.add(formHttpMsgConverter);
        listHttpMessageConverters.add(stringConverter);
        restTemplate.setMessageConverters(listHttpMessageConverters);
        Utility.configureTimeouts(restTemplate);
        return restTemplate;
    }

    /**
     * Set the default headers for the request.
     *
     * @param headers
     *            the headers
     */
    public static final void setDefaultHeaders(final HttpHeaders headers) {
        // Every request accepts any response type and declares a JSON body, including requests
        // that send no body.
        headers.set("Accept", "*/*");
        headers.setContentType(new MediaType("application", "json"));

        // Add authorization token to the header
        headers.set(RequestConstants.getAuthHeader(), LynxContext.getAppContext().getDeviceSettings()
                .getAuthHeaderValue());

        String deviceId = LynxPreferences.getPreferences().getDeviceId();
        // The Device header is sent only for a non-null, non-empty id; without one, the request
        // still goes out after a debug log.
        if (deviceId != null && deviceId.length() > 0) {
            headers.set("Device", deviceId);
        } else {
            LLog.d("NETWORK", "Createing default headers without Device header value");
        }
    }
}
