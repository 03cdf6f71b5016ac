/*
 * Tests the SDK's own jobs end to end: each test configures the stub server, starts the game
 * through the base class, triggers work through the bridge or the controller, and asserts on what
 * the server received. Tests that call newProcess simulate a restart, so what they find afterwards
 * must have survived in the app's files rather than in memory. Send counts are read from every
 * post the server got, failed ones included, which is why some expected counts are two.
 */
package com.eltenix.core.logic;

import android.os.Looper;

import com.eltenix.ServerTestBase;
import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.types.ReferralKey;
import com.eltenix.core.utils.StorageHelper;

import org.cocos2dx.javascript.UtilsHelper;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's own jobs: sessions, sending, persistence, profile and referral, read on the server. */
public class SdkJobsTest extends ServerTestBase {

    @Test
    public void secondStartSendsTheSavedConfigVersionAndKeepsTheConfigOnResultZero() throws Exception {
        // The exclusion is set only before the first start, so "secret" still being filtered after
        // the restart shows the first start's config was kept.
        server.setConfig("exclude", "{\"ce\":[\"secret\"]}");
        startGame();
        String version = SdkController.getInstance().getNetworkConfig().getConfigVersion();
        // Pausing and stopping the activity lets the SDK save its state before newProcess drops
        // the singletons.
        activity.pause().stop();

        newProcess();
        startGame();
        // received("/web").get(1) is the second start's config request, which must carry the
        // version read after the first start.
        assertEquals(version, new JSONObject(received("/web").get(1).body).getString("configVersion"));
        UtilsHelper.dvdCustomEvent("secret", "");
        UtilsHelper.dvdCustomEvent("open", "");
        sendNow();
        assertEquals(1, entries("ce", "open").size());
        assertTrue(entries("ce", "secret").isEmpty());
    }

    @Test
    public void theBatchSizeAndTheRequestTimerSendWhatIsPending() {
        // With a batch of 3 and a 30 second timer, two events stay pending, the third triggers a
        // send, and a fourth goes out only when the timer fires.
        server.setConfig("countForRequest", "3");
        server.setConfig("timeForRequest", "30");
        startGame();
        int before = posts().size();
        UtilsHelper.dvdCustomEvent("one", "");
        UtilsHelper.dvdCustomEvent("two", "");
        settle();
        // After two of the three events, no new post may have arrived.
        assertEquals(before, posts().size());
        UtilsHelper.dvdCustomEvent("three", "");
        await(() -> entries("ce", "three").size() == 1);

        UtilsHelper.dvdCustomEvent("four", "");
        // idleFor advances the looper clock by 30 seconds, firing the delayed send without waiting
        // in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> entries("ce", "four").size() == 1);
    }

    @Test
    public void theAliveTimerSendsAnAliveEvent() {
        startGame();
        // 300 seconds of looper time must yield exactly one "al" event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        await(() -> events("al").size() == 1);
    }

