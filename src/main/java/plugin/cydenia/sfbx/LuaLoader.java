/*
 * Connects a Corona Lua app to the AppConsent consent SDK. When Lua loads the library, invoke
 * registers six functions that share the instance fields app_consent, forced_mode and debug_mode.
 * init starts the SDK asynchronously, or reuses an SDK that is already running. It then tries to
 * show the consent notice and, only if nothing was shown, checks for an updated notice. Outcomes
 * reach Lua as "cmp_event" runtime events carrying provider, action, result and consent_given
 * keys. forced_mode is read only when the SDK is first built, so set_forced_mode must run before
 * the first init to have any effect.
 */
package plugin.cydenia.sfbx;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.cydenia.utils.BL_Events;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.sfbx.appconsentv3.AppConsent;
import com.sfbx.appconsentv3.ui.AppConsentSDK;
import com.sfbx.appconsentv3.ui.listener.OnPresentNoticeListener;
import com.sfbx.appconsentv3.ui.model.ACConfiguration;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    private static final String  TAG = "plugin.sfbx 1.02";
    /**
     * Gates print_debug output; it starts false and is changed from Lua through set_debug_mode.
     */
    public boolean debug_mode = false;
    /**
     * Stays null until the SDK initialize callback runs, or until init finds the SDK already
     * initialized; clear_consent, display_consent and consent_given all check for null before
     * using it.
     */
    private AppConsent app_consent = null;
    /**
     * Read only inside initCmpModule when the configuration is built, so changing it after the SDK
     * is initialized does not affect the running SDK.
     */
    private boolean forced_mode = false;
    /**
     * Lua registry reference, starting as REFNIL; it is released in onExiting.
     */
    private int	fListener = CoronaLua.REFNIL;

    public LuaLoader() {
        // Registering here is what makes the lifecycle callbacks, including the reference release
        // in onExiting, run at all.
        CoronaEnvironment.addRuntimeListener(this); //important
    }

    /* DEBUG HELPER */
    private void print_debug (String data) {
        if (this.debug_mode) {
            System.out.println(TAG + ": " + data);
        }
    }

    @Override
    public int invoke(LuaState L) {
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
                new init(),
                new clear_consent(),
                new display_consent(),
                new consent_given(),
                new set_forced_mode(),
                new set_debug_mode()
        };
        // The first Lua argument is the library name, and register stores the functions under it;
        // returning 1 hands the library table on the stack back to Lua as the module value.
        String libName = L.toString( 1 );
        L.register(libName, luaFunctions);
        return 1;
    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {
        this.print_debug("onLoaded");
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
        this.print_debug("onStarted");
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
        this.print_debug("onSuspended");
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
        this.print_debug("onResumed");
    }

    @Override
    public void onExiting(final CoronaRuntime runtime) {
        this.print_debug("onExiting");
        // Resetting to REFNIL after deletion keeps a later exit from releasing the same reference
        // twice.
        CoronaLua.deleteRef( runtime.getLuaState(), fListener);
        fListener = CoronaLua.REFNIL;
    }

    private void initCmpModule(String appKey) {
        // The builder always requests full-screen mode. The callback runs later and stores the
        // instance before anything else uses app_consent.
        AppConsentSDK.initialize(appKey, new ACConfiguration.Builder()
                .setForceApplyGDPR(this.forced_mode)
                .setFullScreenMode(true)
                .build(), appConsent -> {
            app_consent = appConsent;
            print_debug("AppConsentSDK.isLimitedTrackingEnabled: " + appConsent.isLimitedTrackingEnabled());
            print_debug("AppConsentSDK.getUserId: " + appConsent.getUserId());

            // The listener is attached before any display attempt, so the result of presenting the
            // notice, whether failed or given, is reported as a "present_notice" cmp_event.
            app_consent.setOnPresentNoticeListener(new OnPresentNoticeListener() {
                @Override public void presentConsentError(Throwable e) {
                    print_debug("presentConsentError: " + e.getMessage());
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("provider", "SFBX");
                    map.put("action", "present_notice");
                    map.put("result", "failed");
                    // String.valueOf turns the consent flag into "true" or "false", because the
                    // event map holds only strings.
                    map.put("consent_given", String.valueOf(app_consent.consentGiven()));
                    map.put("error", e.getMessage());
                    BL_Events.sendRuntimeEvent("cmp_event", map);
                }

                @Override public void presentConsentGiven() {
                    print_debug("presentConsentGiven");
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("provider", "SFBX");
                    map.put("action", "present_notice");
                    map.put("result", "success");
                    map.put("consent_given", String.valueOf(app_consent.consentGiven()));
                    BL_Events.sendRuntimeEvent("cmp_event", map);
                }
            });

            // Runs only after the listener is attached, so a notice shown by this call still
            // reports its outcome.
            tryToDisplayCmpAndCheckUpdateIfNeeded();
            // Kotlin function callbacks must return Unit, so Unit.INSTANCE is returned.
            return Unit.INSTANCE;
        });
    }

    private void checkIfNoticeHasBeenUpdated() {
        // Takes one callback for a boolean result and one for errors; both end by sending a
        // "check_update" cmp_event, except when an update triggers a new display.
        app_consent.checkForUpdate(
                result -> {
                    if (result) {
                        print_debug("display updated consent notice");
                        // The stored consent is cleared first so that the following display
                        // attempt shows the updated notice; its boolean result is not checked
                        // here.
                        app_consent.clearConsent();
                        tryToDisplayCMP();
                    } else {
                        print_debug("no need to display consent notice");
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("provider", "SFBX");
                        map.put("action", "check_update");
                        map.put("info", "No updated notice");
                        map.put("result", "success");
                        map.put("consent_given", String.valueOf(app_consent.consentGiven()));
                        BL_Events.sendRuntimeEvent("cmp_event", map);
                    }
                    return Unit.INSTANCE;
                },
                error -> {
                    print_debug("An error has occurred while checking for updated notice");
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("provider", "SFBX");
                    map.put("action", "check_update");
                    map.put("error", "error checking for updated notice");
                    map.put("result", "failed");
                    map.put("consent_given", String.valueOf(app_consent.consentGiven()));
                    BL_Events.sendRuntimeEvent("cmp_event", map);
                    return Unit.INSTANCE;
                }
        );
    }

    private Boolean tryToDisplayCMP() {
        // Passes false, unlike display_consent, which passes true for the same SDK call.
        return app_consent.tryToDisplayNotice(false);
    }

    private void tryToDisplayCmpAndCheckUpdateIfNeeded() {
        // If the notice is displayed, its outcome arrives through the OnPresentNoticeListener.
        // Only when nothing was shown does the update check run, for example on a later launch
        // after consent was already given.
        if (!tryToDisplayCMP()) {
            checkIfNoticeHasBeenUpdated();
        }
    }

	/* API CALL METHODS */

    private class init implements NamedJavaFunction {

        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L)  {
            print_debug("init");

            // A missing first argument falls back to "", which the check below rejects.
            String app_key = L.checkString(1, "");

            // Returns false to Lua without touching the SDK when there is no Corona activity.
            if (CoronaEnvironment.getCoronaActivity() == null) {
                print_debug("No activity");
                L.pushBoolean(false);
            } else if (app_key.equals("")) {
                print_debug("No app_key passed to init");
                L.pushBoolean(false);
            } else {
                print_debug("Init with app_key: " + app_key);
                // The first call initializes the SDK asynchronously. Later calls reuse the
                // existing instance and re-run the display-or-check flow immediately. Either way,
                // true only means the request was accepted; the outcome comes later as a
                // cmp_event.
                if (!AppConsentSDK.isSdkInitialized()) {
                    initCmpModule(app_key);
                } else {
                    if (app_consent == null) {
                        app_consent = AppConsentSDK.getInstance();
                    }
                    tryToDisplayCmpAndCheckUpdateIfNeeded();
                }
                L.pushBoolean(true);
            }
            return 1;
        }
    }

    private class clear_consent implements NamedJavaFunction {

        @Override
        public String getName() {
            return "clear_consent";
        }

        @Override
        public int invoke(LuaState L)  {
            print_debug("clear_consent");
            if (AppConsentSDK.isSdkInitialized()) {
                if (app_consent != null) {
                    print_debug("clear consent locally");
                    // Only consent stored locally is cleared; no notice is shown and no event is
                    // sent.
                    app_consent.clearConsent();
                } else {
                    print_debug("app_consent not initialized");
                }
            } else {
                print_debug("SDK not initialized");
            }
            return 0;
        }
    }

    private class display_consent implements NamedJavaFunction {

        @Override
        public String getName() {
            return "display_consent";
        }

        @Override
        public int invoke(LuaState L)  {
            // The display result is used only for the debug log; the function returns 0 values to
            // Lua.
            boolean result = false;

            if (AppConsentSDK.isSdkInitialized()) {
                if (app_consent != null) {
                    result = app_consent.tryToDisplayNotice(true);
                } else {
                    print_debug("app_consent not initialized");
                }
            } else {
                print_debug("SDK not initialized");
            }

            print_debug("display consent settings: " + result);
            return 0;
        }
    }

    private class consent_given implements NamedJavaFunction {

        @Override
        public String getName() {
            return "consent_given";
        }

        @Override
        public int invoke(LuaState L) {
            // False is also returned when the SDK or instance is not ready, so Lua sees the same
            // value for "not ready" and "no consent".
            boolean result = false;

            if (AppConsentSDK.isSdkInitialized()) {
                if (app_consent != null) {
                    result = app_consent.consentGiven();
                } else {
                    print_debug("app_consent not initialized");
                }
            } else {
                print_debug("SDK not initialized");
            }

            print_debug("consent_given: " + result);
            L.pushBoolean(result);
            return 1;
        }
    }

    private class set_forced_mode implements NamedJavaFunction {
        @Override
        public String getName() {
            return "set_forced_mode";
        }

        @Override
        public int invoke(LuaState L) {
            // A missing argument resets the flag to false.
            forced_mode = L.checkBoolean(1, false);
            return 0;
        }
    }

    private class set_debug_mode implements NamedJavaFunction {
        @Override
        public String getName() {
            return "set_debug_mode";
        }

        @Override
        public int invoke(LuaState L) {
            // A missing argument turns debug printing off.
            debug_mode = L.checkBoolean(1, false);
            return 0;
        }
    }
}
