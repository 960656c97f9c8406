/*
 * Sends a social sign-up to the site. register copies the form fields into a request and adds the
 * service's gid, token, secret, expiry and user id. It posts them through the shared ApiClient and
 * turns the reply into exactly one of the handler's two callbacks. A reply that arrives but
 * carries error messages still ends in onFailure with those texts, and only a reply without errors
 * reaches onSuccess.
 */
package com.lanteren.datingpro.modules.users_connections.api;

import com.lanteren.api.ApiClient;
import com.lanteren.api.handlers.ApiResponseHandler;
import com.lanteren.api.models.ApiMessage;
import com.lanteren.application.Base;
import com.lanteren.datingpro.modules.users_connections.handlers.UsersConnectionsResponseHandler;
import com.lanteren.datingpro.modules.users_connections.models.Service;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Client for signing up through a social account.
 */
public class UsersConnectionsApiClient {

    private static UsersConnectionsApiClient instance = null;

    /**
     * Method path on the site API that register posts to.
     */
    private static final String registerMethod = "users_connections/register";

    public static synchronized UsersConnectionsApiClient getInstance() {
        if (instance == null) {
            instance = new UsersConnectionsApiClient();
        }
        return instance;
    }

    /**
     * Posts the service's account with the form; the site creates the user linked to it and
     * opens a session.
     */
    public void register(Service service, HashMap<String, String> params, final UsersConnectionsResponseHandler handler) {
        RequestParams requestParams = new RequestParams();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            requestParams.put(entry.getKey(), entry.getValue());
        }
        requestParams.put("service_gid", service.getGID());
        requestParams.put("service_token", service.getToken());
        requestParams.put("service_token_secret", service.getTokenSecret());
        // Date.getTime gives the expiry as epoch milliseconds; a Service without a date throws
        // here before anything is posted.
        requestParams.put("service_token_expires", service.getDateExpired().getTime());
        requestParams.put("service_user_id", service.getUserId());

        ApiClient.getInstance().post(registerMethod, requestParams, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // Errors decide the outcome even though the request itself went through; the
                // messages list is never passed on.
                if (!errors.isEmpty()) {
                    ArrayList<String> errorTexts = new ArrayList<>();
                    for (ApiMessage apiMessage : errors) {
                        errorTexts.add(apiMessage.getText());
                    }
                    // Only the message texts are forwarded, in the order the reply listed them.
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                } else {
                    handler.onSuccess();
                }
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // Whatever errors the reply held are ignored here; the handler gets Base's general
                // API error instead.
                handler.onFailure(Base.getApiError());
            }
        });
    }
}
