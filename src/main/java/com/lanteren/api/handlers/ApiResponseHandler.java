package com.lanteren.api.handlers;

import com.lanteren.api.models.ApiMessage;

import java.util.ArrayList;
import java.util.Map;

/**
 * All callbacks are no-ops; the three-argument ones hand on to the one-argument ones, so
 * subclasses override whichever form they need.
 */
public class ApiResponseHandler {

    public void onSuccess(Map<String, Object> response) {}

    public void onFailure(Map<String, Object> response) {}

    public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
        onSuccess(response);
    }

    public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
        onFailure(response);
    }
}
