/*
 * Base for the Robolectric tests here. Before each test it clears the app's singletons and starts
 * a SiteServer on the port of the app's api_url; after each test it stops the server. await pumps
 * the main looper so that callbacks posted by the API clients can run. signIn goes through
 * Base.init, as the app does at start.
 */
package com.lanteren.datingpro;

import android.net.Uri;
import android.os.Looper;

import com.lanteren.api.ApiClient;
import com.lanteren.application.Base;
import com.lanteren.application.database.SettingsDatabaseAdapter;
import com.lanteren.application.handlers.MobileResponseHandler;
import com.lanteren.application.models.Language;
import com.lanteren.application.models.LanguagePages;
import com.lanteren.application.models.Languages;
import com.lanteren.application.models.Messages;
import com.lanteren.application.models.Settings;
import com.lanteren.application.models.UserTypes;
import com.lanteren.backend.models.BackendManager;
import com.lanteren.datingpro.modules.users.models.AuthUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stub.SiteServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh site stand-in at the app's API URL, with the app's singletons reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {

    /**
     * The tests read records back from it with site.user(id) to check what a request changed.
     */
    protected SiteServer site;

    @Before
    public void startSite() throws Exception {
        // Each listed class keeps its singleton in a static field named instance. Setting that
        // field to null makes the next getInstance build a fresh object, so no sign-in or loaded
        // data carries over from an earlier test. A listed class without that field makes
        // getDeclaredField throw, which fails every test.
        for (Class<?> type : new Class<?>[]{ApiClient.class, AuthUser.class, Settings.class, LanguagePages.class,
                Languages.class, Language.class, UserTypes.class, Messages.class, BackendManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ApiClient.resetLogins();
        // Only the port is taken from api_url, so the app's own requests reach this server without
        // any change to its configuration.
        site = SiteServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_url)).getPort());
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /**
     * Runs the main looper until done holds, for 10 s at most.
     */
    public static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        // The condition is checked before each looper run, so a condition that already holds
        // returns at once. fail throws, which ends the loop when time runs out.
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives work on other threads, such as network answers, time to post
            // their callbacks before the next idle.
            Thread.sleep(20);
        }
    }

    /**
     * Stores an e-mail sign-in as the login screen does and lets Base.init sign in with it.
     */
    protected void signIn(String email, String password) throws Exception {
        // The keys match the ones StartTest reads back after a sign-in made on the screen.
        SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
        settings.save("auth_type", "email");
        settings.save("email", email);
        settings.save("password", password);
        // A one-element array, because the anonymous handler can only capture effectively final
        // locals.
        final boolean[] done = {false};
        Base.getInstance().init(new MobileResponseHandler() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }
        });
        await(() -> done[0]);
    }
}
