/*
 * Drives each call of the UtilsHelper game bridge as the game's script makes it, and checks what
 * the fake server received. The @Before method starts the game for every test, so each test begins
 * with the init traffic already in. events and entries select received posts by event code, and
 * sendNow forces queued metrics out. last and lastPost read the newest event of a code and the
 * newest core post, and several tests await on them because some sends happen asynchronously.
 */
package org.cocos2dx.javascript;

import com.eltenix.ServerTestBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.server.ElteNixServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Each call of the game bridge, as the game's script makes it, read on the server. */
public class UtilsHelperTest extends ServerTestBase {

    @Before
    public void start() {
        startGame();
    }

    @Test
    public void initFetchesTheConfigAndSendsTheAppDeviceAndUserInfo() throws Exception {
        // The first /web request is the one with the f and app id params. It is signed and carries
        // the package name in its JSON body.
        ElteNixServer.Received balancer = received("/web").get(0);
        assertEquals("get_worker_server_url_v3", balancer.params.get("f"));
        assertEquals("YOUR_ELTENIX_APP_ID", balancer.params.get("id"));
        assertEquals("ok", balancer.signature);
        assertEquals(app.getPackageName(), new JSONObject(balancer.body).getString("bundleId"));

        assertEquals(app.getPackageName(), events("ai").get(0).getString("bundleId"));
        assertEquals("Android", events("di").get(0).getString("deviceOS"));
        assertTrue(events("ui").get(0).has("locale"));
        assertEquals("ok", received("/worker/core").get(0).signature);
    }

    @Test
    public void customEventCarriesItsTypedParamsAndTheSession() throws Exception {
        UtilsHelper.dvdCustomEvent("levelStart", "{\"params\":[{\"name\":\"score\",\"type\":\"int\",\"value\":\"42\"},"
                + "{\"name\":\"mode\",\"type\":\"string\",\"value\":\"hard\"},{\"name\":\"ratio\",\"type\":\"float\",\"value\":\"0.5\"}]}");
        sendNow();

        JSONObject record = entries("ce", "levelStart").get(0);
        JSONObject params = record.getJSONObject("p").getJSONObject("t1");
        // The int 42 is filed under double yet reads back as 42. The float 0.5 arrives as a
        // double, and the string goes under string.
        assertEquals(42, params.getJSONObject("double").get("score"));
        assertEquals(0.5, params.getJSONObject("double").getDouble("ratio"), 0);
        assertEquals("hard", params.getJSONObject("string").getString("mode"));
        assertTrue(record.getLong("sessionId") > 0);
    }

    @Test
    public void customEventWithoutParamsOrWithBrokenOnesStillGoesOut() throws Exception {
        UtilsHelper.dvdCustomEvent("menuOpened", "");
        // b has no value. a is kept, but b and c both go, so a broken param ends the reading
        // instead of being skipped alone.
        UtilsHelper.dvdCustomEvent("shop", "{\"params\":[{\"name\":\"a\",\"type\":\"int\",\"value\":\"1\"},"
                + "{\"name\":\"b\",\"type\":\"int\"},{\"name\":\"c\",\"type\":\"int\",\"value\":\"3\"}]}");
        // "lots" is no float, so only a is left, yet the event still goes out.
        UtilsHelper.dvdCustomEvent("bank", "{\"params\":[{\"name\":\"a\",\"type\":\"int\",\"value\":\"1\"},"
                + "{\"name\":\"b\",\"type\":\"float\",\"value\":\"lots\"}]}");
        sendNow();

        assertFalse(entries("ce", "menuOpened").get(0).has("p"));
        JSONObject numbers = entries("ce", "shop").get(0).getJSONObject("p").getJSONObject("t1").getJSONObject("double");
        assertEquals(1, numbers.get("a"));
        assertEquals(1, numbers.length());
        assertEquals(1, entries("ce", "bank").get(0).getJSONObject("p").getJSONObject("t1").getJSONObject("double").length());
    }

    @Test
    public void tutorialStepsGoOutAtOnceAndEachOnlyOnce() {
        // Tutorial steps need no sendNow; awaiting is enough. The repeat of step 1 is dropped and
        // step 2 arrives second.
        UtilsHelper.dvdTutorialCompleted(1);
        await(() -> events("tr").size() == 1);
        UtilsHelper.dvdTutorialCompleted(1);
        UtilsHelper.dvdTutorialCompleted(2);
        await(() -> events("tr").size() == 2);

        assertEquals(1, events("tr").get(0).optInt("step"));
        assertEquals(2, events("tr").get(1).optInt("step"));
    }

    @Test
    public void laterEventsGoUnderTheCurrentLevel() {
        // The level set here files every later event, this custom event included, under level 3.
        UtilsHelper.dvdSetCurrentLevel(3);
        UtilsHelper.dvdCustomEvent("inLevel3", "");
        sendNow();

        assertEquals(1, events("ce", "3").size());
    }

