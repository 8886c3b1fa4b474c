/*
 * Bridges Corona Lua code to the Vungle ad SDK by registering Lua functions that initialise the
 * SDK, load, check and show interstitials and rewarded videos, and toggle debug logging. Each Lua
 * function reads its arguments on the calling thread and posts the actual SDK work to the
 * activity's UI thread, so most return only whether the request was queued. The intended order is
 * init with an app id and a table of placement ids, then a load call that records the placement's
 * ad type in the shared placements map, then a show call once the ad is playable. Outcomes arrive
 * later through adEventListener, which is installed only after a successful init and turns SDK
 * callbacks into "VungleEvent" runtime events carrying provider, type, status and sometimes info.
 * The runtime lifecycle hooks forward pause and resume to the SDK and clear its listeners on exit.
 */
package plugin.cydenia.lib_ads.vungle;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.cydenia.utils.BL_Events;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    // config
    private static final String TAG = "plugin.vungle 1.01";
    private static final String PLUGIN_VERSION = "plugin.cydenia.lib_ads.vungle 1.01";

    /**
     * Gates print_debug only; it starts false, so nothing is printed until Lua calls
     * SetDebugMode(true).
     */
    private boolean debug_mode = false;
    /**
     * Maps a placement id to "rewardedVideo" or "interstitial"; load_video and load_interstitial
     * fill it and adEventListener reads it, dropping callbacks for ids never loaded. Only the
     * first load call for an id sets its type.
     */
    private HashMap<String, String> placements = new HashMap<String, String>();

    /**
     * One SDK singleton shared by every Lua function and lifecycle hook.
     */
    final VunglePub vunglePub = VunglePub.getInstance();
    private int fListener = CoronaLua.REFNIL;
    /**
     * Stays null until init's onSuccess stores the SDK's global config, so a playAd issued before
     * that passes null.
     */
    private AdConfig globalAdConfig;

    public LuaLoader() {
        // Registering here makes the runtime deliver onLoaded through onExiting to this instance.
        CoronaEnvironment.addRuntimeListener(this);
    }

    private void print_debug(final String msg) {
        if (debug_mode) {
            System.out.println(TAG + ": " + msg);
        }
    }


    /**
     * Called when Lua requires the plugin, with the library name at stack index 1; the eight
     * functions are registered under that name and 1 is returned so the library table becomes the
     * result of require.
     */
    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
                new init(),
                new show_interstitial(),
                new load_interstitial(),
                new is_interstitial_loaded(),

                new load_video(),
                new show_video(),
                new is_video_loaded(),

                new SetDebugMode()
        };

        String libName = L.toString( 1 );
        L.register(libName, luaFunctions);

        return 1;
    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {
        print_debug("onLoaded");
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
        print_debug("onStarted");
    }

    /**
     * The pause is posted to the UI thread; with no activity the SDK is not told at all, and the
     * same holds for onResumed below.
     */
    @Override
    public void onSuspended(CoronaRuntime runtime) {
        print_debug("onSuspended");
        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            print_debug("No activity");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vunglePub.onPause();
            }
        });
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
        print_debug("onResumed");
        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            print_debug("No activity");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vunglePub.onResume();
            }
        });
    }

    /**
     * Listener removal depends on an activity being present, but the Lua reference is always
     * released and reset to REFNIL afterwards.
     */
    @Override
    public void onExiting(CoronaRuntime runtime) {
        print_debug("onExiting");

        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            print_debug("No activity");
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vunglePub.clearEventListeners();
                }
            });
        }

        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        fListener = CoronaLua.REFNIL;
    }

    // [Lua] Set Debug Mode (vungle.SetDebugMode(true))
    private class SetDebugMode implements NamedJavaFunction {
        @Override
        public String getName() {
            return "SetDebugMode";
        }

        @Override
        public int invoke(LuaState L) {
            // checkBoolean raises a Lua error for a non-boolean argument, leaving the current mode
            // unchanged.
            debug_mode = L.checkBoolean(1);
            return 0;
        }
    }


    // [Lua] is_video_loaded (vungle.is_video_loaded(placement_id))
    private class is_video_loaded implements NamedJavaFunction {
        @Override
        public String getName() {
            return "is_video_loaded";
        }

        /**
         * Synchronous query on the calling thread; a missing argument becomes the placement id "".
         * Exactly one boolean is returned to Lua.
         */
        @Override
        public int invoke(LuaState L) {
            print_debug("is_video_loaded");
            final String placement_id = L.checkString(1, "");
            boolean loaded = vunglePub.isAdPlayable(placement_id);
            print_debug("loaded: " + loaded);
            L.pushBoolean(loaded);
            return 1;
        }
    }

    // [Lua] show_video (vungle.show_video(placement_id))
    private class show_video implements NamedJavaFunction {
        @Override
        public String getName() {
            return "show_video";
        }

        /**
         * Returns false when there is no activity or the ad is not playable; true only means
         * playAd was posted, and the real result comes later as onAdStart, onAdEnd or
         * onUnableToPlayAd events.
         */
        @Override
        public int invoke(LuaState L) {
            print_debug("show_video");
            final String placement_id = L.checkString(1, "");

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
                return 1;
            }

            if (vunglePub.isAdPlayable(placement_id)) {
                // show video
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        vunglePub.playAd(placement_id, globalAdConfig);
                    }
                });
                L.pushBoolean(true);
            } else {
                L.pushBoolean(false);
            }
            return 1;
        }
    }

    // [Lua] load_video (vungle.load_video(placement_id))
    private class load_video implements NamedJavaFunction {
        @Override
        public String getName() {
            return "load_video";
        }

        /**
         * The type is recorded before the activity check, so even a call that returns false makes
         * events for this placement reportable. True means the load step was posted, not that an
         * ad is ready.
         */
        @Override
        public int invoke(LuaState L) {
            print_debug("load_video");
            final String placement_id = L.checkString(1, "");

            if(!placements.containsKey(placement_id)) {
                placements.put(placement_id, "rewardedVideo");
            }

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
                return 1;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An already playable ad is reported at once with info "already_loaded"
                    // instead of calling loadAd; otherwise the "loaded" status comes later from
                    // onAdAvailabilityUpdate.
                    if (vunglePub.isAdPlayable(placement_id)) {
                        print_debug("already loaded");
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("provider", "vungle");
                        params.put("type", "rewardedVideo");
                        params.put("status", "loaded");
                        params.put("info", "already_loaded");
                        BL_Events.sendRuntimeEvent("VungleEvent", params);
                    } else {
                        print_debug("load new rewarded video");
                        vunglePub.loadAd(placement_id);
                    }
                }
            });
            L.pushBoolean(true);
            return 1;
        }
    }

    // event
    private class adEventListener implements VungleAdEventListener {
        public adEventListener() {
        }

        @Override
        public void onAdEnd(final String placementReferenceId, final boolean wasSuccessfulView, final boolean wasCallToActionClicked) {
            print_debug("onAdEnd " + placementReferenceId + " finished " + wasSuccessfulView + " clicked: " + wasCallToActionClicked);
            String ad_type = placements.get(placementReferenceId);
            if(ad_type != null) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("provider", "vungle");
                params.put("type", ad_type);

                // Example: a fully watched rewarded video whose call to action was tapped yields
                // two events, status "show_video_finished" then "clicked"; an interstitial gives
                // "closed" whatever wasSuccessfulView says.
                if(ad_type == "rewardedVideo") {
                    if (wasSuccessfulView) {
                        params.put("status", "show_video_finished");
                    } else {
                        params.put("status", "show_video_aborted");
                    }
                } else if(ad_type == "interstitial") {
                    params.put("status", "closed");
                }
                BL_Events.sendRuntimeEvent("VungleEvent", params);

                if(wasCallToActionClicked) {
                    Map<String, String> click_params = new HashMap<String, String>();
                    click_params.put("provider", "vungle");
                    click_params.put("type", ad_type);
                    click_params.put("status", "clicked");
                    BL_Events.sendRuntimeEvent("VungleEvent", click_params);
                }
            }
        }

        @Override
        public void onAdStart(final String placementReferenceId) {
            print_debug("onAdStart " + placementReferenceId);
            String ad_type = placements.get(placementReferenceId);
            if(ad_type != null) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("provider", "vungle");
                params.put("type", ad_type);

                if(ad_type == "rewardedVideo") {
                    params.put("status", "show_video_started");
                } else if(ad_type == "interstitial") {
                    params.put("status", "opened");
                }
                BL_Events.sendRuntimeEvent("VungleEvent", params);
            }
        }

        @Override
        public void onUnableToPlayAd(final String placementReferenceId, final String reason) {
            print_debug("onUnableToPlayAd " + placementReferenceId + " " + reason);
            String ad_type = placements.get(placementReferenceId);
            if(ad_type != null) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("provider", "vungle");
                params.put("type", ad_type);
                // The SDK's reason text is passed through unchanged as info.
                params.put("info", reason);

                if(ad_type == "rewardedVideo") {
                    params.put("status", "show_video_error");
                } else if(ad_type == "interstitial") {
                    params.put("status", "error");
                }
                BL_Events.sendRuntimeEvent("VungleEvent", params);
            }
        }

        @Override
        public void onAdAvailabilityUpdate(final String placementReferenceId, final boolean isAdAvailable) {
            print_debug("onAdAvailabilityUpdate " + placementReferenceId + " loaded " + isAdAvailable);
            String ad_type = placements.get(placementReferenceId);
            // Only a placement becoming available is reported; a change to unavailable sends no
            // event.
            if(ad_type != null && isAdAvailable) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("provider", "vungle");
                params.put("type", ad_type);
                params.put("status", "loaded");
                BL_Events.sendRuntimeEvent("VungleEvent", params);
            }
        }
    }

    // [Lua] is_interstitial_loaded  (vungle.is_interstitial_loaded(placement_id))
    private class is_interstitial_loaded implements NamedJavaFunction {
        @Override
        public String getName() {
            return "is_interstitial_loaded";
        }

        /**
         * Same query as is_video_loaded; the placement's recorded type is not checked, only
         * playability.
         */
        @Override
        public int invoke(LuaState L) {
            print_debug("is_interstitial_loaded");
            final String placement_id = L.checkString(1, "");
            boolean loaded = vunglePub.isAdPlayable(placement_id);
            print_debug("loaded: " + loaded);
            L.pushBoolean(loaded);
            return 1;
        }
    }

    // [Lua] show_interstitial (vungle.show_interstitial(placement_id))
    private class show_interstitial implements NamedJavaFunction {
        @Override
        public String getName() {
            return "show_interstitial";
        }

        /**
         * Same flow as show_video: only playability decides, and the recorded type only affects
         * how later events are labelled.
         */
        @Override
        public int invoke(LuaState L) {
            print_debug("show_interstitial");

            final String placement_id = L.checkString(1, "");

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
                return 1;
            }

            if (vunglePub.isAdPlayable(placement_id)) {
                // show interstitial
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        vunglePub.playAd(placement_id, globalAdConfig);
                    }
                });
                L.pushBoolean(true);
            } else {
                L.pushBoolean(false);
            }
            return 1;
        }
    }

    // [Lua] load_interstitial (vungle.load_interstitial(placement_id))
    private class load_interstitial implements NamedJavaFunction {
        @Override
        public String getName() {
            return "load_interstitial";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("load_interstitial");
            final String placement_id = L.checkString(1, "");

            // If this id was first loaded as a video, it keeps "rewardedVideo" and its events
            // carry that type.
            if(!placements.containsKey(placement_id)) {
                placements.put(placement_id, "interstitial");
            }

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
                return 1;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (vunglePub.isAdPlayable(placement_id)) {
                        print_debug("already loaded");
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("provider", "vungle");
                        params.put("type", "interstitial");
                        params.put("status", "loaded");
                        params.put("info", "already_loaded");
                        BL_Events.sendRuntimeEvent("VungleEvent", params);
                    } else {
                        print_debug("load new interstitial");
                        vunglePub.loadAd(placement_id);
                    }
                }
            });
            L.pushBoolean(true);
            return 1;
        }
    }


    // [Lua] init (vungle.init(app_id, placements))
    private class init implements NamedJavaFunction {
        @Override
        public String getName() {
            return "init";
        }

        /**
         * Argument 1 is the app id and argument 2 a table of placement ids. Returns true once SDK
         * init is posted, false with no activity, and no values at all when reading the table
         * throws, for example when checkType rejects a non-table argument 2.
         */
        @Override
        public int invoke(LuaState L) {
            print_debug("init");
            final String app_id = L.checkString(1, "");

            ArrayList<String> placements_id_list = new ArrayList<String>();

            try {
                final int luaTableStackIndex = 2;
                L.checkType(luaTableStackIndex, LuaType.TABLE);
                // The nil key starts the next() traversal; each step leaves the key at -2 and the
                // value at -1.
                L.pushNil();
                while (L.next(luaTableStackIndex)) {
                    String keyName = null;
                    LuaType type = L.type(-2);
                    switch(type) {
                        case STRING:
                            keyName = L.toString(-2);
                            break;
                        case NUMBER:
                            // A numeric key is converted to text, so {[1] = "P1"} gives keyName
                            // "1"; entries with other key types are skipped. Keys appear only in
                            // debug output.
                            keyName = Integer.toString(L.toInteger(-2));
                            break;
                    }
                    if (keyName != null)
                    {
                        type = L.type(-1);
                        String value;

                        switch(type) {
                            case STRING:
                                value = L.toString(-1);
                                break;
                            // Non-string values count as empty and are not added.
                            default:
                                value = "";
                        }
                        if (value == null)
                            value = "";

                        // A value of only spaces counts as empty too.
                        if (!value.trim().equals("")) {
                            // The trimmed value is stored, so " P1 " is sent to the SDK as "P1";
                            // list order follows the table traversal order.
                            print_debug("add_placement [" +keyName+ "] = " + value);
                            placements_id_list.add(value.trim());
                        }
                    }
                    // Only the value is popped, leaving the key on the stack for the next call to
                    // next().
                    L.pop(1);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return 0;
            }

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();


            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
            } else {
                print_debug("Init with ap_id: " + app_id);

                // The SDK's init takes an array, so the collected ids are copied into one of the
                // same size.
                final String[] placements_ids = new String[placements_id_list.size()];
                placements_id_list.toArray(placements_ids);


                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On success the global config is stored and any earlier listeners are
                        // replaced by a new adEventListener; a failure is only printed when debug
                        // mode is on, and Lua receives no event for it.
                        vunglePub.init(activity, app_id, placements_ids, new VungleInitListener() {
                            @Override
                            public void onSuccess() {
                                print_debug("init success");
                                globalAdConfig = vunglePub.getGlobalAdConfig();
                                vunglePub.clearAndSetEventListeners(new adEventListener());
                            }

                            @Override
                            public void onFailure(final Throwable e) {
                                print_debug("init failed " + e.getMessage());
                            }
                        });
                    }
                });
                // True here means init was posted to the UI thread, not that it succeeded.
                L.pushBoolean(true);
            }
            return 1;
        }
    }
}
