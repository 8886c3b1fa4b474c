package plugin.cydenia.lib_ads.mobvista;

import android.content.Context;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.cydenia.utils.BL_Events;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.InterstitialListener;
import com.mobvista.msdk.out.MVInterstitialHandler;
import com.mobvista.msdk.out.MVRewardVideoHandler;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.mobvista.msdk.out.RewardVideoListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point loaded by require(). It registers the Lua functions and also receives runtime
 * lifecycle events. Each handler field holds at most one handler per ad type for the life of this
 * instance.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

private static final String PLUGIN_VERSION = "plugin.cydenia.lib_ads.mobvista 1.03";
private static final String TAG = "plugin.mobvista 1.03";


/**
 * Off by default. Only SetDebugMode turns it on.
 */
private boolean debug_mode = false;

private void print_debug(String msg)
{
    if (debug_mode)
    {
        System.out.println(TAG + ": " + msg);
    }
}


@SuppressWarnings("WeakerAccess")
public LuaLoader() {
    // Set up this plugin to listen for Corona runtime events to be received by this plugin.
    CoronaEnvironment.addRuntimeListener(this);
}

/**
 * Called when this plugin is being loaded via the Lua require() function.
 * <p>
 * Note that this method will be called every time a new CoronaActivity has been launched.
 * This means that you'll need to re-initialize this plugin here.
 * <p>
 * Warning! This method is not called on the main thread.
 *
 * @param L Reference to the Lua state that the require() function was called from.
 * @return Returns the number of values that the require() function will return.
 * <p>
 * Expected to return 1, the library that the require() function is loading.
 */
@Override
public int invoke(LuaState L) {

    // Register this plugin into Lua with the following functions.
    NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
            new init(),
            new show_interstitial(),
            new load_interstitial(),
            new load_skippable_video(),
            new show_skippable_video(),
            new load_video(),
            new show_video(),
            new is_video_loaded(),
            new is_skippable_video_loaded(),
            new SetDebugMode(),
    };
    // Argument 1 of require() is the module name. register() builds a table under that name and
    // leaves it on the stack, where the return of 1 hands it back to Lua.
    String libName = L.toString(1);
    L.register(libName, luaFunctions);

    // Returning 1 indicates that the Lua require() function will return the above Lua library.
    return 1;
}

/**
 * Called after the Corona runtime has been created and just before executing the "main.lua" file.
 * <p>
 * Warning! This method is not called on the main thread.
 *
 * @param runtime Reference to the CoronaRuntime object that has just been loaded/initialized.
 *                Provides a LuaState object that allows the application to extend the Lua API.
 */
@Override
public void onLoaded(CoronaRuntime runtime) {
    // Note that this method will not be called the first time a Corona activity has been launched.
    // This is because this listener cannot be added to the CoronaEnvironment until after
    // this plugin has been required-in by Lua, which occurs after the onLoaded() event.
    // However, this method will be called when a 2nd Corona activity has been created.
    print_debug("onLoaded");
}

/**
 * Called just after the Corona runtime has executed the "main.lua" file.
 * <p>
 * Warning! This method is not called on the main thread.
 *
 * @param runtime Reference to the CoronaRuntime object that has just been started.
 */
@Override
public void onStarted(CoronaRuntime runtime) {
    print_debug("onStarted");
}

/**
 * Called just after the Corona runtime has been suspended which pauses all rendering, audio, timers,
 * and other Corona related operations. This can happen when another Android activity (ie: window) has
 * been displayed, when the screen has been powered off, or when the screen lock is shown.
 * <p>
 * Warning! This method is not called on the main thread.
 *
 * @param runtime Reference to the CoronaRuntime object that has just been suspended.
 */
@Override
public void onSuspended(CoronaRuntime runtime) {
    print_debug("onSuspended");
}

/**
 * Called just after the Corona runtime has been resumed after a suspend.
 * <p>
 * Warning! This method is not called on the main thread.
 *
 * @param runtime Reference to the CoronaRuntime object that has just been resumed.
 */
@Override
public void onResumed(CoronaRuntime runtime) {
    print_debug("onResumed");
}

/**
 * Called just before the Corona runtime terminates.
 * <p>
 * This happens when the Corona activity is being destroyed which happens when the user presses the Back button
 * on the activity, when the native.requestExit() method is called in Lua, or when the activity's finish()
 * method is called. This does not mean that the application is exiting.
 * <p>
 * Warning! This method is not called on the main thread.
 *
 * @param runtime Reference to the CoronaRuntime object that is being terminated.
 */
