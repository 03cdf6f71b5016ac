/*
 * Checks how NotificationData reads a push's string map, without a server or services. push builds
 * the map from alternating keys and values, and each assertion pins a getter's default or its
 * fallback on missing or bad input.
 */
package com.eltenix.push.payload;

import com.eltenix.push.logic.action.ActionButton;
import com.eltenix.push.logic.action.ActionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** How a push's data map is read. */
@RunWith(RobolectricTestRunner.class)
public class NotificationDataTest {

    /**
     * An odd number of strings throws at pairs[i + 1], and a repeated key keeps its last value.
     */
    private static NotificationData push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return new NotificationData(data);
    }

    @Test
    public void idsFlagsAndNumbersFallBackWhenMissingOrWrong() {
        assertEquals(0, push().getPushId());
        // A non-numeric _k falls back to id 0, the same as a missing one.
        assertEquals(0, push("_k", "x").getPushId());
        assertEquals(12, push("_k", "12").getPushId());
        // _h is read without regard to case, but _api only accepts lowercase "true".
        assertTrue(push("_h", "TRUE").isHidden());
        assertFalse(push().isHidden());
        assertTrue(push("_api", "true").isApiPush());
        assertFalse(push("_api", "TRUE").isApiPush());
        assertTrue(push().isVibrationEnabled());
        assertFalse(push("_vibration", "no").isVibrationEnabled());
        // A missing badge gives -1, so "no badge" can be told apart from 0.
        assertEquals(-1, push().getBadgeNumber());
        assertEquals(3, push("badge", "3").getBadgeNumber());
        // Six hex digits gain full alpha. A colour name such as green is not parsed and gives 0.
        assertEquals(0xff00ff00, push("_led", "00ff00").getLedColor());
        assertEquals(0, push("_led", "green").getLedColor());
        assertEquals(1000, push().getLedOnMs());
        assertEquals(200, push("_offMs", "200").getLedOffMs());
        assertEquals("ElteNix", push().getTitle(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void actionsButtonsAndExtras() {
        // Both a deeplink and a URL action are present, and the URL is expected to win.
        NotificationData data = push(ActionType.DEEPLINK.getValue(), "app://a", ActionType.URL.getValue(), "https://u",
                "_group", "g", "x", "1", "_interactive", "{\"buttons\":[{\"id\":\"b\",\"text\":\"Go\",\"_s\":\"t\",\"activationMode\":\"Background\"}]}");
        assertEquals("https://u", data.getActionString());
        assertEquals(ActionType.URL, data.getActionType());

        // Only x and _group are left as extras. The action keys and _interactive are used up by
        // their own getters.
        Map<String, String> extras = data.getExtras();
        assertEquals(2, extras.size());
        assertEquals("1", extras.get("x"));
        assertEquals("g", extras.get("_group"));

        List<ActionButton> buttons = data.getButtons();
        // A button carrying _s is read as a SHARE action with "t" as its string. A missing icon
        // gives "", and activationMode Background sets background activation.
        assertEquals(ActionType.SHARE, buttons.get(0).getActionType());
        assertEquals("t", buttons.get(0).getActionString());
        assertEquals("", buttons.get(0).getIcon());
        assertTrue(buttons.get(0).isBackgroundActivation());
        // Unreadable _interactive JSON gives an empty button list rather than an exception.
        assertTrue(push("_interactive", "{broken").getButtons().isEmpty());
    }
}
