// Stand-in for the Lua engine's CoronaRuntimeTaskDispatcher: runs tasks with the runtime on the
// main thread, later; a task sent after the runtime has exited is dropped.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
    private final CoronaRuntime runtime;
    private final Handler handler = new Handler(Looper.getMainLooper());

    CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
        this.runtime = runtime;
    }

    /** The dispatcher of the runtime that owns L. */
    public CoronaRuntimeTaskDispatcher(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        this.runtime = activity != null && activity.runtime.getLuaState() == L ? activity.runtime : null;
    }

    public void send(final CoronaRuntimeTask task) {
        if (runtime == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (runtime.running) task.executeUsing(runtime);
            }
        });
    }
}
