/*
 * Bridges an Android ad SDK to Lua in a Corona app. invoke registers twelve Lua functions under
 * the library name passed by Lua. The load functions lazily create one shared object per ad kind
 * (panel, interstitial, rewarded video) and reuse it on later calls; the show and is-loaded
 * functions read those same fields. SDK callbacks for interstitials and rewarded video become
 * "KidozEvent" runtime events whose string maps carry provider, type, status and sometimes info.
 * Panel views are created and changed only inside runnables posted to the UI thread. debug_mode
 * gates all console output.
 */
package plugin.cydenia.lib_ads.kidoz;

import android.view.View;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.cydenia.utils.BL_Events;
import com.kidoz.sdk.api.KidozInterstitial;
import com.kidoz.sdk.api.KidozSDK;
import com.kidoz.sdk.api.PanelView;
import com.kidoz.sdk.api.interfaces.IOnPanelViewEventListener;
import com.kidoz.sdk.api.interfaces.SDKEventListener;
import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial;
import com.kidoz.sdk.api.ui_views.panel_view.HANDLE_POSITION;
import com.kidoz.sdk.api.ui_views.panel_view.PANEL_TYPE;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

// @formatter:off
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	private static final String PLUGIN_VERSION = "plugin.cydenia.lib_ads.kidoz 1.02";
	private static final String TAG = "plugin.kidoz 1.02";
	/**
	 * False by default and changed only by the Lua SetDebugMode function; while false, print_debug
	 * prints nothing.
	 */
	private boolean debug_mode = false;
	/**
	 * Null until load_panel's UI runnable creates it; show_panel and hide_panel then do nothing,
	 * yet still return true to Lua.
	 */
	private PanelView panel;
	/**
	 * Created by the first load_interstitial call that finds an activity, then reused, so its
	 * listener is attached only once.
	 */
	private KidozInterstitial interstitial;
	/**
	 * Created by the first load_video call that finds an activity, then reused with the two
	 * listeners set at creation.
	 */
	private KidozInterstitial rewarded_video;
	private int fListener     = CoronaLua.REFNIL;
	/**
	 * Registering in the constructor lets the Corona lifecycle callbacks below reach this
	 * instance.
	 */
	public LuaLoader() {CoronaEnvironment.addRuntimeListener(this);}

	private void print_debug(String msg) {
		if (debug_mode) {
			System.out.println(TAG + ": " + msg);
		}
	}

	@Override
	public int invoke(LuaState L) {
		// Each function is exposed to Lua under the string its getName returns, so renaming a Lua
		// function means changing that method.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
			new init(),
			new load_panel(),
			new show_panel(),
			new hide_panel(),
			new show_interstitial(),
			new load_interstitial(),
			new is_interstitial_loaded(),
			new load_video(),
			new show_video(),
			new is_video_loaded(),
			new SetDebugMode(),
			new setLoggingEnabled()
		};

		// The library name comes from the first Lua argument. register builds the module table
		// from the functions, and the 1 returned hands that table back to the Lua caller.
		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);return 1;
	}

	@Override
	public void onLoaded(CoronaRuntime runtime) {print_debug("onLoaded");}

	@Override
	public void onStarted(CoronaRuntime runtime) {print_debug("onStarted");}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
		print_debug("onSuspended");
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {print_debug("No activity");}else{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
		print_debug("onResumed");
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {print_debug("No activity");}else{activity.runOnUiThread(new Runnable() {
			@Override public void run() {
			}
		});}
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
		print_debug("onExiting");
		// Releases the Lua registry reference held in fListener. Resetting it to REFNIL afterwards
		// keeps a repeated exit from deleting the same reference twice.
		CoronaLua.deleteRef( runtime.getLuaState(), fListener );
		fListener = CoronaLua.REFNIL;
	}

	private class setLoggingEnabled implements com.naef.jnlua.NamedJavaFunction {
		@Override
		public String getName() {
			return "setLoggingEnabled";
		}
		@Override
		public int invoke(LuaState L) {
			// checkBoolean raises a Lua error when argument 1 is missing or not a boolean, so the
			// SDK setting is never changed by a bad call.
			boolean logging = L.checkBoolean(1);
			print_debug("Set logging Enabled: " + logging);
			KidozSDK.setLoggingEnabled(logging);
			return 0;
		}
	}

	private class SetDebugMode implements com.naef.jnlua.NamedJavaFunction {
		@Override
		public String getName() {
			return "SetDebugMode";
		}
		@Override
		public int invoke(LuaState L) {
			// Changes only this plugin's console output; the SDK's own logging is controlled
			// separately through setLoggingEnabled.
			debug_mode = L.checkBoolean(1);
			return 0;
		}
	}

	/**
	 * Sends "reward" when the SDK grants the reward and "started" when playback begins, both with
	 * type "rewardedVideo".
	 */
	private class rewardedVideoAdCompleteListener implements BaseInterstitial.IOnInterstitialRewardedEventListener {
		@Override
		public void onRewardReceived() {
			print_debug("onRewardReceived");
			Map<String, String> params = new HashMap<String, String>();
			params.put("provider", "kidoz");
			params.put("type", "rewardedVideo");
			params.put("status", "reward");
			BL_Events.sendRuntimeEvent("KidozEvent", params);
		}

		@Override
		public void onRewardedStarted() {
			print_debug("onRewardedStarted");
			Map<String, String> params = new HashMap<String, String>();
			params.put("provider", "kidoz");
			params.put("type", "rewardedVideo");
			params.put("status", "started");
			BL_Events.sendRuntimeEvent("KidozEvent", params);
		}
	}

	/**
	 * Maps SDK callbacks to statuses: opened becomes "displayed" and ready becomes "loaded". Load
	 * failure and no offers both become "failed"; only the no-offers case adds info "onNoOffers",
	 * which lets Lua tell them apart.
	 */
	private class rewardedVideoAdListener implements BaseInterstitial.IOnInterstitialEventListener {
		@Override
		public void onClosed() {
			print_debug("onClosed");
			Map<String, String> params = new HashMap<String, String>();
			params.put("provider", "kidoz");
			params.put("type", "rewardedVideo");
			params.put("status", "closed");
			BL_Events.sendRuntimeEvent("KidozEvent", params);
		}

		@Override
		public void onOpened() {
			print_debug("onOpened");
			Map<String, String> params = new HashMap<String, String>();
			params.put("provider", "kidoz");
			params.put("type", "rewardedVideo");
			params.put("status", "displayed");
			BL_Events.sendRuntimeEvent("KidozEvent", params);
		}

		@Override
		public void onReady() {
			print_debug("onReady");
			Map<String, String> params = new HashMap<String, String>();
			params.put("provider", "kidoz");
			params.put("type", "rewardedVideo");
			params.put("status", "loaded");
			BL_Events.sendRuntimeEvent("KidozEvent", params);
		}

		@Override
		public void onLoadFailed() {
			print_debug("onLoadFailed");
			Map<String, String> params = new HashMap<String, String>();
			params.put("provider", "kidoz");
			params.put("type", "rewardedVideo");
			params.put("status", "failed");
			BL_Events.sendRuntimeEvent("KidozEvent", params);
		}

		@Override
		public void onNoOffers() {
			print_debug("onNoOffers");
			Map<String, String> params = new HashMap<String, String>();
			params.put("provider", "kidoz");
			params.put("type", "rewardedVideo");
			params.put("status", "failed");
			params.put("info", "onNoOffers");
			BL_Events.sendRuntimeEvent("KidozEvent", params);
		}
	}

	private class is_video_loaded implements com.naef.jnlua.NamedJavaFunction {
		@Override
		public String getName() {
			return "is_video_loaded";
		}
		@Override
		public int invoke(LuaState L) {
			print_debug("is_video_loaded");
			boolean loaded = false;
			// A null field means no load_video call has found an activity yet, so false is
			// reported instead of querying the SDK.
			if (rewarded_video != null) {loaded = rewarded_video.isLoaded();}
			print_debug("loaded: " + loaded);
			L.pushBoolean(loaded);
			return 1;
		}
	}

	private class show_video implements com.naef.jnlua.NamedJavaFunction {
		@Override
		public String getName() {
			return "show_video";
		}
		@Override
		public int invoke(LuaState L) {
			print_debug("show_video");
			if (rewarded_video != null) {
				boolean rewarded_loaded = rewarded_video.isLoaded();
				print_debug("loaded: " + rewarded_loaded);
				// The ad is shown only when loaded. The loaded flag itself is returned, so Lua
				// gets false, and nothing appears, when the video is not ready.
				if (rewarded_loaded) { rewarded_video.show(); }
				L.pushBoolean(rewarded_loaded);
			} else {
				L.pushBoolean(false);
			}
			return 1;
		}
	}

	private class load_video implements com.naef.jnlua.NamedJavaFunction {
		@Override
		public String getName() {
			return "load_video";
		}
		@Override
		public int invoke(LuaState L) {
			print_debug("load_video");
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			// Without an activity the SDK object cannot be built, so nothing is created and Lua
			// gets false.
			if (activity == null) {
				// don't do it if there is no activity
				print_debug("No activity");
				L.pushBoolean(false);
			} else {
				if (rewarded_video == null) {
					print_debug("create new rewarded_video");
					rewarded_video = new KidozInterstitial(activity, KidozInterstitial.AD_TYPE.REWARDED_VIDEO);
					rewarded_video.setOnInterstitialEventListener(new rewardedVideoAdListener());
					rewarded_video.setOnInterstitialRewardedEventListener(new rewardedVideoAdCompleteListener());
				}
				// An ad that is already loaded gets no new request. Instead a "loaded" event with
				// info "already_loaded" is sent, so Lua code waiting for "loaded" still hears one.
				if (rewarded_video.isLoaded()) {
					print_debug("already loaded");
					Map<String, String> params = new HashMap<String, String>();
					params.put("provider", "kidoz");
					params.put("type", "rewardedVideo");
					params.put("status", "loaded");
					params.put("info", "already_loaded");
					BL_Events.sendRuntimeEvent("KidozEvent", params);
				} else {
					print_debug("load new rewardedVideo");
					rewarded_video.loadAd();
				}
				// True only means the request was handled; whether the ad actually loaded arrives
				// later as a KidozEvent.
				L.pushBoolean(true);
			}
			return 1;
		}
	}

	/**
	 * Same status mapping as the rewarded listener, but with type "interstitial". No reward
	 * listener exists for this ad kind.
	 */
	private class interstitialAdListener implements BaseInterstitial.IOnInterstitialEventListener {
		@Override
		public void onClosed() {
			print_debug("onClosed");
			Map<String, String> params = new HashMap<String, String>();
			params.put("provider", "kidoz");
			params.put("type", "interstitial");
			params.put("status", "closed");
			BL_Events.sendRuntimeEvent("KidozEvent", params);
		}

		@Override
		public void onOpened() {
			print_debug("onOpened");
			Map<String, String> params = new HashMap<String, String>();
			params.put("provider", "kidoz");
			params.put("type", "interstitial");
			params.put("status", "displayed");
			BL_Events.sendRuntimeEvent("KidozEvent", params);
		}

		@Override
		public void onReady() {
			print_debug("onReady");
			Map<String, String> params = new HashMap<String, String>();
			params.put("provider", "kidoz");
			params.put("type", "interstitial");
			params.put("status", "loaded");
			BL_Events.sendRuntimeEvent("KidozEvent", params);
		}

		@Override
		public void onLoadFailed() {
			print_debug("onLoadFailed");
			Map<String, String> params = new HashMap<String, String>();
			params.put("provider", "kidoz");
			params.put("type", "interstitial");
			params.put("status", "failed");
			BL_Events.sendRuntimeEvent("KidozEvent", params);
		}

		@Override
		public void onNoOffers() {
			print_debug("onNoOffers");
			Map<String, String> params = new HashMap<String, String>();
			params.put("provider", "kidoz");
			params.put("type", "interstitial");
			params.put("status", "failed");
			params.put("info", "onNoOffers");
			BL_Events.sendRuntimeEvent("KidozEvent", params);
		}
	}

	private class is_interstitial_loaded implements com.naef.jnlua.NamedJavaFunction {
		@Override
		public String getName() {
			return "is_interstitial_loaded";
		}
		@Override
		public int invoke(LuaState L) {
			print_debug("is_interstitial_loaded");
			boolean loaded = false;
			// False when load_interstitial has not yet created the object; otherwise the SDK's
			// current loaded state.
			if (interstitial != null) {loaded = interstitial.isLoaded();}
			print_debug("loaded: " + loaded);
			L.pushBoolean(loaded);
			return 1;
		}
	}


	private class show_interstitial implements com.naef.jnlua.NamedJavaFunction {
		@Override
		public String getName() {
			return "show_interstitial";
		}
		@Override
		public int invoke(LuaState L) {
			print_debug("show_interstitial");
			if (interstitial != null) {
				boolean interstitial_loaded = interstitial.isLoaded();
				print_debug("loaded: " + interstitial_loaded);
				// Shows only a loaded ad and returns the loaded flag, mirroring show_video.
				if (interstitial_loaded) { interstitial.show(); }
				L.pushBoolean(interstitial_loaded);
			} else {
				L.pushBoolean(false);
			}
			return 1;
		}
	}


	private class load_interstitial implements com.naef.jnlua.NamedJavaFunction {
		@Override
		public String getName() {
			return "load_interstitial";
		}
		@Override
		public int invoke(LuaState L) {
			print_debug("load_interstitial");
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				// don't do it if there is no activity
				print_debug("No activity");
				L.pushBoolean(false);
			} else {
				if (interstitial == null) {
					print_debug("create new interstitial");
					interstitial = new KidozInterstitial(activity, KidozInterstitial.AD_TYPE.INTERSTITIAL);
					interstitial.setOnInterstitialEventListener(new interstitialAdListener());
				}
				// As in load_video, an already loaded ad sends a synthetic "loaded" event with
				// info "already_loaded" instead of requesting again.
				if (interstitial.isLoaded()) {
					print_debug("already loaded");
					Map<String, String> params = new HashMap<String, String>();
					params.put("provider", "kidoz");
					params.put("type", "interstitial");
					params.put("status", "loaded");
					params.put("info", "already_loaded");
					BL_Events.sendRuntimeEvent("KidozEvent", params);
				} else {
					print_debug("load new interstitial");
					interstitial.loadAd();
				}
				L.pushBoolean(true);
			}
			return 1;
		}
	}

	/**
	 * Panel events are only logged; no KidozEvent is sent for the panel.
	 */
	private class panelListener implements IOnPanelViewEventListener {
		@Override
		public void onPanelViewCollapsed() {print_debug("onPanelViewCollapsed");}

		@Override
		public void onPanelViewExpanded() {print_debug("onPanelViewExpanded");}

		@Override
		public void onPanelReady() {print_debug("onPanelReady");}

	}

	private class hide_panel implements com.naef.jnlua.NamedJavaFunction {
		@Override
		public String getName() {
			return "hide_panel";
		}
		@Override
		public int invoke(LuaState L) {
			print_debug("hide_panel");
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				// don't do it if there is no activity
				print_debug("No activity");
				L.pushBoolean(false);
			} else {
				// The view change is posted to the UI thread, so true is returned before the
				// runnable runs and does not confirm that a panel exists.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (panel != null) {
							// Collapsing before hiding means the panel reappears collapsed unless
							// show_panel is asked to expand it.
							if (panel.getIsPanelViewExpanded()) {
								panel.collapsePanelView();
							}
							panel.setVisibility(View.GONE);
						}
					}
				});
				L.pushBoolean(true);
			}
			return 1;
		}
	}

	private class show_panel implements com.naef.jnlua.NamedJavaFunction {
		@Override
		public String getName() {
			return "show_panel";
		}
		@Override
		public int invoke(LuaState L) {
			print_debug("show_panel");
			// The expand argument is optional and defaults to false, so show_panel() only makes
			// the panel visible.
			final boolean expand = L.checkBoolean(1, false);

			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				// don't do it if there is no activity
				print_debug("No activity");
				L.pushBoolean(false);
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (panel != null) {
							panel.setVisibility(View.VISIBLE);
							// Visibility is set first, then the panel expands only when asked and
							// not already expanded, so repeat calls do not expand it twice.
							if (expand && !panel.getIsPanelViewExpanded()) {
								panel.expandPanelView();
							}

						}
					}
				});
				L.pushBoolean(true);
			}
			return 1;
		}
	}

	private class load_panel implements com.naef.jnlua.NamedJavaFunction {
		@Override
		public String getName() {
			return "load_panel";
		}
		@Override
		public int invoke(LuaState L) {
			print_debug("load_panel");

			// Unrecognised strings keep the defaults. For example, load_panel("middle", "right")
			// matches no panel case and yields BOTTOM, while "right" yields END.
			PANEL_TYPE panel_type = PANEL_TYPE.BOTTOM;
			String panel_position = L.checkString(1, "bottom");
			String handle_position = L.checkString(2, "left");
			switch (panel_position) {
				case "bottom":
					panel_type = PANEL_TYPE.BOTTOM;
					break;
				case "top":
					panel_type = PANEL_TYPE.TOP;
					break;
			}

			HANDLE_POSITION handle_pos = HANDLE_POSITION.START;
			switch (handle_position) {
				case "left":
					handle_pos = HANDLE_POSITION.START;
					break;
				case "center":
					handle_pos = HANDLE_POSITION.CENTER;
					break;
				case "right":
					handle_pos = HANDLE_POSITION.END;
					break;
				case "none":
					handle_pos = HANDLE_POSITION.NONE;
					break;
			}

			// Final copies are needed so the runnable below can capture the chosen values.
			final PANEL_TYPE type = panel_type;
			final HANDLE_POSITION position = handle_pos;

			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				// don't do it if there is no activity
				print_debug("No activity");
				L.pushBoolean(false);
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The panel is built only once. A later load_panel with a different
						// position or handle changes nothing, because the configuration is applied
						// only at creation.
						if (panel == null) {
							print_debug("create new panel");
							panel = new PanelView(activity);
							panel.setOnPanelViewEventListener(new panelListener());
							panel.setPanelConfiguration(type, position);

							// The panel is added to the activity's overlay view, so it shows on
							// top of the Corona content.
							FrameLayout layout = activity.getOverlayView();
							layout.addView(panel);
						}
					}
				});
				L.pushBoolean(true);
			}
			return 1;
		}
	}

	/**
	 * Initialization results are only printed through print_debug; Lua receives no event about
	 * them.
	 */
	private class initListener implements SDKEventListener {
		@Override
		public void onInitSuccess() {print_debug("init success");}
		@Override
		public void onInitError(final String reason) {print_debug("init failed: " + reason);}
	}

	private class init implements com.naef.jnlua.NamedJavaFunction {
		@Override
		public String getName() {
			return "init";
		}
		@Override
		public int invoke(LuaState L) {
			print_debug("init");
			// Both arguments default to an empty string when omitted and are passed to the SDK as
			// given.
			final String publisher_id = L.checkString(1, "");
			final String security_token = L.checkString(2, "");

			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				// don't do it if there is no activity
				print_debug("No activity");
				L.pushBoolean(false);
			} else {
				print_debug("Init with id: " + publisher_id);
				// The listener is set before initialize so that callbacks fired during
				// initialization reach it.
				KidozSDK.setSDKListener(new initListener());
				KidozSDK.initialize(activity, publisher_id, security_token);
				// True means initialize was called, not that it succeeded; the outcome is known
				// only through initListener.
				L.pushBoolean(true);
			}
			return 1;
		}
	}
}
