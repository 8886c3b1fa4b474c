// Stand-in for the Lua engine's CoronaActivity: the game's activity. It creates the runtime, with
// the global Runtime (addEventListener, removeEventListener, dispatchEvent) and `require` of
// plug-ins (plugin.X loads class plugin.X.LuaLoader and calls invoke with the name at index 1),
// tells the runtime listeners each life step, and runs the Lua script named by the "script" extra.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class CoronaActivity extends Activity {
    private static final String ENGINE_LUA =
            "local loader = ...\n"
            + "table.insert(package.searchers, 2, function(name)\n"
            + "  if name:find('^plugin%.') then return loader end\n"
            + "end)\n"
            + "Runtime = { listeners = {} }\n"
            + "function Runtime:addEventListener(name, f)\n"
            + "  self.listeners[name] = self.listeners[name] or {}\n"
            + "  table.insert(self.listeners[name], f)\n"
            + "  return true\n"
            + "end\n"
            + "function Runtime:removeEventListener(name, f)\n"
            + "  for i, g in ipairs(self.listeners[name] or {}) do\n"
            + "    if g == f then table.remove(self.listeners[name], i) return true end\n"
            + "  end\n"
            + "  return false\n"
            + "end\n"
            + "function Runtime:dispatchEvent(event)\n"
            + "  local list = {}\n"
            + "  for i, f in ipairs(self.listeners[event.name] or {}) do list[i] = f end\n"
            + "  for _, f in ipairs(list) do\n"
            + "    if type(f) == 'table' then f[event.name](f, event) else f(event) end\n"
            + "  end\n"
            + "end\n";

    CoronaRuntime runtime;
    private FrameLayout overlay;
    private boolean suspended;

    /** require's loader for plug-ins: the name at 1, the plug-in's table returned. */
    private static final JavaFunction PLUGIN_LOADER = new JavaFunction() {
        @Override
        public int invoke(LuaState L) {
            String name = L.toString(1);
            L.setTop(1);
            try {
                return ((JavaFunction) Class.forName(name + ".LuaLoader").getDeclaredConstructor().newInstance()).invoke(L);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("module '" + name + "' not found", e);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overlay = new FrameLayout(this);
        setContentView(overlay);
        CoronaEnvironment.activity = this;
        runtime = new CoronaRuntime();
        LuaState L = runtime.getLuaState();
        L.load(ENGINE_LUA, "=engine");
        L.pushJavaFunction(PLUGIN_LOADER);
        L.call(1, 0);
        for (CoronaRuntimeListener l : listeners()) l.onLoaded(runtime);
        String script = getIntent().getStringExtra("script");
        if (script != null) {
            try {
                L.load(new String(Files.readAllBytes(Paths.get(script)), StandardCharsets.UTF_8), "@" + script);
                L.call(0, 0);
            } catch (Exception e) {
                System.err.println("Runtime error: " + e.getMessage());
                L.setTop(0);
            }
        }
        for (CoronaRuntimeListener l : listeners()) l.onStarted(runtime);
    }

    @Override
    protected void onPause() {
        super.onPause();
        suspended = true;
        for (CoronaRuntimeListener l : listeners()) l.onSuspended(runtime);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!suspended) return;
        suspended = false;
        for (CoronaRuntimeListener l : listeners()) l.onResumed(runtime);
    }

    @Override
    protected void onDestroy() {
        for (CoronaRuntimeListener l : listeners()) l.onExiting(runtime);
        runtime.running = false;
        // The listeners end with the runtime: the process ends with the game's activity.
        CoronaEnvironment.listeners.clear();
        if (CoronaEnvironment.activity == this) CoronaEnvironment.activity = null;
        super.onDestroy();
    }

    private static ArrayList<CoronaRuntimeListener> listeners() {
        return new ArrayList<>(CoronaEnvironment.listeners);
    }

    public FrameLayout getOverlayView() {
        return overlay;
    }

    public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
        return new CoronaRuntimeTaskDispatcher(runtime);
    }
}
