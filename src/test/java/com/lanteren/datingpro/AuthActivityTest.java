/*
 * Drives the social sign-up screen end to end under Robolectric against the site from SiteTest.
 * open first loads the site data, then starts AuthActivity with the extras a social sign-in
 * passes. register fills the form and waits until AuthUser has an id. Tests then read the created
 * user back from the site and the stored sign-in settings from the local database, and cover a
 * full sign-up, the later profile edit, locale-independent dates, user types that arrive late, the
 * birthday bounds, validation, a refused sign-up, an already signed-in user and the back button.
 */
package com.lanteren.datingpro;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.lanteren.application.Base;
import com.lanteren.application.database.SettingsDatabaseAdapter;
import com.lanteren.application.handlers.MobileResponseHandler;
import com.lanteren.application.models.Settings;
import com.lanteren.backend.models.BackendManager;
import com.lanteren.datingpro.modules.countries.SelectCountryFragment;
import com.lanteren.datingpro.modules.users.EditActivity;
import com.lanteren.datingpro.modules.users.models.AuthUser;
import com.lanteren.datingpro.modules.users_connections.AuthActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AuthActivityTest extends SiteTest {

    /**
     * The sign-up screen as a social sign-in opens it, once the site's data is loaded.
     */
    private AuthActivity open(String email) throws Exception {
        // An array so the anonymous handler can set it. onFailure is the only callback overridden,
        // so the wait ends once init reports through it.
        final boolean[] loaded = {false};
        Base.getInstance().init(new MobileResponseHandler() {
            @Override
            public void onFailure(String[] errorMessages) {
                loaded[0] = true;
            }
        });
        await(() -> loaded[0]);
        Intent intent = new Intent()
                .putExtra("service_gid", "google").putExtra("service_token", "t0k3n")
                .putExtra("service_token_secret", "s3cr3t").putExtra("service_token_expires", 1893456000000L)
                .putExtra("service_user_id", "g-42").putExtra("email", email)
                .putExtra("first_name", "Zoe").putExtra("second_name", "Smith");
        // setup takes the activity through create, start and resume, so the form is already filled
        // from the extras when it is returned.
        return Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
    }

    /**
     * Opens the picker from the birthday button, sets the date and confirms it. The month is
     * zero-based as in Calendar, so Calendar.MARCH means March.
     */
    private static void pickBirthday(AuthActivity activity, int year, int month, int day) throws Exception {
        activity.findViewById(R.id.ibBirthDay).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the confirm click's work run, so the chosen date is in the
        // field before the caller reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Reads one stored setting by its gid from the local settings table; the incomplete-form test
     * expects null when no sign-in was stored.
     */
    private static String value(String gid) {
        return new SettingsDatabaseAdapter().getByGid(gid).get("value");
    }

    /**
     * Fills the whole form as a woman from the first city and registers.
     */
    private SelectCountryFragment register(AuthActivity activity) throws Exception {
        RadioGroup types = (RadioGroup) activity.findViewById(R.id.looking_for);
        // Both user types come from the loaded site data. Picking child 1 sets the new member's
        // own type, which the first test reads back as female.
        assertEquals(2, types.getChildCount());
        assertEquals("zoe@example.com", ((EditText) activity.findViewById(R.id.email)).getText().toString());
        types.getChildAt(1).performClick();
        ((EditText) activity.findViewById(R.id.username)).setText("Zoe");
        pickBirthday(activity, 1990, Calendar.MARCH, 5);
        // The field shows the date in display form, while the site receives it as 1990-03-05.
        assertEquals("Mar 05,1990", ((EditText) activity.findViewById(R.id.birth_day)).getText().toString());
        SelectCountryFragment countries = (SelectCountryFragment) activity.getSupportFragmentManager().findFragmentByTag("select_country_box");
        // Sign-up needs a city, so the test waits until the country box has loaded its cities and
        // settled on one.
        await(() -> countries.getCityId() != 0);

        activity.findViewById(R.id.sign_up_button).performClick();
        // A positive AuthUser id marks a finished sign-up; id 0 means nobody is signed in.
        await(() -> AuthUser.getInstance().getId() > 0);
        return countries;
    }

    @Test
    public void completeFormCreatesTheUserAndSignsIn() throws Exception {
        SelectCountryFragment countries = register(open("zoe@example.com"));
        // site.user returns the stored row of the member that was just created.
        Map<String, Object> user = site.user(AuthUser.getInstance().getId());
        assertEquals("zoe@example.com", user.get("email"));
        assertEquals("female", user.get("user_type"));
        assertEquals("1990-03-05", user.get("birth_date"));
        assertEquals("US", user.get("id_country"));
        assertEquals("Zoe", user.get("fname"));
        assertEquals("Smith", user.get("sname"));
        // Both sides are turned into strings, so a numeric id on one side still matches a string
        // on the other.
        assertEquals(String.valueOf(countries.getCityId()), String.valueOf(user.get("id_city")));
        // The sign-in settings record a social auth together with the service gid and user id
        // taken from the intent extras.
        assertEquals("social", value("auth_type"));
        assertEquals("google", value("social_service_gid"));
        assertEquals("g-42", value("social_user_id"));
        // After sign-up the users module's edit screen is started; asked works through the started
        // intents until it finds it.
        await(() -> MainActivityTest.asked("users.EditActivity"));
    }

    @Test
    public void profileEditingAfterSignUpSetsWhomTheMemberLooksFor() throws Exception {
        AuthActivity activity = open("zoe@example.com");
        register(activity);
        // Waits for the screen that register starts after success, which is the edit screen.
        await(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
        EditText nickname = (EditText) edit.findViewById(R.id.nickname);
        assertEquals("Zoe", nickname.getText().toString());
        // A nickname of only a space counts as empty, so saving is refused with the required-field
        // error.
        nickname.setText(" ");
        edit.findViewById(R.id.user_form_button).performClick();
        assertEquals(edit.getString(R.string.error_field_required), nickname.getError());

        // Child 0 of the type group is the type read back later as male, and ages 25 to 40 become
        // the member's search range.
        nickname.setText("Zoe");
        ((RadioGroup) edit.findViewById(R.id.looking_for)).getChildAt(0).performClick();
        ((EditText) edit.findViewById(R.id.age_min)).setText("25");
        ((EditText) edit.findViewById(R.id.age_max)).setText("40");
        edit.findViewById(R.id.user_form_button).performClick();
        // A successful save finishes the edit screen, and the toast confirms it.
        await(() -> edit.isFinishing());
        assertEquals("Your profile is saved", ShadowToast.getTextOfLatestToast());
        Map<String, Object> user = site.user(AuthUser.getInstance().getId());
        assertEquals("male", user.get("looking_user_type"));
        assertEquals(25, user.get("age_min"));
        assertEquals(40, user.get("age_max"));
        assertEquals("US", user.get("id_country"));

        // The edit screen then starts home; adding perfect_match makes MainActivity list the
        // matches for the profile just saved.
        Intent home = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        MainActivity matches = Robolectric.buildActivity(MainActivity.class, home.putExtra("perfect_match", true)).setup().get();
        RecyclerView list = (RecyclerView) matches.findViewById(R.id.users_list_rv);
        await(() -> list.getAdapter().getItemCount() > 0);
        // The men of 25 to 40: Bob, Henry, Ivan, Jack, Karl and Leo
        assertEquals(6, list.getAdapter().getItemCount());
    }

    @Test
    public void birthDateIsSentInLatinDigitsWhateverTheDeviceLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Switches to a locale whose digits can be non-Latin, so the date must be sent in a fixed
        // format and not a localized one. The finally block restores the default for the other
        // tests.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            AuthActivity activity = open("zoe@example.com");
            ((EditText) activity.findViewById(R.id.username)).setText("Zoe");
            pickBirthday(activity, 1990, Calendar.MARCH, 5);
            activity.findViewById(R.id.sign_up_button).performClick();
            await(() -> AuthUser.getInstance().getId() > 0);
            assertEquals("1990-03-05", site.user(AuthUser.getInstance().getId()).get("birth_date"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void typesThatArriveAfterTheScreenOpensAreOfferedWithTheFirstChecked() throws Exception {
        // Built before any site data is loaded, so the type group is empty and clicking sign up
        // only raises validation errors.
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        RadioGroup types = (RadioGroup) activity.findViewById(R.id.looking_for);
        assertEquals(0, types.getChildCount());
        activity.findViewById(R.id.sign_up_button).performClick();
        assertEquals(activity.getString(R.string.error_field_required), ((EditText) activity.findViewById(R.id.username)).getError());

        // Loading the site data through open fills the group on the screen that is already open,
        // with the first type checked.
        open("zoe@example.com");
        assertEquals(2, types.getChildCount());
        assertEquals(types.getChildAt(0).getId(), types.getCheckedRadioButtonId());
    }

    @Test
    public void birthdayPickerKeepsTheAgeWithinTheSiteBounds() throws Exception {
        AuthActivity activity = open("zoe@example.com");
        activity.findViewById(R.id.ibBirthDay).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's latest date sets the youngest age at 18 and its earliest date the oldest
        // age at 80. Only years are compared, so a current year Y must give Y-18 and Y-80.
        Calendar bound = Calendar.getInstance();
        bound.setTimeInMillis(dialog.getDatePicker().getMaxDate());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 18, bound.get(Calendar.YEAR));
        bound.setTimeInMillis(dialog.getDatePicker().getMinDate());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 80, bound.get(Calendar.YEAR));
    }

    @Test
    public void incompleteFormIsFlaggedAndNothingIsSent() throws Exception {
        // An address without a domain fails the e-mail check. With no name and no birthday
        // entered, three fields show errors.
        AuthActivity activity = open("zoe@");
        activity.findViewById(R.id.sign_up_button).performClick();
        assertEquals(activity.getString(R.string.error_field_required), ((EditText) activity.findViewById(R.id.username)).getError());
        assertEquals("Invalid e-mail address", ((EditText) activity.findViewById(R.id.email)).getError().toString());
        assertEquals(activity.getString(R.string.error_field_required), ((EditText) activity.findViewById(R.id.birth_day)).getError());
        // The real sleep and the idle give any request the click might have sent time to reach the
        // site before the test checks that nothing was stored.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(site.user(19));
        assertNull(value("auth_type"));
    }

    @Test
    public void refusedSignUpShowsTheSiteMessagesAndResetsTheSignIn() throws Exception {
        // This e-mail already belongs to a member, so the site refuses the sign-up.
        AuthActivity activity = open("anna@example.com");
        ((EditText) activity.findViewById(R.id.username)).setText("Anna again");
        pickBirthday(activity, 1995, Calendar.JUNE, 1);
        activity.findViewById(R.id.sign_up_button).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This e-mail is already in use", ShadowToast.getTextOfLatestToast());
        // After the refusal, the stored sign-in falls back to the e-mail type with an empty e-mail
        // and password, and AuthUser keeps id 0.
        assertEquals("email", value("auth_type"));
        assertEquals("", value("email"));
        assertEquals("", value("password"));
        assertEquals(0, AuthUser.getInstance().getId());
    }

    @Test
    public void signedInUserGoesStraightHome() throws Exception {
        signIn("anna@example.com", "secret1");
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // An existing session makes AuthActivity finish at once and start MainActivity.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backStopsThePollerAndClearsTheUserData() throws Exception {
        AuthActivity activity = open("zoe@example.com");
        BackendManager.getInstance().start();
        // User data is planted so the test can see that pressing back empties it.
        Settings.getInstance().getUserData().put("id", "7");
        AuthUser before = AuthUser.getInstance();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // active is a private field, so reflection is the only way here to confirm that
        // onBackPressed stopped the poller.
        Field active = BackendManager.class.getDeclaredField("active");
        active.setAccessible(true);
        assertFalse((Boolean) active.get(BackendManager.getInstance()));
        assertTrue(Settings.getInstance().getUserData().isEmpty());
        // A different AuthUser instance shows that the singleton was dropped and made anew.
        assertNotSame(before, AuthUser.getInstance());
    }
}
