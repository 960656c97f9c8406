package com.lanteren.datingpro;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.lanteren.application.BaseActivity;
import com.lanteren.application.models.LanguagePages;
import com.lanteren.application.models.Languages;
import com.lanteren.datingpro.adapters.LanguageAdapter;

import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * The activity to select language
 */
public class LanguageActivity extends BaseActivity implements Observer  {

    /**
     * The object used to access Recycler view with the languages
     */
    private RecyclerView mLanguages;

    /**
     * Constants to show how many columns in the language list per orientation
     */
    private final int COLUMN_OF_LANDSCAPE = 1, COLUMN_OF_PORTRAIT = 1;

    /**
     * The language adapter to manage and display language list with the app pages translations
     */
    LanguageAdapter adapter = new LanguageAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the recycle view object
        this.mLanguages = (RecyclerView) this.findViewById(R.id.languages_list);

        // Couple recycler view with the adapter, configure the recycler view
        this.mLanguages.setAdapter(this.adapter);
        // Content changes do not resize the list view itself.
        this.mLanguages.setHasFixedSize(true);

        // Set recycle view layout
        this.setRecyclerViewLayout();

        // Populate list of languages
        this.populateList();

        // Registered after the first fill, so later changes to the language list repopulate
        // through update().
        Languages.getInstance().addObserver(this);

    }

    /**
     * Populate the language list from the model
     */
    public void populateList() {
        // A fresh list is built and handed to the adapter on every call.
        ArrayList <Map<String, String>> langs = new ArrayList<>();

        // Put languages to a list from Map type
        for (Map.Entry<String, Map<String, String>> entry : Languages.getInstance().get().entrySet()) {
            // Any entry whose code is "ru", in any letter case, is left out of the list.
            if(!entry.getValue().get("code").equalsIgnoreCase("ru")) {
                langs.add(entry.getValue());
            }
        }

        // Set those language to the adapter
        this.adapter.setData(langs);
    }

    /**
     * Set up the recycle view layout
     */
    private void setRecyclerViewLayout() {
        // The list has one column in both orientations, since both constants equal 1.
        int columnCount = COLUMN_OF_PORTRAIT;
        GridLayoutManager grid = new GridLayoutManager(this, columnCount, GridLayoutManager.VERTICAL, false);
        this.mLanguages.setLayoutManager(grid);
    }

    @Override
    protected LanguagePages setLangs(boolean b) {
        LanguagePages langPage = super.setLangs(b);
        // Falls back to the activity's own title when the key has no translation.
        this.getSupportActionBar().setTitle(langPage.get("page_settings_change_lang", this.getTitle().toString()));
        return langPage;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides every inherited menu item, so this screen shows no actions.
        for(int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void update(Observable observable, Object o) {
        this.populateList();
    }

    @Override
    protected void onDestroy() {
        // Drops the adapter's data before the activity is torn down.
        this.adapter.clearData();
        Languages.getInstance().deleteObserver(this);

        super.onDestroy();
        this.getDelegate().onDestroy();
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_language;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }
}
