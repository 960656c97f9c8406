/*
 * Takes the code the user types, checks only that it is not blank, and sends it through
 * UsersApiClient's confirm call. A progress indicator shows while the request runs. On success the
 * site's messages are shown, the login activity starts and this screen closes. On failure the
 * errors are shown and the form stays open for another try.
 */
package com.lanteren.datingpro.modules.users;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanteren.application.Base;
import com.lanteren.application.BaseActivity;
import com.lanteren.application.models.LanguagePages;
import com.lanteren.datingpro.R;
import com.lanteren.datingpro.modules.users.api.UsersApiClient;
import com.lanteren.datingpro.modules.users.handlers.UsersResponseHandler;

/**
 * Confirms the account with the code that the site sent to the saved phone number, then opens
 * the login screen, where the account signs in.
 */
public class ConfirmActivity extends BaseActivity {

    private EditText mCodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as a field because attemptConfirm reads and flags it on every press.
        mCodeView = (EditText) findViewById(R.id.code);
        findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptConfirm();
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_confirm;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages lang = super.setLangs();
        // Each text is looked up under the site's key, with the app's built-in string passed
        // alongside as the default.
        getSupportActionBar().setTitle(lang.get("confirm", getString(R.string.text_confirm)));
        ((Button) findViewById(R.id.confirm_button)).setText(lang.get("btn_confirm", getString(R.string.action_confirm)));
        return lang;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    /**
     * An empty code is flagged on the field and nothing is sent.
     */
    private void attemptConfirm() {
        // Clears any error left from an earlier press, so only a current problem is flagged.
        mCodeView.setError(null);
        // Trimmed, so a code of spaces alone counts as empty.
        String code = mCodeView.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            mCodeView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
            mCodeView.requestFocus();
            return;
        }

        // The keyboard is hidden and progress shown before the request; both callbacks turn
        // progress off again.
        hideInput();
        showProgress(true);
        UsersApiClient.getInstance().confirm(code, new UsersResponseHandler() {
            @Override
            public void onSuccess(String[] messages) {
                showProgress(false);
                showMessages(messages);
                // Login starts first and then this screen finishes, so back does not return to the
                // confirmed form.
                Base.getInstance().startModuleActivity("users", "LoginActivity");
                finish();
            }

            @Override
            public void onFailure(String[] errors) {
                showProgress(false);
                showMessages(errors);
            }
        });
    }
}
