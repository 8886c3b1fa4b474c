// Stand-in for JNLua's LuaType (JNLua is not served): the types of Lua values.
package com.naef.jnlua;

public enum LuaType {
    NIL, BOOLEAN, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD
}
