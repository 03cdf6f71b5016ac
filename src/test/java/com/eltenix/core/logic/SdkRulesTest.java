/*
 * Checks the rules the SDK's jobs rest on, against the fake server that ServerTestBase runs. The
 * rules covered are ServerConfig excludes built straight from JSON, the cap on custom event
 * parameters, once-only payments and tutorial steps, user switching and renaming in UserManager,
 * merging of currency accruals, request signing and device id resolution. Most tests call
 * startGame, drive the UtilsHelper game bridge, then call sendNow or await until the server has
 * the posts, and read them back with events, entries and received. The tests share SdkController's
 * instance and DeviceUtils' static fields, so the test that turns limitAdTracking on turns it off
 * again itself.
 */
package com.eltenix.core.logic;

import com.eltenix.ServerTestBase;
import com.eltenix.core.accrual.currency.CurrencyAccrual;
import com.eltenix.core.accrual.custom.CustomEvent;
import com.eltenix.core.data.metrics.game.resources.ResourceAccrual;
import com.eltenix.core.data.metrics.info.AliveEvent;
import com.eltenix.core.event.info.SessionStartEvent;
import com.eltenix.core.event.info.TutorialEvent;
import com.eltenix.core.net.Request;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.IdResultCallback;

import org.cocos2dx.javascript.UtilsHelper;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import stubs.server.ElteNixServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: excludes, limits, once-only checks, users and ids. */
public class SdkRulesTest extends ServerTestBase {

    @Test
    public void excludesBlockAllOrByCodeOrBySubKey() throws Exception {
        startGame();
        // The string form of exclude acts on everything: "all" is expected to block every event
        // and every profile key, and "none" to allow them all.
        ServerConfig all = new ServerConfig(new JSONObject("{\"exclude\":\"all\"}"));
        assertFalse(all.isEventAllowed(new TutorialEvent(1)));
        assertTrue(all.isProfileKeyExcluded("name"));
        ServerConfig none = new ServerConfig(new JSONObject("{\"exclude\":\"none\"}"));
        assertTrue(none.isEventAllowed(new TutorialEvent(1)));
        assertFalse(none.isProfileKeyExcluded("name"));

        // The object form maps an event code to a list. An empty list blocks the whole code, as al
        // does for AliveEvent. A list of values blocks only matching sub-keys: tutorial step 2,
        // the resource item sword, and the custom event name secret.
        ServerConfig config = new ServerConfig(new JSONObject(
                "{\"exclude\":{\"al\":[],\"tr\":[2,\"3\"],\"ra\":[\"sword\"],\"ce\":[\"secret\"]}}"));
        assertFalse(config.isEventAllowed(new AliveEvent()));
        // A code with no entry in the map, here the session start, stays allowed.
        assertTrue(config.isEventAllowed(new SessionStartEvent(0)));
        assertFalse(config.isEventAllowed(new TutorialEvent(2)));
        assertTrue(config.isEventAllowed(new TutorialEvent(1)));
        // "3" is no Integer: the cast fails and the step stays allowed.
        assertTrue(config.isEventAllowed(new TutorialEvent(3)));
        assertFalse(config.isEventAllowed(new ResourceAccrual("sword", "weapons", 1, 1, "gold")));
        assertTrue(config.isEventAllowed(new ResourceAccrual("shield", "weapons", 1, 1, "gold")));
        assertFalse(config.isEventAllowed(new CustomEvent("secret", null)));
        assertTrue(config.isEventAllowed(new CustomEvent("open", null)));
    }

    @Test
    public void customEventTakesNoMoreParamsThanTheConfigAllows() throws Exception {
        // Set before startGame so the limit is in place when the game starts.
        server.setConfig("eventParamsCount", "2");
        startGame();
        // Three params against a cap of 2. The test expects a, an int filed under double, and b,
        // under string, to be kept, and c to be dropped, so each group holds one entry.
        UtilsHelper.dvdCustomEvent("limited", "{\"params\":[{\"name\":\"a\",\"type\":\"int\",\"value\":\"1\"},"
                + "{\"name\":\"b\",\"type\":\"string\",\"value\":\"x\"},{\"name\":\"c\",\"type\":\"int\",\"value\":\"3\"}]}");
        sendNow();

        JSONObject params = entries("ce", "limited").get(0).getJSONObject("p").getJSONObject("t1");
        assertEquals(1, params.getJSONObject("double").length());
        assertEquals(1, params.getJSONObject("string").length());
    }

    @Test
    public void paymentIdsAreOncePerAllUsersAndTutorialStepsOncePerUser() {
        startGame();
        UtilsHelper.dvdRealPayment("gems", 1f, "USD", "order-1");
        UtilsHelper.dvdTutorialCompleted(1);
        // Waits for the first step to reach the server before any user switch, so the count of 2
        // further down is read from settled traffic.
        await(() -> events("tr").size() == 1);
        UtilsHelper.dvdSetUserId("alice");
        UtilsHelper.dvdTutorialCompleted(1);
        UtilsHelper.dvdSetUserId("bob");
        UtilsHelper.dvdRealPayment("gems", 1f, "USD", "order-1");
        UtilsHelper.dvdTutorialCompleted(1);
        await(() -> events("tr").size() == 2);

        assertEquals(1, entries("rp", "gems").size());
        List<ElteNixServer.Received> posts = received("/worker/core");
        assertEquals("bob", posts.get(posts.size() - 1).params.get("cuid"));
    }

