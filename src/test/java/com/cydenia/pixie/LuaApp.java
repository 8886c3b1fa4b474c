package com.cydenia.pixie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android does (the manifest's Application, then the engine's activity) and lets
 * a test run Lua in its runtime. Runtime events named in listen() are kept in the Lua list events.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LuaApp {
    protected ActivityController<CoronaActivity> controller;
    protected CoronaActivity activity;
    protected LuaState L;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(CoronaActivity.class).setup();
        activity = controller.get();
        activity.getRuntimeTaskDispatcher().send(runtime -> L = runtime.getLuaState());
        idle();
        lua("events = {}");
    }

    @After
    public void closeApp() {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /** Delivers what was posted to the main thread and what background work sends back. */
    public static void idle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs a Lua chunk, then idle(); its results as Boolean, Double, String, or null for other values. */
    protected List<Object> lua(String chunk) {
        L.load(chunk, "=test");
        L.call(0, LuaState.MULTRET);
        List<Object> results = new ArrayList<>();
        for (int i = 1; i <= L.getTop(); i++) {
            LuaType t = L.type(i);
            results.add(t == LuaType.BOOLEAN ? (Object) L.toBoolean(i)
                    : t == LuaType.NUMBER ? (Object) L.toNumber(i)
                    : t == LuaType.STRING ? L.toString(i) : null);
        }
        L.setTop(0);
        idle();
        return results;
    }

    /** What a Lua chunk prints to standard output while it runs. */
    protected String printed(String chunk) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            lua(chunk);
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    /** The messages noted in android.util.Log under that tag. */
    protected static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    /** ads.hide_banner() hides the banner's view and ads.show_banner() shows it again. */
    protected void assertHideAndShowBanner(View banner) {
        lua("ads.hide_banner()");
        assertEquals(View.GONE, banner.getVisibility());
        lua("ads.show_banner()");
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    /** The first result of a Lua chunk, or null. */
    protected Object lua1(String chunk) {
        List<Object> results = lua(chunk);
        return results.isEmpty() ? null : results.get(0);
    }

    /** Keeps the Runtime events of that name in events. */
    protected void listen(String eventName) {
        lua("Runtime:addEventListener('" + eventName + "', function(e) events[#events + 1] = e end)");
    }

    /** One field of each kept event, as Lua's tostring gives it. */
    protected List<String> received(String field) {
        List<String> values = new ArrayList<>();
        for (Object v : lua("local r = {} for i, e in ipairs(events) do r[i] = tostring(e." + field + ") end return table.unpack(r)")) {
            values.add((String) v);
        }
        return values;
    }
}
