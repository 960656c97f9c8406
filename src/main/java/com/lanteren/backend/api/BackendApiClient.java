/*
 * Sends a whole map of backend queries as one JSON text in a single post to the backend method and
 * turns the reply into one of the handler's outcomes. Site errors become onFailure with their
 * texts; otherwise the reply's data map goes to onSuccess. Transport failures give the generic
 * error text, and onFinish follows each of these.
 */
package com.lanteren.backend.api;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.lanteren.api.ApiClient;
import com.lanteren.api.handlers.ApiResponseHandler;
import com.lanteren.api.models.ApiMessage;
import com.lanteren.application.Base;
import com.lanteren.backend.handlers.BackendResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;

/**
 * Sends the backend requests' data by name in one post; the site answers each under its name.
 */
public class BackendApiClient {

    private static BackendApiClient instance = null;

    private static final String backendMethod = "backend";

    public static synchronized BackendApiClient getInstance() {
        if (instance == null) {
            instance = new BackendApiClient();
        }
        return instance;
    }

    /**
     * onFinish follows every outcome.
     */
    public void backend(Map<String, Object> query, final BackendResponseHandler handler) {
        RequestParams params = new RequestParams();
        // Gson turns the nested maps into one JSON text, sent as the single "query" parameter.
        params.put("query", new Gson().toJson(query));

        ApiClient.getInstance().post(backendMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // Errors take priority: when there are any, the data is not read.
                if (!errors.isEmpty()) {
                    ArrayList<String> errorTexts = new ArrayList<>();
                    for (ApiMessage apiMessage : errors) {
                        errorTexts.add(apiMessage.getText());
                    }
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                } else if (response.get("data") instanceof Map) {
                    handler.onSuccess((Map<String, Object>) response.get("data"));
                } else {
                    // A reply without a data map still counts as success, with an empty map.
                    handler.onSuccess(new LinkedTreeMap<String, Object>());
                }
                // Runs after either outcome, so code that is needed either way can live in
                // onFinish.
                handler.onFinish();
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // Transport errors and replies that are not JSON objects get the one generic text.
                handler.onFailure(Base.getApiError());
                handler.onFinish();
            }
        });
    }
}
