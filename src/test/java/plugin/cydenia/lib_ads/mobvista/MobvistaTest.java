/*
 * Tests the Mobvista plugin through Lua with MobvistaEvent listened for. init passes the app id,
 * the key and the package to the SDK log. Interstitial, skippable video and rewarded video report
 * their statuses in order.
 */
package plugin.cydenia.lib_ads.mobvista;

import static org.junit.Assert.assertEquals;

import com.cydenia.pixie.LuaApp;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class MobvistaTest extends LuaApp {

    @Before
    public void requirePlugin() {
        lua("ads = require 'plugin.cydenia.lib_ads.mobvista'");
        listen("MobvistaEvent");
    }

    @Test
    public void initGivesTheSdkAppIdKeyAndPackage() {
        assertEquals(true, lua1("return ads.init('app', 'key')"));
        // applicationID comes from the app's package, not from an init argument.
        assertEquals("init {appId=app, appKey=key, applicationID=com.cydenia.pixie}",
                logged("Mobvista").get(0));
    }

    @Test
    public void interstitialLoadsAndShows() {
        lua("ads.load_interstitial('unit')");
        lua("ads.show_interstitial()");
        assertEquals(List.of("loaded", "opened", "closed"), received("status"));
    }

    @Test
    public void skippableVideoLoadsAndShowsAsInterstitial() {
        lua("ads.load_skippable_video('unit')");
        assertEquals(true, lua1("return ads.is_skippable_video_loaded()"));
        lua("ads.show_skippable_video('reward')");
        assertEquals(List.of("loaded", "opened", "closed"), received("status"));
        // The skippable video reports the same statuses as an interstitial, with type
        // interstitial.
        assertEquals(List.of("interstitial", "interstitial", "interstitial"), received("type"));
    }

    @Test
    public void rewardedVideoLoadsAndShows() {
        lua("ads.load_video('unit')");
        assertEquals(true, lua1("return ads.is_video_loaded()"));
        lua("ads.show_video('reward')");
        // Unlike the interstitial, the rewarded video reports no closed status here.
        assertEquals(List.of("loaded", "show_video_started", "show_video_finished"), received("status"));
    }

    @Test
    public void rewardedVideoWithoutUnitHasNoAds() {
        // An empty unit id gives noads and nothing loaded.
        lua("ads.load_video('')");
        assertEquals(false, lua1("return ads.is_video_loaded()"));
        assertEquals(List.of("noads"), received("status"));
    }
}