@Override
public void onExiting(CoronaRuntime runtime) {
    print_debug("onExiting");
    CoronaLua.deleteRef(runtime.getLuaState(), fListener);
    // Reset to REFNIL so the field again marks that no reference is held.
    fListener = CoronaLua.REFNIL;
}


/**
 * REFNIL means no Lua reference is held.
 */
private int fListener = CoronaLua.REFNIL;


private class SetDebugMode implements NamedJavaFunction
{

    @Override
    public String getName() {
        return "SetDebugMode";
    }

    @Override
    public int invoke(LuaState L)
    {
        // checkBoolean raises a Lua error when argument 1 is not a boolean. The flag gates every
        // print_debug call on this instance.
        debug_mode = L.checkBoolean(1);
        return 0;
    }
}



/**
 * Forwards skippable video callbacks to Lua as "MobvistaEvent", with provider, type and status
 * keys, plus info on show failure. Load failures report noads without the error message, and
 * reward name and amount are only logged.
 */
private class skippableVideoListener implements RewardVideoListener
{
    @Override
    public void onVideoLoadSuccess(String unitId) {
        print_debug("skippable onVideoLoadSuccess");
        Map<String, String> coronaEvent = new HashMap<>();
        coronaEvent.put("provider", "mobvista");
        // Skippable video events use type "interstitial", the same type as MVInterstitialHandler
        // events. Lua cannot tell the two sources apart from the event alone.
        coronaEvent.put("type", "interstitial");
        coronaEvent.put("status", "loaded");
        BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
    }

    @Override
    public void onVideoLoadFail(String errorMsg) {
        print_debug("skippable onVideoLoadFail");
        Map<String, String> coronaEvent = new HashMap<>();
        coronaEvent.put("provider", "mobvista");
        coronaEvent.put("type", "interstitial");
        coronaEvent.put("status", "noads");
        BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
    }

    @Override
    public void onShowFail(String errorMsg) {
        print_debug("skippable onShowFail: " + errorMsg);
        Map<String, String> coronaEvent = new HashMap<>();
        coronaEvent.put("provider", "mobvista");
        coronaEvent.put("type", "interstitial");
        coronaEvent.put("status", "show_video_error");
        coronaEvent.put("info", errorMsg);
        BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
    }

    @Override
    public void onAdShow() {
        print_debug("skippable onAdShow");
        Map<String, String> coronaEvent = new HashMap<>();
        coronaEvent.put("provider", "mobvista");
        coronaEvent.put("type", "interstitial");
        coronaEvent.put("status", "opened");
        BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
    }

    @Override
    public void onAdClose(boolean isCompleteView, String rewardName, float rewardAmount) {
        print_debug("skippable onAdClose");
        print_debug("reward info: "+"RewardName: "+rewardName+" RewardAmout: "+rewardAmount);
        Map<String, String> coronaEvent = new HashMap<>();
        coronaEvent.put("provider", "mobvista");
        coronaEvent.put("type", "interstitial");
        coronaEvent.put("status", "closed");
        BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
    }

    @Override
    public void onVideoAdClicked(String unitId) {
        print_debug("skippable onVideoAdClicked");
        Map<String, String> coronaEvent = new HashMap<>();
        coronaEvent.put("provider", "mobvista");
        coronaEvent.put("type", "interstitial");
        coronaEvent.put("status", "clicked");
        BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
    }
}



private class is_skippable_video_loaded implements NamedJavaFunction
{
    @Override
    public String getName() {
        return "is_skippable_video_loaded";
    }

    @Override
    public int invoke(LuaState L)
    {

        print_debug("is_skippable_video_loaded");


        // Without an activity Lua gets false. Otherwise the answer is true only when a handler
        // exists and reports ready.
        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            print_debug("No activity");
            L.pushBoolean(false);
        }else{
            boolean result_boolean = false;
            if (skippable_video != null)
            {
                result_boolean =  skippable_video.isReady();
            }


            // Return an answer to the Lua script.
            L.pushBoolean(result_boolean);
        }

        return 1;
    }
}

private MVRewardVideoHandler skippable_video;

// [Lua] mobvista.show_skippable_video()
private class show_skippable_video implements NamedJavaFunction
{
    @Override
    public String getName() {
        return "show_skippable_video";
    }

