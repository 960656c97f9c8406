/*
 * Drives PhoneActivity against the SiteServer that SiteTest starts. Each test first signs in with
 * user 3's account, whose sign-in ends on the phone screen, then edits the phone field and presses
 * the phone button. The tests check three outcomes: a saved number reaches the site's user record
 * and leads to the confirmation screen; an empty number is stopped in the form before any request;
 * a number the site refuses keeps the form open and shows the site's message as a toast.
 */
package com.lanteren.datingpro;

import android.widget.EditText;

import com.lanteren.datingpro.modules.users.PhoneActivity;
import com.lanteren.datingpro.modules.users.api.UsersApiClient;
import com.lanteren.datingpro.modules.users.handlers.UsersResponseHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhoneActivityTest extends SiteTest {

    /**
     * Signs in with the unconfirmed account and opens the phone screen that the sign-in asks for.
     */
    private PhoneActivity open() throws Exception {
        // The login request itself starts PhoneActivity once the site answers. So the test waits
        // for that queued intent and builds the activity from it, keeping whatever extras the
        // sign-in put there.
        UsersApiClient.getInstance().login("carl@example.com", "secret3", new UsersResponseHandler());
        // Peeking leaves the intent queued, so getNextStartedActivity below can still take it.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(PhoneActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    @Test
    public void savedPhoneIsStoredAndConfirmationIsAskedFor() throws Exception {
        PhoneActivity activity = open();
        EditText phone = (EditText) activity.findViewById(R.id.phone);
        // The field opens filled with the number the site holds for user 3.
        assertEquals("+15550003", phone.getText().toString());
        phone.setText("+15559999");
        activity.findViewById(R.id.phone_button).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Phone number saved", ShadowToast.getTextOfLatestToast());
        // By the time the toast shows, the site record already holds the new number, and
        // ConfirmActivity has been requested.
        assertEquals("+15559999", site.user(3).get("phone"));
        assertTrue(MainActivityTest.asked("users.ConfirmActivity"));
    }

    @Test
    public void emptyPhoneIsFlaggedAndNothingIsSent() throws Exception {
        PhoneActivity activity = open();
        EditText phone = (EditText) activity.findViewById(R.id.phone);
        phone.setText("");
        activity.findViewById(R.id.phone_button).performClick();
        // The error is set within the click itself, so it can be checked without running the
        // looper.
        assertEquals(activity.getString(R.string.error_empty_phone), phone.getError());
        // There is no toast to wait for here. The pause and one looper run give any request sent
        // by mistake time to answer before the checks that nothing changed.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("+15550003", site.user(3).get("phone"));
    }

    @Test
    public void refusedPhoneShowsTheSiteErrorAndTheFormStays() throws Exception {
        PhoneActivity activity = open();
        ((EditText) activity.findViewById(R.id.phone)).setText("call me");
        activity.findViewById(R.id.phone_button).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong phone number", ShadowToast.getTextOfLatestToast());
        // A refused number leaves the activity open for another try.
        assertFalse(activity.isFinishing());
        assertFalse(MainActivityTest.asked("users.ConfirmActivity"));
    }
}
