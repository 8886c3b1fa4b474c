/*
 * Connects a Lua library to Google Mobile Ads in a Corona app, covering banner, interstitial and
 * rewarded video ads. invoke registers the Lua functions. Each function reads its arguments on the
 * calling Lua thread, posts the ad work to the activity's UI thread with runOnUiThread, and
 * returns to Lua at once. Ad outcomes arrive later through the listener classes, which send
 * "AdmobEvent" runtime events carrying provider, type and status fields; the two is_*_loaded
 * functions instead call a Lua callback through a CoronaRuntimeTaskDispatcher. The ad objects, the
 * test-device map and the visibility and reward flags are fields shared by the Lua functions, the
 * listeners and the lifecycle callbacks, so a load function must run before its matching show
 * function can do anything.
 */
package plugin.cydenia.lib_ads.admob;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.cydenia.utils.BL_Events;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the Lua interface for a Corona plugin.
 */
@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    /**
     * Prefix for every line written by print_debug and list_test_devices, so plugin output can be
     * picked out of the console.
     */
    private static final String TAG = "plugin.admob 1.01";
    private static final String PLUGIN_VERSION = "plugin.cydenia.lib_ads.admob 1.01";
    /**
     * The single banner view. load_banner creates it on the UI thread on its first call, the
     * lifecycle callbacks pause and resume it, and onExiting destroys it. It is null before the
     * first load_banner and after exit, and each user checks for null first.
     */
    private AdView adView;

    /**
     * Gates print_debug. It starts off and changes only through the Lua function SetDebugMode.
     */
    private boolean debug_mode = false;
    /**
     * Test device ids keyed by the text of their Lua table key. set_test_devices writes it on the
     * Lua call thread, while newRequest reads it inside UI-thread runnables, so both threads touch
     * it.
     */
    private Map<String,String> test_devices = new ConcurrentHashMap<>();
    /**
     * Set when the SDK grants a reward, then read and cleared when the rewarded video closes,
     * which tells onRewardedVideoAdClosed whether the viewer stopped early.
     */
    private boolean give_reward = false;
    /**
     * Rewarded video object taken from the SDK by load_video. show_video and is_video_loaded treat
     * null as not loaded.
     */
    private RewardedVideoAd rewarded_video;
    /**
     * True from the moment load_interstitial issues a request until InterstitialListener reports
     * either loaded or failed.
     */
    private boolean loading_ad = false;
    /**
     * Replaced with a new object on every load_interstitial call. It is null until the first call.
     */
    private InterstitialAd interstitial;
    /**
     * The banner visibility last asked for. onAdLoaded applies it, so a banner hidden before its
     * load finishes stays hidden when the ad arrives.
     */
    private boolean banner_visibility = true;

    /**
     * Lua registry reference that starts as REFNIL. onExiting releases it and resets it to REFNIL.
     */
    private int fListener = CoronaLua.REFNIL;
    /**
     * Creates a new Lua interface to this plugin.
     */
    @SuppressWarnings("unused")
    public LuaLoader() {
        // Set up this plugin to listen for Corona runtime events to be received by methods
        // onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
        CoronaEnvironment.addRuntimeListener(this);
    }
    /**
     * Writes to standard output only while debug_mode is on, so debug lines cost nothing in normal
     * runs.
     */
    private void print_debug(String msg){
        if (debug_mode) System.out.println(TAG+": "+msg);
    }

    /**
     * Called when this plugin is being loaded via the Lua require() function.
     *
     * @param L Reference to the Lua state that the require() function was called from.
     * @return Returns the number of values that the require() function will return.
     * <p>
     *         Expected to return 1, the library that the require() function is loading.
     */
    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
                new init() , new show_interstitial(), new load_interstitial(),new is_interstitial_loaded(),
                new load_banner(),new show_banner(),new hide_banner(),
                new load_video(), new show_video(), new is_video_loaded(), new SetDebugMode(), new set_test_devices(), new list_test_devices()
        };
        // Argument 1 of require is the module name, so the functions land in a global table of
        // that name, and that table is what the return value of 1 hands back.
        String libName = L.toString( 1 );
        L.register(libName, luaFunctions);

        // Returning 1 indicates that the Lua require() function will return the above Lua library.
        return 1;
    }

    /**
     * Only logs. There is no ad work to do when the runtime loads.
     */
    @Override
    public void onLoaded(CoronaRuntime runtime) {
        print_debug("onLoaded");
    }

    /**
     * Only logs. Ads are created on demand by the Lua load functions, not at start.
     */
    @Override
    public void onStarted(CoronaRuntime runtime) {
        print_debug("onStarted");
    }

    /**
     * Pauses whichever ad objects exist. The pause is posted to the UI thread because the SDK
     * views belong to it; with no activity, nothing is paused.
     */
    @Override
    public void onSuspended(CoronaRuntime runtime) {
        print_debug("onSuspended");
        // run on main thread
        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            print_debug("No activity");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (rewarded_video != null) rewarded_video.pause(activity);
                if(adView != null) adView.pause();
            }
        });
    }

    /**
     * Mirror of onSuspended: resumes the rewarded video and the banner on the UI thread, skipping
     * any that are null.
     */
    @Override
    public void onResumed(CoronaRuntime runtime) {
        print_debug("onResumed");
        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            print_debug("No activity");
            return;
        }

        // run on main thread
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (rewarded_video != null) rewarded_video.resume(activity);
                if (adView != null) adView.resume();
            }
        });
    }

    /**
     * Destroys the rewarded video and the banner on the UI thread and sets both to null, so later
     * lifecycle callbacks skip them. The Lua reference is released on the calling thread whether
     * or not an activity exists, because the runtime's Lua state is still reachable here.
     */
    @Override
    public void onExiting(CoronaRuntime runtime) {
        print_debug("onExiting");
        // run on main thread
        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null){
            print_debug("No activity");
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if(rewarded_video != null){
                        rewarded_video.destroy(activity);
                        rewarded_video = null;
                    }
                    if(adView != null){
                        adView.destroy();
                        adView = null;
                    }
                }
            });
        }

        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        fListener = CoronaLua.REFNIL;
    }
    /**
     * Lua function that switches debug output on or off. checkBoolean raises a Lua error when
     * argument 1 is not a boolean, and nothing is returned to Lua.
     */
    private class SetDebugMode implements NamedJavaFunction {
        @Override
        public String getName() { return "SetDebugMode"; }
        @Override
        public int invoke(LuaState L) {
            debug_mode = L.checkBoolean(1);
            return 0;
        }

    }
    /**
     * Builds the shared request for every ad type. It adds every stored test device id, adds the
     * child-directed tag only when that flag is true, and adds an AdMobAdapter extras bundle with
     * is_designed_for_families only when dff is true. For example, with test devices {"1"="ABC"},
     * child_directed true and dff false, the builder gets addTestDevice("ABC") and the
     * child-directed tag, and no extras.
     */
    private AdRequest.Builder newRequest(boolean test_mode, boolean child_directed, boolean dff){
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        if(test_devices != null && !test_devices.isEmpty()){
            // Only the map values reach the builder; keys are just labels, so the same id stored
            // under two keys is added twice.
            for(Map.Entry<String, String> entry : test_devices.entrySet()){
                String device_id = entry.getValue();
                print_debug("set test_device " + device_id);
                adRequestBuilder.addTestDevice(device_id);
            }
        }


        // A false flag leaves the tag unset rather than sending an explicit false.
        if(child_directed){
            print_debug("add child_directed tag");
            adRequestBuilder.tagForChildDirectedTreatment(child_directed);
        }
        // The bundle is keyed to AdMobAdapter, so only the AdMob network receives this extra.
        if(dff){
            print_debug("add dff tag");
            Bundle extras = new Bundle();
            extras.putBoolean("is_designed_for_families", true);
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return adRequestBuilder;
    }

    /**
     * Prints every stored key and id whatever the debug_mode setting, with start and end marker
     * lines around them so the list stands out in the console.
     */
    private class list_test_devices implements NamedJavaFunction {
        @Override
        public String getName() { return "list_test_devices"; }
        @Override
        public int invoke(LuaState L) {
            System.out.println(TAG+">>> TEST DEVICES >>>");
            if (test_devices != null) {
                for (Map.Entry<String, String> entry : test_devices.entrySet()){
                    System.out.println(TAG+": test_device ["+entry.getKey()+"] = "+entry.getValue());
                }
            }
            System.out.println(TAG+"<<< TEST DEVICES <<<");
            return 0;
        }

    }
    /**
     * Replaces the test-device map with the string values of the Lua table in argument 1. The map
     * is cleared before the type check, so a non-table argument leaves it empty: checkType throws,
     * the catch prints the trace, and 0 is returned. Example: {"id1", foo="id2", bar=5} stores
     * "1"="id1" and "foo"="id2", and drops bar because its value is a number.
     */
    private class set_test_devices implements NamedJavaFunction {
        @Override
        public String getName() { return "set_test_devices"; }
        @Override
        public int invoke(LuaState L) {
            try{
                print_debug("set_test_devices");
                test_devices.clear();
                int table = 1; LuaType param_type;
                L.checkType(table, LuaType.TABLE);
                String key; String value;

                // nil as the starting key makes next() return the first pair, following the
                // standard Lua table walk.
                L.pushNil(); // start iteration
                while (L.next(table))
                {
                    // After next(), the key sits at -2 and the value at -1, relative to the top of
                    // the stack.
                    param_type = L.type(-2);
                    key = null;

                    switch (param_type)
                    {
                        case STRING:
                            key = L.toString(-2);
                            break;
                        // Number keys are stored as their integer text, so array entry 2 becomes
                        // key "2". Keys of any other type leave key null, and that pair is
                        // skipped.
                        case NUMBER:
                            key = Integer.toString(L.toInteger(-2));
                            break;
                    }
                    if (key != null)
                    {
                        // Only string values count; any other type, and any null or empty string,
                        // leaves value empty, and the pair is not stored.
                        value = "";
                        param_type = L.type(-1);
                        switch (param_type)
                        {
                            case STRING:
                                value = L.toString(-1);
                                break;
                        }
                        if(value == null) value = "";
                        if(!value.equals("")){
                            print_debug("add_test_device ["+key+"] = "+value);
                            test_devices.put(key, value);
                        }
                    }

                    // Only the value is popped, because next() needs the previous key on top of
                    // the stack to find the following pair; popping the key as well would break
                    // the walk.
                    L.pop(1);  // removes 'value'; keeps 'key' for next iteration
                }

            }catch(Exception ex) {
                ex.printStackTrace();
            }

            return 0;
        }

    }
    /**
     * Turns each rewarded-video callback into an AdmobEvent with provider admob and type
     * rewardedVideo. It also keeps give_reward in step, so that closing the video can be told
     * apart from finishing it.
     */
    private class MyRewardedListener implements RewardedVideoAdListener {
        /**
         * Maps the four AdRequest error codes to short text. Any other code yields an empty
         * string, which is still sent as the info field.
         */
        private String getErrorReason(int errorCode){
            String errorReason = "";
            switch(errorCode){
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    errorReason = "Internal error";
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    errorReason = "Invalid request";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    errorReason = "Network Error";
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    errorReason = "No fill";
                    break;
            }
            return errorReason;
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("provider", "admob");
            params.put("type", "rewardedVideo");
            params.put("status", "left_app");
            BL_Events.sendRuntimeEvent("AdmobEvent", params);
        }

        /**
         * Reports show_video_aborted only when no reward was granted before the close. The flag is
         * then cleared, so the next video starts without a reward. For example, the sequence
         * onRewarded then close sends show_video_finished and no abort, while close alone sends
         * show_video_aborted.
         */
        @Override
        public void onRewardedVideoAdClosed() {
            if(!give_reward) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("provider", "admob");
                params.put("type", "rewardedVideo");
                params.put("status", "show_video_aborted");
                BL_Events.sendRuntimeEvent("AdmobEvent", params);
            }
            give_reward = false;
        }

        /**
         * A failed load is reported with status noads, and the error text goes in the info field.
         */
        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("provider", "admob");
            params.put("type", "rewardedVideo");
            params.put("status", "noads");
            params.put("info", getErrorReason(errorCode));
            BL_Events.sendRuntimeEvent("AdmobEvent", params);
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("provider", "admob");
            params.put("type", "rewardedVideo");
            params.put("status", "loaded");
            BL_Events.sendRuntimeEvent("AdmobEvent", params);
        }

        @Override
        public void onRewardedVideoAdOpened() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("provider", "admob");
            params.put("type", "rewardedVideo");
            params.put("status", "displayed");
            BL_Events.sendRuntimeEvent("AdmobEvent", params);
        }

        /**
         * The flag is set before the event is sent, so the close that follows sees the reward and
         * suppresses the abort event.
         */
        @Override
        public void onRewarded(RewardItem reward) {
            give_reward = true;
            Map<String, String> params = new HashMap<String, String>();
            params.put("provider", "admob");
            params.put("type", "rewardedVideo");
            params.put("status", "show_video_finished");
            BL_Events.sendRuntimeEvent("AdmobEvent", params);

        }

        @Override
        public void onRewardedVideoStarted() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("provider", "admob");
            params.put("type", "rewardedVideo");
            params.put("status", "show_video_started");
            BL_Events.sendRuntimeEvent("AdmobEvent", params);
        }
    }
    /**
     * Lua function that delivers the rewarded video's loaded state to a callback, not as a return
     * value. Argument 1 must be a function; otherwise checkType throws, the catch returns 0, and
     * the callback is never called. With no activity it returns false straight away and again
     * never calls the callback.
     */
    private class is_video_loaded implements NamedJavaFunction {
        @Override
        public String getName() {
            return "is_video_loaded";
        }
        @Override
        public int invoke(LuaState L) {
            print_debug("is_video_loaded");
            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
                return 1;
            }
            final CoronaRuntimeTaskDispatcher dispatcher;
            final int luaFunctionReferenceKey;
            try{
                L.checkType(1, LuaType.FUNCTION);
                L.pushValue(1);// function
                // ref pops the copy pushed just above and keeps the function alive in the registry
                // until the task below runs.
                luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
                // The dispatcher is bound to this Lua state, so the later task runs back on the
                // Corona runtime thread, where calling Lua is allowed.
                dispatcher = new CoronaRuntimeTaskDispatcher(L);

            }catch(Exception ex) {
                ex.printStackTrace();
                return 0;
            }

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    boolean loaded = false;
                    // isLoaded is read on the UI thread; a null video counts as not loaded.
                    if(rewarded_video != null) loaded = rewarded_video.isLoaded();

                    if (dispatcher != null)
                    {
                        final boolean loaded_flag = loaded;
                        CoronaRuntimeTask task = new CoronaRuntimeTask()
                        {
                            @Override
                            public void executeUsing(CoronaRuntime runtime)
                            {
                                try
                                {
                                    LuaState L = runtime.getLuaState();
                                    L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
                                    // The reference is released right after the fetch, so each
                                    // callback is called at most once and the registry slot is
                                    // freed even if the call throws.
                                    L.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
                                    L.pushBoolean(loaded_flag);
                                    // One argument, the boolean, is passed in, and any results
                                    // from the callback are thrown away.
                                    L.call(1, 0);
                                }
                                catch(Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        };
                        dispatcher.send(task);
                    }
                }
            });
            // Nothing is returned to Lua here; the answer arrives only through the callback.
            return 0;
        }
    }
    /**
     * Returns true once the show request is posted, not when a video actually plays. If nothing is
     * loaded on the UI thread, nothing is shown and no event is sent.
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
            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
                return 1;
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (rewarded_video != null && rewarded_video.isLoaded()){
                        rewarded_video.show();
                    }
                }
            });
            L.pushBoolean(true);
            return 1;
        }
    }
    /**
     * Arguments are the ad unit id (default ""), then three flags defaulting to false: test_mode,
     * child_directed and dff. Each call fetches the SDK's rewarded instance and attaches a fresh
     * listener before any load, so the callbacks of this load reach MyRewardedListener.
     */
    private class load_video implements NamedJavaFunction {
        @Override
        public String getName() {
            return "load_video";
        }
        @Override
        public int invoke(LuaState L) {
            print_debug("load_video");
            final String admob_id = L.checkString(1,"");
            final boolean test_mode = L.checkBoolean(2, false);
            final boolean child_directed = L.checkBoolean(3, false);
            final boolean dff = L.checkBoolean(4, false);
            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
                return 1;
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    rewarded_video = MobileAds.getRewardedVideoAdInstance(activity);
                    MyRewardedListener rewarded_listener = new MyRewardedListener();
                    rewarded_video.setRewardedVideoAdListener(rewarded_listener);

                    // When a video is already loaded, no new request is made, and a loaded event
                    // is sent by hand so Lua sees the same status as after a fresh load.
                    if (!rewarded_video.isLoaded()) {
                        AdRequest.Builder adRequestBuilder = newRequest(test_mode,child_directed,dff);
                        rewarded_video.loadAd(admob_id, adRequestBuilder.build());
                    }else{
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("provider", "admob");
                        params.put("type", "rewardedVideo");
                        params.put("status", "loaded");
                        BL_Events.sendRuntimeEvent("AdmobEvent", params);
                    }
                }
            });
            // true means only that the work was posted; the load result comes later as an event.
            L.pushBoolean(true);
            return 1;
        }
    }

    /**
     * Turns banner callbacks into AdmobEvents with type banner, and applies banner_visibility once
     * an ad arrives.
     */
    private class BannerListener extends AdListener{
        private String getErrorReason(int errorCode){
            String errorReason = "";
            switch(errorCode){
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    errorReason = "Internal error";
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    errorReason = "Invalid request";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    errorReason = "Network Error";
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    errorReason = "No fill";
                    break;
            }
            return errorReason;
        }
        /**
         * After the loaded event, the view is hidden and then shown again only if
         * banner_visibility is still true. So hide_banner called while the load was in flight
         * leaves the banner GONE.
         */
        @Override
        public void onAdLoaded(){
            Map<String, String> params = new HashMap<String, String>();
            params.put("provider", "admob");
            params.put("type", "banner");
            params.put("status", "loaded");
            BL_Events.sendRuntimeEvent("AdmobEvent", params);
            //hide on load
            if(adView != null){
                adView.setVisibility(View.GONE);
                if (banner_visibility) adView.setVisibility(View.VISIBLE);
            }
        }
        @Override
        public void onAdFailedToLoad(int errorCode){
            Map<String, String> params = new HashMap<String, String>();
            params.put("provider", "admob");
            params.put("type", "banner");
            params.put("status", "noads");
            params.put("info", getErrorReason(errorCode));
            BL_Events.sendRuntimeEvent("AdmobEvent", params);

        }
        @Override
        public void onAdOpened(){
            Map<String, String> params = new HashMap<String, String>();
            params.put("provider", "admob");
            params.put("type", "banner");
            params.put("status", "opened");
            BL_Events.sendRuntimeEvent("AdmobEvent", params);
        }
        @Override
        public void onAdClosed(){
            Map<String, String> params = new HashMap<String, String>();
            params.put("provider", "admob");
            params.put("type", "banner");
            params.put("status", "closed");
            BL_Events.sendRuntimeEvent("AdmobEvent", params);
        }
        /**
         * Leaving the app through the banner is reported with the status clicked.
         */
        @Override
        public void onAdLeftApplication(){
            Map<String, String> params = new HashMap<String, String>();
            params.put("provider", "admob");
            params.put("type", "banner");
            params.put("status", "clicked");
            BL_Events.sendRuntimeEvent("AdmobEvent", params);
        }
    }
    /**
     * Sets the remembered visibility to false and hides any existing banner, both on the UI
     * thread. The flag persists, so a banner that loads later stays hidden until show_banner or
     * load_banner sets it back.
     */
    private class hide_banner implements NamedJavaFunction {
        @Override
        public String getName() { return "hide_banner"; }
        @Override
        public int invoke(LuaState L) {
            print_debug("hide_banner");
            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
                return 1;
            }

            // Lua gets true even when no banner exists yet, because only the flag changes in that
            // case.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    banner_visibility = false;
                    if(adView != null){
                        adView.setVisibility(View.GONE);
                    }
                }
            });
            L.pushBoolean(true);
            return 1;
        }
    }
    /**
     * Sets the remembered visibility to true and shows any existing banner, again on the UI
     * thread, so the two stay in step.
     */
    private class show_banner implements NamedJavaFunction {
        @Override
        public String getName() { return "show_banner"; }
        @Override
        public int invoke(LuaState L) {
            print_debug("show_banner");
            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
                return 1;
            }

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    banner_visibility = true;
                    if(adView != null){
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            });
            L.pushBoolean(true);
            return 1;
        }
    }
    /**
     * Arguments 1 to 4 match load_video. Argument 5 is the position: only "bottom" pins the banner
     * to the bottom, and any other string, including the default "top", places it at the top.
     */
    private class load_banner implements NamedJavaFunction {
        @Override
        public String getName() {
            return "load_banner";
        }
        @Override
        public int invoke(LuaState L) {
            print_debug("load_banner");
            final String admob_id = L.checkString(1,"");
            final boolean test_mode = L.checkBoolean(2, false);
            final boolean child_directed = L.checkBoolean(3, false);
            final boolean dff = L.checkBoolean(4, false);
            final String banner_position = L.checkString(5,"top");
            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
                return 1;
            }

            // run on main thread
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // The flag is set to true on every call, so load_banner also undoes an earlier
                    // hide_banner.
                    banner_visibility = true;
                    // When a banner already exists, it is only made visible; the new ad unit id,
                    // position and flags are not applied, and no new request is made.
                    if(adView != null){
                        adView.setVisibility(View.VISIBLE);
                    }else{
                        adView = new AdView(activity);
                        // The size and unit id are set before loadAd, because the request goes out
                        // with whatever the view holds at that moment.
                        adView.setAdSize(AdSize.SMART_BANNER);
                        adView.setAdUnitId(admob_id);

                        // Add the AdView to the Corona view.
                        FrameLayout layout = activity.getOverlayView();
                        FrameLayout.LayoutParams adsParams;
                        if(banner_position.equals("bottom")) adsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER);
                        else adsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER);
                        layout.addView(adView, adsParams);

                        AdRequest.Builder adRequestBuilder = newRequest(test_mode,child_directed,dff);
                        adView.loadAd(adRequestBuilder.build());

                        BannerListener listener = new BannerListener();
                        adView.setAdListener(listener);
                    }

                }
            });
            L.pushBoolean(true);
            return 1;
        }
    }
    /**
     * Turns interstitial callbacks into AdmobEvents with type interstitial, and clears loading_ad
     * once a load ends in either success or failure.
     */
    private class InterstitialListener extends AdListener{
        private String getErrorReason(int errorCode){
            String errorReason = "";
            switch(errorCode){
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    errorReason = "Internal error";
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    errorReason = "Invalid request";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    errorReason = "Network Error";
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    errorReason = "No fill";
                    break;
            }
            return errorReason;
        }
        @Override
        public void onAdLoaded(){
            Map<String, String> params = new HashMap<String, String>();
            params.put("provider", "admob");
            params.put("type", "interstitial");
            params.put("status", "loaded");
            BL_Events.sendRuntimeEvent("AdmobEvent", params);
            // Cleared after the event is sent, so loading_ad stays true until Lua has been told.
            loading_ad=false;
        }
        @Override
        public void onAdFailedToLoad(int errorCode){
            Map<String, String> params = new HashMap<String, String>();
            params.put("provider", "admob");
            params.put("type", "interstitial");
            params.put("status", "noads");
            params.put("info",getErrorReason(errorCode));
            BL_Events.sendRuntimeEvent("AdmobEvent", params);
            loading_ad=false;
        }
        @Override
        public void onAdOpened(){
            Map<String, String> params = new HashMap<String, String>();
            params.put("provider", "admob");
            params.put("type", "interstitial");
            params.put("status", "opened");
            BL_Events.sendRuntimeEvent("AdmobEvent", params);
        }
        @Override
        public void onAdClosed(){
            Map<String, String> params = new HashMap<String, String>();
            params.put("provider", "admob");
            params.put("type", "interstitial");
            params.put("status", "closed");
            BL_Events.sendRuntimeEvent("AdmobEvent", params);
        }
        @Override
        public void onAdLeftApplication(){
            Map<String, String> params = new HashMap<String, String>();
            params.put("provider", "admob");
            params.put("type", "interstitial");
            params.put("status", "clicked");
            BL_Events.sendRuntimeEvent("AdmobEvent", params);
        }
    }
    /**
     * Works like is_video_loaded but for the interstitial: the callback in argument 1 is kept in
     * the registry, isLoaded is read on the UI thread, and the answer goes back through the
     * dispatcher as one boolean.
     */
    private class is_interstitial_loaded implements NamedJavaFunction {
        @Override
        public String getName() {
            return "is_interstitial_loaded";
        }
        @Override
        public int invoke(LuaState L) {
            print_debug("is_interstitial_loaded");
            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
                return 1;
            }
            final CoronaRuntimeTaskDispatcher dispatcher;
            final int luaFunctionReferenceKey;
            try{
                L.checkType(1, LuaType.FUNCTION);
                L.pushValue(1);// function
                luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
                dispatcher = new CoronaRuntimeTaskDispatcher(L);

            }catch(Exception ex) {
                ex.printStackTrace();
                return 0;
            }

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    boolean loaded = false;
                    // A null interstitial, before any load_interstitial call, counts as not
                    // loaded.
                    if(interstitial != null) loaded = interstitial.isLoaded();

                    if (dispatcher != null)
                    {
                        final boolean loaded_flag = loaded;
                        CoronaRuntimeTask task = new CoronaRuntimeTask()
                        {
                            @Override
                            public void executeUsing(CoronaRuntime runtime)
                            {
                                try
                                {
                                    LuaState L = runtime.getLuaState();
                                    L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
                                    // Released right after the fetch so the callback runs at most
                                    // once.
                                    L.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
                                    L.pushBoolean(loaded_flag);
                                    L.call(1, 0);
                                }
                                catch(Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        };
                        dispatcher.send(task);
                    }
                }
            });
            // The result reaches Lua only through the callback, never as a return value.
            return 0;
        }
    }
    /**
     * Shows the interstitial on the UI thread only when it exists and reports loaded. Lua gets
     * true once the request is posted, even if nothing is shown.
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
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if(interstitial != null && interstitial.isLoaded()) {interstitial.show(); }
                }
            });
            L.pushBoolean(true);
            return 1;
        }
    }
    /**
     * Arguments match load_video. Each call builds a new InterstitialAd that replaces the field,
     * so an earlier ad that was loaded but not yet shown is dropped.
     */
    private class load_interstitial implements NamedJavaFunction {
        @Override
        public String getName() {
            return "load_interstitial";
        }
        @Override
        public int invoke(LuaState L) {
            print_debug("load_interstitial");
            final String admob_id = L.checkString(1,"");
            final boolean test_mode = L.checkBoolean(2, false);
            final boolean child_directed = L.checkBoolean(3, false);
            final boolean dff = L.checkBoolean(4, false);
            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
                return 1;
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    interstitial = new InterstitialAd(activity);
                    interstitial.setAdUnitId(admob_id);
                    InterstitialListener listener = new InterstitialListener();
                    // The listener is attached before loadAd, so the loaded or failed callback for
                    // this request reaches InterstitialListener.
                    interstitial.setAdListener(listener);
                    AdRequest.Builder adRequestBuilder = newRequest(test_mode,child_directed,dff);
                    interstitial.loadAd(adRequestBuilder.build());

                    // Set after the request is issued; InterstitialListener clears it when the
                    // load ends.
                    loading_ad=true;
                }
            });
            L.pushBoolean(true);
            return 1;
        }
    }
    /**
     * Lua function that does no setup and always returns true to Lua.
     */
    private class init implements NamedJavaFunction {
        @Override
        public String getName() {
            return "init";
        }
        @Override
        public int invoke(LuaState L) {
            print_debug("init");
            L.pushBoolean(true);
            return 1;
        }
    }

}
