/*
 * Exposes InMobi banner, interstitial and rewarded-video ads to Corona Lua code as a plugin
 * library. invoke registers the Lua-callable functions under the library name passed as its first
 * argument. Each function reads its Lua arguments on the calling thread, pushes an immediate
 * boolean result, and posts any view or SDK work to the activity's UI thread. The three ad objects
 * are created on first load and reused after that, and the nested listeners report load, display,
 * click and close outcomes as InMobiEvent maps through BL_Events. Runtime lifecycle callbacks
 * pause and resume the banner, and debug_mode gates all console output.
 */
package plugin.cydenia.lib_ads.inmobi;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.cydenia.utils.BL_Events;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance is both the Lua loader and the runtime listener, so the ad fields below are shared
 * by the registered Lua functions, the runnables they post to the UI thread, and the SDK listener
 * callbacks.
 */
@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
    /**
     * Prefix for every line that print_debug writes to the console.
     */
    private static final String TAG = "plugin.inmobi 1.01"; // Corona terminal tag
    private static final String PLUGIN_VERSION = "plugin.cydenia.lib_ads.inmobi 1.01";

    /**
     * Starts false, so print_debug prints nothing until Lua calls SetDebugMode(true); the same
     * flag also picks the SDK log level.
     */
    private boolean debug_mode = false;
    /**
     * The visibility the Lua side last asked for. load_banner, show_banner and hide_banner write
     * it on the UI thread, and bannerListener reads it when a load succeeds, so a banner hidden
     * while its load is still running stays hidden once it arrives.
     */
    private boolean banner_visibility = true;
    /**
     * Created once by the first load_banner and added to the overlay view. Later load_banner calls
     * only make it visible again, so their placement id and position are ignored.
     */
    private InMobiBanner banner;
    /**
     * Created by the first load_interstitial with that call's placement id. Later calls reuse this
     * object whatever id they pass.
     */
    private InMobiInterstitial interstitial;
    /**
     * Same lifecycle as interstitial but driven by load_video/show_video, with its own listener
     * that reports rewarded-video statuses.
     */
    private InMobiInterstitial rewarded_video;
    /**
     * Registry reference to a Lua listener function; onExiting releases it and sets it back to
     * REFNIL.
     */
    private int fListener = CoronaLua.REFNIL; // Lua listener reference


    // Plugin Lua registration routine
    @Override
    public int invoke(LuaState L) {

        // Each entry's getName() string becomes its key in the Lua library table, so changing a
        // getName changes the name Lua code must call.
        NamedJavaFunction[] luaFunctions = {

                // main methods
                new init(),
                new load_banner(),
                new show_banner(),
                new hide_banner(),
                new show_interstitial(),
                new load_interstitial(),
                new is_interstitial_loaded(),
                new load_video(),
                new show_video(),
                new is_video_loaded(),

                // additional methods
                new SetDebugMode()
        };

        // Corona passes the module name as argument 1 when the plugin is required, so the
        // functions land in a table of that name.
        String libName = L.toString( 1 );
        // JNLua's register leaves the filled library table on the stack, which is the one value
        // this method returns.
        L.register(libName, luaFunctions);

        // Returning 1 hands that table back to Lua's require as the module value.
        return 1;
    }

    // Plugin constructor
    public LuaLoader() {
        // Registering here means the banner is paused and resumed with the app from the moment the
        // plugin is constructed, whether or not a banner exists yet.
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * Writes to standard output only when debug_mode is on; the whole plugin logs through this
     * method.
     */
    private void print_debug(String msg){
        if (debug_mode){
            System.out.println(TAG + ": " + msg);
        }
    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {
        print_debug("onLoaded");
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
        print_debug("onStarted");
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
        print_debug("onSuspended");

        // Without an activity there is no UI thread to post to, so suspension does nothing.
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            print_debug("No activity");
            return;
        }

        // The banner is a view, so it is paused on the UI thread; if no banner has been loaded yet
        // the posted task does nothing.
        activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    if (banner != null){
                        banner.pause();
                    }
                }
            });

    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
        print_debug("onResumed");

        // Mirrors onSuspended: no activity means no resume.
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            print_debug("No activity");
            return;
        }

        activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    if (banner != null){
                        // Resumes the banner paused in onSuspended.
                        banner.resume();
                    }
                }
            });
    }

    @Override
    public void onExiting(CoronaRuntime runtime) {
        print_debug("onExiting");

        // Releases the listener reference through the Lua state of the runtime that is exiting.
        CoronaLua.deleteRef( runtime.getLuaState(), fListener );
        // REFNIL marks that no listener reference is held.
        fListener = CoronaLua.REFNIL;
    }

    /**
     * Lua function SetDebugMode(flag) toggles plugin console output and the SDK log level
     * together.
     */
    private class SetDebugMode implements NamedJavaFunction {

        @Override
        public String getName() {
            return "SetDebugMode";
        }

        @Override
        public int invoke(LuaState L) {

            // Argument 1 must be a boolean; checkBoolean raises a Lua error for any other type.
            debug_mode = L.checkBoolean( 1 );

            if (debug_mode){
                // The SDK logs at DEBUG while plugin logging is on and at NONE otherwise, so both
                // logs switch on and off together.
                InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
            } else {
                InMobiSdk.setLogLevel(InMobiSdk.LogLevel.NONE);
            }

            return 0;
        }

    }

    /**
     * Lua function is_video_loaded() returns whether the rewarded video is ready to show.
     */
    private class is_video_loaded implements NamedJavaFunction {

        @Override
        public String getName() {
            return "is_video_loaded";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("is_video_loaded");

            // Stays false before any load_video, and also right after the first load_video
            // returns, because the object is only created later in the posted UI-thread task.
            boolean loaded = false;
            if (rewarded_video != null){
                // Readiness is read directly on the calling thread; nothing is posted.
                loaded = rewarded_video.isReady();
            }
            print_debug("loaded: "+loaded);

            L.pushBoolean(loaded);

            return 1;
        }

    }

    /**
     * Lua function show_video() returns true only when a ready rewarded video exists and its show
     * was posted.
     */
    private class show_video implements NamedJavaFunction {

        @Override
        public String getName() {
            return "show_video";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("show_video");

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            // No activity means nothing can be shown, so false is returned.
            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
                return 1;
            }

            // A null rewarded_video means load_video has not run yet, or its posted task has not
            // run yet.
            if (rewarded_video != null){

                // Readiness is taken now, before posting; the show itself runs later on the UI
                // thread.
                final boolean rewarded_loaded = rewarded_video.isReady();
                print_debug("loaded: "+rewarded_loaded);

                if (rewarded_loaded){
                    activity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                rewarded_video.show();
                            }
                        });
                }

                // True only means show() was posted. Whether it displayed arrives later as a
                // show_video_started or show_video_error event.
                L.pushBoolean(rewarded_loaded);

            } else {

                L.pushBoolean(false);

            }

            return 1;
        }

    }

    /**
     * Lua function load_video(placementId) creates the rewarded video if needed and starts a load,
     * or reports it as already loaded.
     */
    private class load_video implements NamedJavaFunction {

        @Override
        public String getName() {
            return "load_video";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("load_video");

            // The placement id must parse as a long, or false is returned and nothing is posted.
            final long placement_id;
            try {
                // A missing argument becomes "", which fails to parse. For example "1234" gives
                // 1234L, while "12ab", "" or a value outside the long range all return false.
                placement_id = Long.parseLong(L.checkString(1, ""));
            } catch (NumberFormatException ex) {
                print_debug("placement id is not a number");
                L.pushBoolean(false);
                return 1;
            }

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            // Checked after parsing, so a bad id returns false even when an activity exists.
            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
                return 1;
            }

            // Creation and loading both run on the UI thread. The true pushed below means the work
            // was posted, and the load's outcome arrives later as an InMobiEvent.
            activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Only the first call's placement id is used; later ids are logged nowhere
                        // and ignored.
                        if (rewarded_video == null){
                            print_debug("create new rewarded_video for placement: "+placement_id);
                            rewarded_video = new InMobiInterstitial(activity, placement_id, new rewardedVideoAdListener());
                        }

                        // When a video is already ready, a reload is skipped and a loaded event
                        // with info already_loaded is sent instead, so a caller waiting for a
                        // loaded event still gets one.
                        if (rewarded_video.isReady()){
                            print_debug("already loaded");

                            Map<String, String> params = new HashMap<>();
                            params.put("provider","inmobi");
                            params.put("type","rewardedVideo");
                            params.put("status","loaded");
                            params.put("info","already_loaded");
                            BL_Events.sendRuntimeEvent("InMobiEvent", params);
                        } else {
                            print_debug("load new rewarded_video");

                            // The outcome reaches rewardedVideoAdListener as onAdLoadSucceeded or
                            // onAdLoadFailed.
                            rewarded_video.load();
                        }
                    }
                });

            L.pushBoolean(true);

            return 1;
        }

    }


    /**
     * Lua function is_interstitial_loaded() returns whether the interstitial is ready to show.
     */
    private class is_interstitial_loaded implements NamedJavaFunction {

        @Override
        public String getName() {
            return "is_interstitial_loaded";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("is_interstitial_loaded");

            // False until the posted task of the first load_interstitial has created the
            // interstitial.
            boolean loaded = false;
            if (interstitial != null){
                loaded = interstitial.isReady();
            }
            print_debug("loaded: "+loaded);

            L.pushBoolean(loaded);

            return 1;
        }

    }

    /**
     * Lua function show_interstitial() returns true only when a ready interstitial exists and its
     * show was posted.
     */
    private class show_interstitial implements NamedJavaFunction {

        @Override
        public String getName() {
            return "show_interstitial";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("show_interstitial");

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
                return 1;
            }

            if (interstitial != null){

                // Readiness is read on the calling thread; the show runs later on the UI thread.
                final boolean interstitial_loaded = interstitial.isReady();
                print_debug("loaded: "+interstitial_loaded);

                if (interstitial_loaded){
                    activity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                interstitial.show();
                            }
                        });
                }

                // Display progress is reported afterwards as opened, clicked and closed events by
                // interstitialAdListener.
                L.pushBoolean(interstitial_loaded);

            } else {

                L.pushBoolean(false);

            }

            return 1;
        }

    }

    /**
     * Lua function load_interstitial(placementId) mirrors load_video for the interstitial field
     * and reports with type interstitial.
     */
    private class load_interstitial implements NamedJavaFunction {

        @Override
        public String getName() {
            return "load_interstitial";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("load_interstitial");

            // The placement id must parse as a long, or false is returned and nothing is posted.
            final long placement_id;
            try {
                // Same parsing rule as load_video: a missing or non-numeric id returns false
                // before any work is posted.
                placement_id = Long.parseLong(L.checkString(1, ""));
            } catch (NumberFormatException ex) {
                print_debug("placement id is not a number");
                L.pushBoolean(false);
                return 1;
            }

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
                return 1;
            }

            activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Only the first placement id creates the object; later calls reuse it.
                        if (interstitial == null){
                            print_debug("create new interstitial for placement: "+placement_id);
                            interstitial = new InMobiInterstitial(activity, placement_id, new interstitialAdListener());
                        }

                        // An already-ready interstitial triggers a synthetic loaded event with
                        // info already_loaded instead of a new load.
                        if (interstitial.isReady()){
                            print_debug("already loaded");

                            Map<String, String> params = new HashMap<>();
                            params.put("provider","inmobi");
                            params.put("type","interstitial");
                            params.put("status","loaded");
                            params.put("info","already_loaded");
                            BL_Events.sendRuntimeEvent("InMobiEvent", params);
                        } else {
                            print_debug("load new interstitial");

                            // The outcome reaches interstitialAdListener as onAdLoadSucceeded or
                            // onAdLoadFailed.
                            interstitial.load();
                        }
                    }
                });

            L.pushBoolean(true);

            return 1;
        }

    }

    /**
     * Lua function load_banner(placementId, position) creates, places and loads a 320x50 dp banner
     * the first time, and re-shows the existing banner on every later call.
     */
    private class load_banner implements NamedJavaFunction {

        @Override
        public String getName() {
            return "load_banner";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("load_banner");

            // The placement id must parse as a long, or false is returned and nothing is posted.
            final long placement_id;
            try {
                // A missing or non-numeric id returns false, and no banner is created or shown.
                placement_id = Long.parseLong(L.checkString(1, ""));
            } catch (NumberFormatException ex) {
                print_debug("placement id is not a number");
                L.pushBoolean(false);
                return 1;
            }
            // Defaults to "top". Any value other than exactly "bottom" also places the banner at
            // the top.
            final String banner_position = L.checkString(2, "top");

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
                return 1;
            }

            activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Set before creation so that onAdLoadSucceeded makes the new banner
                        // visible, and so that an earlier hide_banner does not keep it hidden.
                        banner_visibility = true;
                        if (banner == null){
                            print_debug("create new banner for placement "+placement_id);

                            // After this first creation, later calls take the else branch below,
                            // so a new placement id or position needs the banner field to be null
                            // again.
                            banner = new InMobiBanner(activity, placement_id);
                            banner.setListener(new bannerListener());
                            // The banner's refresh interval is set to 45 seconds.
                            banner.setRefreshInterval(45);

                            // The banner is added to Corona's overlay view, which sits above the
                            // Lua-drawn content.
                            FrameLayout layout = activity.getOverlayView();

                            Context context = CoronaEnvironment.getApplicationContext();

                            // Convert the dps to pixels, based on density scale
                            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                            // The size is fixed in density-independent pixels and scaled by the
                            // screen density. For example, density 2.0 gives 640x100 px and
                            // density 1.5 gives 480x75 px.
                            float w_dp = 320;
                            float h_dp = 50;
                            float w_pixels = w_dp * metrics.density;
                            float h_pixels = h_dp * metrics.density;

                            // round fractional pixels to nearest integer value
                            int w_pixels_rnd = (int) (0.5f + w_pixels);
                            // Adding 0.5 before the int cast rounds to the nearest integer. For
                            // example, density 2.75 gives 137.5 + 0.5 = 138.0, so 138 px; density
                            // 2.625 gives 131.25 + 0.5 = 131.75, so 131 px.
                            int h_pixels_rnd = (int) (0.5f + h_pixels);

                            print_debug("w "+w_pixels_rnd+" h "+h_pixels_rnd);

                            FrameLayout.LayoutParams adsParams;

                            // The comparison is case-sensitive, so "Bottom" places the banner at
                            // the top.
                            if (banner_position.equals("bottom")){
                                adsParams = new FrameLayout.LayoutParams( w_pixels_rnd, h_pixels_rnd, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL); //Position layout at bottom of the screen
                            } else {
                                adsParams = new FrameLayout.LayoutParams( w_pixels_rnd, h_pixels_rnd, Gravity.TOP|Gravity.CENTER_HORIZONTAL); //Position layout at top of the screen
                            }


                            // Fixed pixel size plus gravity centres the banner horizontally
                            // against the chosen edge of the overlay.
                            layout.addView(banner,adsParams);

                            // The load starts after the listener is set, so its success or failure
                            // reaches bannerListener.
                            banner.load();
                        } else {
                            // An existing banner is only shown again; no new load is requested.
                            banner.setVisibility(View.VISIBLE);
                        }
                    }
                });

            // True means the work was posted. A load result arrives later as a banner loaded or
            // noads event.
            L.pushBoolean(true);

            return 1;
        }

    }

    /**
     * Lua function hide_banner() records the hidden state and removes the banner from layout.
     */
    private class hide_banner implements NamedJavaFunction {

        @Override
        public String getName() {
            return "hide_banner";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("hide_banner");

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
                return 1;
            }

            activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The flag is set even with no banner. Because load_banner resets it to
                        // true, it only holds back a banner whose load finishes after this call.
                        banner_visibility = false;
                        if (banner != null){
                            // GONE also frees the banner's layout space, not just its drawing.
                            banner.setVisibility(View.GONE);
                            print_debug("set banner hidden");
                        }
                    }
                });

            // Returns true even when no banner exists, as long as an activity was found.
            L.pushBoolean(true);

            return 1;
        }

    }

    /**
     * Lua function show_banner() records the visible state and shows the banner if one exists; it
     * never creates or loads one.
     */
    private class show_banner implements NamedJavaFunction {

        @Override
        public String getName() {
            return "show_banner";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("show_banner");

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
                return 1;
            }

            activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Stored even with no banner, so a load already in flight shows the banner
                        // when it succeeds.
                        banner_visibility = true;
                        if (banner != null){
                            banner.setVisibility(View.VISIBLE);
                            print_debug("set banner visible");
                        }
                    }
                });

            L.pushBoolean(true);

            return 1;
        }

    }

    /**
     * Lua function init(accountId) starts the SDK with the given account id.
     */
    private class init implements NamedJavaFunction {

        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug("init");

            // A missing argument becomes "", which is passed to the SDK unchanged.
            final String account_id = L.checkString(1, "");

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
                return 1;
            }

            print_debug("Init with account_id: " + account_id);


            activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // SDK initialisation runs on the UI thread. The true returned below means
                        // it was posted, not that it succeeded.
                        InMobiSdk.init(activity, account_id);
                    }
                });

            L.pushBoolean(true);
            return 1;
        }

    }

    /**
     * Turns banner callbacks into InMobiEvent maps with type banner: loaded, noads or clicked. The
     * other callbacks only log.
     */
    private class bannerListener implements InMobiBanner.BannerAdListener {

        @Override
        public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
            print_debug("banner onAdLoadSucceeded");

            Map<String, String> params = new HashMap<>();
            params.put("provider","inmobi");
            params.put("type","banner");
            params.put("status","loaded");
            BL_Events.sendRuntimeEvent("InMobiEvent", params);

            // The banner is hidden and then shown only if banner_visibility is true, so the last
            // show_banner or hide_banner request wins over the load's own display.
            if (banner != null){
                banner.setVisibility(View.GONE);

                if (banner_visibility){
                    banner.setVisibility(View.VISIBLE);
                }
            }

        }

        @Override
        public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
            print_debug("banner onAdLoadFailed");


            Map<String, String> params = new HashMap<>();
            params.put("provider","inmobi");
            params.put("type","banner");
            params.put("status","noads");
            // info carries the SDK's failure message from the request status.
            params.put("info",inMobiAdRequestStatus.getMessage());
            BL_Events.sendRuntimeEvent("InMobiEvent", params);
        }

        @Override
        public void onAdDisplayed(InMobiBanner inMobiBanner) {
            print_debug("banner onAdDisplayed");
        }

        @Override
        public void onAdDismissed(InMobiBanner inMobiBanner) {
            print_debug("banner onAdDismissed");
        }

        @Override
        public void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> map) {
            print_debug("banner onAdInteraction");

            Map<String, String> params = new HashMap<>();
            params.put("provider","inmobi");
            params.put("type","banner");
            params.put("status","clicked");
            BL_Events.sendRuntimeEvent("InMobiEvent", params);

            // Interaction details are only logged; they are not added to the event.
            for (Object key : map.keySet()) {
                Object value = map.get(key);
                print_debug("param "+value+" "+key);
            }
        }

        @Override
        public void onUserLeftApplication(InMobiBanner inMobiBanner) {
            print_debug("banner onUserLeftApplication");
        }

        @Override
        public void onAdRewardActionCompleted(InMobiBanner inMobiBanner, Map<Object, Object> map) {
            // Reward completion on a banner is only logged.
            print_debug("banner onAdRewardActionCompleted");

        }
    }

    /**
     * Turns interstitial callbacks into InMobiEvent maps with type interstitial: loaded, noads,
     * opened, clicked and closed. Received, will-display, display-failed, reward and
     * left-application callbacks only log.
     */
    private class interstitialAdListener implements InMobiInterstitial.InterstitialAdListener2 {

        @Override
        public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
            print_debug("interstitial onAdLoadSucceeded");

            Map<String, String> params = new HashMap<>();
            params.put("provider","inmobi");
            params.put("type","interstitial");
            params.put("status","loaded");
            BL_Events.sendRuntimeEvent("InMobiEvent", params);
        }

        @Override
        public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
            print_debug("interstitial onAdLoadFailed");

            Map<String, String> params = new HashMap<>();
            params.put("provider","inmobi");
            params.put("type","interstitial");
            params.put("status","noads");
            // The failure message is passed on as info so Lua can tell why no ad was loaded.
            params.put("info",inMobiAdRequestStatus.getMessage());
            BL_Events.sendRuntimeEvent("InMobiEvent", params);
        }

        @Override
        public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
            print_debug("interstitial onAdReceived");
        }

        @Override
        public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
            print_debug("interstitial onAdRewardActionCompleted");
        }

        @Override
        public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
            print_debug("interstitial onAdDisplayFailed");
        }

        @Override
        public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
            print_debug("interstitial onAdWillDisplay");
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
            print_debug("interstitial onAdDisplayed");

            Map<String, String> params = new HashMap<>();
            params.put("provider","inmobi");
            params.put("type","interstitial");
            // Sent when the interstitial has actually displayed, which comes after the show()
            // posted by show_interstitial.
            params.put("status","opened");
            BL_Events.sendRuntimeEvent("InMobiEvent", params);
        }

        @Override
        public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
            print_debug("interstitial onAdInteraction");

            Map<String, String> params = new HashMap<>();
            params.put("provider","inmobi");
            params.put("type","interstitial");
            params.put("status","clicked");
            BL_Events.sendRuntimeEvent("InMobiEvent", params);
        }

        @Override
        public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
            print_debug("interstitial onAdDismissed");

            Map<String, String> params = new HashMap<>();
            params.put("provider","inmobi");
            params.put("type","interstitial");
            // closed marks the end of this interstitial's display.
            params.put("status","closed");
            BL_Events.sendRuntimeEvent("InMobiEvent", params);
        }

        @Override
        public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
            print_debug("interstitial onUserLeftApplication");
        }
    }

    /**
     * Same callback set as the interstitial listener, but with type rewardedVideo. It adds
     * show_video_started, show_video_finished and show_video_error, while received, will-display
     * and left-application callbacks only log.
     */
    private class rewardedVideoAdListener implements InMobiInterstitial.InterstitialAdListener2 {

        @Override
        public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
            print_debug("rewardedVideo onAdLoadSucceeded");

            Map<String, String> params = new HashMap<>();
            params.put("provider","inmobi");
            params.put("type","rewardedVideo");
            params.put("status","loaded");
            BL_Events.sendRuntimeEvent("InMobiEvent", params);
        }

        @Override
        public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
            print_debug("rewardedVideo onAdLoadFailed");

            Map<String, String> params = new HashMap<>();
            params.put("provider","inmobi");
            params.put("type","rewardedVideo");
            params.put("status","noads");
            params.put("info",inMobiAdRequestStatus.getMessage());
            BL_Events.sendRuntimeEvent("InMobiEvent", params);
        }

        @Override
        public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
            print_debug("rewardedVideo onAdReceived");
        }

        @Override
        public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
            print_debug("rewardedVideo onAdRewardActionCompleted");

            Map<String, String> params = new HashMap<>();
            params.put("provider","inmobi");
            params.put("type","rewardedVideo");
            // Completion of the reward action reaches Lua only as status show_video_finished, with
            // no reward details attached.
            params.put("status","show_video_finished");
            BL_Events.sendRuntimeEvent("InMobiEvent", params);
        }

        @Override
        public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
            print_debug("rewardedVideo onAdDisplayFailed");

            Map<String, String> params = new HashMap<>();
            params.put("provider","inmobi");
            params.put("type","rewardedVideo");
            // A display failure after show_video returned true surfaces here as show_video_error.
            params.put("status","show_video_error");
            BL_Events.sendRuntimeEvent("InMobiEvent", params);
        }

        @Override
        public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
            print_debug("rewardedVideo onAdWillDisplay");
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
            print_debug("rewardedVideo onAdDisplayed");

            Map<String, String> params = new HashMap<>();
            params.put("provider","inmobi");
            params.put("type","rewardedVideo");
            // Display start is reported as show_video_started, not opened as for interstitials.
            params.put("status","show_video_started");
            BL_Events.sendRuntimeEvent("InMobiEvent", params);
        }

        @Override
        public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
            print_debug("rewardedVideo onAdInteraction");

            Map<String, String> params = new HashMap<>();
            params.put("provider","inmobi");
            params.put("type","rewardedVideo");
            params.put("status","clicked");
            BL_Events.sendRuntimeEvent("InMobiEvent", params);
        }

        @Override
        public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
            print_debug("rewardedVideo onAdDismissed");

            Map<String, String> params = new HashMap<>();
            params.put("provider","inmobi");
            params.put("type","rewardedVideo");
            params.put("status","closed");
            // closed is sent when the video is dismissed, whether or not show_video_finished was
            // sent before it.
            BL_Events.sendRuntimeEvent("InMobiEvent", params);
        }

        @Override
        public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
            print_debug("rewardedVideo onUserLeftApplication");
        }
    }

}
