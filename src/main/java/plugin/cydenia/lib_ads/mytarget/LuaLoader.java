/*
 * Connects the myTarget ad SDK to Corona Lua code for banner, interstitial and rewarded-video ads.
 * When Lua loads the plugin, invoke registers the Lua-callable functions in a table named by the
 * library argument. The load functions create one SDK object of each kind on first use, then start
 * a load. Listener callbacks set the shared loaded flags and forward each status to Lua as a
 * "MyTargetEvent" runtime event through BL_Events. The show functions act only while the matching
 * flag is set, and the runtime lifecycle callbacks pause, resume and finally destroy the ad
 * objects on the UI thread.
 */
package plugin.cydenia.lib_ads.mytarget;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.cydenia.utils.BL_Events;
import com.my.target.ads.InterstitialAd;
import com.my.target.ads.MyTargetView;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for the Lua API (Corona SDK).
 */
@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	/**
	 * Prefix for every line written by print_debug.
	 */
	private static final String TAG = "plugin.mytarget 1.01";

	private static final String PLUGIN_VERSION = "plugin.cydenia.lib_ads.mytarget 1.01";

	/**
	 * Switched from Lua through SetDebugMode; while false, print_debug writes nothing.
	 */
	private boolean debug_mode = false;
	/**
	 * Last visibility requested by show_banner, hide_banner or load_banner, so that a banner which
	 * finishes loading later honours it.
	 */
	private boolean banner_visibility = true;
	/**
	 * The three loaded flags become true in the listeners' onLoad and false on onNoAd, on a
	 * successful show and in init; the show functions refuse while the flag is false.
	 */
	private boolean banner_loaded = false;
	private boolean interstitial_loaded = false;
	private boolean rewarded_loaded = false;
	private int fListener = CoronaLua.REFNIL;
	/**
	 * One SDK object per ad kind, created lazily by the load functions, reused on every later load
	 * and destroyed in onExiting.
	 */
	private MyTargetView banner;
	private InterstitialAd interstitial;
	private InterstitialAd rewarded_video;

	private void print_debug(String msg) {
		if (debug_mode) {
			System.out.println(TAG + ": " + msg);
		}
	}

	/**
	 * Registers this object to receive Corona runtime events.
	 */
	public LuaLoader() {
		// Lifecycle callbacks (onSuspended, onResumed, onExiting) reach this instance only because
		// of this registration.
		CoronaEnvironment.addRuntimeListener(this);
	}

	@Override
	public int invoke(LuaState L) {
		// Each function's getName value becomes its key in the Lua table, so renaming a getName
		// changes the Lua API.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new init(),
				new load_banner(),
				new show_banner(),
				new hide_banner(),
				new show_interstitial(),
				new load_interstitial(),
				new load_video(),
				new show_video(),
				new SetDebugMode()
		};
		// The library name comes from Lua's first argument. Returning 1 hands back to Lua the
		// value that register leaves on top of the stack.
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

	@Override
	public void onSuspended(CoronaRuntime runtime) {
		print_debug("onSuspended");
		// The activity can be null here; in that case the banner is not paused.
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			print_debug("No activity");
			return;
		}

		// The banner is an Android view, so pause and resume must run on the UI thread, not the
		// Lua thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (banner != null) {
					banner.pause();
				}
			}
		});
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
		print_debug("onResumed");
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			print_debug("No activity");
			return;
		}

		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (banner != null) {
					banner.resume();
				}
			}
		});
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
		print_debug("onExiting");
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			print_debug("No activity");
		} else {
			// Destruction is queued on the UI thread. The banner is detached from its parent
			// before destroy so the overlay no longer holds it.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (interstitial != null) {
						interstitial.destroy();
					}
					if (rewarded_video != null) {
						rewarded_video.destroy();
					}
					if (banner != null) {
						ViewGroup viewGroup = (ViewGroup)banner.getParent();
						if (viewGroup != null) {
							viewGroup.removeView(banner);
						}
						banner.destroy();
					}
				}
			});
		}

		// This runs immediately on the calling thread and does not wait for the queued UI cleanup
		// above.
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		fListener = CoronaLua.REFNIL;
	}

	private class SetDebugMode implements NamedJavaFunction {
		@Override
		public String getName() {
			return "SetDebugMode";
		}

		@Override
		public int invoke(LuaState L) {
			// checkBoolean raises a Lua error if argument 1 is not a boolean, leaving debug_mode
			// unchanged.
			debug_mode = L.checkBoolean(1);
			return 0;
		}
	}

	/**
	 * Converts rewarded-video SDK callbacks into event maps carrying provider, type
	 * "rewardedVideo" and a status. Only onNoAd adds an "info" entry with the SDK's reason.
	 */
	private class rewardedVideoAdListener implements InterstitialAd.InterstitialAdListener {
		@Override
		public void onLoad(InterstitialAd ad) {
			print_debug("onLoad");
			// Enables show_video until the ad is shown or init resets the flag.
			rewarded_loaded = true;

			Map<String, String> params = new HashMap<>();
			params.put("provider", "mytarget");
			params.put("type", "rewardedVideo");
			params.put("status", "loaded");
			BL_Events.sendRuntimeEvent("MyTargetEvent", params);
		}

		@Override
		public void onNoAd(String reason, InterstitialAd ad) {
			print_debug("onNoAd");
			// A failed load leaves show_video refusing until a later load succeeds.
			rewarded_loaded = false;

			Map<String, String> params = new HashMap<>();
			params.put("provider", "mytarget");
			params.put("type", "rewardedVideo");
			params.put("status", "noads");
			params.put("info", reason);
			BL_Events.sendRuntimeEvent("MyTargetEvent", params);

		}

		@Override
		public void onClick(InterstitialAd ad) {
			print_debug("onClick");

			Map<String, String> params = new HashMap<>();
			params.put("provider", "mytarget");
			params.put("type", "rewardedVideo");
			params.put("status", "clicked");
			BL_Events.sendRuntimeEvent("MyTargetEvent", params);
		}

		@Override
		public void onDisplay(InterstitialAd ad) {
			print_debug("onDisplay");

			Map<String, String> params = new HashMap<>();
			params.put("provider", "mytarget");
			params.put("type", "rewardedVideo");
			// These status names differ from the interstitial listener's: "show_video_started"
			// here versus "opened", and "show_video_finished" versus "onVideoCompleted".
			params.put("status", "show_video_started");
			BL_Events.sendRuntimeEvent("MyTargetEvent", params);

		}

		@Override
		public void onDismiss(InterstitialAd ad) {
			print_debug("onDismiss");

			Map<String, String> params = new HashMap<>();
			params.put("provider", "mytarget");
			params.put("type", "rewardedVideo");
			params.put("status", "closed");
			BL_Events.sendRuntimeEvent("MyTargetEvent", params);
		}

		@Override
		public void onVideoCompleted(InterstitialAd ad) {
			print_debug("onVideoCompleted");

			Map<String, String> params = new HashMap<>();
			params.put("provider", "mytarget");
			params.put("type", "rewardedVideo");
			params.put("status", "show_video_finished");
			BL_Events.sendRuntimeEvent("MyTargetEvent", params);
		}
	}

	private class show_video implements NamedJavaFunction {
		@Override
		public String getName() {
			return "show_video";
		}

		@Override
		public int invoke(LuaState L) {
			print_debug("show_video");
			// Each load allows one show. The flag is cleared before show, so a second call returns
			// false until the next onLoad. A true result only means show was requested.
			if (rewarded_video != null && rewarded_loaded) {
				rewarded_loaded = false;
				rewarded_video.show();
				L.pushBoolean(true);
			} else {
				L.pushBoolean(false);
			}
			return 1;
		}
	}

	private class load_video implements NamedJavaFunction {
		@Override
		public String getName() {
			return "load_video";
		}

		@Override
		public int invoke(LuaState L) {
			print_debug("load_video");
			int slot_id;
			try {
				// A missing argument defaults to "", which parseInt rejects; the exception is
				// caught and false is returned. For example "123" gives slot 123, while "abc"
				// makes the function return false without loading.
				String slot_id_param = L.checkString(1, "");
				slot_id = Integer.parseInt(slot_id_param);
				print_debug("slot_id_param: "+slot_id_param);
			} catch (Exception ex) {
				ex.printStackTrace();
				L.pushBoolean(false);
				return 1;
			}

			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				print_debug("No activity");
				L.pushBoolean(false);
			} else {
				// The slot id is used only on creation. After load_video("1"), a later
				// load_video("2") reloads slot 1.
				if (rewarded_video == null) {
					rewarded_video = new InterstitialAd(slot_id, activity);
					rewarded_video.setListener(new rewardedVideoAdListener());
				}
				rewarded_video.load();

				// True means a load was started; success or failure arrives later as a
				// MyTargetEvent.
				L.pushBoolean(true);
			}

			return 1;
		}
	}

	private class interstitialAdListener implements InterstitialAd.InterstitialAdListener {
		@Override
		public void onLoad(InterstitialAd ad) {
			print_debug("onLoad");
			// Enables show_interstitial for a single show.
			interstitial_loaded = true;

			Map<String, String> params = new HashMap<>();
			params.put("provider", "mytarget");
			params.put("type", "interstitial");
			params.put("status", "loaded");
			BL_Events.sendRuntimeEvent("MyTargetEvent", params);
		}

		@Override
		public void onNoAd(String reason, InterstitialAd ad) {
			print_debug("onNoAd");
			// A failed load keeps show_interstitial returning false.
			interstitial_loaded = false;

			Map<String, String> params = new HashMap<>();
			params.put("provider", "mytarget");
			params.put("type", "interstitial");
			params.put("status", "noads");
			params.put("info", reason);
			BL_Events.sendRuntimeEvent("MyTargetEvent", params);
		}

		@Override
		public void onClick(InterstitialAd ad) {
			print_debug("onClick");

			Map<String, String> params = new HashMap<>();
			params.put("provider", "mytarget");
			params.put("type", "interstitial");
			params.put("status", "clicked");
			BL_Events.sendRuntimeEvent("MyTargetEvent", params);
		}

		@Override
		public void onDisplay(InterstitialAd ad) {
			print_debug("onDisplay");

			Map<String, String> params = new HashMap<>();
			params.put("provider", "mytarget");
			params.put("type", "interstitial");
			params.put("status", "opened");
			BL_Events.sendRuntimeEvent("MyTargetEvent", params);

		}

		@Override
		public void onDismiss(InterstitialAd ad) {
			print_debug("onDismiss");

			Map<String, String> params = new HashMap<>();
			params.put("provider", "mytarget");
			params.put("type", "interstitial");
			params.put("status", "closed");
			BL_Events.sendRuntimeEvent("MyTargetEvent", params);
		}

		@Override
		public void onVideoCompleted(InterstitialAd ad) {
			print_debug("onVideoCompleted");

			Map<String, String> params = new HashMap<>();
			params.put("provider", "mytarget");
			params.put("type", "interstitial");
			params.put("status", "onVideoCompleted");
			BL_Events.sendRuntimeEvent("MyTargetEvent", params);
		}
	}

	private class show_interstitial implements NamedJavaFunction {
		@Override
		public String getName() {
			return "show_interstitial";
		}

		@Override
		public int invoke(LuaState L) {
			print_debug("show_interstitial");
			// Same one-show-per-load rule as show_video: the flag is cleared before showing.
			if (interstitial != null && interstitial_loaded) {
				interstitial_loaded = false;
				interstitial.show();
				L.pushBoolean(true);
			} else {
				L.pushBoolean(false);
			}
			return 1;
		}
	}

	private class load_interstitial implements NamedJavaFunction {
		@Override
		public String getName() {
			return "load_interstitial";
		}

		@Override
		public int invoke(LuaState L) {
			print_debug("load_interstitial");
			int slot_id;
			try {
				// Same slot parsing as load_video: bad or missing input returns false before any
				// SDK call.
				String slot_id_param = L.checkString(1, "");
				slot_id = Integer.parseInt(slot_id_param);
				print_debug("slot_id_param: "+slot_id_param);
			} catch (Exception ex) {
				ex.printStackTrace();
				L.pushBoolean(false);
				return 1;
			}

			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				print_debug("No activity");
				L.pushBoolean(false);
			} else {
				// Only the first call's slot id is used; later calls reload that same object.
				if (interstitial == null) {
					interstitial = new InterstitialAd(slot_id, activity);
					interstitial.setListener(new interstitialAdListener());
				}
				interstitial.load();

				L.pushBoolean(true);
			}

			return 1;
		}
	}


	/**
	 * Handles banner callbacks. On load it starts the banner and applies the latest requested
	 * visibility, because hide_banner may have run while the load was pending.
	 */
	private class bannerListener implements MyTargetView.MyTargetViewListener {
		@Override
		public void onLoad(MyTargetView myTargetView) {
			print_debug("onLoad");
			banner_loaded = true;
			myTargetView.start();

			Map<String, String> params = new HashMap<>();
			params.put("provider", "mytarget");
			params.put("type", "banner");
			params.put("status", "loaded");
			BL_Events.sendRuntimeEvent("MyTargetEvent", params);

			if (banner != null) {
				// The banner is first hidden, then made visible only if banner_visibility is true.
				// The banner therefore ends up in whichever state show_banner or hide_banner last
				// requested.
				banner.setVisibility(View.GONE);
				if (banner_visibility) {
					banner.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onNoAd(String reason, MyTargetView myTargetView) {
			print_debug("onNoAd");
			// Clearing the flag makes the next load_banner call retry the load.
			banner_loaded = false;

			Map<String, String> params = new HashMap<>();
			params.put("provider", "mytarget");
			params.put("type", "banner");
			params.put("status", "noads");
			params.put("info", reason);
			BL_Events.sendRuntimeEvent("MyTargetEvent", params);
		}

		@Override
		public void onClick(MyTargetView myTargetView) {
			print_debug("onClick");

			Map<String, String> params = new HashMap<>();
			params.put("provider", "mytarget");
			params.put("type", "banner");
			params.put("status", "clicked");
			BL_Events.sendRuntimeEvent("MyTargetEvent", params);
		}
	}

	private class hide_banner implements NamedJavaFunction {
		@Override
		public String getName() {
			return "hide_banner";
		}

		@Override
		public int invoke(LuaState L) {
			// Returns true once an activity exists, even if no banner was ever created; the flag
			// still records the request for a later load.
			print_debug("hide_banner");
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				print_debug("No activity");
				L.pushBoolean(false);
			} else {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// The flag is set inside the UI runnable, so it stays in the same order as
						// the load_banner and show_banner runnables queued on that thread.
						banner_visibility = false;
						if (banner != null) {
							banner.setVisibility(View.GONE);
							print_debug("set banner hidden");
						}
					}
				});
				L.pushBoolean(true);
			}

			return 1;
		}
	}

	private class show_banner implements NamedJavaFunction {
		@Override
		public String getName() {
			return "show_banner";
		}

		@Override
		public int invoke(LuaState L) {
			print_debug("show_banner");
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				print_debug("No activity");
				L.pushBoolean(false);
			} else {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Setting the flag here lets bannerListener.onLoad reveal a banner whose
						// load is still in progress.
						banner_visibility = true;
						if (banner != null) {
							banner.setVisibility(View.VISIBLE);
							print_debug("set banner visible");
						}
					}
				});
				L.pushBoolean(true);
			}

			return 1;
		}
	}

	private class load_banner implements NamedJavaFunction {
		@Override
		public String getName() {
			return "load_banner";
		}

		@Override
		public int invoke(LuaState L) {
			print_debug("load_banner");
			int slot_id;
			String banner_position;
			try {
				String slot_id_param = L.checkString(1, "");
				slot_id = Integer.parseInt(slot_id_param);
				// Only "bottom" places the banner at the bottom; any other value, or a missing
				// argument, places it at the top. The position is used only when the banner is
				// first created.
				banner_position = L.checkString(2, "top");

				print_debug("slot_id_param: "+slot_id_param);
			} catch (Exception ex) {
				ex.printStackTrace();
				L.pushBoolean(false);
				return 1;
			}

			// Declared final so the UI runnable can capture it; slot_id and banner_position are
			// effectively final for the same reason.
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				print_debug("No activity");
				L.pushBoolean(false);
			} else {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Loading a banner always cancels an earlier hide_banner request.
						banner_visibility = true;

						if (banner == null) {
							print_debug("create new banner");
							banner = new MyTargetView(activity);
							banner.init(slot_id);
							banner.setListener(new bannerListener());

							FrameLayout layout = activity.getOverlayView();
							FrameLayout.LayoutParams adsParams = null;
							if (banner_position.equals("bottom")) {
								adsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
							} else {
								adsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
							}

							// The banner is added to Corona's overlay view, so it is drawn above
							// the app's content with wrap-content size.
							layout.addView(banner, adsParams);
						} else {
							// An existing banner is shown again; its original slot and position
							// are kept.
							banner.setVisibility(View.VISIBLE);
						}
						// A banner that already loaded is not reloaded. After onNoAd, or after
						// init clears the flag, this call requests a load again.
						if (!banner_loaded) {
							print_debug("reload banner");
							banner.load();
						}
					}
				});

				L.pushBoolean(true);
			}

			return 1;
		}
	}

	private class init implements NamedJavaFunction {
		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState L) {
			print_debug("init");
			// Only the flags are reset; existing ad objects stay alive. An ad that had already
			// loaded must be loaded again before its show function succeeds.
			banner_loaded = false;
			interstitial_loaded = false;
			rewarded_loaded = false;

			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				print_debug("No activity");
				// Returns false when no Corona activity exists. The flags above have already been
				// cleared by then.
				L.pushBoolean(false);
			} else {
				L.pushBoolean(true);
			}
			return 1;
		}
	}
}
