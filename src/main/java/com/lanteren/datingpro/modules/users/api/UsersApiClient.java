/*
 * Wraps the users and perfect_match endpoints of the remote API for the app's screens. Each public
 * method builds a RequestParams, sends it through the shared ApiClient singleton (login uses
 * requestToken, every other method uses post) and turns the parsed JSON map into typed calls on a
 * UsersResponseHandler. Every wrapped callback follows the same order: a non-empty errors list
 * becomes onFailure with the message texts, otherwise the expected keys are read and unpacked, and
 * finally the base ApiResponseHandler method is called. getUser with a plain ApiResponseHandler is
 * the exception: it hands the raw response straight to the caller. The client keeps no per-request
 * state; everything lives in locals and the anonymous callbacks.
 */
package com.lanteren.datingpro.modules.users.api;

import android.graphics.Bitmap;

import com.lanteren.api.ApiClient;
import com.lanteren.api.handlers.ApiResponseHandler;
import com.lanteren.api.models.ApiMessage;
import com.lanteren.application.Base;
import com.lanteren.application.fieldeditor.BaseField;
import com.lanteren.application.fieldeditor.FieldFabric;
import com.lanteren.application.fieldeditor.Section;
import com.lanteren.application.models.Language;
import com.lanteren.application.models.Settings;
import com.lanteren.application.util.Utils;
import com.lanteren.datingpro.modules.users.handlers.UsersResponseHandler;
import com.lanteren.datingpro.modules.users.models.User;
import com.lanteren.datingpro.modules.users.models.UserType;
import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UsersApiClient {

    /**
     * Lazily created by getInstance and then reused; it carries no request data, so one instance
     * can serve overlapping requests.
     */
    private static UsersApiClient instance = null;

    private static final String ERROR_API_GID = "USERS_API";

    /**
     * Page number used only by the no-argument getUsers overload; perPageDefault below is the page
     * size for every getUsers and getMatches overload that takes no items_on_page.
     */
    private static final int pageDefault = 1;
    private static final int perPageDefault = 12;

    /**
     * Endpoint paths relative to the API base that ApiClient posts to. getMap and view both look
     * up one user, but getMap's response is passed through unparsed while view's is unpacked into
     * a User and its sections.
     */
    private static final String getMapMethod = "users/getMap";
    private static final String viewMethod = "users/view";

    private static final String searchMethod = "users/search";

    private static final String registerMethod = "users/registration";

    private static final String logoutMethod = "users/logout";

    /**
     * Shared by save and saveSection; the server tells them apart only by the "section" parameter
     * each one sends.
     */
    private static final String saveMethod = "users/save";

    /**
     * Shared by changeEmail and changePassword, which mark their request with contact_save or
     * password_save respectively.
     */
    private static final String settingsMethod = "users/settings";

    private static final String confirmMethod = "users/confirm";

    private static final String profileMethod = "users/profile";

    /**
     * Both endpoints answer with the same data shape (content_buy_block and available), and their
     * callbacks parse it identically.
     */
    private static final String availableUserActivateInSearchMethod = "users/available_user_activate_in_search";
    private static final String activateUserActivateInSearchMethod = "users/activate_user_activate_in_search";

    private static final String matchesMethod = "perfect_match/matches";

    private static final String savePhoneMethod = "users/save_phone";

    /**
     * synchronized so that two threads making the first call at the same moment still end up with
     * a single instance.
     */
    public static synchronized UsersApiClient getInstance() {
        if (instance == null) {
            instance = new UsersApiClient();
        }
        return instance;
    }

    /**
     * Sends the id under "user_id" to the getMap endpoint and passes the caller's handler directly
     * to ApiClient, so the caller receives the response map, errors and messages with no parsing
     * or error translation here.
     */
    public void getUser(int id, final ApiResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("user_id", id);
        ApiClient.getInstance().post(getMapMethod, params, handler);
    }

    /**
     * Fetches one profile by id. The callback casts data, loads a User from data.user and, only if
     * that user has a non-zero id, loads every entry of data.sections into a Section before
     * reporting success.
     */
    public void getUser(int id, final UsersResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id", id);

        ApiClient.getInstance().post(viewMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // Server-side errors win over any data: the texts of all ApiMessage entries are
                // passed on in their original order and nothing in the response is parsed.
                if (!errors.isEmpty()) {
                    ArrayList<String> errorTexts = new ArrayList<>();
                    for (ApiMessage apiMessage : errors) {
                        errorTexts.add(apiMessage.getText());
                    }
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                    errorTexts.clear();
                } else {
                    // A missing data key is reported with the generic Base.getApiError() text,
                    // whereas a data map without a user, or with a user whose id is 0, fails with
                    // an empty message array.
                    if (response.containsKey("data")) {

                        Map<String, Object> data = null;
                        try {
                            // If data is not a map the cast fails, the crash is reported, and the
                            // empty map substituted below leads to onFailure with no messages.
                            data = (Map<String, Object>) response.get("data");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                        if (data == null) data = new LinkedTreeMap<>();
                        if (data.containsKey("user")) {
                            User user = new User();
                            try {
                                // A load failure is reported but not rethrown; the half-loaded
                                // user then usually fails the id check below.
                                user.load((Map<String, Object>) data.get("user"));
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }
                            // An id of 0 is treated as "no such user", whether the server omitted
                            // the id or loading threw before setting it.
                            if (user.getId() != 0) {
                                Map<String, Object> sectionsMap = null;
                                try {
                                    sectionsMap = (Map<String, Object>) data.get("sections");
                                } catch (Exception e) {
                                    Base.reportCrash(e);
                                }
                                if (sectionsMap == null) sectionsMap = new LinkedTreeMap<>();
                                ArrayList<Section> sections = new ArrayList<>();
                                // Sections are built in the map's iteration order; a section that
                                // fails to load is reported and skipped while the others are still
                                // delivered.
                                for (Map.Entry<String, Object> entry : sectionsMap.entrySet()) {
                                    try {
                                        sections.add(new Section().load((Map<String, Object>) entry.getValue()));
                                    } catch (Exception e) {
                                        Base.reportCrash(e);
                                    }
                                }
                                // This clears the sections map held inside response itself, so
                                // super.onSuccess later sees it empty; the array passed to the
                                // handler is a separate copy and is unaffected.
                                sectionsMap.clear();
                                // Both success overloads are called back to back, so a handler can
                                // override whichever signature it needs; one overriding both
                                // receives the same user twice.
                                handler.onSuccess(user);
                                handler.onSuccess(user, sections.toArray(new Section[sections.size()]));
                                sections.clear();
                            } else {
                                handler.onFailure(new String[0]);
                            }

                        } else {
                            handler.onFailure(new String[0]);
                        }
                        data.clear();
                    } else {
                        handler.onFailure(Base.getApiError());
                    }
                }
                // The base handler is notified last, after the caller's handler has run and after
                // data was cleared.
                super.onSuccess(response, errors, messages);
            }

            // Transport-level failures ignore any error list and always report the generic API
            // error text.
            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }
        });
    }

    /**
     * Convenience overloads fill in an empty filter map, page 1 and the default page size of 12.
     */
    public void getUsers(UsersResponseHandler handler) {
        getUsers(new HashMap<String, String>(), pageDefault, perPageDefault, handler);
    }

    public void getUsers(int page, UsersResponseHandler handler) {
        getUsers(new HashMap<String, String>(), page, perPageDefault, handler);
    }

    public void getUsers(HashMap<String, String> params, int page, UsersResponseHandler handler) {
        getUsers(params, page, perPageDefault, handler);
    }

    /**
     * Runs a user search. Caller filters are copied into the request as strings, then page and
     * items_on_page are added; the response gives the total row count plus the current page of
     * users.
     */
    public void getUsers(HashMap<String, String> params, int page, int items_on_page, final UsersResponseHandler handler) {

        RequestParams requestParams = new RequestParams();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            requestParams.put(entry.getKey(), entry.getValue());
        }
        requestParams.put("page", page);
        requestParams.put("items_on_page", items_on_page);

        ApiClient.getInstance().post(searchMethod, requestParams, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorTexts = new ArrayList<>();
                    for (ApiMessage apiMessage : errors) {
                        errorTexts.add(apiMessage.getText());
                    }
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                    errorTexts.clear();
                } else {
                    int total_rows = 0;

                    // Without a data key the search fails with the generic error; with one, even
                    // an empty or malformed data map still ends in an empty success result.
                    if (response.containsKey("data")) {
                        Map<String, Object> data = null;
                        try {
                            data = (Map<String, Object>) response.get("data");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                        if (data == null) data = new LinkedTreeMap<>();

                        try {
                            // Gson yields numbers as doubles, so total_rows goes through its
                            // string form: 37.0 becomes "37.0", parses to 37.0f and casts to 37. A
                            // missing page_data throws a NullPointerException, which is reported
                            // and leaves total_rows at 0.
                            total_rows = (int) Float.parseFloat(String.valueOf(((Map<String, Object>) data.get("page_data")).get("total_rows")));
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }

                        // A total of 0, including one left at 0 by a parse failure, yields an
                        // empty result even if a users list is present.
                        if (total_rows != 0) {
                            ArrayList<Map<String, Object>> usersMap = null;
                            try {
                                usersMap = (ArrayList<Map<String, Object>>) data.get("users");
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }
                            if (usersMap == null) usersMap = new ArrayList<>();
                            ArrayList<User> users = new ArrayList<>();
                            // Each entry is loaded on its own, so one malformed user drops only
                            // that entry; the array can then hold fewer users than the page
                            // returned.
                            for (Map<String, Object> entry : usersMap) {
                                try {
                                    users.add(new User().load(entry));
                                } catch (Exception e) {
                                    Base.reportCrash(e);
                                }
                            }
                            usersMap.clear();
                            // As in getUser, both overloads fire; the second also carries
                            // total_rows so the caller can work out how many pages exist, e.g. 37
                            // rows at 12 per page is 4 pages.
                            handler.onSuccess(users.toArray(new User[users.size()]));
                            handler.onSuccess(users.toArray(new User[users.size()]), total_rows);
                            users.clear();
                        } else {
                            handler.onSuccess(new User[0]);
                            handler.onSuccess(new User[0], 0);
                        }
                        data.clear();
                    } else {
                        handler.onFailure(Base.getApiError());
                    }
                }
                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }
        });
    }

    /**
     * Saves the "personal" section of a profile. Only fields that pass their checks are sent, so
     * unset values leave the server copy as it is; an id is included only when positive.
     */
    public void save(User user, final UsersResponseHandler handler) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("section", "personal");
        if (user.getId() > 0) {
            requestParams.put("id", user.getId());
        }

        // looking_user_type is the code of the selected UserType and is skipped when that code is
        // empty.
        if (user.getLookingFor() != null && !user.getLookingFor().getCode().isEmpty()) {
            requestParams.put("looking_user_type", user.getLookingFor().getCode());
        }

        if (user.getNickname() != null && !user.getNickname().isEmpty()) {
            requestParams.put("nickname", user.getNickname());
        }

        // First name and surname are sent whenever non-null, even if empty, which lets a name be
        // cleared; nickname, by contrast, is dropped when empty.
        if (user.getFirstName() != null) {
            requestParams.put("fname", user.getFirstName());
        }

        if (user.getSurname() != null) {
            requestParams.put("sname", user.getSurname());
        }

        // An age bound of 0 or less means "not set" and is left out, as are non-positive region
        // and city ids.
        if (user.getAgeMin() > 0) {
            requestParams.put("age_min", user.getAgeMin());
        }

        if (user.getAgeMax() > 0) {
            requestParams.put("age_max", user.getAgeMax());
        }

        if (user.getCountryCode() != null && !user.getCountryCode().isEmpty()) {
            requestParams.put("id_country", user.getCountryCode());
        }

        if (user.getRegionId() > 0) {
            requestParams.put("id_region", user.getRegionId());
        }

        if (user.getCityId() > 0) {
            requestParams.put("id_city", user.getCityId());
        }


        // A delete request takes priority: when the icon is flagged for deletion, no image is
        // uploaded even if one is loaded.
        boolean delete = user.getIconDelete();
        if (delete) {
            requestParams.put("user_icon_delete", "1");
        }
        // getIcon() is dereferenced without a check, so the user must always have an icon object,
        // though its image may be null. The upload also needs needSaveUserLogo, so an unchanged
        // picture is not sent again.
        Bitmap photo = user.getIcon().getImage();
        if (photo != null && !delete && user.needSaveUserLogo) {
            // The bitmap is re-encoded as PNG and attached as a multipart file named image.png
            // with type image/png.
            byte[] photoByteArray = Base.asByteArray(photo, Bitmap.CompressFormat.PNG);
            requestParams.put("user_icon", new ByteArrayInputStream(photoByteArray), "image.png", "image/png");
        }

        ApiClient.getInstance().post(saveMethod, requestParams, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorTexts = new ArrayList<>();
                    for (ApiMessage apiMessage : errors) {
                        errorTexts.add(apiMessage.getText());
                    }
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                    errorTexts.clear();
                } else {
                    // A successful save reports no data; the caller re-fetches the user if it
                    // needs the stored values.
                    handler.onSuccess();
                }
                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }
        });

    }

    /**
     * Registers an account from the caller's form fields, sent as given. The response must contain
     * a "code" key; its value and the response's messages are handed to the handler.
     */
    public void register(HashMap<String, String> params, final UsersResponseHandler handler) {
        RequestParams requestParams = new RequestParams();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            requestParams.put(entry.getKey(), entry.getValue());
        }
        // The confirmation field is filled from the same password, so the form only needs to
        // collect the password once.
        requestParams.put("repassword", params.get("password"));

        ApiClient.getInstance().post(registerMethod, requestParams, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorTexts = new ArrayList<>();
                    for (ApiMessage apiMessage : errors) {
                        errorTexts.add(apiMessage.getText());
                    }
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                    errorTexts.clear();
                } else {
                    if (response.containsKey("code")) {

                        // code stays "" when the value is not a string; the cast failure is
                        // reported and success still fires with the empty code.
                        String code = "";
                        try {
                            code = (String) response.get("code");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }

                        // Messages are read from the response map's own "messages" key, not from
                        // the messages argument, and this cast is outside any try block.
                        ArrayList<String> messageTexts = (ArrayList<String>) response.get("messages");
                        if (messageTexts == null) messageTexts = new ArrayList<>();
                        handler.onSuccess(code, messageTexts.toArray(new String[messageTexts.size()]));

                        messageTexts.clear();
                    } else {
                        handler.onFailure(Base.getApiError());
                    }
                }
                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }
        });
    }

    /**
     * Logs in through ApiClient's token request rather than a plain post. A login the server
     * refuses may carry a "confirm" object, which switches the flow to phone confirmation instead
     * of reporting failure.
     */
    public void login(String username, String password, final UsersResponseHandler handler) {

        ApiClient.getInstance().requestToken(username, password, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorTexts = new ArrayList<>();
                    for (ApiMessage apiMessage : errors) {
                        errorTexts.add(apiMessage.getText());
                    }

                    // Only a confirm value parsed as a map counts; if it lacks id or phone,
                    // nothing is stored and no screen opens, yet the method still returns below
                    // without calling the handler.
                    if (response.containsKey("confirm") && response.get("confirm") instanceof LinkedTreeMap) {
                        LinkedTreeMap confirm = (LinkedTreeMap) response.get("confirm");
                        if (confirm != null && confirm.containsKey("id") && confirm.containsKey("phone")) {
                            // The id and phone are stored in Settings before the activity starts,
                            // so they are already there when PhoneActivity opens.
                            Settings.getInstance().setConfirmUserId(Utils.toInt(confirm.get("id")));
                            Settings.getInstance().setConfirmUserPhone(Utils.toString(confirm.get("phone")));
                            Base.getInstance().startModuleActivity("users", "PhoneActivity");
                        }
                        // Phone confirmation pending: stop here without reporting the errors
                        return;
                    } else {
                        handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                    }

                    errorTexts.clear();
                } else {
                    // Success carries no data here; the token itself is handled inside ApiClient.
                    handler.onSuccess();
                }
                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }

        });
    }

    /**
     * Posts a logout with no parameters; local login data is reset only when the server answers
     * without errors.
     */
    public void logout(final UsersResponseHandler handler) {
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(logoutMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorTexts = new ArrayList<>();
                    for (ApiMessage apiMessage : errors) {
                        errorTexts.add(apiMessage.getText());
                    }
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                    errorTexts.clear();
                } else {
                    // The reset happens before handler.onSuccess, so the handler already sees the
                    // logged-out state; a failed logout leaves the local login untouched.
                    ApiClient.resetLogins();
                    handler.onSuccess();
                }
                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }
        });
    }

    /**
     * Changes the account email through the settings endpoint. Success requires a "messages" key
     * in the response; its strings are passed to the handler.
     */
    public void changeEmail(String email, final UsersResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("email", email);
        params.put("contact_save", true);

        ApiClient.getInstance().post(settingsMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorTexts = new ArrayList<>();
                    for (ApiMessage apiMessage : errors) {
                        errorTexts.add(apiMessage.getText());
                    }
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                    errorTexts.clear();
                } else {
                    // A reply without "messages" counts as failure even though it had no errors,
                    // so the server must always send confirmation text.
                    if (response.containsKey("messages")) {
                        ArrayList<String> messageTexts = null;
                        try {
                            messageTexts = (ArrayList<String>) response.get("messages");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                        if (messageTexts == null) messageTexts = new ArrayList<>();

                        handler.onSuccess(messageTexts.toArray(new String[messageTexts.size()]));

                        messageTexts.clear();
                    } else {
                        handler.onFailure(Base.getApiError());
                    }
                }
                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }
        });
    }

    /**
     * Changes the password through the settings endpoint; both entries are sent, so any match
     * check is done by the server. Success again depends on a "messages" key.
     */
    public void changePassword(String password, String repassword, final UsersResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("password", password);
        params.put("repassword", repassword);
        params.put("password_save", true);

        ApiClient.getInstance().post(settingsMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorTexts = new ArrayList<>();
                    for (ApiMessage apiMessage : errors) {
                        errorTexts.add(apiMessage.getText());
                    }
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                    errorTexts.clear();
                } else {
                    if (response.containsKey("messages")) {

                        ArrayList<String> messageTexts = null;
                        try {
                            messageTexts = (ArrayList<String>) response.get("messages");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                        if (messageTexts == null) messageTexts = new ArrayList<>();

                        handler.onSuccess(messageTexts.toArray(new String[messageTexts.size()]));

                        messageTexts.clear();
                    } else {
                        handler.onFailure(Base.getApiError());
                    }
                }
                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }

        });
    }

    /**
     * Submits a confirmation code. As with the settings calls, success is reported only when the
     * response has a "messages" key, and the handler receives those strings.
     */
    public void confirm(String code, final UsersResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("code", code);

        ApiClient.getInstance().post(confirmMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorTexts = new ArrayList<>();
                    for (ApiMessage apiMessage : errors) {
                        errorTexts.add(apiMessage.getText());
                    }
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                } else {
                    if (response.containsKey("messages")) {

                        ArrayList<String> messageTexts = null;
                        try {
                            messageTexts = (ArrayList<String>) response.get("messages");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                        if (messageTexts == null) messageTexts = new ArrayList<>();

                        handler.onSuccess(messageTexts.toArray(new String[messageTexts.size()]));

                        messageTexts.clear();
                    } else {
                        handler.onFailure(Base.getApiError());
                    }
                }
                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }

        });
    }

    /**
     * Loads the editable fields of one profile section for the logged-in user in the current
     * language. Both ids are read synchronously before the request, and each fields_data entry
     * becomes a BaseField through FieldFabric.
     */
    public void getSection(String section, final UsersResponseHandler handler) {
        RequestParams params = new RequestParams();

        // The stored user id may be a number or a string, so it is parsed through its string form:
        // 15.0 gives 15. A missing id becomes "null", which fails to parse and throws before any
        // request is sent.
        int id = (int) Double.parseDouble(String.valueOf(Settings.getInstance().getUserData().get("id")));
        params.put("id", id);

        params.put("section", section);

        // The language id is cast to String before parsing, so it must be stored as text, e.g. "2"
        // gives 2.
        int lang_id = (int) Double.parseDouble((String) Language.getInstance().get().get("id"));
        params.put("lang_id", lang_id);

        ApiClient.getInstance().post(profileMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorTexts = new ArrayList<>();
                    for (ApiMessage apiMessage : errors) {
                        errorTexts.add(apiMessage.getText());
                    }
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                    errorTexts.clear();
                } else {
                    if (response.containsKey("data")) {

                        Map<String, Object> data = null;
                        try {
                            data = (Map<String, Object>) response.get("data");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                        if (data == null) data = new LinkedTreeMap<>();
                        // Unlike getUser, a data map without fields_data fails with the generic
                        // API error rather than an empty message array.
                        if (data.containsKey("fields_data")) {


                            Map<String, Object> fields_data = null;
                            try {
                                fields_data = (Map<String, Object>) data.get("fields_data");
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }
                            if (fields_data == null) fields_data = new LinkedTreeMap<>();

                            ArrayList<BaseField> fields = new ArrayList<>();
                            // Fields keep the map's iteration order; a field that FieldFabric
                            // cannot load is reported and omitted, so the array may hold fewer
                            // entries than the server sent.
                            for (Map.Entry<String, Object> entry : fields_data.entrySet()) {
                                try {
                                    fields.add(FieldFabric.loadField((Map<String, Object>) entry.getValue()));
                                } catch (Exception e) {
                                    Base.reportCrash(e);
                                }
                            }
                            fields_data.clear();
                            handler.onSuccess(fields.toArray(new BaseField[fields.size()]));
                            fields.clear();

                        } else {
                            handler.onFailure(Base.getApiError());
                        }

                        data.clear();
                    } else {
                        handler.onFailure(Base.getApiError());
                    }
                }
                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }
        });
    }

    /**
     * Saves one profile section to the same endpoint as save. Each field is sent under its field
     * name with its code value, and an id is added only when positive.
     */
    public void saveSection(int id, String section, BaseField[] fields, final UsersResponseHandler handler) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("section", section);
        if (id > 0) {
            requestParams.put("id", id);
        }

        // Every field in the array is sent, edited or not.
        for (BaseField field : fields) {
            requestParams.put(field.getField(), field.getCodeValue());
        }

        ApiClient.getInstance().post(saveMethod, requestParams, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorTexts = new ArrayList<>();
                    for (ApiMessage apiMessage : errors) {
                        errorTexts.add(apiMessage.getText());
                    }
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                    errorTexts.clear();
                } else {
                    handler.onSuccess();
                }
                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }
        });

    }

    /**
     * Asks whether the user can activate themselves in search. The handler receives one boolean:
     * true only when available is 1 and content_buy_block is false.
     */
    public void availableUserActivateInSearch(final UsersResponseHandler handler) {
        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(availableUserActivateInSearchMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorTexts = new ArrayList<>();
                    for (ApiMessage apiMessage : errors) {
                        errorTexts.add(apiMessage.getText());
                    }
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                    errorTexts.clear();
                } else {

                    // This call does not check for a data key first; a missing or non-map data
                    // ends up as an empty map and so fails the key check below.
                    Map<String, Object> data = null;
                    try {
                        data = (Map<String, Object>) response.get("data");
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }
                    if (data == null) data = new LinkedTreeMap<>();
                    // Both keys must be present, otherwise the generic API error is reported.
                    if (data.containsKey("content_buy_block") && data.containsKey("available")) {
                        String content_buy_block = String.valueOf(data.get("content_buy_block"));
                        String available = String.valueOf(data.get("available"));

                        // Boolean.parseBoolean is true only for the text "true" in any case, so a
                        // numeric 1 here counts as false. available goes through Double because
                        // Gson gives numbers as doubles: 1.0 gives 1 and so true, while 0.0 or 2.0
                        // give false.
                        boolean contentBuyBlock = Boolean.parseBoolean(content_buy_block);
                        boolean availableBool = false;
                        int availableInt = (int) Double.parseDouble(available);
                        if (availableInt == 1) {
                            availableBool = true;
                        }

                        handler.onSuccess(availableBool && !contentBuyBlock);

                    } else {
                        handler.onFailure(Base.getApiError());
                    }
                }
                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }
        });
    }

    /**
     * Requests activation in search and reports the resulting state with the same rule as the
     * availability check: available equal to 1 and content_buy_block false give true.
     */
    public void activateUserActivateInSearch(final UsersResponseHandler handler) {
        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(activateUserActivateInSearchMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorTexts = new ArrayList<>();
                    for (ApiMessage apiMessage : errors) {
                        errorTexts.add(apiMessage.getText());
                    }
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                    errorTexts.clear();
                } else {

                    Map<String, Object> data = null;
                    try {
                        data = (Map<String, Object>) response.get("data");
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }
                    if (data == null) data = new LinkedTreeMap<>();
                    if (data.containsKey("content_buy_block") && data.containsKey("available")) {
                        String content_buy_block = String.valueOf(data.get("content_buy_block"));
                        String available = String.valueOf(data.get("available"));

                        boolean contentBuyBlock = Boolean.parseBoolean(content_buy_block);
                        boolean availableBool = false;
                        int availableInt = (int) Double.parseDouble(available);
                        if (availableInt == 1) {
                            availableBool = true;
                        }

                        handler.onSuccess(availableBool && !contentBuyBlock);

                    } else {
                        handler.onFailure(Base.getApiError());
                    }
                }
                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }
        });
    }

    /**
     * Uses the default page size of 12.
     */
    public void getMatches(int page, UsersResponseHandler handler) {
        getMatches(page, perPageDefault, handler);
    }

    /**
     * Fetches a page of perfect matches. Only page and items_on_page are sent, and the reply is
     * unpacked exactly like a search result, with total_rows and a users list.
     */
    public void getMatches(int page, int items_on_page, final UsersResponseHandler handler) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("page", page);
        requestParams.put("items_on_page", items_on_page);

        ApiClient.getInstance().post(matchesMethod, requestParams, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorTexts = new ArrayList<>();
                    for (ApiMessage apiMessage : errors) {
                        errorTexts.add(apiMessage.getText());
                    }
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                    errorTexts.clear();
                } else {
                    int total_rows = 0;

                    if (response.containsKey("data")) {
                        Map<String, Object> data = null;
                        try {
                            data = (Map<String, Object>) response.get("data");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                        if (data == null) data = new LinkedTreeMap<>();

                        try {
                            // Same conversion as in getUsers: a double such as 8.0 becomes 8, and
                            // a missing page_data leaves 0, which produces an empty result.
                            total_rows = (int) Float.parseFloat(String.valueOf(((Map<String, Object>) data.get("page_data")).get("total_rows")));
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }

                        if (total_rows != 0) {
                            ArrayList<Map<String, Object>> usersMap = null;
                            try {
                                usersMap = (ArrayList<Map<String, Object>>) data.get("users");
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }
                            if (usersMap == null) usersMap = new ArrayList<>();
                            ArrayList<User> users = new ArrayList<>();
                            for (Map<String, Object> entry : usersMap) {
                                try {
                                    users.add(new User().load(entry));
                                } catch (Exception e) {
                                    Base.reportCrash(e);
                                }
                            }
                            usersMap.clear();
                            // Both success overloads fire, the second with the total for paging,
                            // mirroring getUsers.
                            handler.onSuccess(users.toArray(new User[users.size()]));
                            handler.onSuccess(users.toArray(new User[users.size()]), total_rows);
                            users.clear();
                        } else {
                            handler.onSuccess(new User[0]);
                            handler.onSuccess(new User[0], 0);
                        }
                        data.clear();
                    } else {
                        handler.onFailure(Base.getApiError());
                    }
                }
                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }
        });
    }

    /**
     * Saves a phone number for the given user id. Success needs a singular "message" key, whose
     * value is converted with Utils.toString and passed to the handler.
     */
    public void savePhone(int user_id, String phone, final UsersResponseHandler handler) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("user_id", user_id);
        requestParams.put("phone", phone);

        ApiClient.getInstance().post(savePhoneMethod, requestParams, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> errorTexts = new ArrayList<>();
                    for (ApiMessage apiMessage : errors) {
                        errorTexts.add(apiMessage.getText());
                    }
                    handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                } else {
                    // This endpoint answers with "message", not the "messages" list the settings
                    // calls expect; without it the call fails with the generic API error.
                    if (response.containsKey("message")) {
                        String message = Utils.toString(response.get("message"));

                        handler.onSuccess(message);

                    } else {
                        handler.onFailure(Base.getApiError());
                    }
                }
                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }
        });
    }

}
