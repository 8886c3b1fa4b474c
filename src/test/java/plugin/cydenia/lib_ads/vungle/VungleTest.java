package plugin.cydenia.lib_ads.vungle;

import static org.junit.Assert.assertEquals;

import com.cydenia.pixie.LuaApp;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class VungleTest extends LuaApp {

    @Before
    public void requirePlugin() {
        lua("ads = require 'plugin.cydenia.lib_ads.vungle'");
        listen("VungleEvent");
    }

    @Test
    public void initNeedsPlacements() {
        assertEquals(List.of(true), lua("return ads.init('app', {'P1', 'P2'})"));
        assertEquals(List.of(), lua("return ads.init('app')"));
        assertEquals(List.of("init app [P1, P2]"),
                logged("Vungle"));
    }

    @Test
    public void interstitialOfAKnownPlacementLoadsAndShows() {
        lua("ads.init('app', {'P1', 'P2'}) ads.load_interstitial('P1') ads.load_interstitial('PX')");
        assertEquals(List.of("loaded"), received("status"));
        assertEquals(false, lua1("return ads.is_interstitial_loaded('PX')"));
        assertEquals(true, lua1("return ads.is_interstitial_loaded('P1')"));
        assertEquals(true, lua1("return ads.show_interstitial('P1')"));
        assertEquals(List.of("loaded", "opened", "closed"), received("status"));
    }

    @Test
    public void rewardedVideoPlaysThrough() {
        lua("ads.init('app', {'P1', 'P2'}) ads.load_video('P2')");
        assertEquals(true, lua1("return ads.show_video('P2')"));
        assertEquals(List.of("loaded", "show_video_started", "show_video_finished"), received("status"));
    }
}
