// Stand-in for the Lua engine's CoronaRuntime: one running Lua state.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaRuntime {
    private final LuaState luaState = new LuaState();
    boolean running = true;

    public LuaState getLuaState() {
        return luaState;
    }
}
