/*
 * Connects a Lua runtime to the MMSDK ad library. When Lua requires the plugin, nine named
 * functions are registered, and Lua calls them to set up one banner and one interstitial, which
 * are held in fields. Each function reads its arguments on the calling thread, then posts the SDK
 * work to the activity's UI thread, so the Lua result only means the work was queued. SDK
 * callbacks reach the listener inner classes, which send "OnemobileEvent" runtime events with
 * provider, type, status and sometimes info. The setters change fields that are read later by init
 * and load_banner, and onExiting destroys both ads.
 */
package plugin.cydenia.lib_ads.onemobile;

import android.app.Application;
import android.content.res.Resources;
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
import com.millennialmedia.AppInfo;
import com.millennialmedia.InlineAd;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	/**
	 * Prefix of every line written by print_debug.
	 */
	private static final String TAG = "plugin.onemobile 1.02";
	private static final String PLUGIN_VERSION = "plugin.cydenia.lib_ads.onemobile 1.02";
	
	/**
	 * Gates all print_debug output; SetDebugMode changes it at runtime.
	 */
	private boolean debug_mode=false;
	/**
	 * Read only inside init's UI runnable, so SetCoppaMode has to be called before init to reach
	 * the SDK's AppInfo.
	 */
	private boolean use_coppa=true;
	/**
	 * Last visibility requested through show_banner, hide_banner or load_banner; it is written
	 * only on the UI thread.
	 */
	private boolean banner_visibility=true;
	
	/**
	 * Created once by load_banner and then reused by later calls; it is cleared only in onExiting.
	 */
	private InlineAd banner;
	/**
	 * Container added to the activity's overlay view; the banner renders into it, and show or hide
	 * toggles its visibility.
	 */
	private FrameLayout ad_view;
	/**
	 * Replaced by load_interstitial when a different placement id is requested.
	 */
	private InterstitialAd interstitial;
	/**
	 * Set by the listener callbacks, reset by init, and also cleared by show_interstitial just
	 * before showing.
	 */
	private boolean banner_loaded=false;
	private boolean interstitial_loaded=false;

	/**
	 * Passed to the banner only when it is first created, so changing it later has no effect on an
	 * existing banner.
	 */
	private int refresh_interval=60000;
	/**
	 * Lua registry reference, released and reset in onExiting.
	 */
	private int fListener = CoronaLua.REFNIL;
	
	/**
	 * Writes to standard output only when debug_mode is on.
	 */
	private void print_debug(String msg)
	{
		if(debug_mode) System.out.println(TAG+": "+msg);
	}
	
	/**
	 * Uses the system display density, for example 50 dp at density 2.0 gives 100.0 px.
	 */
	static public float pxFromDp(final float dp)
	{
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}
	
	/**
	 * Truncates toward zero, for example 60 dp at density 1.33 gives 79.8, which becomes 79 px.
	 */
	private static int dpToPx(int dp) 
    {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics(); 
        int px = (int) (dp * (displayMetrics.density)); 
        return px; 
    }
    
    /**
     * Lua: SetCoppaMode(bool). checkBoolean raises a Lua error for a non-boolean argument 1, and
     * the function returns no values.
     */
    private class SetCoppaMode implements com.naef.jnlua.NamedJavaFunction
	{
		@Override
		public String getName()
		{		
			return  "SetCoppaMode";
         }
		 
		 @SuppressWarnings({ "unchecked", "rawtypes" })
		 @Override
		 public int invoke(LuaState L)
		 {			 
			 use_coppa=L.checkBoolean(1);
			 return 0;
		 }
	}
	
	/**
	 * Lua: SetRefreshInterval(int). It affects only a banner created after the call.
	 */
	private class SetRefreshInterval implements com.naef.jnlua.NamedJavaFunction
	{
		@Override
		public String getName()
		{		
			return  "SetRefreshInterval";
         }
		 
		 @SuppressWarnings({ "unchecked", "rawtypes" })
		 @Override
		 public int invoke(LuaState L)
		 {			 
			 refresh_interval=L.checkInteger(1);
			 return 0;
		 }
	}
	
	/**
	 * Lua: SetDebugMode(bool). Output is then enabled or disabled for all later print_debug calls.
	 */
	private class SetDebugMode implements com.naef.jnlua.NamedJavaFunction
	{
		@Override
		public String getName()
		{		
			return  "SetDebugMode";
         }
		 
		 @SuppressWarnings({ "unchecked", "rawtypes" })
		 @Override
		 public int invoke(LuaState L)
		 {			 
			 debug_mode=L.checkBoolean(1);
			 return 0;
		 }
	}
	
	/**
	 * Runs when Lua loads the plugin. It takes the library name from stack index 1, registers
	 * every function in the array under it, and returns the single table left on the stack by
	 * register.
	 */
	@SuppressWarnings("rawtypes")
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
				new SetDebugMode(),
				new SetCoppaMode(),
				new SetRefreshInterval(),
		};

		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);

		return 1;
	}

	/**
	 * Registering here is what lets the lifecycle callbacks below run, including the cleanup in
	 * onExiting.
	 */
	public LuaLoader()
	{
		CoronaEnvironment.addRuntimeListener(this);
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
		CoronaActivity activity=CoronaEnvironment.getCoronaActivity();
		if(activity==null) 
		{
			print_debug("No activity");
		}
		else
		{		
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
    			}
    		});
		}
    }

    @Override
    public void onResumed(CoronaRuntime runtime)
	{
	    print_debug("onResumed");
		CoronaActivity activity=CoronaEnvironment.getCoronaActivity();
		if(activity==null) 
		{
			print_debug("No activity");
		}
		else
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
    			}
    		});
		}
    }

    /**
     * The SDK objects are destroyed on the UI thread, where all the other code that touches them
     * runs. Clearing the fields lets a later load_banner or load_interstitial start from scratch.
     */
    @Override
    public void onExiting(final CoronaRuntime runtime)
	{
		print_debug("onExiting");
		CoronaActivity activity=CoronaEnvironment.getCoronaActivity();
		if(activity==null) 
		{
			print_debug("No activity");
		}
		else
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if(banner!=null)
					{
						banner.destroy();
						banner=null;
					}
					ad_view=null;
					if(interstitial!=null)
					{
						interstitial.destroy();
						interstitial=null;
					}
    			}
    		});
		}
		// The Lua reference is released on the calling thread, outside the UI runnable, and reset
		// to REFNIL so it is not released twice.
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		fListener = CoronaLua.REFNIL;
	}

	/**
	 * Turns interstitial callbacks into runtime events with these statuses: loaded, noads (with
	 * the error as info), opened, show_failed, closed and clicked. Leaving the app and expiry are
	 * only logged.
	 */
	private class interstitialListener implements InterstitialAd.InterstitialListener
	{
		public void onLoaded(InterstitialAd ad)
		{
			print_debug("interstitial onLoaded");

			// Marks the interstitial loaded before the event is sent, so the flag is already set
			// when the Lua side learns of it.
			interstitial_loaded=true;
			Map<String, String> event_data = new HashMap<String, String>();
			event_data.put("provider", "onemobile");
			event_data.put("type", "interstitial");
			event_data.put("status", "loaded");
			BL_Events.sendRuntimeEvent("OnemobileEvent", event_data);
		}

		public void onLoadFailed(InterstitialAd ad, InterstitialAd.InterstitialErrorStatus errorStatus)
		{
			print_debug("interstitial onLoadFailed");

			interstitial_loaded=false;
			Map<String, String> event_data = new HashMap<String, String>();
			event_data.put("provider", "onemobile");
			event_data.put("type", "interstitial");
			event_data.put("status", "noads");
			event_data.put("info", errorStatus.toString());
			BL_Events.sendRuntimeEvent("OnemobileEvent", event_data);
		}

		public void onShown(InterstitialAd ad)
		{
			print_debug("interstitial onShown");

			Map<String, String> event_data = new HashMap<String, String>();
			event_data.put("provider", "onemobile");
			event_data.put("type", "interstitial");
			event_data.put("status", "opened");
			BL_Events.sendRuntimeEvent("OnemobileEvent", event_data);
		}

		/**
		 * The error status is not read here, which lets show_interstitial call this method with
		 * null.
		 */
		public void onShowFailed(InterstitialAd ad, InterstitialAd.InterstitialErrorStatus errorStatus)
		{
			print_debug("interstitial onShowFailed");

			Map<String, String> event_data = new HashMap<String, String>();
			event_data.put("provider", "onemobile");
			event_data.put("type", "interstitial");
			event_data.put("status", "show_failed");
			BL_Events.sendRuntimeEvent("OnemobileEvent", event_data);
		}

		public void onClosed(InterstitialAd ad)
		{
			print_debug("interstitial onClosed");

			Map<String, String> event_data = new HashMap<String, String>();
			event_data.put("provider", "onemobile");
			event_data.put("type", "interstitial");
			event_data.put("status", "closed");
			BL_Events.sendRuntimeEvent("OnemobileEvent", event_data);
		}

		public void onClicked(InterstitialAd ad)
		{
			print_debug("interstitial onClicked");

			Map<String, String> event_data = new HashMap<String, String>();
			event_data.put("provider", "onemobile");
			event_data.put("type", "interstitial");
			event_data.put("status", "clicked");
			BL_Events.sendRuntimeEvent("OnemobileEvent", event_data);
		}

		public void onAdLeftApplication(InterstitialAd ad)
		{
			print_debug("interstitial onAdLeftApplication");
		}

		public void onExpired(InterstitialAd ad)
		{
			print_debug("interstitial onExpired");
		}
	}

	/**
	 * Lua: show_interstitial(). It returns true once the work is posted. On the UI thread it does
	 * nothing if no interstitial exists or if isReady() is false, and no event is sent in that
	 * case.
	 */
	private class show_interstitial implements com.naef.jnlua.NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "show_interstitial";
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public int invoke(LuaState L)
		{
			print_debug("show_interstitial");
			final CoronaActivity activity=CoronaEnvironment.getCoronaActivity();
			if(activity==null) 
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
						if(interstitial!=null)
						{
							if(interstitial.isReady())
							{					
								// Cleared before show so the flag no longer counts this ad as
								// loaded, even if show throws.
								interstitial_loaded=false;
								try
								{
									interstitial.show(activity);
								}
								catch(MMException ex)
								{
									ex.printStackTrace();
									// Reports the failure through the same event path as an SDK
									// show failure; the event is sent without an info field.
									new interstitialListener().onShowFailed(interstitial, null);
								}
							}
						}
					}
				});
				
				L.pushBoolean(true);
			}
			return 1;
		}
	}

	/**
	 * Lua: load_interstitial(_, placement_id). It returns false if argument 2 cannot be read, and
	 * true once the work is queued; the outcome arrives as events.
	 */
	private class load_interstitial implements com.naef.jnlua.NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "load_interstitial";
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public int invoke(LuaState L)
		{
			print_debug("load_interstitial");
			final String placement_id;
			try
			{
				// Gives an empty string when argument 2 is absent. A non-string value throws,
				// which the catch below turns into a false return.
				placement_id = L.checkString(2, "");

				print_debug("interstitial placement_id: " + placement_id);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				L.pushBoolean(false);
				return 1;
			}

			final CoronaActivity activity=CoronaEnvironment.getCoronaActivity();
			if(activity==null) 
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
						// A different placement id replaces the current instance. With the same id
						// the existing instance is reused.
						if (interstitial!=null && !interstitial.placementId.equals(placement_id))
						{
							print_debug("destroy existing interstitial "+interstitial.placementId);
							interstitial.destroy();
							interstitial = null;
						}
						// Creation failures send a noads event with the exception message and
						// leave interstitial null, so the load step below is skipped.
						if(interstitial==null)
						{
							try
							{
								interstitial = InterstitialAd.createInstance(placement_id);
								interstitial.setListener(new interstitialListener());
							}
							catch(MMException ex)
							{
								ex.printStackTrace();
								Map<String, String> event_data = new HashMap<String, String>();
								event_data.put("provider", "onemobile");
								event_data.put("type", "interstitial");
								event_data.put("status", "noads");
								event_data.put("info", ex.getMessage());
								BL_Events.sendRuntimeEvent("OnemobileEvent", event_data);
							}
						}
						if(interstitial!=null)
						{
							// An ad that is already ready is not reloaded. A loaded event with
							// info "already_loaded" is sent instead, so Lua gets the same status
							// either way.
							if(!interstitial.isReady())
							{
								// Loads with null metadata, and the result comes back through
								// interstitialListener.
								interstitial.load(activity, null);
							}
							else
							{
								Map<String, String> event_data = new HashMap<String, String>();
								event_data.put("provider", "onemobile");
								event_data.put("type", "interstitial");
								event_data.put("status", "loaded");
								event_data.put("info", "already_loaded");
								BL_Events.sendRuntimeEvent("OnemobileEvent", event_data);
							}
						}
					}
				});
				
				L.pushBoolean(true);
			}
			return 1;
		}
	}


	/**
	 * Turns banner callbacks into runtime events: loaded, noads (with the error as info) and
	 * clicked. Resize, expand, collapse and leaving the app are only logged.
	 */
	private class bannerListener implements InlineAd.InlineListener
	{
		@Override
		public void onRequestSucceeded(InlineAd ad)
		{
			print_debug("banner onRequestSucceeded");
			
			banner_loaded=true;
			Map<String, String> event_data = new HashMap<String, String>();
			event_data.put("provider", "onemobile");
			event_data.put("type", "banner");
			event_data.put("status", "loaded");
			BL_Events.sendRuntimeEvent("OnemobileEvent", event_data);
		}
		
		@Override
		public void onRequestFailed(InlineAd ad, InlineAd.InlineErrorStatus errorStatus)
		{
			print_debug("banner onRequestFailed "+errorStatus.toString());
			
			banner_loaded=false;
			Map<String, String> event_data = new HashMap<String, String>();
			event_data.put("provider", "onemobile");
			event_data.put("type", "banner");
			event_data.put("status", "noads");
			event_data.put("info", errorStatus.toString());
			BL_Events.sendRuntimeEvent("OnemobileEvent", event_data);
        }

        @Override
        public void onClicked(InlineAd ad)
		{
			print_debug("banner onClicked");
			Map<String, String> event_data = new HashMap<String, String>();
			event_data.put("provider", "onemobile");
			event_data.put("type", "banner");
			event_data.put("status", "clicked");
			BL_Events.sendRuntimeEvent("OnemobileEvent", event_data);
		}

		@Override
		public void onResize(InlineAd inlineAd, int width, int height)
		{
			print_debug("banner onResize");
		}

		@Override
		public void onResized(InlineAd inlineAd, int width, int height, boolean toOriginalSize)
			{
			print_debug("banner onResized");
		}

		@Override
		public void onExpanded(InlineAd inlineAd)
		{
			print_debug("banner onExpanded");
		}

		@Override
		public void onCollapsed(InlineAd inlineAd)
			{
			print_debug("banner onCollapsed");
		}

		@Override
		public void onAdLeftApplication(InlineAd inlineAd)
		{
			print_debug("banner onAdLeftApplication");
		}
	}


	/**
	 * Lua: hide_banner(). GONE also frees the container's layout space. If no container exists
	 * yet, only banner_visibility changes.
	 */
	private class hide_banner implements com.naef.jnlua.NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "hide_banner";
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public int invoke(LuaState L)
		{
			print_debug("hide_banner");
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null)
			{
				print_debug("No activity");
				L.pushBoolean(false);
			} else
			{
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						banner_visibility = false;
						if (ad_view != null)
						{
							ad_view.setVisibility(View.GONE);
							print_debug("set banner hidden");
						}
					}
				});

				L.pushBoolean(true);
			}
			return 1;
		}
	}

	/**
	 * Lua: show_banner(). It makes an existing container visible and does nothing else, so no new
	 * request is made.
	 */
	private class show_banner implements com.naef.jnlua.NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "show_banner";
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public int invoke(LuaState L)
		{
			print_debug("show_banner");
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null)
			{
				print_debug("No activity");
				L.pushBoolean(false);
			} else
			{
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						banner_visibility = true;
						if (ad_view != null)
						{
							ad_view.setVisibility(View.VISIBLE);
							print_debug("set banner visible");
						}
					}
				});

				L.pushBoolean(true);
			}
			return 1;
		}
	}
	
	/**
	 * Lua: load_banner(_, placement_id, position, size). Arguments 2 to 4 default to "", "top" and
	 * "small", and a read failure returns false.
	 */
	private class load_banner implements com.naef.jnlua.NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "load_banner";
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public int invoke(LuaState L)
		{
			print_debug("load_banner");
			final String placement_id;
			final String banner_position;
			final String banner_size;
			try
			{
				placement_id = L.checkString(2, "");
				banner_position = L.checkString(3, "top");
				banner_size = L.checkString(4, "small");
			} catch (Exception ex)
			{
				ex.printStackTrace();
				L.pushBoolean(false);
				return 1;
			}
			
			final CoronaActivity activity=CoronaEnvironment.getCoronaActivity();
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
						banner_visibility=true;
						// The container is built only on the first call. Position and height are
						// fixed then, and later calls with other values do not move or resize it.
						if(ad_view==null)
						{
							print_debug("create banner container");
							FrameLayout.LayoutParams adsParams;
							int dp_h=50;
							// "small" gives 50 dp; any other value gives 60 dp, which is 120 px at
							// density 2.0.
							if(banner_size.equals("small"))
							{
								dp_h=50;
							}
							else
							{
								dp_h=60;
							}
							int banner_height=dpToPx(dp_h);
							// Only the exact string "bottom" anchors the banner to the bottom;
							// every other value, including an unknown one, gives the top.
							if(banner_position.equals("bottom"))
							{
								adsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, banner_height, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
							}
							else
							{
								adsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, banner_height, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
							}

							ad_view = new FrameLayout(activity);
							
							FrameLayout overlay_view = activity.getOverlayView();							
							// The container is added to the overlay view, so it sits above the
							// rest of the activity's content.
							overlay_view.addView(ad_view, adsParams);
						}
						else
						{
							ad_view.setVisibility(View.VISIBLE);
						}
						// The banner is created only when none exists, so the placement id of
						// later calls is ignored, unlike in load_interstitial.
						if(banner==null)
						{
							print_debug("create new banner");
							try
							{
								banner = InlineAd.createInstance(placement_id, ad_view);
								banner.setListener(new bannerListener());
								// refresh_interval is read here, at creation time only.
								banner.setRefreshInterval(refresh_interval);
							}
							catch(MMException ex)
							{
								ex.printStackTrace();
								Map<String, String> event_data = new HashMap<String, String>();
								event_data.put("provider", "onemobile");
								event_data.put("type", "banner");
								event_data.put("status", "noads");
								event_data.put("info", ex.getMessage());
								BL_Events.sendRuntimeEvent("OnemobileEvent", event_data);
							}
						}
						if(banner!=null)
						{
							InlineAd.AdSize size;
							// The SDK ad size follows the same "small" test as the container
							// height: BANNER for "small", FULL_BANNER otherwise.
							if(banner_size.equals("small"))
							{
								size=InlineAd.AdSize.BANNER;
							}
							else
							{
								size=InlineAd.AdSize.FULL_BANNER;
							}
							InlineAd.InlineAdMetadata inlineAdMetadata = new InlineAd.InlineAdMetadata().setAdSize(size);
	        				// Every call sends a new request, even when a banner has already
	        				// loaded.
	        				banner.request(inlineAdMetadata);
	        			}
					}
    			});
				
				L.pushBoolean(true);
			}
			
			return 1;
		}
	}
	
    /**
     * Lua: init(site_id). The site id is read from argument 1 and defaults to an empty string.
     */
    private class init implements com.naef.jnlua.NamedJavaFunction
    {
	 	public String getName()
	 	{
			 return  "init";
         }
		 
		 @SuppressWarnings({ "unchecked", "rawtypes" })
		 @Override
		 public int invoke(LuaState L)
		 {
			 print_debug("init");
			 
			 // Resetting the loaded flags here means a later SDK callback is needed to set them
			 // again.
			 banner_loaded=false;
			 interstitial_loaded=false;
			 
			 final String site_id = L.checkString(1, "");
			 print_debug("site id: " + site_id);
			 
			 final CoronaActivity activity=CoronaEnvironment.getCoronaActivity();
			 if(activity==null) 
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
						final Application app = activity.getApplication();
						try
						{
							// The SDK is initialized first, and AppInfo (site id and the current
							// use_coppa) is set after it. An MMException is only printed, and Lua
							// has already been given true by then.
							MMSDK.initialize(app);
							final AppInfo app_info = new AppInfo();
							app_info.setSiteId(site_id);
							app_info.setCoppa(use_coppa);
							MMSDK.setAppInfo(app_info);
						}
						catch(MMException ex)
						{
							ex.printStackTrace();
						}
					}
				});	
							 
				L.pushBoolean(true);
			 }			 
			 
			return 1;
		}
	}
}
