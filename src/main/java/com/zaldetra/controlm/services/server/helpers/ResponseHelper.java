/*
 * Wraps a message in the SuccessData body that the routes return.
 */
package com.zaldetra.controlm.services.server.helpers;

import io.swagger.model.SuccessData;

public class ResponseHelper {
    public static SuccessData buildSuccessData(String message) {
        return new SuccessData().message(message);
    }
}
