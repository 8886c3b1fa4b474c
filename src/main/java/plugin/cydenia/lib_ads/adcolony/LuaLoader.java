/*
 * Exposes ad loading and display to Lua as a Corona plugin library. invoke registers nine named
 * functions; init configures the SDK with an app id and zone ids, the load functions request an ad
 * for a zone, and the show and is_loaded functions act on the last ad received. The listener
 * classes store each filled ad in the interstitial or rewarded_video field, so a show call
 * succeeds only after a load has produced a fill that has not expired. Load, display, click and
 * reward results reach Lua asynchronously as AdColonyEvent maps with provider, type and status
 * keys, sent through BL_Events.sendRuntimeEvent.
 */
package plugin.cydenia.lib_ads.adcolony;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	private static final String PLUGIN_VERSION = "plugin.cydenia.lib_ads.adcolony 1.01";
	private static final String TAG = "plugin.adcolony 1.01";
	/**
	 * Gates print_debug output; false until Lua calls SetDebugMode.
	 */
	private boolean debug_mode = false;

	/**
	 * Last interstitial filled by interstitialAdListener; it stays set after being shown or
	 * expiring, so readers check isExpired as well as null.
	 */
	private AdColonyInterstitial interstitial;
	/**
	 * Last rewarded video filled by rewardedVideoAdListener, with the same null-plus-isExpired
	 * rule as interstitial.
	 */
	private AdColonyInterstitial rewarded_video;

	/**
	 * REFNIL means no Lua reference is held. onExiting releases the reference and resets it to REFNIL.
	 */
	private int fListener = CoronaLua.REFNIL;

	private void print_debug(String msg)
	{
		if (this.debug_mode) System.out.println(TAG + ": " + msg);
	}

	@Override
	public int invoke(LuaState L)
	{
		// Each getName value becomes a field of the Lua library table, so renaming one changes the
		// Lua API.
		NamedJavaFunction[] luaFunctions = {
				new init(),
				new show_interstitial(),
				new load_interstitial(),
				new is_interstitial_loaded(),
				new load_video(),
				new show_video(),
				new is_video_loaded(),
				new SetDebugMode(),
				new set_test_mode()
		};

		String libName = L.toString( 1 );
		// Argument 1 is the module name passed by require; register leaves the filled module table
		// on the stack, which return 1 hands back to Lua.
		L.register( libName, luaFunctions );

		return 1;
	}

	public LuaLoader()
	{
		// Registering in the constructor ties the runtime callbacks, including onExiting's release
		// of fListener, to this loader instance.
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
	}

	@Override
	public void onResumed(CoronaRuntime runtime)
	{
		print_debug("onResumed");
	}

	@Override
	public void onExiting(CoronaRuntime runtime)
	{
		print_debug("onExiting");
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		fListener = CoronaLua.REFNIL;
	}

	private class SetDebugMode implements NamedJavaFunction
	{
		@Override
		public String getName( )
		{
			return "SetDebugMode";
		}

		@Override
		public int invoke(LuaState L)
		{
			// checkBoolean raises a Lua error for a non-boolean argument, leaving debug_mode
			// unchanged.
			debug_mode = L.checkBoolean(1);

			return 0;
		}
	}

	private class set_test_mode implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "set_test_mode";
		}

		@Override
		public int invoke(LuaState L)
		{
			boolean test_mode = L.checkBoolean(1);

			print_debug("set_test_mode to "+test_mode);

			// Reads the current options, changes only the test flag and writes them back, so other
			// options already set are kept.
			AdColonyAppOptions options = AdColony.getAppOptions();

			options.setTestModeEnabled(test_mode);
			AdColony.setAppOptions(options);
			return 0;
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

			// A missing or nil argument 1 gives an empty app id, which is still passed to
			// configure below.
			String app_id = L.checkString(1, "");

			ArrayList<String> zone_id_list = new ArrayList<>();

			try
			{
				// Get the table of zone ids.
				int luaTableStackIndex = 2;
				// A non-table argument 2 raises an error here, before any configuration; the catch
				// below turns it into a return of no values.
				L.checkType(luaTableStackIndex, LuaType.TABLE);

				// Fetch the parameters from the given Lua table.
				L.pushNil();
				while (L.next(luaTableStackIndex))
				{
					// Fetch the next key-value pair.
					String keyName = null;
					LuaType luaType = L.type(-2);
					switch (luaType)
					{
						case STRING:
							keyName = L.toString(-2);
							break;
						case NUMBER:
							// Numeric keys are read with toInteger rather than toString so the key
							// on the stack stays a number, which next needs to continue; key names
							// only feed the debug log.
							keyName = Integer.toString(L.toInteger(-2));
							break;
					}
					if (keyName != null)
					{
						luaType = L.type(-1);
						String valueString;
						// Non-string values such as numbers or nested tables become empty and are
						// skipped.
						switch (luaType)
						{
							case STRING:
								valueString = L.toString(-1);
								break;
							default:
								valueString = "";
								break;
						}
						if (valueString == null) valueString = "";
						// Example: {"zone_a", 42, " zone_b "} adds "zone_a" and "zone_b" (trimmed)
						// and skips 42; the order follows the traversal by next.
						if (!valueString.equals(""))
						{
							print_debug("add_zone ["+keyName+"] = "+valueString);
							zone_id_list.add(valueString.trim());
						}
					}
					// Pops only the value so the key stays for the next call to next.
					L.pop(1);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// Returns no values, so the Lua caller sees nil rather than false.
				return 0;
			}

			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			// False means configure was not called; true means it was called, not that the zones
			// are valid.
			if (activity == null)
			{
				print_debug("No activity");
				L.pushBoolean(false);
			}
			else
			{
				print_debug("Init with ap_id: "+app_id);
				String[] zone_ids = new String[zone_id_list.size()];
				zone_id_list.toArray(zone_ids);
				AdColony.configure(activity, app_id, zone_ids);
				L.pushBoolean(true);
			}
			return 1;
		}
	}

	/**
	 * Created fresh for each interstitial request; each callback maps an SDK event to an
	 * AdColonyEvent with type interstitial.
	 */
	private class interstitialAdListener extends AdColonyInterstitialListener
	{
		@Override
		public void onRequestFilled(AdColonyInterstitial ad)
		{
			print_debug("onReceiveAd");
			// Overwrites any earlier ad; show_interstitial and is_interstitial_loaded read this
			// field.
			interstitial = ad;
			Map<String, String> params = new HashMap<>();
			params.put("provider", "adcolony");
			params.put("type", "interstitial");
			params.put("status", "loaded");
			BL_Events.sendRuntimeEvent("AdColonyEvent", params);
		}
		@Override
		public void onRequestNotFilled(AdColonyZone zone)
		{
			print_debug("onRequestNotFilled");
			Map<String, String> params = new HashMap<>();
			params.put("provider", "adcolony");
			params.put("type", "interstitial");
			params.put("status", "noads");
			BL_Events.sendRuntimeEvent("AdColonyEvent", params);

		}
		@Override
		public void onOpened(AdColonyInterstitial ad)
		{
			print_debug("onOpened");
			Map<String, String> params = new HashMap<>();
			params.put("provider", "adcolony");
			params.put("type", "interstitial");
			params.put("status", "opened");
			BL_Events.sendRuntimeEvent("AdColonyEvent", params);

		}
		@Override
		public void onClosed(AdColonyInterstitial ad)
		{
			print_debug("onClosed");
			Map<String, String> params = new HashMap<>();
			params.put("provider", "adcolony");
			params.put("type", "interstitial");
			params.put("status", "closed");
			BL_Events.sendRuntimeEvent("AdColonyEvent", params);

		}
		@Override
		public void onClicked(AdColonyInterstitial ad)
		{
			print_debug("onClicked");

			Map<String, String> params = new HashMap<>();
			params.put("provider", "adcolony");
			params.put("type", "interstitial");
			params.put("status", "clicked");
			BL_Events.sendRuntimeEvent("AdColonyEvent", params);

		}
		@Override
		public void onExpiring(AdColonyInterstitial ad)
		{
			// Only logged; expiry is caught later through isExpired in the show and is_loaded
			// functions.
			print_debug("onExpiring");
		}
	}

	/**
	 * Same flow as interstitialAdListener, but it stores into rewarded_video and reports opening
	 * as show_video_started.
	 */
	private class rewardedVideoAdListener extends AdColonyInterstitialListener
	{
		@Override
		public void onRequestFilled(AdColonyInterstitial ad)
		{
			print_debug("onReceiveAd");
			rewarded_video = ad;
			Map<String, String> params = new HashMap<>();
			params.put("provider", "adcolony");
			params.put("type", "rewardedVideo");
			params.put("status", "loaded");
			BL_Events.sendRuntimeEvent("AdColonyEvent", params);
		}
		@Override
		public void onRequestNotFilled(AdColonyZone zone)
		{
			print_debug("onRequestNotFilled");
			Map<String, String> params = new HashMap<>();
			params.put("provider", "adcolony");
			params.put("type", "rewardedVideo");
			params.put("status", "noads");
			BL_Events.sendRuntimeEvent("AdColonyEvent", params);

		}
		@Override
		public void onOpened(AdColonyInterstitial ad)
		{
			print_debug("onOpened");
			Map<String, String> params = new HashMap<>();
			params.put("provider", "adcolony");
			params.put("type", "rewardedVideo");
			params.put("status", "show_video_started");
			BL_Events.sendRuntimeEvent("AdColonyEvent", params);

		}
		@Override
		public void onClosed(AdColonyInterstitial ad)
		{
			print_debug("onClosed");
			Map<String, String> params = new HashMap<>();
			params.put("provider", "adcolony");
			params.put("type", "rewardedVideo");
			params.put("status", "closed");
			BL_Events.sendRuntimeEvent("AdColonyEvent", params);

		}
		@Override
		public void onClicked(AdColonyInterstitial ad)
		{
			print_debug("onClicked");

			Map<String, String> params = new HashMap<>();
			params.put("provider", "adcolony");
			params.put("type", "rewardedVideo");
			params.put("status", "clicked");
			BL_Events.sendRuntimeEvent("AdColonyEvent", params);

		}
		@Override
		public void onExpiring(AdColonyInterstitial ad)
		{
			print_debug("onExpiring");
		}
	}

	/**
	 * Installed SDK-wide by load_video; the reward is reported as show_video_finished, separately
	 * from the closed event.
	 */
	private class rewardedVideoAdRewardListener implements AdColonyRewardListener
	{
		@Override
		public void onReward(AdColonyReward reward)
		{
			print_debug("onReward");
			Map<String, String> params = new HashMap<>();
			params.put("provider", "adcolony");
			params.put("type", "rewardedVideo");
			params.put("status", "show_video_finished");
			BL_Events.sendRuntimeEvent("AdColonyEvent", params);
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
				String zone_id = L.checkString(1, "");
				AdColonyZone zone = AdColony.getZone(zone_id);
				// A zone the SDK does not return, or reports as invalid, takes the noads path
				// below.
				if (zone != null && zone.isValid())
				{
					// Requests only when no unexpired ad is held; otherwise it answers at once
					// with a loaded event marked already_loaded, so Lua gets a loaded event either
					// way.
					if (interstitial == null || interstitial.isExpired())
					{
						AdColony.requestInterstitial(zone_id, new interstitialAdListener());
					}
					else
					{
						print_debug("already_loaded");
						Map<String, String> params = new HashMap<>();
						params.put("provider", "adcolony");
						params.put("type", "interstitial");
						params.put("status", "loaded");
						params.put("info", "already_loaded");
						BL_Events.sendRuntimeEvent("AdColonyEvent", params);
					}
				}
				else
				{
					print_debug("invalid zone "+zone_id);
					Map<String, String> params = new HashMap<>();
					params.put("provider", "adcolony");
					params.put("type", "interstitial");
					params.put("status", "noads");

					// Optional argument 2: with an app id, configure runs again with just this
					// zone; either way a noads event is sent and this call requests no ad.
					String app_id = L.checkString(2, "");
					if (!app_id.equals(""))
					{
						print_debug("Configuring non valid zone: "+zone_id);
						AdColony.configure(activity, app_id, zone_id);
						params.put("info", "trying to configure non valid zone");
					}
					else
					{
						print_debug("(no app_id supplied) Unable to configure non valid zone: "+zone_id);
						params.put("info", "unable to configure non valid zone");
					}
					BL_Events.sendRuntimeEvent("AdColonyEvent", params);
				}
				// True whenever an activity exists, including the invalid-zone path; load results
				// arrive only through events.
				L.pushBoolean(true);
			}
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
			// False for no ad or an expired one; true means show was called, with the outcome
			// reported by the opened and closed events.
			if (interstitial != null && !interstitial.isExpired())
			{
				interstitial.show();
				L.pushBoolean(true);
			}
			else
			{
				L.pushBoolean(false);
			}
			return 1;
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
			// Expired and never-loaded both give false; the extra log only tells them apart in
			// debug output.
			boolean loaded = interstitial != null && !interstitial.isExpired();
			if (interstitial != null && !loaded) print_debug("interstitial expired");
			print_debug("loaded: "+loaded);
			L.pushBoolean(loaded);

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
			if (activity == null)
			{
				print_debug("No activity");
				L.pushBoolean(false);
			}
			else
			{
				String zone_id = L.checkString(1, "");
				AdColonyZone zone = AdColony.getZone(zone_id);
				if (zone != null && zone.isValid())
				{
					// The reward listener is global to the SDK, so it is installed only once, on
					// the first valid-zone load_video call.
					if (AdColony.getRewardListener() == null)
					{
						print_debug("Setting reward listener");
						AdColony.setRewardListener(new rewardedVideoAdRewardListener());
					}
					// Same already_loaded shortcut as load_interstitial, applied to
					// rewarded_video.
					if (rewarded_video == null || rewarded_video.isExpired())
					{
						AdColony.requestInterstitial(zone_id, new rewardedVideoAdListener());
					}
					else
					{
						print_debug("already_loaded");
						Map<String, String> params = new HashMap<>();
						params.put("provider", "adcolony");
						params.put("type", "rewardedVideo");
						params.put("status", "loaded");
						params.put("info", "already_loaded");
						BL_Events.sendRuntimeEvent("AdColonyEvent", params);
					}
				}
				else
				{
					print_debug("invalid zone "+zone_id);
					Map<String, String> params = new HashMap<>();
					params.put("provider", "adcolony");
					params.put("type", "rewardedVideo");
					params.put("status", "noads");

					// Same reconfigure-or-report handling as load_interstitial, with type
					// rewardedVideo.
					String app_id = L.checkString(2, "");

					if (!app_id.equals(""))
					{
						print_debug("Configuring non valid zone: "+zone_id);
						AdColony.configure(activity, app_id, zone_id);
						params.put("info", "trying to configure non valid zone");
					}
					else
					{
						print_debug("(no app_id supplied) Unable to configure non valid zone: "+zone_id);
						params.put("info", "unable to configure non valid zone");
					}
					BL_Events.sendRuntimeEvent("AdColonyEvent", params);
				}
				L.pushBoolean(true);
			}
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
			// Same rule as show_interstitial, applied to rewarded_video.
			if (rewarded_video != null && !rewarded_video.isExpired())
			{
				rewarded_video.show();
				L.pushBoolean(true);
			}
			else
			{
				L.pushBoolean(false);
			}
			return 1;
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
			// Same check as is_interstitial_loaded, applied to rewarded_video.
			boolean loaded = rewarded_video != null && !rewarded_video.isExpired();
			if (rewarded_video != null && !loaded) print_debug("rewarded_video expired");
			print_debug("loaded: "+loaded);
			L.pushBoolean(loaded);

			return 1;
		}
	}
}
