/*
 * Exercises the home list against the site with a member signed in. start signs in, builds
 * MainActivity from an intent and waits until the list has rows or the empty text shows. Tests
 * cover paging with a footer row, the column count for each orientation, filters passed as JSON,
 * the perfect-match mode, drawer navigation and the search screen's hand-off back to the list.
 * asked is shared with other tests to find a started screen of another module.
 */
package com.lanteren.datingpro;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lanteren.datingpro.modules.users.SearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends SiteTest {

    private MainActivity start(Intent intent) throws Exception {
        signIn("anna@example.com", "secret1");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Either outcome ends the wait, so a filter that matches nobody does not hang the test.
        await(() -> list(activity).getAdapter().getItemCount() > 0 || activity.findViewById(R.id.tvNoUsers).isShown());
        return activity;
    }

    private static RecyclerView list(MainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.users_list_rv);
    }

    /**
     * Reads only the rows that are laid out, skipping any view without a nickname, such as the
     * footer.
     */
    private static List<String> shownNicknames(MainActivity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView nickname = (TextView) list.getChildAt(i).findViewById(R.id.nickname);
            if (nickname != null) {
                names.add(nickname.getText().toString());
            }
        }
        return names;
    }

    private static String title(MainActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void homeListsThePageAndAppendsTheNextAtTheFooter() throws Exception {
        MainActivity activity = start(new Intent());
        RecyclerView list = list(activity);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals("Home", title(activity));
        // 16 members besides Anna: a page of 12 and the footer
        assertEquals(13, list.getAdapter().getItemCount());
        // Scrolling to the footer at index 12 loads the next page. The 12 rows plus 4 more make
        // 16, and no footer follows because nothing is left.
        list.scrollToPosition(12);
        await(() -> list.getAdapter().getItemCount() == 16);

        // Low memory drops the rows for the first page, and paging goes on from there.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        await(() -> list.getAdapter().getItemCount() == 13);
        list.scrollToPosition(12);
        await(() -> list.getAdapter().getItemCount() == 16);
    }

    @Test
    public void landscapeShowsThreeColumns() throws Exception {
        // The qualifier is set before the activity is built, so its layout is chosen for
        // landscape.
        RuntimeEnvironment.setQualifiers("+land");
        MainActivity activity = start(new Intent());
        assertEquals(3, ((GridLayoutManager) list(activity).getLayoutManager()).getSpanCount());
    }

    @Test
    public void filtersNarrowTheListAndNoMatchShowsTheEmptyText() throws Exception {
        // filters is a JSON string; women up to age 30 give two rows and no footer.
        MainActivity activity = start(new Intent().putExtra("filters", "{\"user_type\":\"female\",\"age_max\":\"30\"}"));
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertTrue(shownNicknames(activity).containsAll(java.util.Arrays.asList("Dora", "Eve")));

        MainActivity none = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("filters", "{\"nickname\":\"nobody\"}")).setup().get();
        await(() -> none.findViewById(R.id.tvNoUsers).isShown());
        // When nothing matches, the list is hidden rather than left empty on screen.
        assertEquals(View.GONE, list(none).getVisibility());
    }

    @Test
    public void perfectMatchExtraListsTheMatches() throws Exception {
        MainActivity activity = start(new Intent().putExtra("perfect_match", true));
        assertEquals("Perfect matches", title(activity));
        // Anna looks for men of 25 to 40
        assertEquals(java.util.Arrays.asList("Bob", "Henry", "Ivan", "Jack", "Karl", "Leo"), shownNicknames(activity));
    }

    @Test
    public void perfectMatchMenuItemReplacesTheListWithTheMatches() throws Exception {
        MainActivity activity = start(new Intent());
        // The menu item switches the open screen to matches without starting a new activity.
        shadowOf(activity).clickMenuItem(R.id.action_perfect_match);
        await(() -> list(activity).getAdapter().getItemCount() == 6);
        assertEquals("Perfect matches", title(activity));
    }

    @Test
    public void drawerAndSearchButtonOpenTheirScreens() throws Exception {
        MainActivity activity = start(new Intent());
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.nav_language, 0);
        assertEquals(LanguageActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
        navigation.getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        assertEquals(FeedbackActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Opening other screens from the drawer leaves the home item checked.
        assertTrue(navigation.getMenu().findItem(R.id.nav_home).isChecked());
    }

    @Test
    public void searchFromHomeListsTheMembersThatMatch() throws Exception {
        MainActivity home = start(new Intent());
        home.findViewById(R.id.fabSearch).performClick();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(home.getApplication()).getNextStartedActivity()).setup().get();
        // A city adapter appears only once the search form's location data has loaded.
        await(() -> ((Spinner) search.findViewById(R.id.city)).getAdapter() != null);
        RadioGroup types = (RadioGroup) search.findViewById(R.id.looking_for);
        assertEquals("Man", ((RadioButton) types.getChildAt(0)).getText().toString());
        // Child 0 is the type labelled Man, which the filters carry as male.
        types.getChildAt(0).performClick();
        ((EditText) search.findViewById(R.id.age_max)).setText("30");
        search.findViewById(R.id.user_form_button).performClick();

        // Search hands its filters to a new MainActivity through this intent.
        Intent results = shadowOf(search).getNextStartedActivity();
        // The lists' empty "Any" rows and the empty fields are left out
        assertEquals(Map.of("user_type", "male", "age_max", "30"), new Gson().fromJson(results.getStringExtra("filters"), Map.class));
        MainActivity found = Robolectric.buildActivity(MainActivity.class, results).setup().get();
        await(() -> list(found).getAdapter().getItemCount() > 0);
        assertEquals(java.util.Arrays.asList("Frank", "George", "Henry", "Ivan", "Jack"), shownNicknames(found));
    }

    /**
     * Whether that screen of another module was started.
     */
    static boolean asked(String screen) {
        // Consumes every started intent it reads, so a second call cannot see them again. It
        // matches a class name ending in "modules." plus the given name, for example
        // users.EditActivity.
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().endsWith("modules." + screen)) {
                return true;
            }
        }
        return false;
    }
}
