package plugin.cydenia.sfbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydenia.pixie.LuaApp;
import com.sfbx.appconsentv3.ui.AppConsentSDK;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class SfbxTest extends LuaApp {

    @Before
    public void requireSfbx() {
        lua("sfbx = require 'plugin.cydenia.sfbx'");
        listen("cmp_event");
    }

    @Test
    public void initShowsTheNoticeWhichEndsAccepted() {
        assertEquals(false, lua1("return sfbx.init('')"));
        assertFalse(AppConsentSDK.isSdkInitialized());

        assertEquals(true, lua1("return sfbx.init('key')"));
        assertEquals(List.of("SFBX"), received("provider"));
        assertEquals(List.of("present_notice"), received("action"));
        assertEquals(List.of("success"), received("result"));
        assertEquals(List.of("true"), received("consent_given"));
    }

    @Test
    public void consentIsKeptAndCleared() {
        assertEquals(false, lua1("return sfbx.consent_given()"));
        lua("sfbx.init('key')");
        assertEquals(true, lua1("return sfbx.consent_given()"));

        lua("sfbx.init('key')");
        assertEquals(List.of("present_notice", "check_update"), received("action"));
        assertEquals(List.of("nil", "No updated notice"), received("info"));
        assertEquals(List.of("true", "true"), received("consent_given"));

        lua("sfbx.clear_consent()");
        assertEquals(false, lua1("return sfbx.consent_given()"));
    }

    @Test
    public void displayConsentShowsTheNoticeAgain() {
        lua("sfbx.init('key')");
        lua("sfbx.display_consent()");
        assertEquals(List.of("present_notice", "present_notice"), received("action"));
    }

    @Test
    public void forcedModeReachesTheConfiguration() {
        lua("sfbx.set_forced_mode(true) sfbx.init('key')");
        assertTrue(logged("AppConsent").get(0).contains("forceApplyGDPR=true"));
    }
}
