/*
 * Keeps the running application in a static field so code without a screen can reach a Context,
 * and opens screens from class names found at runtime. init() picks a sign-in from the settings
 * table: an existing token, a social account, or a stored e-mail and password. Every path that
 * does not fail ends in load(), which posts mobile/init and hands the parts of the reply to the
 * model singletons before telling the caller. Anything that calls getInstance() before the
 * platform has run onCreate gets null.
 */
package com.lanteren.application;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.lanteren.api.ApiClient;
import com.lanteren.api.handlers.ApiResponseHandler;
import com.lanteren.api.models.ApiMessage;
import com.lanteren.application.database.SettingsDatabaseAdapter;
import com.lanteren.application.handlers.MobileResponseHandler;
import com.lanteren.application.models.Language;
import com.lanteren.application.models.LanguagePages;
import com.lanteren.application.models.Languages;
import com.lanteren.application.models.Settings;
import com.lanteren.application.models.UserTypes;
import com.lanteren.datingpro.R;
import com.lanteren.datingpro.modules.users.api.UsersApiClient;
import com.lanteren.datingpro.modules.users.handlers.UsersResponseHandler;
import com.lanteren.datingpro.modules.users.models.AuthUser;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * The application: starts screens by name and loads what the screens read from the site.
 */
public class Base extends Application {

    /**
     * Null until onCreate runs; ApiClient, SettingsDatabaseAdapter and Notifications all reach the
     * Context through getInstance().
     */
    private static Base instance = null;

    private static final String initMethod = "mobile/init";

    private static final String socialLoginMethod = "users_connections/login";

    public static Base getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Only writes the error and its stack trace to the log under the tag Base.
     */
    public static void reportCrash(Throwable e) {
        Log.e("Base", "Crash reported", e);
    }

    /**
     * The one generic text for a failed call to the site.
     */
    public static String[] getApiError() {
        // Prefers the site's "error_api" text and falls back to the bundled string. It reads the
        // static instance, so onCreate must have run first. The one-element array fits the
        // String[] that the failure callbacks take.
        return new String[]{LanguagePages.getInstance().get("error_api", instance.getString(R.string.error_api))};
    }

    public static byte[] asByteArray(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 asks for the least lossy encoding; formats without loss, such as PNG, ignore
        // the value.
        bitmap.compress(format, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Starts com.lanteren.datingpro.modules.[module].[name] where that screen exists.
     */
    public void startModuleActivity(String module, String name) {
        // For example, ("users", "LoginActivity") opens
        // com.lanteren.datingpro.modules.users.LoginActivity.
        open("com.lanteren.datingpro.modules." + module + "." + name);
    }

    public void startApplicationActivity(String name) {
        open("com.lanteren.datingpro." + name);
    }

    private void open(String className) {
        try {
            // The class is looked up by name at runtime; a name with no class behind it only logs
            // a warning and opens nothing.
            Intent intent = new Intent(this, Class.forName(className));
            // Needed because this Context is the Application, not an Activity; without the flag
            // startActivity refuses to start the screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            Log.w("Base", "No screen " + className);
        }
    }

    /**
     * Signs in with the stored sign-in when there is no session, then loads the site's settings,
     * user types, languages, the current language's texts and the signed-in user. Without a user
     * it ends in onFailure.
     */
    public void init(final MobileResponseHandler handler) {
        SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
        // getByGid gives an empty map for a missing row, so the value here is then null and
        // neither sign-in branch below matches it.
        String authType = settings.getByGid("auth_type").get("value");
        String email = settings.getByGid("email").get("value");

        // A session token already held skips signing in altogether.
        if (ApiClient.getInstance().hasToken()) {
            load(handler);
        } else if ("social".equals(authType)) {
            RequestParams params = new RequestParams();
            params.put("service_gid", settings.getByGid("social_service_gid").get("value"));
            params.put("service_user_id", settings.getByGid("social_user_id").get("value"));
            ApiClient.getInstance().post(socialLoginMethod, params, new ApiResponseHandler() {
                @Override
                public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                    // A reply can arrive fine yet list errors; those texts, not the generic one,
                    // go to the caller.
                    if (errors.isEmpty()) {
                        load(handler);
                    } else {
                        ArrayList<String> errorTexts = new ArrayList<>();
                        for (ApiMessage apiMessage : errors) {
                            errorTexts.add(apiMessage.getText());
                        }
                        handler.onFailure(errorTexts.toArray(new String[errorTexts.size()]));
                    }
                }

                @Override
                public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                    // Transport failures and replies that are not JSON objects get the generic
                    // text.
                    handler.onFailure(getApiError());
                }
            });
        } else if ("email".equals(authType) && email != null && !email.isEmpty()) {
            // Success goes on to load; the error texts of a failed login go to the caller as they
            // are.
            UsersApiClient.getInstance().login(email, settings.getByGid("password").get("value"), new UsersResponseHandler() {
                @Override
                public void onSuccess() {
                    load(handler);
                }

                @Override
                public void onFailure(String[] errors) {
                    handler.onFailure(errors);
                }
            });
        } else {
            // With no stored sign-in, load still runs so settings and texts arrive; whether the
            // reply holds a user then decides success.
            load(handler);
        }
    }

    private void load(final MobileResponseHandler handler) {
        RequestParams params = new RequestParams();
        // Before the first load Language holds an empty map, so id is null and lang_id is left
        // out. Later calls ask for the language last loaded.
        String langId = Language.getInstance().get().get("id");
        if (langId != null) {
            params.put("lang_id", langId);
        }

        ApiClient.getInstance().post(initMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // A missing or non-map "data" becomes an empty map, which the pages check below
                // then rejects.
                Map<String, Object> data = response.get("data") instanceof Map ? (Map<String, Object>) response.get("data") : new LinkedTreeMap<String, Object>();
                // Only a reply that carries texts counts as complete; otherwise nothing is stored.
                if (!data.containsKey("pages")) {
                    handler.onFailure(getApiError());
                    return;
                }
                // These are stored before the user check, so settings, user types and languages
                // are kept even when the reply ends in onFailure for want of a user.
                Settings.getInstance().setProperties((Map<String, Object>) data.get("properties"));
                UserTypes.getInstance().set((Map<String, String>) data.get("user_types"));
                Languages.getInstance().set((Map<String, Map<String, String>>) data.get("languages"));
                Language.getInstance().set((Map<String, String>) data.get("language"));
                // Set last of these; its observers, such as every open BaseActivity, re-title at
                // once and already see the new language.
                LanguagePages.getInstance().set((Map<String, String>) data.get("pages"));

                // The user goes into Settings and AuthUser before onSuccess, so the caller's
                // success code can read both.
                if (data.get("user") instanceof Map) {
                    Settings.getInstance().setUserData((Map<String, Object>) data.get("user"));
                    AuthUser.getInstance().load((Map<String, Object>) data.get("user"));
                    handler.onSuccess();
                } else {
                    // An empty array means failure with no text to show; BaseActivity.showMessages
                    // shows nothing for it.
                    handler.onFailure(new String[0]);
                }
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // Transport errors and replies that are not JSON objects get the one generic text.
                handler.onFailure(getApiError());
            }
        });
    }
}
