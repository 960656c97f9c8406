/*
 * Wraps five services endpoints of the shared ApiClient and turns each reply map into calls on the
 * caller's ServicesResponseHandler. Each public method builds RequestParams, posts them to one
 * fixed path, and reads the reply in an anonymous ApiResponseHandler. Every success callback
 * checks in the same order: server errors first (their texts go to onFailure), then the expected
 * top-level key, then the payload. Cast and parse exceptions in the payload are sent to
 * Base.reportCrash instead of being thrown. Transport failures always become onFailure with
 * Base.getApiError(), and each callback ends by passing its own arguments on to the super
 * implementation.
 */
package com.lanteren.datingpro.modules.services.api;

import com.lanteren.api.ApiClient;
import com.lanteren.api.handlers.ApiResponseHandler;
import com.lanteren.api.models.ApiMessage;
import com.lanteren.application.Base;
import com.lanteren.datingpro.modules.services.handlers.ServicesResponseHandler;
import com.lanteren.datingpro.modules.services.models.Service;
import com.lanteren.datingpro.modules.services.models.ServiceFabric;
import com.lanteren.datingpro.modules.services.models.UserService;
import com.lanteren.datingpro.modules.users.models.AuthUser;
import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;

public class ServicesApiClient {

    /**
     * Stays null until the first getInstance call creates the shared client.
     */
    private static ServicesApiClient instance;

    private static final String ERROR_API_GID = "SERVICES_API";

    /**
     * Endpoint paths passed to ApiClient.post; each public method uses exactly one of them.
     */
    private static final String getServicesMethod = "services/buy_list";
    private static final String getServiceMethod = "services/get";
    private static final String getMyServicesMethod = "services/my";
    private static final String paymentMethod = "services/form";
    private static final String activateServiceMethod = "services/user_service_activate";

    /**
     * Synchronized so that two threads making the first call at once cannot both see null and
     * create two clients.
     */
    public static synchronized ServicesApiClient getInstance() {
        if (instance == null) {
            instance = new ServicesApiClient();
        }
        return instance;
    }

