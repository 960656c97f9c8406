/*
 * Calls ServicesApiClient directly against the SiteServer. It checks how the answers are parsed
 * into Service, TemplateParameter and UserService objects, and how payment and activation change
 * the site's records. Every request goes through call, which hands a fresh Got handler to the
 * client and runs the main looper until one of the handler's callbacks fires. The payment tests
 * sign in first through SiteTest.signIn, because a purchase is charged to the signed-in account.
 */
package com.lanteren.datingpro;

import com.lanteren.datingpro.modules.services.api.ServicesApiClient;
import com.lanteren.datingpro.modules.services.handlers.ServicesResponseHandler;
import com.lanteren.datingpro.modules.services.models.Service;
import com.lanteren.datingpro.modules.services.models.TemplateParameter;
import com.lanteren.datingpro.modules.services.models.UserService;
import com.lanteren.datingpro.modules.users.models.AuthUser;

import org.junit.Test;

import java.util.function.Consumer;

import static org.junit.Assert.*;

public class ServicesApiClientTest extends SiteTest {

    private final ServicesApiClient api = ServicesApiClient.getInstance();

    /** Keeps what the client hands back. */
    static class Got extends ServicesResponseHandler {
        /**
         * Set by every callback, so the wait in call ends on success and failure alike.
         */
        boolean done;
        Service service;
        Service[] services;
        UserService[] mine;
        /**
         * Each result field stays null unless its matching callback ran. This lets a test assert
         * that a refusal came with no messages.
         */
        String[] messages, errors;

        public void onSuccess(Service s) { service = s; done = true; }
        public void onSuccess(Service[] s) { services = s; done = true; }
        public void onSuccess(UserService[] s) { mine = s; done = true; }
        public void onSuccess(String[] m) { messages = m; done = true; }
        public void onFailure(String[] e) { errors = e; done = true; }
    }

    /**
     * The request must pass got to the client. If no callback arrives within 10 s, await fails the
     * test with "timed out".
     */
    private Got call(Consumer<Got> request) throws Exception {
        Got got = new Got();
        request.accept(got);
        await(() -> got.done);
        return got;
    }

    @Test
    public void buyListIsParsed() throws Exception {
        // The list comes back in site order: the tariff first, then the plain service.
        Service[] services = call(api::getServices).services;
        assertEquals(2, services.length);
        Service premium = services[0], highlight = services[1];
        assertEquals("premium", premium.getGid());
        assertEquals(10.0, premium.getPrice(), 0);
        assertEquals(Service.Type.TARIFF, premium.getType());
        assertFalse(premium.isPurchased());
        assertEquals("premium_tpl", premium.getTemplate().getGid());
        // Template parameters keep their values as strings, so the period arrives as "30", not as
        // a number.
        TemplateParameter period = premium.getTemplate().getAdminData()[0];
        assertEquals("period", period.getGid());
        assertEquals("30", period.getValue());
        assertEquals("highlight", highlight.getGid());
        assertEquals(Service.Type.SERVICE, highlight.getType());
        assertEquals(5.0, highlight.getPrice(), 0);
    }

    @Test
    public void serviceByGid() throws Exception {
        Service highlight = call(g -> api.getService("highlight", g)).service;
        assertEquals("Highlight in search", highlight.getName());
        assertEquals(2, highlight.getId());
        // An unknown gid ends in onFailure with a single message. No null service is delivered.
        assertArrayEquals(new String[]{"Service not found"}, call(g -> api.getService("nope", g)).errors);
    }

    @Test
    public void paymentWritesThePriceOffBothBalances() throws Exception {
        signIn("anna@example.com", "secret1");
        Got paid = call(g -> api.payment("premium", true, g));
        assertArrayEquals(new String[]{"Service bought"}, paid.messages);
        // The account ends at 90 after a purchase priced at 10. The same figure appears in both
        // the signed-in AuthUser and the site record, so the client updates its local balance from
        // the answer.
        assertEquals(90.0, AuthUser.getInstance().getAccount(), 0);
        assertEquals(90.0, site.user(1).get("account"));
    }

    @Test
    public void paymentWithoutEnoughMoneyIsRefused() throws Exception {
        signIn("bob@example.com", "secret2");
        // User 2's balance is 0, which is less than the price of 5. The payment is refused and
        // nothing is deducted on either side.
        Got paid = call(g -> api.payment("highlight", true, g));
        assertArrayEquals(new String[]{"Not enough money on your account"}, paid.errors);
        assertNull(paid.messages);
        assertEquals(0.0, AuthUser.getInstance().getAccount(), 0);
        assertEquals(0.0, site.user(2).get("account"));
    }

    @Test
    public void boughtServiceIsListedAndActivated() throws Exception {
        signIn("anna@example.com", "secret1");
        call(g -> api.payment("highlight", false, g));
        UserService[] mine = call(api::getMyServices).mine;
        assertEquals(1, mine.length);
        assertEquals("highlight", mine[0].getGid());
        // A service bought with false as the second argument is listed as not yet active.
        assertFalse(mine[0].isActive());

        // Only part of the message is matched, so the site may add more text after it.
        assertTrue(call(g -> api.activateService(mine[0], g)).messages[0].contains("Service activated"));
        // Fetching the list again confirms that the activation was stored on the site, not only
        // reported.
        assertTrue(call(api::getMyServices).mine[0].isActive());
    }
}
