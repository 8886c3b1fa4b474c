/*
 * Tests lua_utils inside a running app. lua_params reads a Lua table into typed getters,
 * lua_listener calls a referenced Lua function with an event table, and BL_Events sends Runtime
 * events that reach the listeners set up by listen(). Events posted to the main looper reach Lua
 * only after idle().
 */
package com.cydenia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ansca.corona.CoronaLua;
import com.cydenia.pixie.LuaApp;

import org.junit.Test;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class LuaUtilsTest extends LuaApp {

    /**
     * Evaluates the table expression onto the stack and wraps stack index 1 in lua_params,
     * checking that the constructor leaves one value on the stack before it is cleared.
     */
    private lua_utils.lua_params params(String table) {
        L.load("return " + table, "=params");
        L.call(0, 1);
        lua_utils.lua_params params = new lua_utils.lua_params(L, 1);
        assertEquals(1, L.getTop());
        L.setTop(0);
        return params;
    }

    @Test
    public void luaParamsKeepsStringKeyedValuesByType() {
        // Only string keys can be looked up, so [1] and [true] are not found as "1" or "true".
        // get_integer gives 2 for 2.9, and get_list keeps just the strings 'a' and 'b'.
        lua_utils.lua_params p = params("{s = 'x', n = 2.9, b = true, list = {'a', 5, 'b', {}}, f = print, [1] = 'one', [true] = 'yes'}");
        assertEquals("x", p.get_string("s"));
        assertEquals(2.9, p.get_double("n"), 0);
        assertEquals(Integer.valueOf(2), p.get_integer("n"));
        assertTrue(p.get_boolean("b"));
        assertEquals(List.of("a", "b"), p.get_list("list"));
        assertTrue(p.get_function_ref("f") > 0);
        assertNull(p.get_function_ref("n"));
        assertNull(p.get_string("1"));
        assertNull(p.get_string("true"));

        assertNull(params("'not a table'").get_string("s"));
    }

    @Test
    public void listenerGetsTheEventTable() {
        L.load("return function(e) events[#events + 1] = e end", "=listener");
        L.call(0, 1);
        int ref = CoronaLua.newRef(L, 1);
        L.setTop(0);
        lua_utils.lua_listener listener = new lua_utils.lua_listener(ref, "test_event");
        listener.add_event_param("count", 3);
        listener.add_event_param("empty", null);
        listener.dispatch();
        // Three dispatches yield only two events: the dispatch after dispatch_and_release and
        // idle() reaches no Lua function.
        listener.dispatch_and_release();
        idle();
        listener.dispatch();
        idle();
        assertEquals(List.of("test_event", "test_event"), received("name"));
        assertEquals(List.of("3", "3"), received("count"));

        // Negative refs post nothing, so the main looper stays idle.
        lua_utils.dispatchEvent(-1, new Hashtable<>());
        lua_utils.dispatchEvent(-2, new Hashtable<>());
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void runtimeEventReachesRuntimeListenersWithAllFields() {
        listen("TestEvent");
        BL_Events.sendRuntimeEvent("TestEvent", Map.of("provider", "p", "status", "loaded"));
        BL_Events.sendRuntimeEvent("OtherEvent", Map.of("status", "other"));
        // Both events wait on the main looper until idle(). OtherEvent has no listener, so only
        // TestEvent's fields are kept.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        idle();
        assertEquals(0, L.getTop());
        assertEquals(List.of("TestEvent"), received("name"));
        assertEquals(List.of("p"), received("provider"));
        assertEquals(List.of("loaded"), received("status"));
    }
}
