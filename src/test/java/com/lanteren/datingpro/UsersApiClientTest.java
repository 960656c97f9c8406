/*
 * Exercises UsersApiClient requests directly against the SiteServer: reading a profile, saving
 * sections and the profile with an uploaded icon, registering and confirming with a code, changing
 * e-mail and password, logging out, and activation in search. Like ServicesApiClientTest, each
 * request gets a fresh Got handler through call, and the main looper runs until a callback sets
 * done. Results are checked both in what the handler received and in the site's user records.
 * Requests made for the signed-in user are preceded by SiteTest.signIn.
 */
package com.lanteren.datingpro;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lanteren.api.ApiClient;
import com.lanteren.api.handlers.ApiResponseHandler;
import com.lanteren.application.fieldeditor.BaseField;
import com.lanteren.application.fieldeditor.Section;
import com.lanteren.datingpro.modules.users.api.UsersApiClient;
import com.lanteren.datingpro.modules.users.handlers.UsersResponseHandler;
import com.lanteren.datingpro.modules.users.models.AuthUser;
import com.lanteren.datingpro.modules.users.models.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import static org.junit.Assert.*;

public class UsersApiClientTest extends SiteTest {

    private final UsersApiClient api = UsersApiClient.getInstance();

    /** Keeps what the client hands back. */
    static class Got extends UsersResponseHandler {
        /**
         * Set by every callback, so call stops waiting on success or failure alike.
         */
        boolean done;
        User user;
        Section[] sections;
        BaseField[] fields;
        /**
         * A Boolean, not a boolean, so that null shows the boolean callback never ran.
         */
        Boolean available;
        String code;
        String[] messages, errors;

        public void onSuccess() { done = true; }
        public void onSuccess(User u, Section[] s) { user = u; sections = s; done = true; }
        public void onSuccess(BaseField[] f) { fields = f; done = true; }
        public void onSuccess(boolean a) { available = a; done = true; }
        public void onSuccess(String[] m) { messages = m; done = true; }
        /**
         * Registration answers with a confirmation code as well as messages.
         */
        public void onSuccess(String c, String[] m) { code = c; messages = m; done = true; }
        public void onFailure(String[] e) { errors = e; done = true; }
    }

    private Got call(Consumer<Got> request) throws Exception {
        Got got = new Got();
        request.accept(got);
        await(() -> got.done);
        return got;
    }

    /**
     * Returns the code value of the first field with a matching name. When nothing matches it
     * returns null, so assertEquals reports a mismatch instead of throwing.
     */
    private static String value(BaseField[] fields, String name) {
        for (BaseField f : fields) if (f.getField().equals(name)) return f.getCodeValue();
        return null;
    }

