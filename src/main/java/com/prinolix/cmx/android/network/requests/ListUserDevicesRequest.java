/*
 * Fetches the user's non-deleted devices through the list-devices URL template and returns the
 * response body array unchanged. A 401 is handled by a token refresh in the base class.
 */
package com.prinolix.cmx.android.network.requests;

import com.prinolix.cmx.android.model.Device;
import com.prinolix.cmx.android.network.constants.RequestConstants;

import org.springframework.http.ResponseEntity;

/**
 * Request a list of user devices
 */
public class ListUserDevicesRequest extends LynxSpringBaseRequest<Device[]> {

    private final String userId;

    public ListUserDevicesRequest(String id) {
        super(Device[].class);
        userId = id;
    }

    @Override
    public Device[] loadFromNetwork() throws Exception {
        // The user id and "non_deleted" fill the template variables in that order.
        ResponseEntity<Device[]> responseEntity = getRestTemplate().getForEntity(RequestConstants.getListOfDevices(), Device[].class,
                userId, "non_deleted");

        return responseEntity.getBody();
    }
}