    /**
     * The handler gets onSuccess(Service) built by ServiceFabric.loadService, or onFailure with
     * the server's error texts, with the generic API error when "data" is absent, or with the
     * loader's exception message.
     */
    public void getService(String gid, final ServicesResponseHandler handler) {

        RequestParams params = new RequestParams();
        params.put("gid", gid);

        ApiClient.getInstance().post(getServiceMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(
                    final Map<String, Object> data,
                    final ArrayList<ApiMessage> errors,
                    final ArrayList<ApiMessage> alerts) {

                // Errors win over data: if any are present the payload is ignored, even when
                // "data" exists.
                if (!errors.isEmpty()) {

                    // Server errors become a String[] in their original order; for example, two
                    // ApiMessages give a two-element array of their texts.
                    ArrayList<String> messages = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        messages.add(message.getText());
                    }
                    handler.onFailure(messages.toArray(new String[messages.size()]));
                    messages.clear();
                } else if (!data.containsKey("data")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    // A value of the wrong type under "data", such as a list, fails the Map cast;
                    // the failure is reported and the variable stays null.
                    Map<String, Object> service_data = null;
                    try {
                        service_data = (Map<String, Object>) data.get("data");
                    } catch (Exception ex) {
                        Base.reportCrash(ex);
                    }

                    // An empty map makes loadService throw "Invalid service data", so a null or
                    // mistyped payload ends in onFailure with that text.
                    if (service_data == null) {
                        service_data = new LinkedTreeMap<>();
                    }

                    try {
                        handler.onSuccess(ServiceFabric.loadService(service_data));
                    } catch (Exception ex) {
                        Base.reportCrash(ex);
                        // The exception's own message is used when it has one; otherwise the first
                        // generic API error string is sent.
                        handler.onFailure(new String[]{(ex.getMessage() != null ? ex.getMessage() : Base.getApiError()[0])});
                    }
                }

                // Runs after the handler on every branch above.
                super.onSuccess(data, errors, alerts);
            }

            @Override
            public void onFailure(
                    final Map<String, Object> data,
                    final ArrayList<ApiMessage> errors,
                    final ArrayList<ApiMessage> alerts) {

                // Network or HTTP-level failure; the caller only ever sees the generic API error,
                // never the server's error list.
                handler.onFailure(Base.getApiError());

                super.onFailure(data, errors, alerts);
            }
        });
    }

    /**
     * Unlike getService, a reply without "data" counts as success here and yields an empty array,
     * not a failure.
     */
    public void getServices(final ServicesResponseHandler handler) {

        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(getServicesMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(
                    final Map<String, Object> data,
                    final ArrayList<ApiMessage> errors,
                    final ArrayList<ApiMessage> alerts) {

                if (!errors.isEmpty()) {

                    ArrayList<String> messages = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        messages.add(message.getText());
                    }
                    handler.onFailure(messages.toArray(new String[messages.size()]));
                    messages.clear();
                } else if (!data.containsKey("data")) {

                    handler.onSuccess(new Service[0]);
                } else {
                    // "data" must be a JSON array; any other type is reported and treated as
                    // empty, so the handler gets zero services.
                    ArrayList<Object> services = null;
                    try {
                        services = (ArrayList<Object>) data.get("data");
                    } catch (Exception ex) {
                        Base.reportCrash(ex);
                    }

                    if (services == null) {
                        services = new ArrayList<>();
                    }

                    try {
                        // One malformed entry makes loadServices throw, so the handler gets
                        // onFailure rather than a partial array.
                        handler.onSuccess(ServiceFabric.loadServices(services));
                    } catch (Exception ex) {
                        Base.reportCrash(ex);
                        handler.onFailure(new String[]{(ex.getMessage() != null ? ex.getMessage() : Base.getApiError()[0])});
                    }
                    // services is the same list object that is stored under "data", so clearing it
                    // empties the map that super.onSuccess receives next.
                    services.clear();
                }

                super.onSuccess(data, errors, alerts);
            }

            @Override
            public void onFailure(
                    final Map<String, Object> data,
                    final ArrayList<ApiMessage> errors,
                    final ArrayList<ApiMessage> alerts) {

                handler.onFailure(Base.getApiError());

                super.onFailure(data, errors, alerts);
            }
        });
    }

    /**
     * Here "data" is a JSON object; each of its values describes one UserService, and the keys are
     * ignored.
     */
    public void getMyServices(final ServicesResponseHandler handler) {

        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(getMyServicesMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(
                    final Map<String, Object> data,
                    final ArrayList<ApiMessage> errors,
                    final ArrayList<ApiMessage> alerts) {

                if (!errors.isEmpty()) {

                    ArrayList<String> messages = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        messages.add(message.getText());
                    }
                    handler.onFailure(messages.toArray(new String[messages.size()]));
                    messages.clear();
                } else if (!data.containsKey("data")) {

                    handler.onSuccess(new UserService[0]);
                } else {
                    Map<String, Object> services_array = null;
                    try {
                        services_array = (Map<String, Object>) data.get("data");
                    } catch (Exception ex) {
                        Base.reportCrash(ex);
                    }

                    if (services_array == null) {
                        services_array = new LinkedTreeMap<>();
                    }

                    if (services_array.isEmpty()) {

                        handler.onSuccess(new UserService[0]);
                    } else {

                        ArrayList<UserService> services = new ArrayList<>();
                        // Each entry loads on its own; one that fails its cast or load is reported
                        // and skipped. For example, three entries with one bad one give a
                        // two-element array.
                        for (Map.Entry<String, Object> row : services_array.entrySet()) {
                            try {
                                services.add(new UserService()
                                        .load((Map<String, Object>) row.getValue())
                                );
                            } catch (Exception ex) {
                                Base.reportCrash(ex);
                            }
                        }

                        handler.onSuccess(services.toArray(new UserService[services.size()]));
                        services.clear();
                    }
                    // services_array is the map stored under "data", so clearing it also empties
                    // it for super.onSuccess.
                    services_array.clear();
                }

                super.onSuccess(data, errors, alerts);
            }

            @Override
            public void onFailure(
                    final Map<String, Object> data,
                    final ArrayList<ApiMessage> errors,
                    final ArrayList<ApiMessage> alerts) {

                handler.onFailure(Base.getApiError());

                super.onFailure(data, errors, alerts);
            }
        });
    }

    /**
     * Sends the user service's id and gid. On success the handler receives the value under
     * "messages" as a single message.
     */
    public void activateService(UserService service, final ServicesResponseHandler handler) {

        RequestParams params = new RequestParams();
        params.put("id_user_service", service.getId());
        params.put("get", service.getGid());

        ApiClient.getInstance().post(activateServiceMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(
                    final Map<String, Object> data,
                    final ArrayList<ApiMessage> errors,
                    final ArrayList<ApiMessage> alerts) {

                if (!errors.isEmpty()) {

                    ArrayList<String> messages = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        messages.add(message.getText());
                    }
                    handler.onFailure(messages.toArray(new String[messages.size()]));
                    messages.clear();
                } else if (!data.containsKey("messages")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    ArrayList<String> messages = new ArrayList<>();
                    try {
                        // String.valueOf turns whatever is stored there into one string; for
                        // example, a list holding "Done" becomes "[Done]", and the handler gets
                        // one element.
                        messages.add(String.valueOf(data.get("messages")));
                    } catch (Exception ex) {
                        Base.reportCrash(ex);
                    }

                    if (messages == null) {
                        messages = new ArrayList<>();
                    }
                    handler.onSuccess(messages.toArray(new String[messages.size()]));
                    messages.clear();
                }

                super.onSuccess(data, errors, alerts);
            }

            @Override
            public void onFailure(
                    final Map<String, Object> data,
                    final ArrayList<ApiMessage> errors,
                    final ArrayList<ApiMessage> alerts) {

                handler.onFailure(Base.getApiError());

                super.onFailure(data, errors, alerts);
            }
        });
    }

    /**
     * Pays for a service from the account balance, optionally activating it at once. On success it
     * deducts the returned price locally through AuthUser and then passes on any server messages.
     */
    public void payment(String service_gid, boolean activate_immediately, final ServicesResponseHandler handler) {

        RequestParams params = new RequestParams();
        params.put("service_gid", service_gid);
        params.put("activate_immediately", activate_immediately);
        // The payment type is fixed, so callers cannot pick another payment source through this
        // method.
        params.put("payment_type", "account");

        ApiClient.getInstance().post(paymentMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(
                    final Map<String, Object> data,
                    final ArrayList<ApiMessage> errors,
                    final ArrayList<ApiMessage> alerts) {

                if (!errors.isEmpty()) {

                    ArrayList<String> messages = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        messages.add(message.getText());
                    }
                    handler.onFailure(messages.toArray(new String[messages.size()]));
                    messages.clear();
                } else if (!data.containsKey("data")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    Map<String, Object> payment_data = null;
                    try {
                        payment_data = (Map<String, Object>) data.get("data");
                    } catch (Exception ex) {
                        Base.reportCrash(ex);
                    }

                    if (payment_data == null) {
                        payment_data = new LinkedTreeMap<>();
                    }

                    // Without a "price" key, only onFailure is sent.
                    if (!payment_data.containsKey("price")) {
                        // This early exit calls super.onSuccess itself, because the return skips
                        // the shared call at the end of the method.
                        handler.onFailure(Base.getApiError());
                        super.onSuccess(data, errors, alerts);
                        return;
                    } else {
                        // If "price" is present but not numeric, the error is reported and price
                        // stays 0.0, so writeOff(0.0) still runs.
                        double price = 0.0;
                        try {
                            price = Double.parseDouble(String.valueOf(payment_data.get("price")));
                        } catch (Exception ex) {
                            Base.reportCrash(ex);
                        }

                        // writeOff runs before the messages are read and before onSuccess, so it
                        // has finished by the time the handler is notified.
                        AuthUser.getInstance().writeOff(price);
                    }

                    ArrayList<String> messages = null;
                    // "messages" is optional; if it is missing or not a list, the handler receives
                    // an empty array.
                    if (data.containsKey("messages")) {
                        try {
                            messages = (ArrayList<String>) data.get("messages");
                        } catch (Exception ex) {
                            Base.reportCrash(ex);
                        }
                    }

                    if (messages == null) {
                        messages = new ArrayList<>();
                    }

                    handler.onSuccess(messages.toArray(new String[messages.size()]));
                    messages.clear();
                    // payment_data is the map stored under "data", so this empties it for
                    // super.onSuccess.
                    payment_data.clear();
                }

                super.onSuccess(data, errors, alerts);
            }

            @Override
            public void onFailure(
                    final Map<String, Object> data,
                    final ArrayList<ApiMessage> errors,
                    final ArrayList<ApiMessage> alerts) {

                handler.onFailure(Base.getApiError());

                super.onFailure(data, errors, alerts);
            }
        });
    }

}