    @Test
    public void backgroundSendsPlayTimeSavesAndStopsTheTimersWhichForegroundRestarts() throws Exception {
        // The 1100 ms sleeps make the game run longer than a 1 second timeout before going to
        // background, and stay away longer before coming back, so the return counts as a new
        // session, seen as one more "ss" event.
        server.setConfig("sessionTimeout", "1");
        startGame();
        Thread.sleep(1100);
        activity.pause().stop();
        await(() -> events("gt").size() == 1);
        // length is at least 1 because the game ran at least 1100 ms before the pause.
        assertTrue(events("gt").get(0).getLong("length") >= 1);
        // A non-empty users storage file shows the background step wrote to disk.
        assertTrue(new File(app.getFilesDir(), "YOUR_ELTENIX_APP_ID/UsersStorages1").length() > 0);

        // 600 seconds of looper time in background must bring no "al" event, which shows the
        // timers were stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        settle();
        assertTrue(events("al").isEmpty());

        int sessions = events("ss").size();
        Thread.sleep(1100);
        // restart then resume brings the activity back to the foreground, which must restart both
        // the session and the timers.
        activity.restart().resume();
        settle();
        assertEquals(sessions + 1, events("ss").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        await(() -> events("al").size() == 1);
    }

    @Test
    public void unsentStoragesAreKeptAndGoOutLaterAlsoAfterARestart() throws Exception {
        startGame();
        // With status 500 the post still reaches the server but the storage stays pending, so
        // after switching to 200 the next send carries it again and "keptOnce" is counted twice:
        // once in the failed post, once in the good one.
        server.setWorkerStatus(500);
        UtilsHelper.dvdCustomEvent("keptOnce", "");
        sendNow();
        server.setWorkerStatus(200);
        UtilsHelper.dvdCustomEvent("next", "");
        sendNow();
        await(() -> entries("ce", "keptOnce").size() == 2);

        server.setWorkerStatus(500);
        UtilsHelper.dvdCustomEvent("keptOverRestart", "");
        sendNow();
        // The failed storage must survive newProcess on disk and go out after the restart, again
        // giving two copies.
        newProcess();
        server.setWorkerStatus(200);
        startGame();
        await(() -> entries("ce", "keptOverRestart").size() == 2);
    }

    @Test
    public void aliveOnlyStoragesAreDroppedWhenTheyFail() {
        startGame();
        server.setWorkerStatus(500);
        // The failed post is counted by the server, so its single "al" event still shows; one at
        // the end means the storage was dropped, not sent again with "after".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        await(() -> events("al").size() == 1);
        server.setWorkerStatus(200);
        UtilsHelper.dvdCustomEvent("after", "");
        sendNow();
        await(() -> entries("ce", "after").size() == 1);
        assertEquals(1, events("al").size());
    }

    @Test
    public void excludedEventsAndProfileKeysAreNotSent() throws Exception {
        // Excludes step 2 of "tr", every "ra" event and the "pl" key "email".
        server.setConfig("exclude", "{\"tr\":[2],\"ra\":[],\"pl\":[\"email\"]}");
        startGame();
        UtilsHelper.dvdTutorialCompleted(2);
        UtilsHelper.dvdItemPurchased("sword", "weapons", 1, 10, "gold");
        SdkController.getInstance().getProfileEditor().setField("email", "a@b.c");
        SdkController.getInstance().getProfileEditor().setField("name", "Ann");
        UtilsHelper.dvdTutorialCompleted(1);
        // Step 2 is excluded, so the single "tr" event awaited here can only be step 1.
        await(() -> events("tr").size() == 1);

        assertEquals(1, events("tr").get(0).getInt("step"));
        assertTrue(events("ra").isEmpty());
        assertEquals("Ann", events("pl").get(0).getString("name"));
        assertFalse(events("pl").get(0).has("email"));
    }

    @Test
    public void legacySingleUserFilesMoveIntoTheUsersStorage() throws Exception {
        // Writes files in the old single-user layout, under SessionStorage.TAG and
        // "MetricsStorage", before the SDK starts.
        SessionStorage legacy = new SessionStorage();
        legacy.resetForUser("legacy-user");
        legacy.setLevel(7);
        StorageHelper.saveObject(app, legacy, SessionStorage.TAG, false);
        StorageHelper.saveObject(app, new MetricStorage(), "MetricsStorage", false);
        startGame();

        // After start both old files are gone, and the level saved for the legacy user is found
        // again under its id.
        assertFalse(StorageHelper.hasSavedObject(app, SessionStorage.TAG));
        assertFalse(StorageHelper.hasSavedObject(app, "MetricsStorage"));
        UserManager users = SdkController.getInstance().getStorage();
        users.setActiveUserId("legacy-user");
        assertEquals(7, users.getCurrentLevel());
    }

    @Test
    public void profileChangesGoWithTheNextStorageAndTheWorkersProfileComesBack() throws Exception {
        startGame();
        // These values check how the profile is encoded: age -1 as it is, Female as "female", the
        // birthday as given, a null nickname as "[eltenix_null]", and "cheater" left out.
        SdkController.getInstance().getProfileEditor().setAge(-1);
        SdkController.getInstance().getProfileEditor().setGender(Gender.Female);
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("birthday", "1990-05-01");
        fields.put("cheater", "no");
        fields.put("nickname", null);
        SdkController.getInstance().getProfileEditor().setFields(fields);
        UtilsHelper.dvdCustomEvent("withProfile", "");
        sendNow();
        JSONObject profile = events("pl").get(0);
        assertEquals(-1, profile.getInt("age"));
        assertEquals("female", profile.getString("gender"));
        assertEquals("1990-05-01", profile.getString("birthday"));
        assertFalse(profile.has("cheater"));
        assertEquals("[eltenix_null]", profile.getString("nickname"));
        activity.pause().stop();

        newProcess();
        startGame();
        // The second start must ask the worker for the profile exactly once.
        assertEquals(1, received("/worker/profile").size());
        UtilsHelper.dvdCustomEvent("afterProfile", "");
        sendNow();
        JSONObject fromWorker = events("pl").get(events("pl").size() - 1);
        // The worker's profile holds the birthday set before the restart, so the age sent is
        // expected to be the current year minus 1990.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1990, fromWorker.getInt("age"));
        assertEquals("female", fromWorker.getString("gender"));
    }

    @Test
    public void referralDataIsSentOncePerUser() {
        startGame();
        HashMap<ReferralKey, String> referral = new HashMap<>();
        referral.put(ReferralKey.Source, "ads");
        SdkController.getInstance().setReferralData(referral);
        // The same referral is set twice, yet only one "rf" event may reach the worker.
        SdkController.getInstance().setReferralData(referral);
        sendNow();
        assertEquals(1, events("rf").size());
        assertEquals("ads", events("rf").get(0).optString("source"));
    }
}
