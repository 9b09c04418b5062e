/*
 * Fetches notification options from the server through the base request's REST template. The
 * endpoint is chosen by the options type given at construction.
 */
package com.prinolix.cmx.android.notification;

import com.prinolix.cmx.android.network.constants.RequestConstants;
import com.prinolix.cmx.android.network.models.NotificationOptions;
import com.prinolix.cmx.android.network.requests.LynxSpringBaseRequest;

import org.springframework.http.ResponseEntity;

/**
 * Request to call /notifications/options template to get options that will be
 * used for establishing communication with notifications service
 */
public class NotificationsOptionsRequest extends LynxSpringBaseRequest<NotificationOptions> {

    public enum OptionsType {
        LONGPOLL, WEBSOCKET
    };

    /** Type of currently requested options */
    private OptionsType optionsType;

    public NotificationsOptionsRequest(final OptionsType optionsType) {
        super(NotificationOptions.class);
        this.optionsType = optionsType;
    }

    @Override
    public NotificationOptions loadFromNetwork() throws Exception {
        final String url;
        // Any type other than LONGPOLL, including null, uses the websocket options URL.
        if (optionsType == OptionsType.LONGPOLL) {
            url = RequestConstants.getNotificationOptionsLongpoll();
        } else {
            url = RequestConstants.getNotificationOptionsWebsockets();
        }

        // The subscription list is passed as a URI template variable and fills the URL's
        // placeholder, if it has one.
        final ResponseEntity<NotificationOptions> entity = getRestTemplate().getForEntity(url,
                NotificationOptions.class, NotificationsManager.NOTIFICATION_SUBSCRIPTION);

        // Only the body is returned; the response status and headers are dropped.
        return entity.getBody();

    }

}
