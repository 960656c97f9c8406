/*
 * Builds each screen of this kind from activity_base: a toolbar, a navigation drawer whose items
 * open screens through Base, and the subclass's own layout placed inside content_frame. onCreate
 * chooses between a back arrow and the drawer toggle by isBackNavigation(), builds the social
 * sign-in client and subscribes to LanguagePages; onDestroy unsubscribes. Each time the screen
 * resumes, it shows the queued Messages and empties the queue. Subclasses supply the layout and
 * may override the back mode, the checked drawer item and setLangs to title their own views.
 */
package com.lanteren.application;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lanteren.application.models.LanguagePages;
import com.lanteren.application.models.Messages;
import com.lanteren.datingpro.R;
import com.lanteren.datingpro.modules.users.models.AuthUser;

import java.util.Observable;
import java.util.Observer;

/**
 * A screen with a toolbar and a drawer around the layout of getActivityLayout(). Its texts are
 * set by setLangs() once it is built and again whenever the language's texts are reloaded.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The social sign-in client
     */
    protected GoogleApiClient client;

    /**
     * Closed on every drawer choice and locked shut on back-navigation screens.
     */
    private DrawerLayout drawer;

    /**
     * Set in onCreate; setLangs reads it, so setLangs must not run earlier.
     */
    private NavigationView navigation;

    /**
     * Re-titles the screen when the language's texts were reloaded.
     */
    private final Observer langsObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            setLangs();
        }
    };

    /**
     * A layout resource id; onCreate inflates it into content_frame.
     */
    public abstract int getActivityLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // With attachToRoot true the subclass's views become children of content_frame, so
        // findViewById on this screen reaches them.
        getLayoutInflater().inflate(getActivityLayout(), (ViewGroup) findViewById(R.id.content_frame), true);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigation = (NavigationView) findViewById(R.id.nav_view);
        navigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The drawer closes before the next screen starts; an unknown item only closes it
                // and still counts as handled.
                drawer.closeDrawer(GravityCompat.START);
                if (item.getItemId() == R.id.nav_home) {
                    Base.getInstance().startApplicationActivity("MainActivity");
                } else if (item.getItemId() == R.id.nav_language) {
                    Base.getInstance().startApplicationActivity("LanguageActivity");
                } else if (item.getItemId() == R.id.nav_feedback) {
                    Base.getInstance().startApplicationActivity("FeedbackActivity");
                }
                return true;
            }
        });
        // 0 leaves every item unchecked.
        if (getActiveMenuItemId() != 0) {
            navigation.setCheckedItem(getActiveMenuItemId());
        }

        if (isBackNavigation()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Locked closed so a swipe cannot open a drawer that the screen shows no button for.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            // syncState draws the toggle icon to match whether the drawer is open or closed.
            toggle.syncState();
        }

        // Built here but not connected; subclasses use it through the protected field.
        client = new GoogleApiClient.Builder(this).addApi(Auth.GOOGLE_SIGN_IN_API, GoogleSignInOptions.DEFAULT_SIGN_IN).build();
        // Paired with deleteObserver in onDestroy, so the singleton keeps no finished screen.
        LanguagePages.getInstance().addObserver(langsObserver);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A subclass may call finish() in onCreate, as checkUserLogin does when it redirects;
        // titling is skipped then.
        if (!isFinishing()) {
            setLangs();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // take() empties the queue, so each queued text shows once, on whichever screen resumes
        // first.
        showMessages(Messages.getInstance().take());
    }

    @Override
    protected void onDestroy() {
        // Without this, the LanguagePages singleton would keep the screen and call setLangs on it
        // after it is gone.
        LanguagePages.getInstance().deleteObserver(langsObserver);
        super.onDestroy();
    }

    protected LanguagePages setLangs() {
        return setLangs(true);
    }

    /**
     * Titles the drawer's items; with invalidateMenu the options menu is built anew too.
     */
    protected LanguagePages setLangs(boolean invalidateMenu) {
        LanguagePages langPage = LanguagePages.getInstance();
        Menu menu = navigation.getMenu();
        // Each title falls back to the bundled string when the site has no text for the key, or an
        // empty one.
        menu.findItem(R.id.nav_home).setTitle(langPage.get("nav_home", getString(R.string.text_home)));
        menu.findItem(R.id.nav_language).setTitle(langPage.get("nav_language", getString(R.string.text_language)));
        menu.findItem(R.id.nav_feedback).setTitle(langPage.get("nav_feedback", getString(R.string.text_feedback)));
        if (invalidateMenu) {
            // Makes the options menu be built again, so menu titles drawn from LanguagePages
            // follow a reload.
            invalidateOptionsMenu();
        }
        // Returned so an overriding setLangs can title its own views from the same texts.
        return langPage;
    }

    /**
     * A user with no session is sent to the login screen when redirect is set.
     */
    protected boolean checkUserLogin(boolean redirect) {
        // An id above 0 counts as signed in.
        if (AuthUser.getInstance().getId() > 0) {
            return true;
        }
        if (redirect) {
            Base.getInstance().startModuleActivity("users", "LoginActivity");
            // finish() keeps this screen off the back stack, so going back from the login screen
            // does not return to it.
            finish();
        }
        return false;
    }

    public void showProgress(boolean show) {
        // Needs a view with the id progress in the combined layout.
        findViewById(R.id.progress).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showMessages(String[] messages) {
        if (messages.length > 0) {
            // All texts go into one long toast, one text per line.
            showMessage(TextUtils.join("\n", messages));
        }
    }

    public void hideInput() {
        // With nothing focused there is no window token, so there is no keyboard to hide.
        View view = getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Screens that return show a back arrow instead of the drawer.
     */
    public boolean isBackNavigation() {
        // false keeps the drawer and its toggle.
        return false;
    }

    /**
     * The drawer item of this screen, 0 for none.
     */
    protected int getActiveMenuItemId() {
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the toolbar's up arrow; it acts as the back key only on back-navigation
        // screens.
        if (item.getItemId() == android.R.id.home && isBackNavigation()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
