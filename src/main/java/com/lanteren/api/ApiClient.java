package com.lanteren.api;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.lanteren.api.handlers.ApiResponseHandler;
import com.lanteren.api.models.ApiMessage;
import com.lanteren.application.Base;
import com.lanteren.datingpro.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cz.msebera.android.httpclient.Header;

/**
 * Posts to the site's methods at the base URL of R.string.api_url. The session token that a
 * reply hands out goes with every later post.
 */
public class ApiClient {

    private static ApiClient instance = null;

    private static String token = "";

    private final AsyncHttpClient client = new AsyncHttpClient();

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Forgets the session, so the next posts go out signed out.
     */
    public static void resetLogins() {
        token = "";
    }

    public boolean hasToken() {
        return !token.isEmpty();
    }

    /**
     * Signs in by e-mail and password; a successful reply carries the session token.
     */
    public void requestToken(String email, String password, ApiResponseHandler handler) {
        resetLogins();
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);
        post("get_token", params, handler);
    }

    /**
     * Replies are parsed into maps and lists; their "errors" and "messages" texts are handed on
     * beside them. A transport failure or a reply that is no JSON object ends in onFailure.
     */
    public void post(String method, RequestParams params, final ApiResponseHandler handler) {
        params.put("token", token);
        String url = Base.getInstance().getString(R.string.api_url) + method;
        client.post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String body) {
                Map<String, Object> response;
                try {
                    response = new Gson().fromJson(body, new TypeToken<LinkedTreeMap<String, Object>>(){}.getType());
                } catch (Exception e) {
                    Base.reportCrash(e);
                    response = null;
                }
                if (response == null) {
                    handler.onFailure(new LinkedTreeMap<String, Object>(), new ArrayList<ApiMessage>(), new ArrayList<ApiMessage>());
                    return;
                }
                if (response.get("token") instanceof String) {
                    token = (String) response.get("token");
                }
                handler.onSuccess(response, texts(response.get("errors")), texts(response.get("messages")));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String body, Throwable throwable) {
                Base.reportCrash(throwable);
                handler.onFailure(new LinkedTreeMap<String, Object>(), new ArrayList<ApiMessage>(), new ArrayList<ApiMessage>());
            }
        });
    }

    private static ArrayList<ApiMessage> texts(Object list) {
        ArrayList<ApiMessage> result = new ArrayList<>();
        if (list instanceof List) {
            for (Object text : (List<Object>) list) {
                result.add(new ApiMessage(String.valueOf(text)));
            }
        }
        return result;
    }
}
