/*
 * Tests the InMobi plugin through Lua with InMobiEvent listened for. Loads before init report
 * noads, and banners go on the overlay at 320 by 50 dp. Placement ids that are not numeric make
 * loads answer false, and an interstitial loaded twice reports already_loaded. Banners follow
 * activity pause and resume.
 */
package plugin.cydenia.lib_ads.inmobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.cydenia.pixie.LuaApp;
import com.inmobi.ads.InMobiBanner;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class InMobiTest extends LuaApp {

    @Before
    public void requirePlugin() {
        lua("ads = require 'plugin.cydenia.lib_ads.inmobi'");
        listen("InMobiEvent");
    }

    @Test
    public void initServesAdsAndDebugModeSetsLogLevel() {
        // Before init the load reports noads with info "SDK not initialized"; after init, a video
        // load succeeds.
        lua("ads.load_interstitial('123')");
        assertEquals(List.of("noads"), received("status"));
        assertEquals(List.of("SDK not initialized"), received("info"));

        assertEquals(true, lua1("return ads.init('account')"));
        lua("ads.load_video('123')");
        assertEquals(List.of("noads", "loaded"), received("status"));

        lua("ads.SetDebugMode(true)");
        assertTrue(logged("InMobi").contains("log level DEBUG"));
    }

    @Test
    public void bannerLoadsAtBottomShowsHidesAndPausesWithApp() {
        lua("ads.init('account')");
        assertEquals(true, lua1("return ads.load_banner('123', 'bottom')"));
        assertEquals(List.of("banner"), received("type"));
        assertEquals(List.of("loaded"), received("status"));

        FrameLayout overlay = activity.getOverlayView();
        assertEquals(1, overlay.getChildCount());
        View banner = overlay.getChildAt(0);
        assertTrue(banner instanceof InMobiBanner);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        float density = activity.getResources().getDisplayMetrics().density;
        // The expected size converts dp to pixels, rounding half up. At density 0.75, 320 dp gives
        // (int)(0.5 + 240) = 240 and 50 dp gives (int)(0.5 + 37.5) = 38.
        assertEquals((int) (0.5f + 320 * density), params.width);
        assertEquals((int) (0.5f + 50 * density), params.height);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals(View.VISIBLE, banner.getVisibility());

        assertHideAndShowBanner(banner);

        controller.pause();
        // idle() delivers what the pause posted before the log is checked.
        idle();
        assertTrue(logged("InMobi").contains("banner 123 paused"));
        controller.resume();
        idle();
        assertTrue(logged("InMobi").contains("banner 123 resumed"));
    }

    @Test
    public void loadsWithoutANumericPlacementIdAnswerFalse() {
        lua("ads.init('account')");
        // A missing id and the non-numeric 'abc' each answer false, add no view and send no event.
        assertEquals(List.of(false, false, false), lua("return ads.load_banner(), ads.load_interstitial('abc'), ads.load_video()"));
        assertEquals(0, activity.getOverlayView().getChildCount());
        assertEquals(List.of(), received("status"));
    }

    @Test
    public void interstitialLoadsShowsOnceAndReportsAlreadyLoaded() {
        lua("ads.init('account')");
        lua("ads.load_interstitial('123')");
        assertEquals(List.of("loaded"), received("status"));
        assertEquals(true, lua1("return ads.is_interstitial_loaded()"));

        // The second load still sends a loaded status, but with info already_loaded.
        lua("ads.load_interstitial('123')");
        assertEquals(List.of("nil", "already_loaded"), received("info"));

        assertEquals(true, lua1("return ads.show_interstitial()"));
        assertEquals(List.of("loaded", "loaded", "opened", "closed"), received("status"));
        assertEquals(false, lua1("return ads.is_interstitial_loaded()"));
        // After one show the interstitial is used up, so a second show answers false.
        assertEquals(false, lua1("return ads.show_interstitial()"));
    }

    @Test
    public void rewardedVideoPlaysToTheEnd() {
        lua("ads.init('account')");
        lua("ads.load_video('123')");
        assertEquals(true, lua1("return ads.show_video()"));
        assertEquals(List.of("loaded", "show_video_started", "show_video_finished", "closed"), received("status"));
        // Each of the four video events carries type rewardedVideo.
        assertEquals(List.of("rewardedVideo", "rewardedVideo", "rewardedVideo", "rewardedVideo"), received("type"));
    }
}
