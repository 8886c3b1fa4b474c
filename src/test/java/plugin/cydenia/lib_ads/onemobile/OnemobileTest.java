package plugin.cydenia.lib_ads.onemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.cydenia.pixie.LuaApp;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class OnemobileTest extends LuaApp {

    @Before
    public void requirePlugin() {
        lua("ads = require 'plugin.cydenia.lib_ads.onemobile'");
        listen("OnemobileEvent");
    }

    @Test
    public void initGivesTheSdkSiteIdAndCoppa() {
        lua("ads.SetCoppaMode(false)");
        assertEquals(true, lua1("return ads.init('site')"));
        assertEquals(List.of("initialize com.cydenia.pixie", "site id site, coppa false"), logged("MillennialMedia"));
    }

    @Test
    public void bannerLoadsWithRefreshIntervalAndHidesAndShows() {
        lua("ads.SetRefreshInterval(30000)");
        lua("ads.load_banner(nil, 'pl', 'bottom', 'large')");
        FrameLayout overlay = activity.getOverlayView();
        assertEquals(1, overlay.getChildCount());
        View container = overlay.getChildAt(0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        assertEquals((int) (60 * activity.getResources().getDisplayMetrics().density), params.height);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertTrue(logged("MillennialMedia").contains("refresh interval 30000"));
        assertEquals(List.of("loaded"), received("status"));
        assertHideAndShowBanner(container);
    }

    @Test
    public void interstitialLoadsAndShows() {
        lua("ads.load_interstitial(nil, 'pl')");
        lua("ads.show_interstitial()");
        assertEquals(List.of("loaded", "opened", "closed"), received("status"));
    }

    @Test
    public void loadForAnotherPlacementReplacesTheReadyAd() {
        lua("ads.load_interstitial(nil, 'pl')");
        lua("ads.load_interstitial(nil, '')");
        lua("ads.show_interstitial()");
        assertEquals(List.of("loaded", "noads"), received("status"));
    }
}
