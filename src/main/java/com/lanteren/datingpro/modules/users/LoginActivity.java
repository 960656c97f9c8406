/*
 * Runs Base's init at once with one shared handler. When init succeeds the handler opens the main
 * activity and closes this one; when it fails, it shows the errors and leaves the form open. A
 * manual sign-in sends e-mail and password through UsersApiClient. On success it stores the auth
 * type, e-mail and password in SettingsDatabaseAdapter and runs init again with the same handler,
 * so both paths end the same way.
 */
package com.lanteren.datingpro.modules.users;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lanteren.application.Base;
import com.lanteren.application.BaseActivity;
import com.lanteren.application.database.SettingsDatabaseAdapter;
import com.lanteren.application.handlers.MobileResponseHandler;
import com.lanteren.datingpro.R;
import com.lanteren.datingpro.modules.users.api.UsersApiClient;
import com.lanteren.datingpro.modules.users.handlers.UsersResponseHandler;

/**
 * The start screen: signs in again with the stored sign-in, else by e-mail and password.
 */
public class LoginActivity extends BaseActivity {

    private EditText mEmailView;
    private EditText mPasswordView;

    /**
     * Opens the home screen once the site's data and the signed-in user are loaded.
     */
    private final MobileResponseHandler startHandler = new MobileResponseHandler() {
        @Override
        public void onSuccess() {
            showProgress(false);
            Base.getInstance().startApplicationActivity("MainActivity");
            finish();
        }

        @Override
        public void onFailure(String[] errorMessages) {
            showProgress(false);
            showMessages(errorMessages);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        // Progress shows during the first init; the handler hides it on either outcome.
        showProgress(true);
        Base.getInstance().init(startHandler);
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_login;
    }

    private void attemptLogin() {
        // The fields are sent as typed, with no trimming and no empty check.
        hideInput();
        final String email = mEmailView.getText().toString();
        final String password = mPasswordView.getText().toString();
        showProgress(true);
        UsersApiClient.getInstance().login(email, password, new UsersResponseHandler() {
            @Override
            public void onSuccess() {
                SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
                // Saved only after the site accepts the sign-in, so a failed attempt leaves the
                // stored settings as they were.
                settings.save("auth_type", "email");
                settings.save("email", email);
                settings.save("password", password);
                // Progress stays on here, because startHandler turns it off when init ends.
                Base.getInstance().init(startHandler);
            }

            @Override
            public void onFailure(String[] errors) {
                showProgress(false);
                showMessages(errors);
            }
        });
    }
}