    @Override
    public int invoke(LuaState L)
    {

        // A missing argument gives an empty reward id, which is passed to show() unchanged.
        final String reward_id = L.checkString(1,"");


        print_debug("show_skippable_video reward_id: "+reward_id);

        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            print_debug("No activity");
            L.pushBoolean(false);
        }else{

            // The show runs later on the UI thread, so true only means the request was queued. The
            // result reaches Lua as a MobvistaEvent, or not at all when the video is not ready.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try
                    {

                        // When the handler is not ready, nothing is shown and no event is sent.
                        // Any exception here, including one from a handler that was never created,
                        // is printed and not passed to Lua.
                        if (skippable_video.isReady())
                        {
                            skippable_video.show(reward_id);
                        }


                    }catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }

                }
            });

            // Return an answer to the Lua script.
            L.pushBoolean(true);
        }

        return 1;
    }
}

// [Lua] mobvista.load_skippable_video()
private class load_skippable_video implements NamedJavaFunction
{
    @Override
    public String getName() {
        return "load_skippable_video";
    }

    @Override
    public int invoke(LuaState L)
    {

        // Only the first call uses this unit id. Once skippable_video exists it is reused, so
        // later calls with a different id still load the first unit.
        final String ad_unit_id = L.checkString(1,"");


        print_debug("load_skippable_video ad_unit_id: "+ad_unit_id);



        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            print_debug("No activity");
            L.pushBoolean(false);
        }else{

            // Runs on the UI thread. The true pushed below only means the load was queued, and the
            // outcome arrives as a loaded or noads event.
            activity.runOnUiThread(new Runnable() {
                public void run() {

                    if (skippable_video == null)
                    {
                        print_debug("create MVRewardVideoHandler skippable");
                        skippable_video = new MVRewardVideoHandler(activity, ad_unit_id);
                        skippable_video.setRewardVideoListener(new skippableVideoListener());
                    }else {
                        print_debug("existing MVRewardVideoHandler skippable");
                    }

                    skippable_video.load();

                }
            });

            L.pushBoolean(true);

        }

        return 1;
    }
}











/**
 * Forwards rewarded video callbacks to Lua as "MobvistaEvent" with type "rewardedVideo". As with
 * skippable video, load failures report noads without the error message.
 */
private class rewardedVideoListener implements RewardVideoListener{

    @Override
    public void onVideoLoadSuccess(String unitId) {
        print_debug("rewarded onVideoLoadSuccess");
        Map<String, String> coronaEvent = new HashMap<>();
        coronaEvent.put("provider", "mobvista");
        coronaEvent.put("type", "rewardedVideo");
        coronaEvent.put("status", "loaded");
        BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
    }

    @Override
    public void onVideoLoadFail(String errorMsg) {
        print_debug("rewarded onVideoLoadFail");
        Map<String, String> coronaEvent = new HashMap<>();
        coronaEvent.put("provider", "mobvista");
        coronaEvent.put("type", "rewardedVideo");
        coronaEvent.put("status", "noads");
        BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
    }

    @Override
    public void onShowFail(String errorMsg) {
        print_debug("rewarded onShowFail: " + errorMsg);
        Map<String, String> coronaEvent = new HashMap<>();
        coronaEvent.put("provider", "mobvista");
        coronaEvent.put("type", "rewardedVideo");
        coronaEvent.put("status", "show_video_error");
        coronaEvent.put("info", errorMsg);
        BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
    }

    @Override
    public void onAdShow() {
        print_debug("rewarded onAdShow");
        Map<String, String> coronaEvent = new HashMap<>();
        coronaEvent.put("provider", "mobvista");
        coronaEvent.put("type", "rewardedVideo");
        // The start of a rewarded video is reported as show_video_started, unlike the opened
        // status used by skippable video and interstitials.
        coronaEvent.put("status", "show_video_started");
        BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
    }

    @Override
    public void onAdClose(boolean isCompleteView, String rewardName, float rewardAmount) {
        print_debug("rewarded onAdClose");
        print_debug("reward info: "+"RewardName: "+rewardName+" RewardAmout: "+rewardAmount);
        Map<String, String> coronaEvent = new HashMap<>();
        coronaEvent.put("provider", "mobvista");
        coronaEvent.put("type", "rewardedVideo");
        // A completed view maps to show_video_finished and any other close to show_video_aborted.
        // rewardName and rewardAmount are not sent to Lua.
        if (isCompleteView)
        {
            coronaEvent.put("status", "show_video_finished");
        }else{
            coronaEvent.put("status", "show_video_aborted");
        }

        BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
    }

