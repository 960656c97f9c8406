/*
 * Covers the language screen and the feedback screen under Robolectric. The first test picks a
 * language while home is open and expects both screens to take new titles. The second feeds
 * Languages a new map directly and expects the list to follow it while the screen lives and not
 * after it is destroyed. The third checks the device report and the e-mail chooser built from it.
 */
package com.lanteren.datingpro;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lanteren.application.models.Languages;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LanguageFeedbackTest extends SiteTest {

    @Test
    public void languagesLeaveOutRuAndAChoiceRetitlesTheOpenScreens() throws Exception {
        signIn("anna@example.com", "secret1");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.languages_list);
        // The ru language is left out of the list, which leaves two rows, and the action bar shows
        // the up arrow.
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Row 1 is the second language. Choosing it changes the app language, and the home screen
        // that is already open retitles itself.
        TextView german = (TextView) list.getChildAt(1);
        assertEquals("Deutsch", german.getText().toString());
        german.performClick();
        await(() -> "Startseite".equals(String.valueOf(home.getSupportActionBar().getTitle())));
        assertEquals("Sprache ändern", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aChangeOfLanguagesRepopulatesTheList() throws Exception {
        ActivityController<LanguageActivity> screen = Robolectric.buildActivity(LanguageActivity.class).setup();
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.languages_list);
        Map<String, Map<String, String>> languages = new LinkedHashMap<>();
        // RU in upper case is still left out, so of these three codes two are listed.
        for (String code : new String[]{"en", "RU", "fr"}) {
            Map<String, String> language = new HashMap<>();
            language.put("code", code);
            language.put("name", code);
            languages.put(code, language);
        }
        Languages.getInstance().set(languages);
        assertEquals(2, list.getAdapter().getItemCount());

        // Closed, the screen no longer hears of changes.
        screen.pause().stop().destroy();
        Languages.getInstance().set(languages);
        // Once the screen is destroyed, its list ends with no rows after the same change.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void feedbackShowsTheDeviceReportAndSendsItByEmail() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        String report = ((TextView) activity.findViewById(R.id.messageText)).getText().toString();
        // The report begins with the app's version name and version code, each on its own line.
        assertTrue(report.contains("App Version: 1.0\nCode Version: 1\n"));

        activity.findViewById(R.id.sendMsgBtn).performClick();
        // The chooser carries the actual send intent under EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{activity.getString(R.string.feedback_email)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Dating Pro Native 2017 app feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body starts with the report shown on screen; more text may follow it.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith(report));
    }
}
