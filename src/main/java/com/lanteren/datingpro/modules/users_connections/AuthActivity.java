/*
 * Drives the sign-up screen that a user reaches after a social sign-in has not yet produced an
 * account. onCreate either sends an already logged-in user to the main screen or wires up the
 * form: the looking-for radio group, username, email, a birthday field that only the date picker
 * can fill, and an embedded country picker. The intent extras prefill the email and names and fill
 * a Service with the social token. attemptRegister checks the form, sends everything through
 * UsersConnectionsApiClient, and then either stores the social login and starts the app or clears
 * the stored login. RegisterUserTypes rebuilds the radio buttons whenever the shared UserTypes
 * list notifies its observers.
 */
package com.lanteren.datingpro.modules.users_connections;

import android.app.DatePickerDialog;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanteren.application.Base;
import com.lanteren.application.BaseActivity;
import com.lanteren.application.database.SettingsDatabaseAdapter;
import com.lanteren.application.dialog.DatePickerFragment;
import com.lanteren.application.handlers.MobileResponseHandler;
import com.lanteren.application.models.LanguagePages;
import com.lanteren.application.models.Settings;
import com.lanteren.application.models.UserTypes;
import com.lanteren.backend.models.BackendManager;
import com.lanteren.datingpro.modules.countries.SelectCountryFragment;
import com.lanteren.datingpro.modules.users.models.AuthUser;
import com.lanteren.datingpro.modules.users_connections.api.UsersConnectionsApiClient;
import com.lanteren.datingpro.modules.users_connections.handlers.UsersConnectionsResponseHandler;
import com.lanteren.datingpro.modules.users_connections.models.Service;
import com.google.android.gms.auth.api.Auth;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

@SuppressWarnings("ALL")
public class AuthActivity extends BaseActivity {

	private final static String SELECT_COUNTRY_BOX = "select_country_box";
	private final boolean isBackNavigation = true;

	private RadioGroup mLookingForView;
	private EditText mUsernameView;
	private AutoCompleteTextView mEmailView;
	private ImageButton mCalendarButton;
	private EditText mBirthDayView;
	private Button mSignUpButton;
	private RegisterUserTypes mRegisterUserTypes;

