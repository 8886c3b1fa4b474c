// Stand-in for the Lua engine's CoronaLua: registry references and listener calls.
package com.ansca.corona;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

public final class CoronaLua {
    public static final int REFNIL = -1;

    private CoronaLua() {
    }

    /** A registry reference to the value at index. */
    public static int newRef(LuaState L, int index) {
        L.pushValue(index);
        return L.ref(LuaState.REGISTRYINDEX);
    }

    public static void deleteRef(LuaState L, int ref) {
        L.unref(LuaState.REGISTRYINDEX, ref);
    }

    /** Calls the listener function held by ref with the event on top, and pops the event. */
    public static void dispatchEvent(LuaState L, int ref, int nresults) {
        L.rawGet(LuaState.REGISTRYINDEX, ref);
        if (L.type(-1) != LuaType.FUNCTION) {
            L.pop(2);
            return;
        }
        L.pushValue(-2);
        L.call(1, nresults);
        L.remove(-1 - nresults);
    }
}
