/*
 * Checks BackendManager's polling against the site. Two recording requests are registered and the
 * manager is started with a timeout of 1. Each request must receive only the entry that belongs to
 * its own name and data. Stopping must end delivery even after more looper time passes, and
 * starting again must resume it.
 */
package com.lanteren.datingpro;

import android.os.Looper;

import com.lanteren.backend.models.ARequest;
import com.lanteren.backend.models.BackendManager;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BackendManagerTest extends SiteTest {

    /** A request that keeps every entry it is handed. */
    static class Request extends ARequest {
        final String name;
        final Map<String, Object> data;
        /**
         * Entries are kept in arrival order. The test reads the first one and compares counts to
         * tell whether any later polls happened.
         */
        final List<Map<String, Object>> got = new ArrayList<>();

        Request(String name, Map<String, Object> data) {
            this.name = name;
            this.data = data;
        }

        public String getName() { return name; }
        public Map<String, Object> getData() { return data; }
        public void handler(Map<String, Object> entry) { got.add(entry); }
    }

    @Test
    public void eachRequestGetsItsOwnEntryWhileStarted() throws Exception {
        Map<String, Object> men = new HashMap<>();
        men.put("user_type", "male");
        Request search = new Request("users/search", men);
        Request config = new Request("file_uploads/getConfig", new HashMap<>());
        BackendManager.addRequest(search);
        BackendManager.addRequest(config);
        BackendManager manager = BackendManager.getInstance();
        manager.setTimeout(1);
        manager.start();
        // The first tick, a second of looper time away, sends the query; the next one stays pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> !search.got.isEmpty() && !config.got.isEmpty());

        // The entry wraps the request's result under "data"; the cast is unchecked.
        Map<String, Object> found = (Map<String, Object>) search.got.get(0).get("data");
        for (Object user : (List<?>) found.get("users")) {
            assertEquals("male", ((Map<?, ?>) user).get("user_type"));
        }
        // Each request sees only its own result: the search has no file formats and the config has
        // no users.
        assertFalse(found.containsKey("file_formats"));
        Map<String, Object> formats = (Map<String, Object>) config.got.get(0).get("data");
        assertTrue(((List<?>) formats.get("file_formats")).contains("png"));
        assertFalse(formats.containsKey("users"));

        manager.stop();
        // Counts are taken at stop. Three seconds of looper time plus a real sleep give any late
        // reply the chance to arrive, so unchanged counts show that stop took effect.
        int searches = search.got.size(), configs = config.got.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(searches, search.got.size());
        assertEquals(configs, config.got.size());

        // Started again, it polls again.
        manager.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The wait passes only once a new search entry arrives after the restart.
        await(() -> search.got.size() > searches);
    }
}
