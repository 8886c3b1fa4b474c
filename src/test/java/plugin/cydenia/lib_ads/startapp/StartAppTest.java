package plugin.cydenia.lib_ads.startapp;

import static org.junit.Assert.assertEquals;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.cydenia.pixie.LuaApp;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class StartAppTest extends LuaApp {

    @Before
    public void requirePlugin() {
        lua("ads = require 'plugin.cydenia.lib_ads.startapp'");
        listen("StartAppEvent");
    }

    @Test
    public void initStartsTheSdkWithAutoAdsOff() {
        assertEquals(true, lua1("return ads.init('app')"));
        assertEquals(List.of("init app returnAds=false", "auto interstitial off", "splash off"),
                logged("StartApp"));

        controller.pause().stop().destroy();
        assertEquals(false, lua1("return ads.init('app')"));
    }

    @Test
    public void bannerLoadsAtTheBottomAndHidesAndShows() {
        lua("ads.init('app') ads.load_banner('bottom')");
        assertEquals(List.of("loaded"), received("status"));
        FrameLayout overlay = activity.getOverlayView();
        assertEquals(1, overlay.getChildCount());
        View banner = overlay.getChildAt(0);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals(View.VISIBLE, banner.getVisibility());

        assertHideAndShowBanner(banner);
    }

    @Test
    public void interstitialLoadsAndShows() {
        lua("ads.init('app')");
        assertEquals(false, lua1("return ads.show_interstitial()"));
        lua("ads.load_interstitial()");
        assertEquals(true, lua1("return ads.is_interstitial_loaded()"));
        assertEquals(true, lua1("return ads.show_interstitial()"));
        assertEquals(List.of("loaded", "opened", "closed"), received("status"));
    }

    @Test
    public void rewardedVideoLoadsAndPlaysThrough() {
        lua("ads.init('app') ads.load_video()");
        lua("ads.load_video()");
        assertEquals(true, lua1("return ads.show_video()"));
        assertEquals(List.of("loaded", "loaded", "show_video_started", "show_video_finished", "closed"), received("status"));
        assertEquals(Arrays.asList("nil", "already_loaded", "nil", "nil", "nil"), received("info"));
    }
}