    @Override
    public void onVideoAdClicked(String unitId) {
        print_debug("rewarded onVideoAdClicked");
        Map<String, String> coronaEvent = new HashMap<>();
        coronaEvent.put("provider", "mobvista");
        coronaEvent.put("type", "rewardedVideo");
        coronaEvent.put("status", "clicked");
        BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
    }
}


// [Lua] mobvista.is_video_loaded()
private class is_video_loaded implements NamedJavaFunction
{
    @Override
    public String getName() {
        return "is_video_loaded";
    }

    @Override
    public int invoke(LuaState L)
    {

        print_debug("is_video_loaded");


        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            print_debug("No activity");
            L.pushBoolean(false);
        }else{
            boolean result_boolean = false;
            // load_video assigns rewarded_video on the UI thread. A call made right after
            // load_video can still find it null and report false.
            if (rewarded_video != null)
            {
                result_boolean =  rewarded_video.isReady();
            }


            // Return an answer to the Lua script.
            L.pushBoolean(result_boolean);
        }

        return 1;
    }
}

private MVRewardVideoHandler rewarded_video;

// [Lua] mobvista.show_video()
private class show_video implements NamedJavaFunction
{
    @Override
    public String getName() {
        return "show_video";
    }

    @Override
    public int invoke(LuaState L)
    {

        final String reward_id = L.checkString(1,"");


        print_debug("show_video reward_id: "+reward_id);

        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            print_debug("No activity");
            L.pushBoolean(false);
        }else{

            // As in show_skippable_video, the true pushed below only means the show was queued.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try
                    {

                        if (rewarded_video.isReady())
                        {
                            rewarded_video.show(reward_id);
                        }


                    }catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }

                }
            });

            // Return an answer to the Lua script.
            L.pushBoolean(true);
        }

        return 1;
    }
}

// [Lua] mobvista.load_video()
private class load_video implements NamedJavaFunction
{
    @Override
    public String getName() {
        return "load_video";
    }

    @Override
    public int invoke(LuaState L)
    {

        // Only the first call uses this id, when rewarded_video is created. Later ids are ignored.
        final String ad_unit_id = L.checkString(1,"");


        print_debug("load_video ad_unit_id: "+ad_unit_id);



        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            print_debug("No activity");
            L.pushBoolean(false);
        }else{

            // Runs on the UI thread. The true pushed below only means the load was queued, and the
            // outcome arrives as a loaded or noads event.
            activity.runOnUiThread(new Runnable() {
                public void run() {

                    if (rewarded_video == null)
                    {
                        print_debug("create MVRewardVideoHandler");
                        rewarded_video = new MVRewardVideoHandler(activity, ad_unit_id);
                        rewarded_video.setRewardVideoListener(new rewardedVideoListener());
                    }else {
                        print_debug("existing MVRewardVideoHandler");
                    }
                    rewarded_video.load();

                }
            });

            L.pushBoolean(true);

        }

        return 1;
    }
}







private MVInterstitialHandler interstitial;

/**
 * Forwards interstitial callbacks to Lua. errorMsg is sent as info only on show failure, and load
 * failure reports noads without it.
 */
private class interstitialListener implements InterstitialListener
{
    @Override
    public void onInterstitialShowSuccess() {
        print_debug("onInterstitialShowSuccess");
        Map<String, String> coronaEvent = new HashMap<>();
        coronaEvent.put("provider", "mobvista");
        coronaEvent.put("type", "interstitial");
        coronaEvent.put("status", "opened");
        BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
    }

    @Override
    public void onInterstitialShowFail(String errorMsg) {
        print_debug("onInterstitialShowFail errorMsg: "+errorMsg);
        Map<String, String> coronaEvent = new HashMap<>();
        coronaEvent.put("provider", "mobvista");
        coronaEvent.put("type", "interstitial");
        // Interstitial show failures use show_error, not the show_video_error status of the video
        // listeners.
        coronaEvent.put("status", "show_error");
        coronaEvent.put("info", errorMsg);
        BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
    }