	private Service service = new Service();
	/**
	 * Fallback user type, used when no radio button is checked; attemptRegister reads a local of
	 * the same name.
	 */
	private String userType = "";
	private String countryCode = "";
	private int regionId = 0;
	private int cityId = 0;
	private String birthday = "";
	private String firstName = "";
	private String secondName = "";
	private int minAge = 0;
	private int maxAge = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (checkUserLogin(false)) {
			Base.getInstance().startApplicationActivity("MainActivity");
			finish();
		} else {
			// Set up the registration form.
			mLookingForView = (RadioGroup) findViewById(R.id.looking_for);
			mRegisterUserTypes = new RegisterUserTypes(mLookingForView);

			mUsernameView = (EditText) findViewById(R.id.username);
			mEmailView = (AutoCompleteTextView) findViewById(R.id.email);

			// Both the "min" and "max" entries must hold integer text, or parseInt throws. The two
			// values bound the dates the picker offers.
			Map<String, Object> prop = Settings.getInstance().getProperties();
			if (prop.containsKey("age")) {
				Map<String, Object> map = (Map<String, Object>) prop.get("age");
				minAge = Integer.parseInt(String.valueOf(map.get("min")));
				maxAge = Integer.parseInt(String.valueOf(map.get("max")));
			}
			mCalendarButton = (ImageButton) findViewById(R.id.ibBirthDay);
			mCalendarButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DatePickerFragment newFragment = DatePickerFragment.newInstance(minAge, maxAge, new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year, int month, int day) {
							Calendar c = Calendar.getInstance();
							c.set(Calendar.YEAR, year);
							c.set(Calendar.MONTH, month);
							c.set(Calendar.DAY_OF_MONTH, day);
							// The server gets the fixed US form and the field shows the
							// device-locale form. For year 1990, month 4 (zero-based, so May) and
							// day 7, birthday becomes "1990-05-07" and the field shows "May
							// 07,1990".
							SimpleDateFormat webFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
							birthday = webFormat.format(c.getTime());
							SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy");
							mBirthDayView.setText(sdf.format(c.getTime()));
						}
					});
					newFragment.show(getFragmentManager(), "datePicker");
				}
			});
			mBirthDayView = (EditText) findViewById(R.id.birth_day);
			// With no key listener the field cannot be typed into, so birthday is only ever set
			// through the picker callback and always matches the text shown.
			mBirthDayView.setKeyListener(null);
			mBirthDayView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCalendarButton.performClick();
				}
			});
			mBirthDayView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						mCalendarButton.performClick();
					}
				}
			});

			// The country fields still hold their initial values here ("" and 0), so the picker
			// starts with no selection.
			Bundle bundle = new Bundle();
			bundle.putString("country_code", countryCode);
			bundle.putInt("region_id", regionId);
			bundle.putInt("city_id", cityId);
			SelectCountryFragment fr = new SelectCountryFragment();
			fr.setArguments(bundle);
			FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
			// The fragment is added only if one with this tag is not already present, so there is
			// never a second copy. It is kept off the back stack, so back leaves the screen.
			if (getSupportFragmentManager().findFragmentByTag(SELECT_COUNTRY_BOX) == null) {
				fTrans.add(R.id.select_country_box, fr, SELECT_COUNTRY_BOX);
			}
			fTrans.commit();

			mSignUpButton = (Button) findViewById(R.id.sign_up_button);
			mSignUpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					attemptRegister();
				}
			});

			// Without extras the token expires now. Otherwise a missing "service_token_expires"
			// gives -1, which is one millisecond before the epoch.
			service.setDateExpired(new Date());
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				Date dateExpired = new Date();
				dateExpired.setTime(extras.getLong("service_token_expires", -1));
				service.setGID(extras.getString("service_gid"));
				service.setToken(extras.getString("service_token"));
				service.setTokenSecret(extras.getString("service_token_secret"));
				service.setDateExpired(dateExpired);
				service.setUserId(extras.getString("service_user_id"));

				mEmailView.setText(extras.getString("email"));
				firstName = extras.getString("first_name");
				secondName = extras.getString("second_name");
			}
		}
	}

	@Override
	public int getActivityLayout() {
		return R.layout.content_auth;
	}

	@Override
	protected LanguagePages setLangs() {
		LanguagePages lang = super.setLangs();
		// The string from the language pages is used when present, with the current title and the
		// resource string as fallbacks.
		getSupportActionBar().setTitle(lang.get("sign_up_now", getTitle().toString()));
		mSignUpButton.setText(lang.get("btn_register", getString(R.string.action_sign_up)));
		return lang;
	}

	/**
	 * Attempts to register the account specified by the form.
	 * If there are form errors (invalid email, missing fields, etc.), the
	 * errors are presented and no actual registration attempt is made.
	 */
	private void attemptRegister() {
		// Reset errors.
		mUsernameView.setError(null);
		mEmailView.setError(null);
		mBirthDayView.setError(null);
		hideInput();

		// Store values at the time of the registration attempt.
		String username = mUsernameView.getText().toString();
		// The chosen type is the tag of the checked button, which holds a UserTypes key and not
		// the text shown.
		String email = mEmailView.getText().toString();
		// addLookingFor checks a button whenever any exist; without one the type is left empty.
		View rb = mLookingForView.findViewById(mLookingForView.getCheckedRadioButtonId());
		String userType = rb != null ? String.valueOf(rb.getTag()) : this.userType;
		// The country, region and city are read from the picker only now, at submit time, so
		// changes made there before this point are what get sent.
		SelectCountryFragment scf = (SelectCountryFragment) getSupportFragmentManager().findFragmentByTag(SELECT_COUNTRY_BOX);
		if (scf != null) {
			countryCode = scf.getCountryCode();
			regionId = scf.getRegionId();
			cityId = scf.getCityId();
		}

		boolean cancel = false;
		View focusView = null;

		// Check for a non-empty username.
		if (TextUtils.isEmpty(username)) {
			mUsernameView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
			focusView = mUsernameView;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(email)) {
			mEmailView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
			focusView = mEmailView;
			cancel = true;
		} else if (!isEmailValid(email)) {
			mEmailView.setError(LanguagePages.getInstance().get("error_invalid_email", getString(R.string.error_invalid_email)));
			focusView = mEmailView;
			cancel = true;
		}

		if (TextUtils.isEmpty(birthday)) {
			mBirthDayView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
			focusView = mBirthDayView;
			cancel = true;
		}

		if (cancel) {
			focusView.requestFocus();
		} else {
			mLookingForView.clearFocus();
			mUsernameView.clearFocus();
			mEmailView.clearFocus();
			mCalendarButton.clearFocus();
			mBirthDayView.clearFocus();
			mSignUpButton.clearFocus();
			showProgress(true);
			HashMap<String, String> params = new HashMap<>();
			params.put("user_type", userType);
			params.put("nickname", username);
			params.put("email", email);
			params.put("birth_date", birthday);
			params.put("country_code", countryCode);
			params.put("region_id", String.valueOf(regionId));
			params.put("city_id", String.valueOf(cityId));
			params.put("confirmation", "true");
			// The age range sent comes from Settings getters and not from the minAge and maxAge
			// fields read in onCreate.
			params.put("age_min", String.valueOf(Settings.getInstance().getAgeMin()));
			params.put("age_max", String.valueOf(Settings.getInstance().getAgeMax()));
			params.put("fname", firstName);
			params.put("sname", secondName);

			UsersConnectionsApiClient.getInstance().register(service, params, new UsersConnectionsResponseHandler() {
				@Override
				public void onSuccess() {
					// The social login is stored before Base is initialised. If initialisation
					// then fails, the user is sent to LoginActivity instead of EditActivity.
					saveAuth(service);
					Base.getInstance().init(new MobileResponseHandler() {
						@Override
						public void onSuccess() {
							showProgress(false);
							Base.getInstance().startModuleActivity("users", "EditActivity");
						}

						@Override
						public void onFailure(String[] errorMessages) {
							showProgress(false);
							Base.getInstance().startModuleActivity("users", "LoginActivity");
						}
					});
				}

				@Override
				public void onFailure(String[] messages) {
					// On failure the stored login falls back to email type with an empty email and
					// password, and the server messages are shown.
					resetAuth();
					showProgress(false);
					showMessages(messages);
				}
			});
		}
	}

	/**
	 * Writes three keys, each as an upsert: update when getByGid finds the key, insert otherwise.
	 * Only the service gid and user id are kept from the Service.
	 */
	private void saveAuth(Service service) {
		SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
		if (!settings.getByGid("auth_type").isEmpty()) {
			settings.update("auth_type", "social");
		} else {
			settings.insert("auth_type", "social");
		}
		if (!settings.getByGid("social_service_gid").isEmpty()) {
			settings.update("social_service_gid", service.getGID());
		} else {
			settings.insert("social_service_gid", service.getGID());
		}
		if (!settings.getByGid("social_user_id").isEmpty()) {
			settings.update("social_user_id", service.getUserId());
		} else {
			settings.insert("social_user_id", service.getUserId());
		}
	}

	/**
	 * Uses the same upsert pattern as saveAuth to set the email auth type and blank out the stored
	 * credentials.
	 */
	private void resetAuth() {
		SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
		if (!settings.getByGid("auth_type").isEmpty()) {
			settings.update("auth_type", "email");
		} else {
			settings.insert("auth_type", "email");
		}
		if (!settings.getByGid("email").isEmpty()) {
			settings.update("email", "");
		} else {
			settings.insert("email", "");
		}
		if (!settings.getByGid("password").isEmpty()) {
			settings.update("password", "");
		} else {
			settings.insert("password", "");
		}
	}

	private boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	@Override
	protected void onDestroy() {
		// The UserTypes singleton holds its observers. RegisterUserTypes is an inner class and so
		// refers to this activity, so it is removed here to stop the list from keeping a destroyed
		// activity.
		UserTypes.getInstance().deleteObserver(mRegisterUserTypes);
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	public void onBackPressed() {
		try {
			// Leaving the screen signs the user out of Google when the client is connected. Any
			// exception is reported and does not stop the clean-up below.
			if (client.isConnected()) {
				Auth.GoogleSignInApi.signOut(client);
				Log.d("Logout", "social logout");
			}
		} catch (Exception ex) {
			Base.reportCrash(ex);
		}

		// The backend, the user settings and the logged-in user are all cleared before the
		// activity goes away, so no half-finished social login is left behind.
		BackendManager.getInstance().stop();
		Settings.getInstance().clearUserData();
		AuthUser.getInstance().clear();
		super.onBackPressed();
	}

	@Override
	public boolean isBackNavigation() {
		return isBackNavigation;
	}

	/**
	 * Keeps the radio group in step with UserTypes. It builds the buttons once on creation and
	 * rebuilds them on each notification.
	 */
	private class RegisterUserTypes implements Observer {
		private RadioGroup mRadioGroupView;

		public RegisterUserTypes(RadioGroup radioGroupView) {
			mRadioGroupView = radioGroupView;
			addLookingFor(0);
			UserTypes.getInstance().addObserver(this);
		}

		@Override
		public void update(Observable observable, Object o) {
			// When nothing is checked, getCheckedRadioButtonId gives -1, findViewById finds no
			// view, and indexOfChild returns -1. addLookingFor then checks the first button.
			int checkedPosition = mRadioGroupView.indexOfChild(mRadioGroupView.findViewById(mRadioGroupView.getCheckedRadioButtonId()));
			mRadioGroupView.removeAllViews();
			addLookingFor(checkedPosition);
		}

		private void addLookingFor(int checkedPosition) {
			UserTypes ut = UserTypes.getInstance();
			// The same layout params object is shared by every button. Zero width with equal
			// weight gives each button an equal share of the row.
			LinearLayout.LayoutParams params = new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.MATCH_PARENT);
			params.leftMargin = 3;
			params.rightMargin = 3;
			params.topMargin = 3;
			params.bottomMargin = 3;
			params.weight = 3.0f;
			int textColor = ContextCompat.getColor(AuthActivity.this, R.color.main_color_red);
			for (Map.Entry<String, String> entry : ut.get().entrySet()) {
				RadioButton rb = new RadioButton(AuthActivity.this);
				rb.setBackground(ContextCompat.getDrawable(AuthActivity.this, R.drawable.imate_button));
				rb.setLayoutParams(params);
				rb.setGravity(Gravity.CENTER);
				rb.setTextColor(textColor);
				// The tag holds the map key, which is sent as user_type, and the text holds the
				// map value.
				rb.setTag(entry.getKey());
				rb.setText(String.valueOf(entry.getValue()));
				// An empty StateListDrawable takes the place of the radio circle, so only the
				// background and text colour show the state.
				rb.setButtonDrawable(new StateListDrawable());
				rb.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Checked buttons switch to the background colour and the second drawable,
						// and unchecked ones go back to red text. This runs for both the button
						// being checked and the one losing its check.
						buttonView.setTextColor(isChecked ? ContextCompat.getColor(AuthActivity.this, R.color.background) : ContextCompat.getColor(AuthActivity.this, R.color.main_color_red));
						buttonView.setBackground(isChecked ? ContextCompat.getDrawable(AuthActivity.this, R.drawable.imate_button2) : ContextCompat.getDrawable(AuthActivity.this, R.drawable.imate_button));
					}
				});
				mRadioGroupView.addView(rb);
			}
			int rbCount = mRadioGroupView.getChildCount();
			// With no user types the group stays empty and nothing is checked. For example, if
			// index 2 was checked and the list shrinks to two entries, the first button is checked
			// instead.
			if (rbCount > 0) {
				// The list may have shrunk since the last build, or had no checked button, so an
				// index past the end or none falls back to the first button.
				if (checkedPosition >= rbCount || checkedPosition < 0) {
					checkedPosition = 0;
				}
				((RadioButton) mRadioGroupView.getChildAt(checkedPosition)).setChecked(true);
			}
		}
	}
}