    @Test
    public void theAnonymousUserMovesToTheFirstIdAndTheSameIdDoesNotSwitchAgain() {
        startGame();
        // The cuid of the very first core post is the anonymous user's id. It is kept so it can be
        // matched against pcuid once alice takes over.
        String anonymous = received("/worker/core").get(0).params.get("cuid");
        UtilsHelper.dvdSetUserId("alice");
        // ALICE differs only in case. The test expects no second switch: one ui event names alice
        // and only one user is stored.
        UtilsHelper.dvdSetUserId("ALICE");
        UtilsHelper.dvdCustomEvent("asAlice", "");
        sendNow();

        List<ElteNixServer.Received> posts = received("/worker/core");
        assertEquals("alice", posts.get(posts.size() - 1).params.get("cuid"));
        assertEquals(anonymous, posts.get(posts.size() - 1).params.get("pcuid"));
        assertEquals(1, events("ui").stream().filter(ui -> ui.optString("crossUid").equalsIgnoreCase("alice")).count());
        UserManager users = SdkController.getInstance().getStorage();
        assertEquals(1, users.getUserCount());
        assertEquals("alice", users.getOrCreateDataStorage().getUserId());

        // A fresh UserManager given a null id is expected to report an empty string rather than
        // null.
        UserManager fresh = new UserManager();
        fresh.setActiveUserId(null);
        assertEquals("", fresh.getActiveUserId());
    }

    @Test
    public void mergedCurrencyAccrualsAddUpTheirCounts() throws Exception {
        CurrencyAccrual twice = new CurrencyAccrual(5, "gold");
        twice.merge(new CurrencyAccrual(5, "gold"));
        CurrencyAccrual total = new CurrencyAccrual(5, "gold");
        // twice already holds 2 accruals of 5. Merging it into a third gives count 3 and amount 5
        // + 5 + 5 = 15.
        total.merge(twice);
        JSONObject entry = total.toJson().getJSONArray("entries").getJSONObject(0).getJSONArray("entries").getJSONObject(0);
        assertEquals(3, entry.getInt("count"));
        assertEquals(15, entry.getDouble("amount"), 0);
    }

    @Test
    public void signedRequestWithoutParamsSendsTheSignatureAsAQuery() {
        startGame();
        Request request = new Request("http://127.0.0.1/worker");
        request.setSigned(true);
        // With no params to carry the signature, the request is expected to append "/?s=" to the
        // base URL.
        assertTrue(request.getUrl().startsWith("http://127.0.0.1/worker/?s="));
    }

    @Test
    public void renameMovesTheStoragesAndKeepsTheOldIdAsPrevious() {
        startGame();
        UtilsHelper.dvdSetUserId("alice");
        UtilsHelper.dvdTutorialCompleted(1);
        UtilsHelper.dvdReplaceUserId("alice", "bob");
        // bob has taken over alice's storage, so this repeat of step 1 is dropped and tr stays at
        // 1.
        UtilsHelper.dvdTutorialCompleted(1);
        // An empty new id is expected to change nothing: bob stays active.
        UtilsHelper.dvdReplaceUserId("bob", "");
        UtilsHelper.dvdCustomEvent("asBob", "");
        sendNow();

        assertEquals(1, events("tr").size());
        UserManager users = SdkController.getInstance().getStorage();
        assertEquals("bob", users.getActiveUserId());
        // The storage moved to bob still reports alice through getSessionKey.
        assertEquals("alice", users.getOrCreateDataStorage().getSessionKey());
    }

    @Test
    public void deviceIdsResolveAgainstTheStoredOnes() {
        startGame();
        UserManager users = SdkController.getInstance().getStorage();
        String ad = DeviceUtils.advertisingId;
        String device = DeviceUtils.getDeviceId(app);

        // resolve reads a stored "ad:x" value as the current advertising id plus x as the previous
        // id.
        users.setClientId(ad + ":d1");
        assertArrayEquals(new String[]{ad, "d1"}, resolve());
        // A stored id without the advertising prefix is given back as the previous id and is then
        // saved as "ad:old".
        users.setClientId("old");
        assertArrayEquals(new String[]{ad, "old"}, resolve());
        assertEquals(ad + ":old", users.getClientId());
        // When the stored value equals the current advertising id, the device id is expected to be
        // the previous id.
        users.setClientId(ad);
        assertArrayEquals(new String[]{ad, device}, resolve());

        // With ad tracking limited, the device id becomes the current id and the client secret is
        // used instead of the client id. A null secret gives no previous id and is then set to the
        // device id.
        DeviceUtils.limitAdTracking = true;
        users.setClientId(null);
        users.setClientSecret(null);
        assertArrayEquals(new String[]{device, null}, resolve());
        assertEquals(device, users.getClientSecret());
        // A foreign secret is reported as previous and then saved as "device:x", the same way as
        // the client id above.
        users.setClientSecret("x");
        assertArrayEquals(new String[]{device, "x"}, resolve());
        assertEquals(device + ":x", users.getClientSecret());
        DeviceUtils.limitAdTracking = false;
        // The limited-tracking resolves touched only the secret, so the client id set to null
        // earlier is still null.
        assertNull(users.getClientId());
    }

    /**
     * The callback may fire later. Its two ids are caught in a one-slot array that an anonymous
     * class can write to, and the method awaits until that slot is filled.
     */
    private String[] resolve() {
        final String[][] ids = new String[1][];
        DeviceUtils.resolveDeviceIds(app, new IdResultCallback() {
            @Override
            public void onIdsResolved(String id, String previousId) {
                ids[0] = new String[]{id, previousId};
            }
        });
        await(() -> ids[0] != null);
        return ids[0];
    }
}
