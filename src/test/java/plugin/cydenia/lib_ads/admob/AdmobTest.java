/*
 * Tests the AdMob plugin through Lua, with AdmobEvent listened for in each test. Interstitial,
 * banner and rewarded video loads report their status, and banners are AdView children of the
 * overlay placed by a position argument. Test devices and flags appear in the request log, and
 * activity pause, resume and destroy reach the loaded ads in a fixed order.
 */
package plugin.cydenia.lib_ads.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.cydenia.pixie.LuaApp;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AdmobTest extends LuaApp {

    @Before
    public void requireAdmob() {
        lua("ads = require 'plugin.cydenia.lib_ads.admob'");
        listen("AdmobEvent");
    }

    /**
     * Collects only AdView children, so other overlay views are not counted as banners.
     */
    private List<View> banners() {
        List<View> banners = new ArrayList<>();
        FrameLayout overlay = activity.getOverlayView();
        for (int i = 0; i < overlay.getChildCount(); i++) {
            if (overlay.getChildAt(i) instanceof AdView) banners.add(overlay.getChildAt(i));
        }
        return banners;
    }

    @Test
    public void initReturnsTrue() {
        assertEquals(true, lua1("return ads.init('app')"));
    }

    @Test
    public void interstitialLoadsAndShows() {
        // is_interstitial_loaded answers through a callback, which sets a Lua global that is read
        // back after lua() has run idle().
        lua("ads.is_interstitial_loaded(function(l) before = l end)");
        assertEquals(false, lua1("return before"));
        lua("ads.load_interstitial('unit')");
        lua("ads.is_interstitial_loaded(function(l) after = l end)");
        assertEquals(true, lua1("return after"));
        lua("ads.show_interstitial()");
        assertEquals(List.of("loaded", "opened", "closed"), received("status"));
        assertEquals(List.of("interstitial", "interstitial", "interstitial"), received("type"));
        assertEquals("admob", lua1("return events[1].provider"));

        // Clearing events isolates the next calls. Showing with no loaded interstitial adds no
        // event, and an empty unit id gives one noads with info "Invalid request".
        lua("events = {} ads.show_interstitial() ads.load_interstitial('')");
        assertEquals(List.of("noads"), received("status"));
        assertEquals(List.of("Invalid request"), received("info"));
    }

    @Test
    public void bannerLoadsAtBottomAndHidesAndShows() {
        lua("ads.load_banner('unit', false, false, false, 'bottom')");
        assertEquals(List.of("loaded"), received("status"));
        assertEquals(1, banners().size());
        View banner = banners().get(0);
        // The fifth argument 'bottom' gives BOTTOM|CENTER; without it the banner sits at
        // TOP|CENTER, as the next test checks.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals(View.VISIBLE, banner.getVisibility());

        assertHideAndShowBanner(banner);
        // A second load_banner does not add a second AdView to the overlay.
        lua("ads.load_banner('other')");
        assertEquals(1, banners().size());
    }

    @Test
    public void bannerLoadedAfterHideStaysHidden() {
        // hide_banner is called in the same chunk as the load, and the banner that arrives stays
        // GONE.
        lua("ads.load_banner('unit') ads.hide_banner()");
        assertEquals(List.of("loaded"), received("status"));
        assertEquals(View.GONE, banners().get(0).getVisibility());
        assertEquals(Gravity.TOP | Gravity.CENTER, ((FrameLayout.LayoutParams) banners().get(0).getLayoutParams()).gravity);
    }

    @Test
    public void rewardedVideoLoadsAndRewards() {
        lua("ads.load_video('unit')");
        lua("ads.is_video_loaded(function(l) loaded = l end)");
        assertEquals(true, lua1("return loaded"));
        lua("ads.load_video('unit')");
        // The repeated load_video writes no second AdMob log entry, although it sends a second
        // loaded event.
        assertEquals(1, logged("AdMob").size());
        lua("ads.show_video()");
        assertEquals(List.of("loaded", "loaded", "displayed", "show_video_started", "show_video_finished"),
                received("status"));

        lua("events = {} ads.load_video('')");
        assertEquals(List.of("noads"), received("status"));
        assertEquals(List.of("Invalid request"), received("info"));
    }

    @Test
    public void testDevicesAndTagsReachTheRequest() {
        // Integer keys print with their index, including 5 after a gap, while the string key c is
        // left out.
        String list = printed("ads.set_test_devices({'A', [5] = 'B', c = ''}) ads.list_test_devices()");
        assertTrue(list, list.contains("[1] = A") && list.contains("[5] = B") && !list.contains("[c]"));

        // The third and fourth arguments appear in the request log as child directed true and
        // is_designed_for_families=true.
        lua("ads.load_interstitial('unit', false, true, true)");
        String request = logged("AdMob").get(0);
        assertTrue(request, request.contains("test device A") && request.contains("test device B")
                && request.contains("child directed true") && request.contains("is_designed_for_families=true"));
    }

    @Test
    public void suspendResumeAndExitReachTheAds() {
        lua("ads.load_banner('unit') ads.load_video('unit')");
        controller.pause();
        controller.resume();
        controller.pause().stop().destroy();
        // Each time, the rewarded video is paused, resumed or destroyed before the banner.
        assertEquals(List.of("load unit", "load unit", "pause rewarded video", "pause banner",
                "resume rewarded video", "resume banner", "pause rewarded video", "pause banner",
                "destroy rewarded video", "destroy banner"), logged("AdMob"));
    }
}
