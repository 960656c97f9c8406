/*
 * Shows a paged grid of user cards, built either from search filters or from perfect matches, once
 * the user is logged in and activated. onCreate checks login and activation, starts the backend
 * polling, reads the intent extras to pick the mode and loads the first page. nextPage, the
 * options menu and onTrimMemory then reload through populateUsers or populateMatches, chosen by
 * isMatches. The page, isMatches and filters fields are the state those loaders read. Both loaders
 * write into the same adapter and switch the same two views between the list and the empty-state
 * text.
 */
package com.lanteren.datingpro;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lanteren.application.Base;
import com.lanteren.application.BaseActivity;
import com.lanteren.application.models.LanguagePages;
import com.lanteren.application.models.Messages;
import com.lanteren.backend.models.BackendManager;
import com.lanteren.datingpro.adapters.MainAdapter;
import com.lanteren.datingpro.modules.users.api.UsersApiClient;
import com.lanteren.datingpro.modules.users.handlers.UsersResponseHandler;
import com.lanteren.datingpro.modules.users.models.AuthUser;
import com.lanteren.datingpro.modules.users.models.User;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * The Main app activity
 */
public class MainActivity extends BaseActivity {

    /**
     * The Search filters request extra name
     */
    private static final String SEARCH_FILTERS = "filters";

    /**
     * The object used to access Recycler view with the users
     */
    private RecyclerView mUsers;

    /**
     * The text view to show that no users found
     */
    private TextView mNoUsers;

    /**
     * The flag for showing whether we show list of users or perfect matches
     */
    private boolean isMatches = false;

    /**
     * The page number to be be used to get page of set of the data from the back end
     */
    private int page = 1;

    /**
     * Constants to show how many columns in the matches list per orientation
     */
    private static final int COLUMN_OF_LANDSCAPE = 3, COLUMN_OF_PORTRAIT = 2;

    /**
     * To store the main users list filters and value on those filters
     */
    private HashMap<String, String> filters = new HashMap<String, String>();

