/*
 * Connects a Lua runtime to the StartApp ad SDK for banners, interstitials and rewarded videos.
 * invoke registers eleven Lua functions under the library name it is given, and every one of them
 * works on the same instance fields: one Banner, one interstitial StartAppAd and one
 * rewarded-video StartAppAd. Each of these is created lazily by its load function and then reused.
 * Load and show calls return a boolean at once, while the real outcome arrives later: SDK listener
 * callbacks turn into "StartAppEvent" runtime events carrying provider, type, status and sometimes
 * info keys. Runtime lifecycle callbacks pause and resume the two StartAppAd objects on the UI
 * thread, and exit releases a Lua registry reference.
 */
package plugin.cydenia.lib_ads.startapp;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.cydenia.utils.BL_Events;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.VideoListener;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance serves as both the Lua module loader and the runtime lifecycle listener, so the ad
 * objects it owns are shared by every registered function and by the pause and resume handling.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
    private static final String TAG = "plugin.startapp 1.01";
    private static final String PLUGIN_VERSION = "plugin.cydenia.lib_ads.startapp 1.01";

    /**
     * Off by default and changed only through SetDebugMode; print_debug checks it before every log
     * line.
     */
    private boolean debug_mode = false;
	/**
	 * The visibility the Lua side last asked for, kept apart from the Banner itself because ad
	 * content can arrive after a hide request; bannerListener.onReceiveAd reads it to decide
	 * whether to show the banner again.
	 */
	private boolean banner_visibility = true;
	/**
	 * Lua registry reference that starts as REFNIL; onExiting deletes it and sets it back to
	 * REFNIL.
	 */
	private int fListener = CoronaLua.REFNIL;
    /**
     * Each of these three stays null until its load function first runs, and every function that
     * uses one checks it for null first.
     */
    private Banner banner;
    private StartAppAd interstitial;
	private StartAppAd rewarded_video;

    /**
     * Writes to standard output, prefixed with TAG, only while debug_mode is true.
     */
    private void print_debug(String msg) {
        if(debug_mode)
	    {
            System.out.println(TAG + ": " + msg);
	    }
    }

	public LuaLoader()
    {
        // Each constructed instance adds itself as a runtime listener, which is how the
        // onSuspended, onResumed and onExiting callbacks reach these ad objects.
        CoronaEnvironment.addRuntimeListener(this);
    }

	@Override
	public int invoke(LuaState L)
    {
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]
            {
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
                new SetDebugMode()
            };
		// Stack index 1 holds the module name passed to require. register builds a table of the
		// functions under that name and leaves it on the stack, and returning 1 hands that table
		// back to Lua.
		String libName = L.toString(1);
		L.register(libName, luaFunctions);
		return 1;
	}

	@Override
	public void onLoaded(CoronaRuntime runtime)
    {
        print_debug("onLoaded");
	}

	@Override
	public void onStarted(CoronaRuntime runtime)
    {
        print_debug("onStarted");
	}

	@Override
	public void onSuspended(CoronaRuntime runtime)
    {
        print_debug("onSuspended");
		// With no activity there is no UI thread to post to, so the ads are not paused and only a
		// debug line is written.
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if(activity == null)
        {
            print_debug("No activity");
		}
        else
		{
			// The pause calls run on the UI thread. Each ad object is paused only if its load
			// function has already created it.
			activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if(interstitial != null)
                    {
                        interstitial.onPause();
                    }
					if(rewarded_video != null)
					{
						rewarded_video.onPause();
					}
                }
            });
		}
	}

	@Override
	public void onResumed(CoronaRuntime runtime)
    {
        print_debug("onResumed");
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null)
		{
            print_debug("No activity");
		}
        else
		{
			// Mirrors onSuspended: both existing ad objects are resumed on the UI thread, and
			// nothing happens without an activity.
			activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if(interstitial != null)
                    {
                        interstitial.onResume();
                    }
					if(rewarded_video != null)
					{
						rewarded_video.onResume();
					}
                }
            });
		}
	}

	@Override
	public void onExiting(CoronaRuntime runtime)
    {
        print_debug("onExiting");
        // Setting the field back to REFNIL after deleting the reference leaves nothing stale if
        // exit is reported a second time.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        fListener = CoronaLua.REFNIL;
	}

	private class SetDebugMode implements NamedJavaFunction
    {

        @Override
        public String getName()
        {
            return "SetDebugMode";
        }

        @Override
        public int invoke(LuaState L)
        {
            // checkBoolean raises a Lua error when argument 1 is not a boolean. Only print_debug
            // calls made after this point see the new value.
            debug_mode = L.checkBoolean(1);
            return 0;
        }
    }

	/**
	 * Attached once, when rewarded_video is first created. It emits show_video_finished, the one
	 * event that marks a video as watched to the end, as distinct from "closed", which the display
	 * listener sends when the ad is hidden.
	 */
	private class rewardedVideoAdCompleteListener implements VideoListener
	{
		@Override
		public void onVideoCompleted()
		{
			print_debug("onVideoCompleted");
		
			Map<String, String> map = new HashMap<String, String>();
			map.put("provider", "startapp");
			map.put("type", "rewardedVideo");
			map.put("status", "show_video_finished");
			BL_Events.sendRuntimeEvent("StartAppEvent", map);
		}
	}

	/**
	 * A fresh instance is passed to every successful show_video call. It maps display callbacks to
	 * statuses: displayed gives show_video_started, hidden gives closed, clicked gives clicked,
	 * and not displayed gives show_video_error with info "adNotDisplayed".
	 */
	private class rewardedVideoAdDisplayListener implements AdDisplayListener
	{
		@Override
		public void adHidden(Ad ad)
		{
			print_debug("adHidden");

			Map<String, String> map = new HashMap<String, String>();
			map.put("provider", "startapp");
			map.put("type", "rewardedVideo");
			map.put("status", "closed");
			BL_Events.sendRuntimeEvent("StartAppEvent", map);
		}

		@Override
		public void adDisplayed(Ad ad)
		{
			print_debug("adDisplayed");

			Map<String, String> map = new HashMap<String, String>();
			map.put("provider", "startapp");
			map.put("type", "rewardedVideo");
			map.put("status", "show_video_started");
			BL_Events.sendRuntimeEvent("StartAppEvent", map);
		}

		@Override
		public void adClicked(Ad ad)
		{
			print_debug("adClicked");

			Map<String, String> map = new HashMap<String, String>();
			map.put("provider", "startapp");
			map.put("type", "rewardedVideo");
			map.put("status", "clicked");
			BL_Events.sendRuntimeEvent("StartAppEvent", map);
		}

		@Override
		public void adNotDisplayed(Ad ad)
		{
			print_debug("adNotDisplayed");

			Map<String, String> map = new HashMap<String, String>();
			map.put("provider", "startapp");
			map.put("type", "rewardedVideo");
			map.put("status", "show_video_error");
			map.put("info", "adNotDisplayed");
			BL_Events.sendRuntimeEvent("StartAppEvent", map);
		}
	}

	/**
	 * Receives the result of a rewarded-video loadAd: "loaded" on success, or "noads" with the
	 * SDK's error message in info.
	 */
	private class rewardedVideoAdListener implements AdEventListener
	{
		@Override
		public void onReceiveAd(Ad ad)
		{
			print_debug("onReceiveAd");

			Map<String, String> map = new HashMap<String, String>();
			map.put("provider", "startapp");
			map.put("type", "rewardedVideo");
			map.put("status", "loaded");
			BL_Events.sendRuntimeEvent("StartAppEvent", map);
		}

		@Override
		public void onFailedToReceiveAd(Ad ad)
		{
			print_debug("onFailedToReceiveAd");

			Map<String, String> map = new HashMap<String, String>();
			map.put("provider", "startapp");
			map.put("type", "rewardedVideo");
			map.put("status", "noads");
			map.put("info", ad.getErrorMessage());
			BL_Events.sendRuntimeEvent("StartAppEvent", map);
		}
	}

	private class is_video_loaded implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "is_video_loaded";
		}

		@Override
		public int invoke(LuaState L)
		{
			print_debug("is_video_loaded");
			
			boolean loaded = false;

			if(rewarded_video != null)
			{
				loaded = rewarded_video.isReady();
			}

			print_debug("loaded: " + loaded);
			L.pushBoolean(loaded);
			return 1;
		}
	}

	private class show_video implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "show_video";
		}

		@Override
		public int invoke(LuaState L)
		{
			print_debug("show_video");

			if(rewarded_video != null)
			{
				boolean rewarded_loaded = rewarded_video.isReady();
				print_debug("loaded: " + rewarded_loaded);
				// The SDK state is only logged and never influences the branch taken.
				print_debug("state: " + rewarded_video.getState());
				
				if(rewarded_loaded)
				{
					rewarded_video.showAd(new rewardedVideoAdDisplayListener());
				}
				
				L.pushBoolean(rewarded_loaded);
			}
			else
			{
				L.pushBoolean(false);
			}
			
			return 1;
		}
	}

	private class load_video implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "load_video";
		}

		@Override
		public int invoke(LuaState L)
		{
			print_debug("load_video");
			
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			
			if(activity == null)
			{
				print_debug("No activity");
				L.pushBoolean(false);
			}
			else
			{
				if(rewarded_video == null)
				{
					// Created directly on the calling thread rather than through runOnUiThread,
					// unlike the banner.
					rewarded_video = new StartAppAd(activity);
					// The video listener is set only at creation, so later loads and shows reuse
					// this same completion listener.
					rewarded_video.setVideoListener(new rewardedVideoAdCompleteListener());
				}
				
				// An ad that is already ready is not loaded again. A synthetic "loaded" event with
				// info "already_loaded" is sent instead, so Lua handles both paths with the same
				// listener code.
				if(rewarded_video.isReady())
				{
					Map<String, String> map = new HashMap<String, String>();
					map.put("provider", "startapp");
					map.put("type", "rewardedVideo");
					map.put("status", "loaded");
					map.put("info", "already_loaded");
					BL_Events.sendRuntimeEvent("StartAppEvent", map);
				}
				else
				{
					rewarded_video.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, new rewardedVideoAdListener());
				}

				L.pushBoolean(true);
			}

			return 1;
		}
	}

    /**
     * Display listener for interstitials. adDisplayed reports "opened", and adNotDisplayed reports
     * status "closed" with info "adNotDisplayed", unlike the rewarded-video listener, which uses
     * show_video_error for that case.
     */
    private class interstitialAdDisplayListener implements AdDisplayListener
    {

        @Override
        public void adHidden(Ad ad)
        {
            print_debug("adHidden");

            Map<String, String> map = new HashMap<String, String>();
            map.put("provider", "startapp");
            map.put("type", "interstitial");
            map.put("status", "closed");
            BL_Events.sendRuntimeEvent("StartAppEvent", map);
        }

        @Override
        public void adDisplayed(Ad ad)
        {
            print_debug("adDisplayed");

            Map<String, String> map = new HashMap<String, String>();
            map.put("provider", "startapp");
            map.put("type", "interstitial");
            map.put("status", "opened");
            BL_Events.sendRuntimeEvent("StartAppEvent", map);
        }

        @Override
        public void adClicked(Ad ad)
        {
            print_debug("adClicked");

            Map<String, String> map = new HashMap<String, String>();
            map.put("provider", "startapp");
            map.put("type", "interstitial");
            map.put("status", "clicked");
            BL_Events.sendRuntimeEvent("StartAppEvent", map);
        }

        @Override
        public void adNotDisplayed(Ad ad)
        {
            print_debug("adNotDisplayed");

            Map<String, String> map = new HashMap<String, String>();
            map.put("provider", "startapp");
            map.put("type", "interstitial");
            map.put("status", "closed");
            map.put("info", "adNotDisplayed");
            BL_Events.sendRuntimeEvent("StartAppEvent", map);
        }
    }

    /**
     * Load-result listener for interstitials, giving "loaded", or "noads" with the SDK error
     * message in info.
     */
    private class interstitialAdListener implements AdEventListener
    {

        @Override
        public void onReceiveAd(Ad ad)
        {
            print_debug("onReceiveAd");

            Map<String, String> map = new HashMap<String, String>();
            map.put("provider", "startapp");
            map.put("type", "interstitial");
            map.put("status", "loaded");
            BL_Events.sendRuntimeEvent("StartAppEvent", map);
        }

        @Override
        public void onFailedToReceiveAd(Ad ad)
        {
            print_debug("onFailedToReceiveAd");

            Map<String, String> map = new HashMap<String, String>();
            map.put("provider", "startapp");
            map.put("type", "interstitial");
            map.put("status", "noads");
            map.put("info", ad.getErrorMessage());
            BL_Events.sendRuntimeEvent("StartAppEvent", map);
        }
    }

    private class is_interstitial_loaded implements NamedJavaFunction
    {

        @Override
        public String getName()
        {
            return "is_interstitial_loaded";
        }

        @Override
        public int invoke(LuaState L)
        {
            print_debug("is_interstitial_loaded");
            boolean loaded = false;

            if(interstitial != null)
            {
                loaded = interstitial.isReady();
            }

            print_debug("loaded: " + loaded);
            L.pushBoolean(loaded);
            return 1;
        }
    }

    private class show_interstitial implements NamedJavaFunction
    {

        @Override
        public String getName()
        {
            return "show_interstitial";
        }

        @Override
        public int invoke(LuaState L)
        {
            print_debug("show_interstitial");

            if(interstitial != null)
            {
                boolean interstitial_loaded = interstitial.isReady();
                print_debug("loaded: " + interstitial_loaded);
                print_debug("state: " + interstitial.getState());

                if(interstitial_loaded)
                {
                    interstitial.showAd(new interstitialAdDisplayListener());
                }

                L.pushBoolean(interstitial_loaded);
            }
            else
            {
                L.pushBoolean(false);
            }

            return 1;
        }
    }

    private class load_interstitial implements NamedJavaFunction
    {

        @Override
        public String getName()
        {
            return "load_interstitial";
        }

        @Override
        public int invoke(LuaState L)
        {
            print_debug("load_interstitial");

            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

            if (activity == null)
            {
                print_debug("No activity");
                L.pushBoolean(false);
            }
            else
            {
                if (interstitial == null)
                {
                    interstitial = new StartAppAd(activity);
                }

                // As with video, a ready ad produces a synthetic "loaded" event with info
                // "already_loaded" instead of a second request.
                if (interstitial.isReady())
                {
                    print_debug("already loaded");
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("provider", "startapp");
                    map.put("type", "interstitial");
                    map.put("status", "loaded");
                    map.put("info", "already_loaded");
                    BL_Events.sendRuntimeEvent("StartAppEvent", map);
                }
                else
                {
                    print_debug("load new interstitial");
                    // AUTOMATIC mode lets the SDK pick the interstitial format. No video listener
                    // is attached here, so interstitials never emit show_video_finished.
                    interstitial.loadAd(StartAppAd.AdMode.AUTOMATIC, new interstitialAdListener());
                }

                L.pushBoolean(true);
            }

            return 1;
        }
    }

    /**
     * Listener for the single Banner created in load_banner. onReceiveAd runs whenever the banner
     * receives ad content and reports "loaded" before reapplying banner_visibility.
     */
    private class bannerListener implements BannerListener
    {

        @Override
        public void onReceiveAd(View ad)
        {
            print_debug("onReceiveAd");

            Map<String, String> map = new HashMap<String, String>();
            map.put("provider", "startapp");
            map.put("type", "banner");
            map.put("status", "loaded");
            BL_Events.sendRuntimeEvent("StartAppEvent", map);

            // This is the banner field, not the View argument. Reapplying the stored flag keeps a
            // banner hidden when hide_banner ran after load_banner but before the ad arrived.
            if (banner != null)
            {
                // hide first, then show again only if the banner is meant to be visible
                banner.hideBanner();

                if (banner_visibility)
                {
                    banner.showBanner();
                }
            }
        }

        @Override
        public void onFailedToReceiveAd(View banner)
        {
            print_debug("onFailedToReceiveAd");

            Map<String, String> map = new HashMap<String, String>();
            map.put("provider", "startapp");
            map.put("type", "banner");
            map.put("status", "noads");
            BL_Events.sendRuntimeEvent("StartAppEvent", map);
        }

        @Override
        public void onClick(View banner)
        {
            print_debug("onClick");

            Map<String, String> map = new HashMap<String, String>();
            map.put("provider", "startapp");
            map.put("type", "banner");
            map.put("status", "clicked");
            BL_Events.sendRuntimeEvent("StartAppEvent", map);
        }
    }

    private class hide_banner implements NamedJavaFunction
    {

        @Override
        public String getName()
        {
            return "hide_banner";
        }

        @Override
        public int invoke(LuaState L)
        {
            print_debug("hide_banner");
            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

            if (activity == null)
            {
                print_debug("No activity");
                L.pushBoolean(false);
            }
            else
            {
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // Recording the wish before the null check lets bannerListener keep a
                        // banner hidden if its ad arrives later.
                        banner_visibility = false;

                        if (banner != null)
                        {
                            banner.hideBanner();
                            print_debug("set banner hidden");
                        }
                    }
                });

                L.pushBoolean(true);
            }

            return 1;
        }
    }

    private class show_banner implements NamedJavaFunction
    {

        @Override
        public String getName()
        {
            return "show_banner";
        }

        @Override
        public int invoke(LuaState L)
        {
            print_debug("show_banner");
            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

            if (activity == null)
            {
                print_debug("No activity");
                L.pushBoolean(false);
            }
            else
            {
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        banner_visibility = true;

                        if (banner != null)
                        {
                            banner.showBanner();
                            print_debug("set banner visible");
                        }
                    }
                });

                L.pushBoolean(true);
            }

            return 1;
        }
    }

    private class load_banner implements NamedJavaFunction
    {

        @Override
        public String getName()
        {
            return "load_banner";
        }

        @Override
        public int invoke(LuaState L)
        {
            print_debug("load_banner");
            // The position defaults to "top", and any value other than "bottom" also places the
            // banner at the top; for example "center" gives top placement.
            String banner_position = L.checkString(1, "top");

            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

            if (activity == null)
            {
                print_debug("No activity");
                L.pushBoolean(false);
            }
            else
            {
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // Resetting the flag to true means loading again after a hide_banner call
                        // makes the banner visible.
                        banner_visibility = true;

                        // Only the first call creates the banner and adds it to the view tree.
                        // Later calls just show it and ignore the position, so load_banner("top")
                        // followed by load_banner("bottom") leaves it at the top.
                        if (banner == null)
                        {
                            print_debug("create new banner");

                            banner = new Banner(activity, new bannerListener());
                            // The banner goes into the activity's overlay FrameLayout, sized to
                            // its content and centred horizontally at the chosen edge.
                            FrameLayout mainLayout = activity.getOverlayView();
                            FrameLayout.LayoutParams adsParams;

                            if (banner_position.equals("bottom"))
                            {
                                adsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                            }
                            else
                            {
                                adsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                            }

                            mainLayout.addView(banner, adsParams);
                        }
                        else
                        {
                            banner.showBanner();
                        }
                    }
                });
                // True means the UI work was queued; banner results arrive later through
                // bannerListener events.
                L.pushBoolean(true);
            }

            return 1;
        }
    }

    private class init implements NamedJavaFunction
    {

        @Override
        public String getName()
        {
            return "init";
        }

        @Override
        public int invoke(LuaState L)
        {
            print_debug("init");
            String app_id = L.checkString(1, "");
            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

            if (activity == null)
            {
                print_debug("No activity");
                L.pushBoolean(false);
            }
            else
            {
                print_debug("Init with ap_id: " + app_id);
                // SDK setup runs on the UI thread after this function has already returned.
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        StartAppSDK.init(activity, app_id, false);
                        // Both static calls stop the SDK from showing its automatic interstitial
                        // or splash ad, so ads appear only through the show functions above.
                        StartAppAd.disableAutoInterstitial();
                        StartAppAd.disableSplash();
                    }
                });
                // Returned before the posted setup runs, so true only means initialisation was
                // scheduled.
                L.pushBoolean(true);
            }

            return 1;
        }
    }
}
