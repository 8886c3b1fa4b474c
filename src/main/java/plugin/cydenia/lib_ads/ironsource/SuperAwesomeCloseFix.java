package plugin.cydenia.lib_ads.ironsource;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

// Remembers SuperAwesome interstitial activities that get stopped and, when such an
// activity is started again, resumes its close button timer (or shows the close button
// if the timer has no time left). The SDK's fields are accessed via reflection.
public final class SuperAwesomeCloseFix {

    public interface Logger {
        void log(String message);
    }

    private static Logger logger;
    private static boolean registered;
    /**
     * Weak keys, so an activity that is never started or destroyed again is not kept alive by this
     * set. No locking: activity lifecycle callbacks run on the main thread.
     */
    private static final Set<Activity> stopped = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    private SuperAwesomeCloseFix() {
    }

    private static void log(String message) {
        if (logger != null) logger.log("SA close timer fix: " + message);
    }

    // Registers the fix via the Application's Activity lifecycle callbacks (only once;
    // the logger is replaced on every call)
    public static synchronized void register(Application app, Logger messageLogger) {
        logger = messageLogger;
        // A second call only swaps the logger, so the callbacks are never registered twice.
        if (registered) return;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity a, Bundle s) { }

            @Override
            public void onActivityStarted(Activity a) {
                // remove is true only for activities recorded on stop. So each stop of an
                // interstitial leads to at most one resume.
                if (stopped.remove(a)) {
                    resume_close_timer(a);
                }
            }

            @Override
            public void onActivityResumed(Activity a) { }

            @Override
            public void onActivityPaused(Activity a) { }

            @Override
            public void onActivityStopped(Activity a) {
                // Compared by class name so the SDK class is not needed at compile time.
                // Subclasses of it do not match.
                if (SA_INTERSTITIAL_CLASS.equals(a.getClass().getName())) {
                    stopped.add(a);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle s) { }

            @Override
            public void onActivityDestroyed(Activity a) {
                stopped.remove(a);
            }
        });
        registered = true;
        log("registered");
    }

    static final String SA_INTERSTITIAL_CLASS = "tv.superawesome.sdk.publisher.SAInterstitialAd";

    // Restarts the close button timer if it still has a listener and time left,
    // otherwise shows the close button directly.
    static void resume_close_timer(Activity activity) {
        try {
			// getDeclaredField looks only at the activity's own class, not its superclasses. A
			// missing field lands in the catch below.
			Field f = activity.getClass().getDeclaredField("closeButtonTimer");
			f.setAccessible(true);
			Object timer = f.get(activity);
			if (timer == null) {
                log("no close button timer (no delay set)");
                return;
            }

			// a timer without listener is treated as already finished
			if (timer.getClass().getMethod("getListener").invoke(timer) == null) {
                log("close button timer already done");
                return;
            }

			f = timer.getClass().getDeclaredField("timeout");
			f.setAccessible(true);
			// Read as milliseconds left, as the log line reports it.
			long timeout = f.getLong(timer);
			if (timeout > 0) {
			    timer.getClass().getMethod("start").invoke(timer);
				log("close button timer resumed (" + timeout + " ms left)");
            }
            else {
				// no time left: make sure the close button is visible
				f = activity.getClass().getDeclaredField("closeButton");
				f.setAccessible(true);
				View closeButton = (View) f.get(activity);
				if (closeButton != null) {
					closeButton.setVisibility(View.VISIBLE);
					log("close button timer lost, close button shown");
                }
            }
        }
        catch (Throwable e) {
            // don't break Activity start because of the sdk fix
            log("ERROR resuming: " + e);
        }
    }

}
