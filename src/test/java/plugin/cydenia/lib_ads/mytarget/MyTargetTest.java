/*
 * Tests the myTarget plugin through Lua with MyTargetEvent listened for. init answers whether an
 * activity exists, and banners sit at the bottom and hide and show. Interstitial and rewarded
 * video report their statuses, and the banner slot follows activity pause, resume and destroy.
 */
package plugin.cydenia.lib_ads.mytarget;

import static org.junit.Assert.assertEquals;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.cydenia.pixie.LuaApp;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class MyTargetTest extends LuaApp {

    @Before
    public void requirePlugin() {
        lua("ads = require 'plugin.cydenia.lib_ads.mytarget'");
        listen("MyTargetEvent");
    }

    @Test
    public void initAnswersWhetherThereIsAnActivity() {
        assertEquals(true, lua1("return ads.init()"));
        controller.pause().stop().destroy();
        // Once the activity is destroyed, init answers false.
        assertEquals(false, lua1("return ads.init()"));
    }

    @Test
    public void bannerLoadsAtTheBottomAndHidesAndShows() {
        lua("ads.load_banner('123', 'bottom')");
        FrameLayout overlay = activity.getOverlayView();
        assertEquals(1, overlay.getChildCount());
        View banner = overlay.getChildAt(0);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals(List.of("loaded"), received("status"));
        assertHideAndShowBanner(banner);
    }

    @Test
    public void interstitialLoadsAndShows() {
        // The non-numeric 'abc' makes load_interstitial answer false and sends no event, since the
        // later status list begins with the '123' load.
        assertEquals(false, lua1("return ads.load_interstitial('abc')"));
        lua("ads.load_interstitial('123')");
        assertEquals(true, lua1("return ads.show_interstitial()"));
        assertEquals(List.of("loaded", "opened", "onVideoCompleted", "closed"), received("status"));
    }

    @Test
    public void rewardedVideoLoadsAndShows() {
        lua("ads.load_video('123')");
        assertEquals(true, lua1("return ads.show_video()"));
        assertEquals(List.of("loaded", "show_video_started", "show_video_finished", "closed"), received("status"));
    }

    @Test
    public void bannerIsPausedResumedAndRemovedWithTheActivity() {
        lua("ads.load_banner('123', 'bottom')");
        controller.pause();
        controller.resume();
        // Start, pause and resume of slot 123 are logged in the order the activity went through
        // them.
        assertEquals(List.of("start slot 123", "pause slot 123", "resume slot 123"), logged("myTarget"));
        controller.pause().stop().destroy();
        // Destroying the activity takes the banner off the overlay.
        assertEquals(0, activity.getOverlayView().getChildCount());
    }
}
