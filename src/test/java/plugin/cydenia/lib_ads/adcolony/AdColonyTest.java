/*
 * Tests the AdColony plugin through Lua. init configures the given zones, and test mode is logged.
 * Interstitial and rewarded video loads and shows send AdColonyEvent events, whose status and info
 * fields record what happened in order.
 */
package plugin.cydenia.lib_ads.adcolony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adcolony.sdk.AdColony;
import com.cydenia.pixie.LuaApp;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class AdColonyTest extends LuaApp {

    @Test
    public void initConfiguresZonesAndTestMode() {
        lua("ads = require 'plugin.cydenia.lib_ads.adcolony'");
        assertEquals(List.of(true), lua("return ads.init('app', {'z1', 'z2'})"));
        assertTrue(AdColony.getZone("z1").isValid() && AdColony.getZone("z2").isValid());
        // A zone list that is not a table gives no return values at all, rather than false.
        assertEquals(List.of(), lua("return ads.init('app', 'notatable')"));
        lua("ads.set_test_mode(true)");
        assertTrue(logged("AdColony").contains("app options: test mode true"));

        // Once the activity is destroyed, init answers false.
        controller.pause().stop().destroy();
        assertEquals(List.of(false), lua("return ads.init('app', {'z1'})"));
    }

    @Test
    public void interstitial() {
        lua("ads = require 'plugin.cydenia.lib_ads.adcolony' ads.init('app', {'z1', 'z2'})");
        listen("AdColonyEvent");
        lua("ads.load_interstitial('z1')");
        assertEquals(List.of("loaded"), received("status"));
        assertEquals(true, lua1("return ads.is_interstitial_loaded()"));
        assertEquals(true, lua1("return ads.show_interstitial()"));
        assertEquals(false, lua1("return ads.is_interstitial_loaded()"));

        // zx is not in init's zone list. The first load reports noads, the load given 'app' also
        // reports noads with a different info, and only the third load succeeds.
        lua("ads.load_interstitial('zx')");
        lua("ads.load_interstitial('zx', 'app')");
        lua("ads.load_interstitial('zx')");
        assertEquals(List.of("loaded", "opened", "closed", "noads", "noads", "loaded"), received("status"));
        assertEquals(Arrays.asList("nil", "nil", "nil", "unable to configure non valid zone",
                "trying to configure non valid zone", "nil"), received("info"));
    }

    @Test
    public void rewardedVideo() {
        lua("ads = require 'plugin.cydenia.lib_ads.adcolony' ads.init('app', {'z1', 'z2'})");
        listen("AdColonyEvent");
        lua("ads.load_video('z2')");
        // Loading the same zone twice sends a second loaded event whose info is already_loaded.
        lua("ads.load_video('z2')");
        assertEquals(true, lua1("return ads.show_video()"));
        assertEquals(List.of("loaded", "loaded", "show_video_started", "show_video_finished", "closed"),
                received("status"));
        assertEquals(List.of("nil", "already_loaded", "nil", "nil", "nil"), received("info"));
        assertEquals(List.of("rewardedVideo"), received("type").stream().distinct().toList());
    }
}
