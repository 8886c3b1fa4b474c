// Stand-in for JNLua's JavaFunction (JNLua is not served): a Java function callable from Lua.
package com.naef.jnlua;

public interface JavaFunction {
    /** Sees its arguments at stack indices 1..n and returns how many values on top it hands back. */
    int invoke(LuaState L);
}