    @Test
    public void levelUpSendsTheLevelWithItsBalancesAndTheCurrencyFigures() throws Exception {
        UtilsHelper.dvdLevelUp(4, 300);
        UtilsHelper.dvdCurrencyEarned("gold", 100);
        UtilsHelper.dvdCurrencyPurchased("gems", 5);
        UtilsHelper.dvdItemPurchased("rope", "tools", 1, 40, "gold");
        UtilsHelper.dvdItemPurchased("sword", "weapons", 2, 150, "gold");
        sendNow();

        // For level 4, the 300 passed to dvdLevelUp is expected under balance.Coins. Gold earned
        // and gems bought appear as given, and no spent block appears despite the two gold
        // purchases.
        JSONObject level = events("lu", "4").get(0);
        assertEquals(300, level.getJSONObject("balance").getInt("Coins"));
        assertEquals(150, level.getJSONObject("balance").getInt("gold"));
        assertEquals(100, level.getJSONObject("earned").getInt("gold"));
        assertEquals(5, level.getJSONObject("bought").getInt("gems"));
        assertFalse(level.has("spent"));
        // Index 1 is the second item purchase, the sword, in call order.
        JSONObject accrual = events("ra", "4").get(1);
        assertEquals("sword", accrual.getString("item"));
        assertEquals("weapons", accrual.getString("category"));
        assertEquals(2, accrual.getInt("amount"));
        assertEquals(150, accrual.getInt("price"));
        assertEquals("gold", accrual.getString("currency"));
    }

    @Test
    public void realPaymentGoesOutOnceByItsOrderId() throws Exception {
        // The same order id twice gives one payment.
        UtilsHelper.dvdRealPayment("gems_100", 0.99f, "USD", "order-1");
        UtilsHelper.dvdRealPayment("gems_100", 0.99f, "USD", "order-1");
        sendNow();

        List<JSONObject> payments = entries("rp", "gems_100");
        assertEquals(1, payments.size());
        assertEquals("order-1", payments.get(0).getString("orderId"));
        // The price is compared as text, so 0.99f is expected to be sent as 0.99.
        assertEquals("0.99", payments.get(0).get("price").toString());
        assertEquals("USD", payments.get(0).getString("currencyCode"));
        assertTrue(payments.get(0).getLong("sessionId") > 0);
    }

    @Test
    public void progressionIsSentOnceEndedWithWhatItsEndGave() throws Exception {
        UtilsHelper.dvdStartProgressionEvent("dungeon1");
        UtilsHelper.dvdCustomEvent("insideDungeon", "");
        // The arguments map as true to success, 120 to duration, 50 to earned.Money and 10 to
        // spent.Power. The custom event sent while dungeon1 was open lists it under inProgress.
        UtilsHelper.dvdEndProgressionEvent("dungeon1", true, 120, 50, 10);
        sendNow();

        JSONObject progression = events("pg").get(0).getJSONArray("entries").getJSONObject(0);
        assertEquals("dungeon1", progression.getString("name"));
        assertTrue(progression.getJSONObject("params").getBoolean("success"));
        assertEquals(120, progression.getJSONObject("params").getInt("duration"));
        assertEquals(50, progression.getJSONObject("earned").getInt("Money"));
        assertEquals(10, progression.getJSONObject("spent").getInt("Power"));
        assertEquals("dungeon1", entries("ce", "insideDungeon").get(0).getJSONArray("inProgress").get(0));
    }

    @Test
    public void switchingAndRenamingTheUserChangesWhoTheMetricsGoUnder() {
        // The await is needed because the switch reaches the server asynchronously. last returns
        // an empty object until any ui event arrives.
        UtilsHelper.setUserId("alice", false);
        await(() -> posts().size() > 0 && "alice".equals(last("ui").optString("crossUid")));
        assertEquals("alice", UtilsHelper.dvdGetUserId());
        UtilsHelper.dvdCustomEvent("asAlice", "");
        sendNow();
        assertEquals("alice", lastPost().params.get("cuid"));

        // A rename makes bob the cuid and keeps alice as pcuid on the next post.
        UtilsHelper.dvdReplaceUserId("alice", "bob");
        await(() -> "bob".equals(last("ui").optString("crossUid")));
        assertEquals("bob", lastPost().params.get("cuid"));
        assertEquals("alice", lastPost().params.get("pcuid"));
        assertEquals("bob", UtilsHelper.dvdGetUserId());

        // Switching back to alice makes her the active id again.
        UtilsHelper.dvdSetUserId("alice");
        UtilsHelper.dvdCustomEvent("asAliceAgain", "");
        sendNow();
        assertEquals("alice", UtilsHelper.dvdGetUserId());
        assertEquals("alice", lastPost().params.get("cuid"));
    }

    @Test
    public void gameRequestDialogGetsTheContentAndTheResultShows() {
        // The log is cleared so get(0) is this call's line. GameRequestDialog here logs and
        // reports success at once, so the toast is shown without waiting.
        ShadowLog.clear();
        UtilsHelper.showFBGameRequest();

        assertEquals("Request sent", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("GameRequestDialog").get(0).msg.contains("Let's play together!"));
    }

    /**
     * An empty list gives an empty object, so optString returns "" and an await predicate does not
     * throw before the first event.
     */
    private JSONObject last(String code) {
        List<JSONObject> events = events(code);
        return events.isEmpty() ? new JSONObject() : events.get(events.size() - 1);
    }

    /**
     * Throws when no core post has arrived yet, so callers send or await first.
     */
    private ElteNixServer.Received lastPost() {
        List<ElteNixServer.Received> posts = received("/worker/core");
        return posts.get(posts.size() - 1);
    }
}
