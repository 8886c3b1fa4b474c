/*
 * Application subclass that sets up two hooks when the process starts: a Corona runtime listener
 * and, on API 35 and above, activity lifecycle callbacks that hide the system bars. The runtime
 * listener does real work only in onLoaded, where it creates an empty global cydeniaLib table in
 * the Lua state; its other callbacks only log. All logging goes through print_debug, which writes
 * to standard output only while debug_mode is true.
 */
package com.cydenia.pixie;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class CoronaApplication extends Application {

    private static final String TAG = "CAP";

    /**
     * Defaults to false, so every print_debug call in this class and in its inner handler stays
     * silent unless the field is changed.
     */
    boolean debug_mode = false;

    private void print_debug(String msg) {
        if (debug_mode) {
            System.out.println(TAG + ": " + msg);
        }
    }

    @Override
    public void onCreate() {
        print_debug("CoronaApplication onCreate");
        super.onCreate();
        // The handler is an inner class, so its print_debug calls read this instance's debug_mode.
        CoronaRuntimeListener runtimeListener = new CoronaRuntimeEventHandler();
        CoronaEnvironment.addRuntimeListener(runtimeListener);

        applyAdMobAPI35WorkaroundIfNeeded();
    }

    public void applyAdMobAPI35WorkaroundIfNeeded() {
        // On API 35 and above, hide the system bars of every started or resumed activity.
        if (Build.VERSION.SDK_INT < 35) {
            return;
        }

        // Hiding the bars on both start and resume applies the hidden state again each time an
        // activity comes back to the foreground; the other callbacks do nothing.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityStopped(Activity activity) { }

            @Override
            public void onActivityStarted(Activity activity) {
                applyAPI35WorkaroundToActivity(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                applyAPI35WorkaroundToActivity(activity);
            }
        });
    }

    /**
     * Repeats the version check, so the method does nothing below API 35 even if it is called from
     * elsewhere. When getInsetsController returns null, the window is left unchanged.
     */
    private static void applyAPI35WorkaroundToActivity(Activity activity) {
        if (Build.VERSION.SDK_INT < 35) {
            return;
        }
        android.view.Window window = activity.getWindow();
        WindowInsetsController insetsController = window.getInsetsController();
        if (insetsController != null) {
            insetsController.hide(WindowInsets.Type.systemBars());
        }
    }

    private class CoronaRuntimeEventHandler implements CoronaRuntimeListener {
        @Override
        public void onLoaded(CoronaRuntime runtime) {
            print_debug("CoronaApplication onLoaded");
            LuaState luaState = runtime.getLuaState();
            // This registers the global cydeniaLib table with no functions. register leaves that
            // table on the stack, so it is popped to keep the stack balanced.
            luaState.register("cydeniaLib", new NamedJavaFunction[0]);
            luaState.pop(1);
        }

        @Override
        public void onStarted(CoronaRuntime runtime) {
            print_debug("CoronaApplication onStarted");
        }

        @Override
        public void onSuspended(CoronaRuntime runtime) {
            print_debug("CoronaApplication onSuspended");
        }

        @Override
        public void onResumed(CoronaRuntime runtime) {
            print_debug("CoronaApplication onResumed");
        }

        @Override
        public void onExiting(CoronaRuntime runtime) {
            print_debug("CoronaApplication onExiting");
        }
    }
}
