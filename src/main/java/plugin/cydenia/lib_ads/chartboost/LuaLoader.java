/*
 * Connects a Corona Lua app to the Chartboost interstitial SDK. invoke registers six Lua functions
 * under the library name that require passes in. init must run before load, show, isLoaded and
 * SetSDKLogging do anything, and it defers SDK startup to the UI thread, where cb_initialized is
 * set. The Chartboost delegate turns SDK callbacks into "ChartboostEvent" runtime events that
 * carry provider and status strings through BL_Events. The runtime listener methods forward pause,
 * resume and destroy to the SDK, and debug_mode, set from Lua, gates the console output.
 */
package plugin.cydenia.lib_ads.chartboost;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.cydenia.utils.BL_Events;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements the Lua interface for a Corona plugin.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	/**
	 * Prefix for each line that print_debug writes.
	 */
	private static final String TAG = "plugin.chartboost 1.02";
	private static final String PLUGIN_VERSION = "plugin.cydenia.lib_ads.chartboost 1.02";
	
	/**
	 * Off by default; only SetDebugMode changes it, and it affects nothing but print_debug.
	 */
	private boolean debug_mode = false;
	private void print_debug (String msg) { if (debug_mode) System.out.println (TAG + ": " + msg); }
	/**
	 * Written only by init's UI-thread runnable and read on the Lua thread; while it is false, the
	 * guarded Lua functions log and return false, or do nothing.
	 */
	private boolean cb_initialized = false;
	
	/** Lua registry reference, released when the runtime exits. */
	private int fListener;
	
	/**
	 * Creates a new Lua interface to this plugin.
	 */
	public LuaLoader()
	{
		// Initialize member variables.
		fListener = CoronaLua.REFNIL;
		
		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Installed by init through Chartboost.setDelegate; its reporting callbacks ignore the
	 * location and send a map with provider "chartboost" and a status string.
	 */
	private ChartboostDelegate chartBoostDelegate = new ChartboostDelegate()
	{
		public boolean shouldDisplayInterstitial(String location)
		{
			// Return false here if the interstitial should not be shown now
			return true;
		}

		public boolean shouldRequestInterstitial(String location)
		{
			// Return false here if the interstitial should not be requested now
			return true;
		}

		// A "loaded" status tells Lua that show now has a cached "Default" interstitial to
		// display.
		public void didCacheInterstitial(String location)
		{
			Map<String, String> ev = new HashMap<String, String>();
			ev.put("provider", "chartboost");
			ev.put("status", "loaded");
			BL_Events.sendRuntimeEvent("ChartboostEvent", ev);
		}

		// The CBImpressionError is not forwarded, so Lua sees "noads" without a reason.
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error)
		{
			Map<String, String> ev = new HashMap<String, String>();
			ev.put("provider", "chartboost");
			ev.put("status", "noads");
			BL_Events.sendRuntimeEvent("ChartboostEvent", ev);
		}


		// Sends no event; Lua learns that an ad ended through the "closed" status sent by
		// didCloseInterstitial or didClickInterstitial.
		public void didDismissInterstitial(String location)
		{
		}

		public void didCloseInterstitial(String location)
		{
			Map<String, String> ev = new HashMap<String, String>();
			ev.put("provider", "chartboost");
			ev.put("status", "closed");
			BL_Events.sendRuntimeEvent("ChartboostEvent", ev);
		}

		public void didClickInterstitial(String location)
		{
			// A click is reported as "clicked" followed by "closed"
			Map<String, String> ev = new HashMap<String, String>();
			ev.put("provider", "chartboost");
			ev.put("status", "clicked");
			BL_Events.sendRuntimeEvent("ChartboostEvent", ev);
			
			Map<String, String> closed_ev = new HashMap<String, String>();
			closed_ev.put("provider", "chartboost");
			closed_ev.put("status", "closed");
			BL_Events.sendRuntimeEvent("ChartboostEvent", closed_ev);
		}

		public void didDisplayInterstitial(String location)
		{
			Map<String, String> ev = new HashMap<String, String>();
			ev.put("provider", "chartboost");
			ev.put("status", "opened");
			BL_Events.sendRuntimeEvent("ChartboostEvent", ev);
		}
	};
	
	
	/**
	 * Called by Lua require; L.register leaves the library table on the stack, which is why one
	 * result is returned.
	 */
	@Override
	public int invoke(LuaState L)
	{
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new init(),
				new isLoaded(),
				new show(),
				new load(),
				new SetDebugMode(),
				new SetSDKLogging()
		};
		// Index 1 holds the module name that require passed, so the functions are registered under
		// that name.
		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);

		// Returning 1 indicates that the Lua require() function will return the above Lua library.
		return 1;
	}
	
	private class SetSDKLogging implements NamedJavaFunction
	{
		// [Lua] 
		/// cydenia.SetSDKLogging (true/false)
		@Override
		public String getName()
		{
			return "SetSDKLogging";
		}

		@Override
		public int invoke(LuaState L)
		{
			print_debug("SetSDKLogging");
			
			// A call made before init's runnable has run is dropped, not remembered for later.
			if (cb_initialized == true)
			{
				boolean log_mode = L.checkBoolean(1);
				print_debug("SDK logging: " + log_mode);
				if (log_mode == true)
				{
					Chartboost.setLoggingLevel(CBLogging.Level.ALL);
				}
				else
				{
					Chartboost.setLoggingLevel(CBLogging.Level.NONE);	
				}
			}
			else
			{
				print_debug("Not initialized");
			}
			
			return 0;
		}
	}
	
	private class SetDebugMode implements NamedJavaFunction
	{
		// [Lua] 
		/// cydenia.SetDebugMode (true/false)
		@Override
		public String getName()
		{
			return "SetDebugMode";
		}

		@Override
		public int invoke(LuaState L)
		{
			// Works before init, so debug output can cover init itself.
			debug_mode = L.checkBoolean(1);
			return 0;
		}
	}
	
	private class show implements NamedJavaFunction
	{
		// [Lua] 
		/// cydenia.show ()
		@Override
		public String getName()
		{
			return "show";
		}

		@Override
		public int invoke(LuaState L)
		{
			print_debug("show");
			
			if (cb_initialized == true)
			{
				// If there is no Corona activity, nothing is queued and Lua gets false.
				final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		
				if (activity == null)
				{
					print_debug("No activity");
					L.pushBoolean(false);
				}
				else
				{
					// The display runs on the UI thread; if no "Default" interstitial is cached,
					// it does nothing and sends no event.
					activity.runOnUiThread(new Runnable() {
						public void run()
						{
							if (Chartboost.hasInterstitial("Default")) {
								print_debug("showing ad");
								Chartboost.showInterstitial("Default");
							}
						}
					});
	
					// True means only that the request was queued, not that an ad appeared.
					L.pushBoolean(true);
				}
			}
			else
			{
				print_debug("Not initialized");
				L.pushBoolean(false);
			}
			
			return 1;
		}
	}
	
	private class load implements NamedJavaFunction
	{
		// [Lua] 
		/// cydenia.load ()
		@Override
		public String getName()
		{
			return "load";
		}

		@Override
		public int invoke(LuaState L)
		{
			print_debug("load");
			
			if (cb_initialized == true)
			{
				final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		
				if (activity == null)
				{
					print_debug("No activity");
					L.pushBoolean(false);
				}
				else
				{
					// The caching result arrives later through the delegate, as "loaded" or
					// "noads"; an exception thrown here also yields "noads", with an extra info
					// field.
					activity.runOnUiThread(new Runnable() {
						public void run()
						{
							try {
								Chartboost.cacheInterstitial("Default");
							} catch (Exception ex) {
								ex.printStackTrace();
								Map<String, String> ev = new HashMap<String, String>();
								ev.put("provider", "chartboost");
								ev.put("status", "noads");
								ev.put("info", "no campaign");
								BL_Events.sendRuntimeEvent("ChartboostEvent", ev);
							}
						}
					});
	
					// True means only that caching was queued; Lua should wait for the event or
					// poll isLoaded.
					L.pushBoolean(true);
				}
			}
			else
			{
				print_debug("Not initialized");
				L.pushBoolean(false);
			}
			
			return 1;
		}
	}

	private class isLoaded implements NamedJavaFunction
	{
		// [Lua] 
		/// local result = cydenia.isLoaded ()
		@Override
		public String getName()
		{
			return "isLoaded";
		}

		@Override
		public int invoke(LuaState L)
		{
			
			// Checked synchronously on the calling thread; before init it stays false.
			boolean loaded = false;
			
			if (cb_initialized == true)
			{

				if (Chartboost.hasInterstitial("Default")) {
					loaded = true;
				} else {
					loaded = false;
				}
			}
			else
			{
				print_debug("Not initialized");
			}
		
			print_debug("isLoaded: " + loaded);
			L.pushBoolean(loaded);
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
			
			if (cb_initialized == false)
			{
				String chartboost_appid;
				String chartboost_appsignature;
				
				try
				{
					// Missing arguments become empty strings; any exception from reading them
					// makes init return false without queuing setup.
					chartboost_appid = L.checkString(1, "");
					chartboost_appsignature = L.checkString(2, "");
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					L.pushBoolean(false);
					return 1;
				}
				
				final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
				
				if (activity == null)
				{
					print_debug("No activity");
					L.pushBoolean(false);	
				}
				else
				{
					
					// Setup order: start the SDK, turn off its own activity callbacks, because
					// this code calls onCreate and onStart here and the runtime listener forwards
					// pause, resume and destroy, then install the delegate before the lifecycle
					// calls.
					activity.runOnUiThread(new Runnable() {
						public void run()
						{
							
							// The flag is set only when this runnable runs on the UI thread, so
							// calls made before then still take the not-initialized paths; a
							// second init queued before then starts nothing.
							if (cb_initialized) return;
							cb_initialized  = true;
							Chartboost.startWithAppId(activity, chartboost_appid, chartboost_appsignature);
							Chartboost.setActivityCallbacks(false);
							Chartboost.setDelegate(chartBoostDelegate);
							Chartboost.onCreate(activity);
							Chartboost.onStart(activity);
							// With auto-caching off, nothing is cached until Lua calls load.
							Chartboost.setAutoCacheAds(false);
						}
					});
					
					// True means setup was queued; until the runnable runs, the other functions
					// still see cb_initialized as false.
					L.pushBoolean(true);
				}
			}
			else
			{
				print_debug("Already initialized");
				// A repeated init returns true without reading its arguments again.
				L.pushBoolean(true);
			}
			
			return 1;
		}
	}
	
	// Runtime lifecycle: loaded.
	@Override
	public void onLoaded(CoronaRuntime runtime) { print_debug ("onLoaded"); }

	// Runtime lifecycle: started.
	@Override
	public void onStarted(CoronaRuntime runtime) { print_debug ("onStarted"); }

	// Runtime lifecycle: suspended; pauses the Chartboost session.
	@Override
	public void onSuspended(CoronaRuntime runtime) { 
		print_debug ("onSuspended");
		
		// Forwarded here because init turned off Chartboost's own activity callbacks.
		Chartboost.onPause(CoronaEnvironment.getCoronaActivity());
	}

	// Runtime lifecycle: resumed; resumes the Chartboost session.
	@Override
	public void onResumed(CoronaRuntime runtime) {
		
		print_debug ("onResumed");
		
		Chartboost.onResume(CoronaEnvironment.getCoronaActivity());
	}

	// Runtime lifecycle: exiting; tears down Chartboost and releases the Lua reference.
	@Override
	public void onExiting(CoronaRuntime runtime) {
		
		print_debug ("onExiting");
		
		// Ends the Chartboost session that init started on this activity.
		Chartboost.onDestroy(CoronaEnvironment.getCoronaActivity());
		
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		// Resetting to REFNIL keeps a later exit from deleting the same registry reference twice.
		fListener = CoronaLua.REFNIL;
	}

}