    @Test
    public void profileWithSectionsAndMap() throws Exception {
        // User 5 is fetched without signing in. The typed handler receives the parsed User and its
        // sections.
        Got got = call(g -> api.getUser(5, g));
        assertEquals("Eve", got.user.getNickname());
        assertEquals("about", got.sections[0].getGid());
        assertEquals("170", value(got.sections[0].getFields(), "height"));

        // The same request with a plain ApiResponseHandler exposes the raw data map. A one-element
        // array lets the anonymous handler hand the map out.
        Map<String, Object>[] map = new Map[1];
        api.getUser(5, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                map[0] = (Map<String, Object>) response.get("data");
            }
        });
        await(() -> map[0] != null);
        assertEquals("5", map[0].get("id"));
        // Raw values arrive as strings, for example "5" for the id and "52.52" for the latitude,
        // not as numbers.
        assertEquals("52.52", map[0].get("lat"));
    }

    @Test
    public void savedSectionFieldIsReadBack() throws Exception {
        signIn("anna@example.com", "secret1");
        // Saves the about section for user 1, who is the signed-in user. getSection then reads it
        // back for the same account.
        Got saved = call(g -> api.saveSection(1, "about", new BaseField[]{new BaseField("height", "190")}, g));
        assertNull(saved.errors);
        Got read = call(g -> api.getSection("about", g));
        assertEquals("190", value(read.fields, "height"));
    }

    @Test
    public void saveSetsNicknameAndIconThenDeletesIcon() throws Exception {
        signIn("anna@example.com", "secret1");
        // A real 100 by 80 PNG is written to a temporary file, so the save has an image to upload.
        File png = File.createTempFile("icon", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        User user = AuthUser.getInstance();
        user.setNickname("Annie");
        user.getIcon().setImageView(new ImageView(RuntimeEnvironment.getApplication()), png.getPath(), 50);
        // Without this flag the icon set above would not be part of the save.
        user.needSaveUserLogo = true;
        assertNull(call(g -> api.save(user, g)).errors);
        assertEquals("Annie", site.user(1).get("nickname"));
        // The site stores the upload under a name built from the user id and keeps its data
        // alongside.
        assertEquals("user1.png", site.user(1).get("icon"));
        assertNotNull(site.user(1).get("icon_data"));

        // A second save with the delete flag clears the icon name to an empty string and drops the
        // stored data.
        user.setIconDelete(true);
        assertNull(call(g -> api.save(user, g)).errors);
        assertEquals("", site.user(1).get("icon"));
        assertNull(site.user(1).get("icon_data"));
    }

    @Test
    public void registrationCodeConfirmsTheAccount() throws Exception {
        HashMap<String, String> form = new HashMap<>();
        form.put("email", "nina@example.com");
        form.put("password", "pw1");
        form.put("nickname", "Nina");
        form.put("user_type", "female");
        // Registration needs no sign-in. The answer carries a six-character code that confirm
        // accepts below.
        Got registered = call(g -> api.register(form, g));
        assertEquals(6, registered.code.length());
        assertTrue(registered.messages[0].startsWith("Registration done"));
        // The new account is found under id 19 and starts unconfirmed.
        Map<String, Object> nina = site.user(19);
        assertEquals("nina@example.com", nina.get("email"));
        assertEquals(false, nina.get("confirmed"));

        Got confirmed = call(g -> api.confirm(registered.code, g));
        assertArrayEquals(new String[]{"Your account is confirmed"}, confirmed.messages);
        assertEquals(true, nina.get("confirmed"));
    }

    @Test
    public void settingsChangeEmailAndPasswordAndLogoutEndsTheSession() throws Exception {
        signIn("anna@example.com", "secret1");
        assertArrayEquals(new String[]{"E-mail changed"}, call(g -> api.changeEmail("ann@example.com", g)).messages);
        assertEquals("ann@example.com", site.user(1).get("email"));

        // Two passwords that differ are refused, and the stored password stays unchanged.
        Got refused = call(g -> api.changePassword("new1", "new2", g));
        assertArrayEquals(new String[]{"Passwords do not match"}, refused.errors);
        assertEquals("secret1", site.user(1).get("password"));
        assertArrayEquals(new String[]{"Password changed"}, call(g -> api.changePassword("new1", "new1", g)).messages);
        assertEquals("new1", site.user(1).get("password"));

        assertNull(call(g -> api.logout(g)).errors);
        // After logout, a request that needs a session fails with the site's sign-in message,
        // which shows that the session really ended.
        assertArrayEquals(new String[]{"Please sign in"}, call(g -> api.availableUserActivateInSearch(g)).errors);
    }

    @Test
    public void searchActivationFollowsTheStoredState() throws Exception {
        signIn("anna@example.com", "secret1");
        assertEquals(true, call(g -> api.availableUserActivateInSearch(g)).available);
        // Activating reports false through the boolean callback, while the site record now holds
        // true.
        assertEquals(false, call(g -> api.activateUserActivateInSearch(g)).available);
        assertEquals(true, site.user(1).get("activated_in_search"));

        // Called before signing in as a second user within the same test.
        ApiClient.resetLogins();
        signIn("eve@example.com", "secret5");
        // User 5's activation is refused, and the record stays false.
        assertArrayEquals(new String[]{"Activation is blocked"}, call(g -> api.activateUserActivateInSearch(g)).errors);
        assertEquals(false, site.user(5).get("activated_in_search"));
    }
}
