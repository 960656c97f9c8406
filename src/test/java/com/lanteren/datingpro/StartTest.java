package com.lanteren.datingpro;

import android.content.Intent;
import android.widget.EditText;

import com.lanteren.application.database.SettingsDatabaseAdapter;
import com.lanteren.application.models.Settings;
import com.lanteren.datingpro.modules.users.LoginActivity;
import com.lanteren.datingpro.modules.users.PhoneActivity;
import com.lanteren.datingpro.modules.users.models.AuthUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends SiteTest {

    private Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private LoginActivity signInOnScreen(String email, String password) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent login = next();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        await(() -> activity.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        return activity;
    }

    @Test
    public void signInFromTheStartOpensHomeAndStoresTheSignIn() throws Exception {
        LoginActivity activity = signInOnScreen("anna@example.com", "secret1");
        await(() -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(1, AuthUser.getInstance().getId());
        SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
        assertEquals("email", settings.getByGid("auth_type").get("value"));
        assertEquals("secret1", settings.getByGid("password").get("value"));
    }

    @Test
    public void wrongPasswordShowsTheSiteError() throws Exception {
        signInOnScreen("anna@example.com", "wrong");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        assertNull(next());
        assertEquals(0, AuthUser.getInstance().getId());
    }

    @Test
    public void unconfirmedAccountOpensThePhoneScreen() throws Exception {
        signInOnScreen("carl@example.com", "secret3");
        await(() -> Settings.getInstance().getConfirmUserId() != 0);
        assertEquals(PhoneActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(3, Settings.getInstance().getConfirmUserId());
        assertEquals("+15550003", Settings.getInstance().getConfirmUserPhone());
    }

    @Test
    public void storedSignInSignsInAgainAtTheNextStart() throws Exception {
        SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
        settings.insert("auth_type", "email");
        settings.insert("email", "bob@example.com");
        settings.insert("password", "secret2");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await(() -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(2, AuthUser.getInstance().getId());
    }
}
