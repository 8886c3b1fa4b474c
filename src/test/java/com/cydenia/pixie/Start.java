package com.cydenia.pixie;

import android.content.Intent;
import android.provider.Settings;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Random;

/**
 * The start (./run FILE.lua): Android, under Robolectric, creates the app and starts the engine's
 * activity with the Lua script of the system property "script"; posted callbacks are delivered,
 * then the activity is closed. Like a device at its first boot, it has a random Android id.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new Random().nextLong()));
        Intent intent = new Intent().putExtra("script", System.getProperty("script"));
        ActivityController<CoronaActivity> controller = Robolectric.buildActivity(CoronaActivity.class, intent).setup();
        LuaApp.idle();
        controller.pause().stop().destroy();
        LuaApp.idle();
    }
}
