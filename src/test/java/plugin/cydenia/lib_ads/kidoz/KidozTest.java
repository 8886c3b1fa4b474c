/*
 * Tests the Kidoz plugin through Lua with KidozEvent listened for. In debug mode, init prints
 * success or failure depending on the token. A panel goes on the overlay placed by two position
 * arguments, and it expands, hides and collapses. Interstitials and rewarded videos report their
 * status in order.
 */
package plugin.cydenia.lib_ads.kidoz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.cydenia.pixie.LuaApp;
import com.kidoz.sdk.api.PanelView;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class KidozTest extends LuaApp {

    @Before
    public void requirePlugin() {
        lua("ads = require 'plugin.cydenia.lib_ads.kidoz'");
        listen("KidozEvent");
    }

    @Test
    public void initReportsSuccessAndLoggingReachesSdk() {
        lua("ads.SetDebugMode(true)");
        // The assert runs inside Lua, so init must return true or the chunk raises an error; the
        // printed text is checked on top of that.
        assertTrue(printed("assert(ads.init('pub', 'token') == true)").contains("init success"));
        lua("ads.setLoggingEnabled(true)");
        assertEquals("logging enabled", logged("Kidoz").get(0));
    }

    @Test
    public void initWithoutTokenFailsAndAdsDoNotLoad() {
        lua("ads.SetDebugMode(true)");
        // With an empty token, init fails, and a later load_interstitial reports failed rather
        // than noads.
        assertTrue(printed("ads.init('pub', '')").contains("init failed"));
        lua("ads.load_interstitial()");
        assertEquals(List.of("failed"), received("status"));
        assertEquals(false, lua1("return ads.show_interstitial()"));
    }

    @Test
    public void panelSitsWhereAskedExpandsAndCollapses() {
        assertEquals(true, lua1("return ads.load_panel('top', 'right')"));
        FrameLayout overlay = activity.getOverlayView();
        assertEquals(1, overlay.getChildCount());
        PanelView panel = (PanelView) overlay.getChildAt(0);
        // 'top' sets TOP on the panel itself, while 'right' sets END on the panel's second child.
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) panel.getLayoutParams()).gravity);
        assertEquals(Gravity.END, ((FrameLayout.LayoutParams) panel.getChildAt(1).getLayoutParams()).gravity);

        lua("ads.show_panel(true)");
        assertEquals(View.VISIBLE, panel.getVisibility());
        // show_panel(true) both shows and expands the panel, and hide_panel undoes both.
        assertTrue(panel.getIsPanelViewExpanded());
        lua("ads.hide_panel()");
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(panel.getIsPanelViewExpanded());
    }

    @Test
    public void interstitialLoadsAndShows() {
        lua("ads.init('pub', 'token')");
        lua("ads.load_interstitial()");
        assertEquals(List.of("loaded"), received("status"));
        assertEquals(true, lua1("return ads.show_interstitial()"));
        assertEquals(List.of("loaded", "displayed", "closed"), received("status"));
    }

    @Test
    public void rewardedVideoPlaysToItsReward() {
        lua("ads.init('pub', 'token')");
        lua("ads.load_video()");
        assertEquals(true, lua1("return ads.show_video()"));
        // Unlike the interstitial, the video adds started and reward between displayed and closed.
        assertEquals(List.of("loaded", "displayed", "started", "reward", "closed"), received("status"));
        assertEquals(List.of("rewardedVideo", "rewardedVideo", "rewardedVideo", "rewardedVideo", "rewardedVideo"), received("type"));
    }
}