    /**
     * The users list adapter
     */
    private MainAdapter adapter = new MainAdapter(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops here when the login check fails, so no views are set up and the backend manager is
        // not started.
        if (!checkUserLogin(true)) {
            return;
        }

        // Marks the backend manager active so its timed execute cycles send queries instead of
        // only rescheduling; getInstance creates the manager on first use.
        BackendManager.getInstance().start();

        // A user who is not activated gets a queued notice and is sent to the profile screen;
        // returning here skips all view setup, so no list is loaded.
        if (!AuthUser.getInstance().getActivity()) {
            Messages.getInstance().add(LanguagePages.getInstance().get("text_activate", this.getString(R.string.text_activate)));

            Base.getInstance().startModuleActivity("users", "MyProfileActivity");
            return;
        }

        this.mNoUsers = (TextView) this.findViewById(R.id.tvNoUsers);
        // Stays hidden until a load reports zero users or fails.
        this.mNoUsers.setVisibility(View.GONE);

        // Set up the recycle view object
        this.mUsers = (RecyclerView) this.findViewById(R.id.users_list_rv);
        this.mUsers.setHasFixedSize(true);

        // Couple recycler view with the adapter
        this.mUsers.setAdapter(this.adapter);

        // Open search activity
        FloatingActionButton search = (FloatingActionButton) this.findViewById(R.id.fabSearch);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Base.getInstance().startModuleActivity("users", "SearchActivity");
            }
        });

        // Set recycle view layout
        this.setRecyclerViewLayout();

        // Define the manner of calling the main activity by analyzing the intent extras
        this.isMatches = false;

        // Without extras the activity keeps the empty filter map and loads unfiltered users.
        Bundle extras = this.getIntent().getExtras();

        if(extras != null) {
            // A true perfect_match extra loads matches and returns before the filter parsing and
            // the populateUsers call below.
            this.isMatches = extras.getBoolean("perfect_match", false);
            if(this.isMatches) {
                // Populate the list of perfect matches
                this.populateMatches();
                return;
            } else {
                // Get filters data and populate the list of users
                Gson gson = new Gson();
                Type type = new TypeToken<HashMap<String, Object>>(){}.getType();

                // The filters extra is a JSON object string; when the extra is missing, Gson
                // returns null for the null input, and the next check handles that.
                this.filters = gson.fromJson(extras.getString(MainActivity.SEARCH_FILTERS), type);

                // Falls back to an empty map so getUsers always receives a non-null filter set.
                if(this.filters == null) {
                    this.filters = new HashMap<String, String>();
                }
            }
        }

        // Loads page 1, the initial value of page, with whatever filters are set.
        this.populateUsers();

    }

    @Override
    public int getActivityLayout() {
        int layout = R.layout.content_main;
        // Devices below Lollipop get a separate layout, which must hold the same ids that onCreate
        // looks up.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            layout = R.layout.content_main_kitkat;
        }
        return layout;
    }

    /**
     * Populate list of user from the filters
     */
    private void populateUsers() {
        // Sends the current filters and page number; the callback decides between the list and the
        // empty-state text.
        UsersApiClient.getInstance().getUsers(filters, this.page, new UsersResponseHandler() {
            @Override
            public void onSuccess(User[] users, int total) {
                // A total of zero shows the empty-state text even if users came back; otherwise
                // the adapter receives this page together with the overall total.
                if(total == 0) {
                    MainActivity.this.mNoUsers.setVisibility(View.VISIBLE);
                    MainActivity.this.mUsers.setVisibility(View.GONE);
                } else {
                    MainActivity.this.mNoUsers.setVisibility(View.GONE);
                    MainActivity.this.mUsers.setVisibility(View.VISIBLE);
                    MainActivity.this.adapter.updateData(users, total);
                }
            }

            @Override
            public void onFailure(String[] errors) {
                // Any failure shows the empty-state text, and the error strings are not displayed.
                MainActivity.this.mNoUsers.setVisibility(View.VISIBLE);
                MainActivity.this.mUsers.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Populate list of perfect matches
     */
    private void populateMatches() {
        // Same display logic as populateUsers, but this request takes only the page number and
        // leaves the filters unused.
        UsersApiClient.getInstance().getMatches(this.page, new UsersResponseHandler() {
            @Override
            public void onSuccess(User[] users, int total) {
                if(total == 0) {
                    MainActivity.this.mNoUsers.setVisibility(View.VISIBLE);
                    MainActivity.this.mUsers.setVisibility(View.GONE);
                } else {
                    MainActivity.this.mNoUsers.setVisibility(View.GONE);
                    MainActivity.this.mUsers.setVisibility(View.VISIBLE);
                    MainActivity.this.adapter.updateData(users, total);
                }
            }

            @Override
            public void onFailure(String[] errors) {
                MainActivity.this.mNoUsers.setVisibility(View.VISIBLE);
                MainActivity.this.mUsers.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Set up the recycle view layout
     */
    private void setRecyclerViewLayout() {
        int orientation = this.getResources().getConfiguration().orientation;
        // Landscape uses 3 columns and every other orientation uses 2.
        int columnCount = orientation == Configuration.ORIENTATION_LANDSCAPE ? MainActivity.COLUMN_OF_LANDSCAPE : MainActivity.COLUMN_OF_PORTRAIT;
        final GridLayoutManager grid = new GridLayoutManager(this, columnCount, GridLayoutManager.VERTICAL, false);
        this.mUsers.setLayoutManager(grid);

        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // A footer position spans the full row, for example 2 spans in portrait, while
                // each user card takes 1 span.
                return ((MainAdapter)MainActivity.this.mUsers.getAdapter()).isFooter(position) ? grid.getSpanCount() : 1;
            }
        });
    }

    /**
     * Increase the page number and populate next list of users or perfect matches
     */
    public void nextPage() {
        // Increments before loading, so the first call after onCreate fetches page 2; isMatches
        // decides which loader runs.
        this.page++;
        if(this.isMatches) {
            this.populateMatches();
        } else {
            this.populateUsers();
        }
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langPage = super.setLangs();
        // The title key follows the mode, and both keys fall back to the text_home string.
        this.getSupportActionBar().setTitle(langPage.get(this.isMatches ? "perfect_match" : "home", this.getString(R.string.text_home)));
        // Rebinds the visible rows after the language pages have been applied.
        this.adapter.notifyDataSetChanged();
        return langPage;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.perfect_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides every inflated item, then makes only the perfect-match action visible.
        for(int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }

        LanguagePages langPage = LanguagePages.getInstance();
        // The item id is resolved by resource name at runtime; getIdentifier returns 0 when no
        // such id exists.
        int perfectId = this.getApplicationContext().getResources().getIdentifier("action_perfect_match", "id", this.getPackageName());
        MenuItem perfect = menu.findItem(perfectId).setVisible(true);
        perfect.setTitle(langPage.get("action_perfect_match", this.getString(R.string.action_perfect_match)));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        int perfectId = this.getApplicationContext().getResources().getIdentifier("action_perfect_match", "id", this.getPackageName());

        // Switching to matches clears the current rows and restarts at page 1, so later nextPage
        // calls page through matches instead of filtered users.
        if (perfectId == id) {

            this.adapter.clearData();
            this.isMatches = true;
            this.page = 1;
            this.populateMatches();
            this.getSupportActionBar().setTitle(LanguagePages.getInstance().get("perfect_match", this.getString(R.string.text_home)));

            // Has the menu prepared again, which reruns onPrepareOptionsMenu.
            this.invalidateOptionsMenu();

            return true;
        }

        // Any other item is handed to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if(level >= TRIM_MEMORY_RUNNING_LOW) {
            // Frees the loaded rows and loads the first page again, from which paging goes on.
            this.adapter.clearData();
            // nextPage raises this to 1, so the reload starts at the first page of the current
            // mode.
            this.page = 0;
            this.nextPage();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the adapter rows before the base class tears the activity down.
        this.adapter.clearData();

        super.onDestroy();
        this.getDelegate().onDestroy();
    }

    @Override
    protected int getActiveMenuItemId() {
        // Returns nav_home as this screen's menu entry for the base class.
        return R.id.nav_home;
    }
}
