/*
 * Walks the app's start and sign-in screens against the SiteServer. MainActivity finishes at once
 * and queues LoginActivity; the form is filled and submitted; the flow then branches by account. A
 * confirmed account reaches MainActivity with its sign-in stored. A wrong password shows the
 * site's message. An unconfirmed account goes to PhoneActivity, then ConfirmActivity, then back to
 * login. An inactive account ends on its profile. Robolectric never launches the queued activities
 * itself. Each test takes every intent with next and builds the activity from it, so the next
 * calls must follow the order in which the app starts screens.
 */
package com.lanteren.datingpro;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lanteren.application.database.SettingsDatabaseAdapter;
import com.lanteren.application.models.Settings;
import com.lanteren.datingpro.modules.users.ConfirmActivity;
import com.lanteren.datingpro.modules.users.LoginActivity;
import com.lanteren.datingpro.modules.users.MyProfileActivity;
import com.lanteren.datingpro.modules.users.PhoneActivity;
import com.lanteren.datingpro.modules.users.models.AuthUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends SiteTest {

    /**
     * Takes and removes the oldest queued start, or returns null when none is queued.
     */
    private Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Returns right after the click, without waiting for the site's answer. Each caller waits for
     * the outcome it expects.
     */
    private LoginActivity signInOnScreen(String email, String password) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nobody signed in, MainActivity finishes during setup and queues LoginActivity.
        assertTrue(main.isFinishing());
        Intent login = next();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // The form is filled only after the progress view hides, that is, after the login screen
        // has finished its start-up work.
        await(() -> activity.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        return activity;
    }

    @Test
    public void signInFromTheStartOpensHomeAndStoresTheSignIn() throws Exception {
        LoginActivity activity = signInOnScreen("anna@example.com", "secret1");
        // A successful sign-in finishes LoginActivity and queues MainActivity.
        await(() -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(1, AuthUser.getInstance().getId());
        SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
        // The sign-in is kept in the settings database under the keys that the stored-sign-in test
        // below seeds.
        assertEquals("email", settings.getByGid("auth_type").get("value"));
        assertEquals("secret1", settings.getByGid("password").get("value"));
    }

    @Test
    public void wrongPasswordShowsTheSiteError() throws Exception {
        signInOnScreen("anna@example.com", "wrong");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        // After a refused sign-in, no screen is queued and the signed-in id stays 0.
        assertNull(next());
        assertEquals(0, AuthUser.getInstance().getId());
    }

    @Test
    public void unconfirmedAccountOpensThePhoneScreen() throws Exception {
        signInOnScreen("carl@example.com", "secret3");
        // This id becomes non-zero once the site answers that the account needs confirming. That
        // answer is the signal to wait on here.
        await(() -> Settings.getInstance().getConfirmUserId() != 0);
        assertEquals(PhoneActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(3, Settings.getInstance().getConfirmUserId());
        // PhoneActivityTest relies on this stored phone: it finds the field prefilled with it.
        assertEquals("+15550003", Settings.getInstance().getConfirmUserPhone());
    }

    @Test
    public void storedSignInSignsInAgainAtTheNextStart() throws Exception {
        SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
        // Seeded before LoginActivity exists, so the activity finds a stored sign-in at start and
        // signs in without the form being touched.
        settings.insert("auth_type", "email");
        settings.insert("email", "bob@example.com");
        settings.insert("password", "secret2");
        // Built without an intent, as at a plain app start.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await(() -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(2, AuthUser.getInstance().getId());
    }

    @Test
    public void confirmedAccountSignsInAndReachesHome() throws Exception {
        signInOnScreen("carl@example.com", "secret3");
        await(() -> Settings.getInstance().getConfirmUserId() != 0);
        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class, next()).setup().get();
        ((EditText) phone.findViewById(R.id.phone)).setText("+4930123456");
        phone.findViewById(R.id.phone_button).performClick();
        // Accepting the number queues ConfirmActivity. Waiting on the queue avoids depending on
        // the toast.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ConfirmActivity confirm = Robolectric.buildActivity(ConfirmActivity.class, next()).setup().get();
        // The code that the site "sent" by SMS
        ((EditText) confirm.findViewById(R.id.code)).setText((String) site.user(3).get("code"));
        confirm.findViewById(R.id.confirm_button).performClick();
        await(() -> confirm.isFinishing());
        // Confirming finishes ConfirmActivity with the site's message and queues LoginActivity,
        // which is taken next below.
        assertEquals("Your account is confirmed", ShadowToast.getTextOfLatestToast());

        // The account must sign in again on the form after confirming. This time the site lets it
        // through to MainActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next()).setup().get();
        await(() -> login.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE);
        ((EditText) login.findViewById(R.id.email)).setText("carl@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret3");
        login.findViewById(R.id.sign_in_button).performClick();
        await(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(3, AuthUser.getInstance().getId());
    }

    @Test
    public void confirmationCodeIsRequiredAndCheckedBySite() throws Exception {
        // Built without an intent and without any sign-in. The empty code is rejected locally
        // before any request, so the error can be checked at once.
        ConfirmActivity confirm = Robolectric.buildActivity(ConfirmActivity.class).setup().get();
        EditText code = (EditText) confirm.findViewById(R.id.code);
        confirm.findViewById(R.id.confirm_button).performClick();
        assertEquals(confirm.getString(R.string.error_field_required), code.getError());

        // A code the site does not hold is refused. The screen stays open and nothing is queued.
        code.setText("000000");
        confirm.findViewById(R.id.confirm_button).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong confirmation code", ShadowToast.getTextOfLatestToast());
        assertFalse(confirm.isFinishing());
        assertNull(next());
    }

    @Test
    public void inactiveAccountReachesItsProfileWithTheMessage() throws Exception {
        LoginActivity login = signInOnScreen("dora@example.com", "secret4");
        await(() -> login.isFinishing());
        // MainActivity is built from the queued intent only so that it queues MyProfileActivity,
        // which is taken next.
        Robolectric.buildActivity(MainActivity.class, next()).setup();
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class, next()).setup().get();
        // The site's message for an inactive account is already shown by the time the profile is
        // built. The profile shows the nickname and age the site holds for this account.
        assertEquals("Please activate your account", ShadowToast.getTextOfLatestToast());
        assertEquals("Dora", ((TextView) profile.findViewById(R.id.nickname)).getText().toString());
        assertEquals("28", ((TextView) profile.findViewById(R.id.age)).getText().toString());
    }
}
