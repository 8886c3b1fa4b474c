/*
 * Checks that starting the app through LuaApp leaves a CoronaApplication and a cydeniaLib table in
 * Lua. It also checks that the system bars are requested hidden after start, after a resume and
 * after a restart, even when they were shown in between.
 */
package com.cydenia.pixie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowInsets;
import android.view.WindowInsetsController;

import org.junit.Test;

public class AppTest extends LuaApp {

    @Test
    public void startRegistersCydeniaLib() {
        assertTrue(activity.getApplication() instanceof CoronaApplication);
        assertEquals("table", lua1("return type(cydeniaLib)"));
    }

    @Test
    public void systemBarsAreHiddenOnStartAndResume() {
        WindowInsetsController insets = activity.getWindow().getInsetsController();
        int bars = WindowInsets.Type.systemBars();
        // A masked value of 0 means that no system bar type is requested visible.
        assertEquals(0, insets.getRequestedVisibleTypes() & bars);

        controller.pause();
        insets.show(bars);
        assertEquals(bars, insets.getRequestedVisibleTypes() & bars);
        controller.resume();
        assertEquals(0, insets.getRequestedVisibleTypes() & bars);

        controller.pause().stop();
        insets.show(bars);
        controller.start();
        assertEquals(0, insets.getRequestedVisibleTypes() & bars);
    }
}
