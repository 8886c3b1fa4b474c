/*
 * Tests SuperAwesomeCloseFix on interstitial activities built with a 5000 ms close button delay.
 * When such an activity is stopped and started again, the fix logs whether the close button timer
 * was resumed or was already done. The close button appears only after the time that remains.
 * Messages reach logs through the logger passed to register.
 */
package plugin.cydenia.lib_ads.ironsource;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tv.superawesome.sdk.publisher.SAInterstitialAd;

@RunWith(RobolectricTestRunner.class)
public class SuperAwesomeCloseFixTest {
    private final List<String> logs = new ArrayList<>();

    @Before
    public void registerOnTheApp() throws Exception {
        // Each test has a new app, but Robolectric keeps the fix's static flag from the last one.
        field(SuperAwesomeCloseFix.class, "registered").setBoolean(null, false);
        SuperAwesomeCloseFix.register(RuntimeEnvironment.getApplication(), logs::add);
    }

    /**
     * Opens private fields by reflection, since the tests read the ad's close button and timer.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static ActivityController<SAInterstitialAd> interstitial() {
        return Robolectric.buildActivity(SAInterstitialAd.class, new Intent().putExtra("closeButtonDelay", 5000L)).setup();
    }

    private static View closeButton(SAInterstitialAd ad) throws Exception {
        return (View) field(SAInterstitialAd.class, "closeButton").get(ad);
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due, without real sleeping.
     */
    private static void wait(int ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void restartedInterstitialResumesItsTimer() throws Exception {
        ActivityController<SAInterstitialAd> ad = interstitial();
        wait(2000);
        ad.pause().stop();
        // The minute spent stopped must not count. After start the button stays hidden, and 3000
        // ms more (2000 + 3000 = the 5000 ms delay) make it visible.
        wait(60000);
        ad.start();
        // logs.get(0) holds the registration message, so index 1 is the first message from the
        // restart.
        assertTrue(logs.get(1).startsWith("SA close timer fix: close button timer resumed"));
        assertEquals(View.GONE, closeButton(ad.get()).getVisibility());
        wait(3000);
        assertEquals(View.VISIBLE, closeButton(ad.get()).getVisibility());
    }

    @Test
    public void restartedInterstitialWithNoTimeLeftShowsItsCloseButton() throws Exception {
        ActivityController<SAInterstitialAd> ad = interstitial();
        ad.pause().stop();
        Object timer = field(SAInterstitialAd.class, "closeButtonTimer").get(ad.get());
        // With the timer's timeout set to 0 while stopped, start shows the button at once.
        field(timer.getClass(), "timeout").setLong(timer, 0);
        ad.start();
        assertEquals(View.VISIBLE, closeButton(ad.get()).getVisibility());
    }

    @Test
    public void otherActivitiesAndFinishedTimersAreLeftAlone() {
        // A second register adds no second registered message, and restarting a plain Activity
        // logs nothing. Only the interstitial restarted after its full 5000 ms logs already done.
        SuperAwesomeCloseFix.register(RuntimeEnvironment.getApplication(), logs::add);
        Robolectric.buildActivity(Activity.class).setup().pause().stop().start();
        ActivityController<SAInterstitialAd> ad = interstitial();
        wait(5000);
        ad.pause().stop().start();
        assertEquals(List.of("SA close timer fix: registered", "SA close timer fix: close button timer already done"), logs);
    }
}