    @Override
    public void onInterstitialLoadSuccess() {
        print_debug("onInterstitialLoadSuccess");
        Map<String, String> coronaEvent = new HashMap<>();
        coronaEvent.put("provider", "mobvista");
        coronaEvent.put("type", "interstitial");
        coronaEvent.put("status", "loaded");
        BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
    }

    @Override
    public void onInterstitialLoadFail(String errorMsg) {
        print_debug("onInterstitialLoadFail errorMsg: "+errorMsg);
        Map<String, String> coronaEvent = new HashMap<>();
        coronaEvent.put("provider", "mobvista");
        coronaEvent.put("type", "interstitial");
        coronaEvent.put("status", "noads");
        BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
    }

    @Override
    public void onInterstitialClosed() {
        print_debug("onInterstitialClosed");
        Map<String, String> coronaEvent = new HashMap<>();
        coronaEvent.put("provider", "mobvista");
        coronaEvent.put("type", "interstitial");
        coronaEvent.put("status", "closed");
        BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
    }

    @Override
    public void onInterstitialAdClick() {

        print_debug("onInterstitialAdClick");
        Map<String, String> coronaEvent = new HashMap<>();
        coronaEvent.put("provider", "mobvista");
        coronaEvent.put("type", "interstitial");
        coronaEvent.put("status", "clicked");
        BL_Events.sendRuntimeEvent("MobvistaEvent", coronaEvent);
    }
}

// [Lua] mobvista.show_interstitial()
private class show_interstitial implements NamedJavaFunction
{
    @Override
    public String getName() {
        return "show_interstitial";
    }

    @Override
    public int invoke(LuaState L)
    {

        print_debug("show_interstitial");


        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            print_debug("No activity");
            L.pushBoolean(false);
        }else{

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Calling show before load_interstitial has created the handler does nothing
                    // and sends no event.
                    if (interstitial != null)
                    {
                        interstitial.show();
                    }


                }
            });

            // Return an answer to the Lua script.
            L.pushBoolean(true);
        }

        return 1;
    }
}

// [Lua] mobvista.load_interstitial()
private class load_interstitial implements NamedJavaFunction
{
    @Override
    public String getName() {
        return "load_interstitial";
    }

    @Override
    public int invoke(LuaState L)
    {

        final String ad_unit_id = L.checkString(1,"");


        print_debug("load_interstitial ad_unit_id: "+ad_unit_id);



        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            print_debug("No activity");
            L.pushBoolean(false);
        }else{

            activity.runOnUiThread(new Runnable() {
                public void run() {

                    // The preload map with the unit id is built only on the first call. Later
                    // calls preload the existing handler with its original unit id.
                    if (interstitial == null)
                    {
                        print_debug("create MVInterstitialHandler");
                        HashMap<String, Object> preloadMap = new HashMap<>();
                        // The unit id reaches the SDK only through the "unit_id" key of this map.
                        preloadMap.put("unit_id", ad_unit_id);
                        interstitial = new MVInterstitialHandler(activity, preloadMap);
                        interstitial.setInterstitialListener(new interstitialListener());
                    }else {
                        print_debug("existing MVInterstitialHandler");
                    }
                    // Preload runs on every call, even when the handler already exists.
                    interstitial.preload();

                }
            });

            L.pushBoolean(true);

        }

        return 1;
    }
}




// [Lua] mobvista.init()
private class init implements NamedJavaFunction
{
    @Override
    public String getName() {
        return "init";
    }

    @Override
    public int invoke(LuaState L)
    {

        // Missing arguments fall back to empty strings, and nothing stops init from going on with
        // them.
        final String app_id = L.checkString(1,"");
        final String api_key = L.checkString(2,"");


        // Only app_id is logged. api_key stays out of the debug output.
        print_debug("init app_id: "+app_id);


        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            print_debug("No activity");
            L.pushBoolean(false);
        }else{

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
                    // The SDK's configuration map gets the app's package name added under
                    // "applicationID" before init.
                    Map<String, String> map = sdk.getMVConfigurationMap(app_id, api_key);
                    Context ctx = CoronaEnvironment.getApplicationContext();
                    String pkg = ctx.getPackageName();
                    map.put("applicationID", pkg);
                    // init runs on the UI thread with the activity that was current when Lua
                    // called init.
                    sdk.init(map,activity);
                }
            });


            L.pushBoolean(true);
        }

        return 1;
    }
}


}
