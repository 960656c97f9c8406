/*
 * Collects search filters from the shared user form and hands them to the main activity as a JSON
 * string extra named "filters", then closes. Only filled fields become filters. The country lists
 * run in optional mode, so their empty row can leave the place filters out. Two static helpers
 * build the user-type buttons and attach the country fragment. EditActivity calls them too, so
 * they take the group or activity as arguments.
 */
package com.lanteren.datingpro.modules.users;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanteren.application.BaseActivity;
import com.lanteren.application.models.LanguagePages;
import com.lanteren.application.models.UserTypes;
import com.lanteren.datingpro.MainActivity;
import com.lanteren.datingpro.R;
import com.lanteren.datingpro.modules.countries.SelectCountryFragment;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * The members search: home lists the members that match the fields filled in; an empty form
 * lists everyone.
 */
public class SearchActivity extends BaseActivity {

    /**
     * The tag that finds the country fragment again, so addCountryBox never adds a second one to
     * the same screen.
     */
    private final static String SELECT_COUNTRY_BOX = "select_country_box";

    private EditText mNicknameView;
    private RadioGroup mLookingForView;
    private EditText mAgeMinView;
    private EditText mAgeMaxView;
    private SelectCountryFragment mCountryBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNicknameView = (EditText) findViewById(R.id.nickname);
        mLookingForView = (RadioGroup) findViewById(R.id.looking_for);
        mAgeMinView = (EditText) findViewById(R.id.age_min);
        mAgeMaxView = (EditText) findViewById(R.id.age_max);
        // Passes an empty key so that no type is preselected.
        addUserTypes(mLookingForView, "");

        Bundle args = new Bundle();
        // Optional mode gives each list a leading empty row, so no place has to be chosen.
        args.putBoolean("optional", true);
        mCountryBox = addCountryBox(this, args);

        findViewById(R.id.user_form_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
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
        getSupportActionBar().setTitle(lang.get("search", getString(R.string.text_search)));
        ((Button) findViewById(R.id.user_form_button)).setText(lang.get("btn_search", getString(R.string.action_search)));
        return lang;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    /**
     * Opens home with the filled fields as its filters.
     */
    private void search() {
        HashMap<String, String> filters = new HashMap<>();
        // With no button checked no view is found, and user_type is left out.
        View type = mLookingForView.findViewById(mLookingForView.getCheckedRadioButtonId());
        if (type != null) {
            filters.put("user_type", String.valueOf(type.getTag()));
        }
        putFilled(filters, "age_min", mAgeMinView.getText().toString());
        putFilled(filters, "age_max", mAgeMaxView.getText().toString());
        putFilled(filters, "id_country", mCountryBox.getCountryCode());
        // Ids of 0 or less become empty strings, which putFilled drops; e.g. regionId 0 adds no
        // id_region while 7 adds "7".
        putFilled(filters, "id_region", mCountryBox.getRegionId() > 0 ? String.valueOf(mCountryBox.getRegionId()) : "");
        putFilled(filters, "id_city", mCountryBox.getCityId() > 0 ? String.valueOf(mCountryBox.getCityId()) : "");
        putFilled(filters, "nickname", mNicknameView.getText().toString());

        // finish follows the start, so the search form leaves the back stack.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("filters", new Gson().toJson(filters));
        startActivity(intent);
        finish();
    }

    private static void putFilled(HashMap<String, String> filters, String name, String value) {
        // Values of whitespace alone count as empty, and kept values are stored trimmed; e.g. " 30
        // " becomes "30".
        if (!value.trim().isEmpty()) {
            filters.put(name, value.trim());
        }
    }

    /**
     * Adds a button for each of the site's user types, with its key as tag, and checks the one
     * whose key is checked.
     */
    static void addUserTypes(RadioGroup group, String checked) {
        // Buttons follow the iteration order of the map that UserTypes returns.
        for (Map.Entry<String, String> entry : UserTypes.getInstance().get().entrySet()) {
            RadioButton rb = new RadioButton(group.getContext());
            rb.setTag(entry.getKey());
            // String.valueOf turns a null name into the text "null" instead of throwing.
            rb.setText(String.valueOf(entry.getValue()));
            group.addView(rb);
            // Checked after addView, so the group sees the change and holds this button as its
            // checked one.
            rb.setChecked(entry.getKey().equals(checked));
        }
    }

    /**
     * The country, region and city lists of the form, added with args unless the screen already
     * holds them.
     */
    static SelectCountryFragment addCountryBox(FragmentActivity activity, Bundle args) {
        FragmentManager manager = activity.getSupportFragmentManager();
        SelectCountryFragment box = (SelectCountryFragment) manager.findFragmentByTag(SELECT_COUNTRY_BOX);
        // Only a new box gets args; an existing one keeps its own state and the passed args are
        // ignored.
        if (box == null) {
            box = new SelectCountryFragment();
            box.setArguments(args);
            // commit runs later, so the fragment's view is made afterwards; until then its getters
            // return its field defaults.
            manager.beginTransaction().add(R.id.select_country_box, box, SELECT_COUNTRY_BOX).commit();
        }
        return box;
    }
}
