/*
 * Fills a profile form from the AuthUser singleton, writes the form back into that same object on
 * save, and sends it through UsersApiClient's save call. The looking-for buttons and the country,
 * region and city lists come from SearchActivity's static helpers, which the search form on the
 * same layout also uses. A blank nickname stops the save before anything changes. Otherwise the
 * fields are written into the user first, so the object holds the edited values whether or not the
 * request succeeds. On success a message shows, the main activity starts and this screen closes.
 */
package com.lanteren.datingpro.modules.users;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.lanteren.application.Base;
import com.lanteren.application.BaseActivity;
import com.lanteren.application.models.LanguagePages;
import com.lanteren.application.util.Utils;
import com.lanteren.datingpro.R;
import com.lanteren.datingpro.modules.countries.SelectCountryFragment;
import com.lanteren.datingpro.modules.users.api.UsersApiClient;
import com.lanteren.datingpro.modules.users.handlers.UsersResponseHandler;
import com.lanteren.datingpro.modules.users.models.AuthUser;
import com.lanteren.datingpro.modules.users.models.UserType;

/**
 * Profile editing: the signed-in user's personal data, among it whom they look for.
 */
public class EditActivity extends BaseActivity {

    private EditText mNicknameView;
    private RadioGroup mLookingForView;
    private EditText mAgeMinView;
    private EditText mAgeMaxView;
    private SelectCountryFragment mCountryBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthUser user = AuthUser.getInstance();
        mNicknameView = (EditText) findViewById(R.id.nickname);
        mNicknameView.setText(user.getNickname());
        mLookingForView = (RadioGroup) findViewById(R.id.looking_for);
        // An unset looking-for type passes an empty key rather than calling getCode on null.
        SearchActivity.addUserTypes(mLookingForView, user.getLookingFor() == null ? "" : user.getLookingFor().getCode());
        mAgeMinView = (EditText) findViewById(R.id.age_min);
        // An age limit of 0 or less leaves the field blank rather than showing 0; e.g. ageMin 0
        // shows empty and 25 shows "25".
        mAgeMinView.setText(user.getAgeMin() > 0 ? String.valueOf(user.getAgeMin()) : "");
        mAgeMaxView = (EditText) findViewById(R.id.age_max);
        mAgeMaxView.setText(user.getAgeMax() > 0 ? String.valueOf(user.getAgeMax()) : "");

        // The user's stored place is the lists' preselection. "optional" is not set, so the lists
        // get no empty row and each loaded list chooses a row of its own.
        Bundle args = new Bundle();
        args.putString("country_code", user.getCountryCode());
        args.putInt("region_id", user.getRegionId());
        args.putInt("city_id", user.getCityId());
        // When the fragment manager already holds the box, the existing one is returned and these
        // args are not applied.
        mCountryBox = SearchActivity.addCountryBox(this, args);

        findViewById(R.id.user_form_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSave();
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_user_form;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages lang = super.setLangs();
        getSupportActionBar().setTitle(lang.get("edit_profile", getString(R.string.text_edit_profile)));
        ((Button) findViewById(R.id.user_form_button)).setText(lang.get("btn_save", getString(R.string.action_save)));
        return lang;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    /**
     * An empty nickname is flagged on the field and nothing is sent. A saved profile opens home.
     */
    private void attemptSave() {
        // Drops the flag from an earlier failed attempt before checking again.
        mNicknameView.setError(null);
        String nickname = mNicknameView.getText().toString().trim();
        if (TextUtils.isEmpty(nickname)) {
            mNicknameView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
            mNicknameView.requestFocus();
            return;
        }

        AuthUser user = AuthUser.getInstance();
        user.setNickname(nickname);
        // The checked id finds the checked button inside the group. With nothing checked no view
        // is found, and the user's earlier type stays.
        View type = mLookingForView.findViewById(mLookingForView.getCheckedRadioButtonId());
        if (type != null) {
            // The button's tag holds the type key that addUserTypes set.
            user.setLookingFor(new UserType(String.valueOf(type.getTag())));
        }
        // The age texts go to Utils.toInt untrimmed; onCreate shows any stored value of 0 or less
        // as blank.
        user.setAgeMin(Utils.toInt(mAgeMinView.getText().toString()));
        user.setAgeMax(Utils.toInt(mAgeMaxView.getText().toString()));
        // Read from the fragment's fields, which hold whatever its lists last chose, or the
        // preselection while loading is still under way.
        user.setCountryCode(mCountryBox.getCountryCode());
        user.setRegionId(mCountryBox.getRegionId());
        user.setCityId(mCountryBox.getCityId());

        hideInput();
        showProgress(true);
        UsersApiClient.getInstance().save(user, new UsersResponseHandler() {
            @Override
            public void onSuccess() {
                showProgress(false);
                showMessage(LanguagePages.getInstance().get("text_saved", getString(R.string.text_saved)));
                Base.getInstance().startApplicationActivity("MainActivity");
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
