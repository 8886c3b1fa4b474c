// Stand-in for the Lua engine's CoronaRuntimeTask: work that runs with the runtime on its thread.
package com.ansca.corona;

public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
