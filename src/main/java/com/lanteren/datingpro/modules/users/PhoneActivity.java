package com.lanteren.datingpro.modules.users;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanteren.application.Base;
import com.lanteren.application.BaseActivity;
import com.lanteren.application.models.Settings;
import com.lanteren.datingpro.R;
import com.lanteren.datingpro.modules.users.api.UsersApiClient;
import com.lanteren.datingpro.modules.users.handlers.UsersResponseHandler;

/**
 * Lets the user enter a phone number for the account awaiting confirmation, then moves on to
 * ConfirmActivity once it is saved.
 */
public class PhoneActivity extends BaseActivity {
	// UI references.
  private EditText mPhoneView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set up the phone form.
    mPhoneView = (EditText) findViewById(R.id.phone);
    // Pre-filled with the number stored for the account being confirmed.
    mPhoneView.setText(Settings.getInstance().getConfirmUserPhone());
    mPhoneView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // IME_NULL is what a hardware Enter key sends. Other editor actions return false so that
        // default handling still applies.
        if (id == EditorInfo.IME_NULL) {
          attemptSave();
          return true;
        }
        return false;
      }
    });

    Button phoneButton = (Button) findViewById(R.id.phone_button);
    phoneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        attemptSave();
      }
    });
  }

  @Override
  public int getActivityLayout(){
    return R.layout.content_phone;
  }

  /**
   * Attempts to save the phone number entered in the form.
   * If the field is empty, the error is presented and no save
   * request is made.
   */
  private void attemptSave() {
    // Reset errors.
    mPhoneView.setError(null);

    // Store values at the time of the save attempt.
    String phone = mPhoneView.getText().toString();

    // Empty input is the only check made; any non-empty text is sent to the server.
    boolean cancel = false;
    View focusView = null;

    // Check that a phone number was entered.
    if (TextUtils.isEmpty(phone)) {
      mPhoneView.setError(getString(R.string.error_empty_phone));
      focusView = mPhoneView;
      cancel = true;
    }

    if (cancel) {
      // There was an error; don't attempt the save and focus the
      // form field with an error.
      focusView.requestFocus();
    } else {
      // Show a progress spinner and send the phone number.
      showProgress(true);

      // Uses the stored confirm user id, not a logged-in user's id.
      UsersApiClient.getInstance().savePhone(Settings.getInstance().getConfirmUserId(), phone, new UsersResponseHandler(){
        @Override
        public void onSuccess(String message){
          showProgress(false);
          showMessage(message);
          // Only a successful save leaves this screen; on failure the form stays open showing the
          // messages.
          Base.getInstance().startModuleActivity("users", "ConfirmActivity");
        }
        @Override
        public void onFailure(String[] messages){
          showProgress(false);
          showMessages(messages);
        }
      });
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    getDelegate().onDestroy();
  }
}
