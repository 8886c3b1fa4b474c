/*
 * Tests the Chartboost plugin. Before init, load and isLoaded answer false. A repeated init still
 * answers true, an interstitial loads and shows once and is then no longer loaded, and an empty
 * signature makes load report noads.
 */
package plugin.cydenia.lib_ads.chartboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydenia.pixie.LuaApp;

import org.junit.Test;

import java.util.List;

public class ChartboostTest extends LuaApp {

    @Test
    public void initAndLogging() {
        lua("cb = require 'plugin.cydenia.lib_ads.chartboost'");
        // Both calls run in one chunk, so their results come back in order as a two-element list.
        assertEquals(List.of(false, false), lua("return cb.load(), cb.isLoaded()"));
        assertEquals(true, lua1("return cb.init('id', 'sig')"));
        lua("cb.SetSDKLogging(true)");
        assertTrue(logged("Chartboost").contains("logging level ALL"));
    }

    @Test
    public void interstitial() {
        lua("cb = require 'plugin.cydenia.lib_ads.chartboost' cb.init('id', 'sig')");
        // An init with empty strings after a successful one still answers true, and the loads that
        // follow still work.
        assertEquals(true, lua1("return cb.init('', '')"));
        listen("ChartboostEvent");
        assertEquals(true, lua1("return cb.load()"));
        assertEquals(List.of("loaded"), received("status"));
        assertEquals(true, lua1("return cb.isLoaded()"));
        assertEquals(true, lua1("return cb.show()"));
        assertEquals(List.of("loaded", "opened", "closed"), received("status"));
        assertEquals(false, lua1("return cb.isLoaded()"));
    }

    @Test
    public void emptySignatureLoadsNothing() {
        lua("cb = require 'plugin.cydenia.lib_ads.chartboost' cb.init('id', '')");
        listen("ChartboostEvent");
        lua("cb.load()");
        assertEquals(List.of("noads"), received("status"));
    }
}
