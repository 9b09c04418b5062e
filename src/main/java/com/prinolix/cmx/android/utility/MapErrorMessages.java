package com.prinolix.cmx.android.utility;

import com.prinolix.cmx.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the error codes sent to the UI (Utility.handleException, HTTP statuses) to messages.
 */
public class MapErrorMessages {
    private final Map<Integer, Integer> errorMessages;

    public MapErrorMessages() {
        errorMessages = new HashMap<Integer, Integer>();
        errorMessages.put(1, R.string._unknown_host);
        errorMessages.put(3, R.string._server_not_reachable);
        errorMessages.put(4, R.string._requesttimeout_error);
        errorMessages.put(6, R.string._unknown_certificate);
        errorMessages.put(400, R.string._badrequest_error);
        errorMessages.put(401, R.string._auth_error);
        errorMessages.put(404, R.string._notfound_error);
        errorMessages.put(409, R.string._conflict_error);
        errorMessages.put(500, R.string._server_error);
        errorMessages.put(503, R.string._server_busy);
    }

    /**
     * @return the message for the code; the generic error for codes without one
     */
    public int getErrorMsgId(int code) {
        Integer message = errorMessages.get(code);
        return message != null ? message : R.string._generic_error;
    }
}
