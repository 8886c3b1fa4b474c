// Stand-in for the Lua engine's CoronaEnvironment: the running activity and the runtime listeners.
package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class CoronaEnvironment {
    static final List<CoronaRuntimeListener> listeners = new ArrayList<>();
    static CoronaActivity activity;

    private CoronaEnvironment() {
    }

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public static CoronaActivity getCoronaActivity() {
        return activity;
    }

    public static Context getApplicationContext() {
        return activity == null ? null : activity.getApplicationContext();
    }
}
