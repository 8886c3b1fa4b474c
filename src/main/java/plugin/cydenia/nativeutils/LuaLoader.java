/*
 * Exposes device-identifier helpers to Lua as a Corona plugin. invoke registers eight named
 * functions under the library name it receives, and each function reads its arguments from the Lua
 * stack and pushes its results back. Advertising ids come from Google Play services, with a
 * fallback to the Settings.Secure limit_ad_tracking and advertising_id values. Found ids are
 * cached in the static GAID, which getStoredAdvertisingId returns later. The asynchronous
 * advertising id and the AppSet id arrive as events rather than return values, and a static debug
 * flag set from Lua gates every print_debug line.
 */
package plugin.cydenia.nativeutils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.cydenia.utils.BL_Events;
import com.cydenia.utils.lua_utils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.Task;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/*

	plugin.cydenia.nativeutils

*/

public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{

	/**
	 * Lua registry reference, starting as REFNIL; onExiting deletes it and resets it.
	 */
	private int fListener = CoronaLua.REFNIL;
	private static final String TAG = "plugin.nativeutils 1.08";
	private static final String PLUGIN_VERSION = "plugin.cydenia.nativeutils 1.08";
	/**
	 * Static, so one SetDebugMode call also affects GetGAIDTask and every later call.
	 */
	private static boolean debug_mode = false;

	private static void print_debug(String message){
		if (debug_mode){
			System.out.println(TAG + ": " + message);
		}
	}

	/**
	 * Registering here is what makes Corona call the lifecycle methods below.
	 */
	public LuaLoader() {
		CoronaEnvironment.addRuntimeListener(this);
	}


	@Override
	public int invoke(LuaState L) {

		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new SetDebugMode(),
				new getAdvertisingId(),
				new requestAdvertisingId_async(),
				new getStoredAdvertisingId(),
				new get_random_UUID(),
				new isPackageInstalled(),
				new get_android_id(),
				new get_appsetid()
		};

		// The first Lua argument becomes the library name. register builds a table of the
		// functions under that name and pushes it, so returning 1 hands that table back to Lua.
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
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
		print_debug("onResumed");
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
		print_debug("onExiting");
		// Reset after deleting so the field never keeps a reference that was already released.
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		fListener= CoronaLua.REFNIL;
	}

	/**
	 * Hashes the platform-default bytes of the input and returns lower-case hex, two characters
	 * per digest byte, giving 32 characters for MD5's 16 bytes.
	 */
	private String md5(String in) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(in.getBytes());
			byte[] a = digest.digest();
			int len = a.length;
			StringBuilder sb = new StringBuilder(len << 1);
			for (int i = 0; i < len; i++) {
				// Masking turns a signed byte such as -16 into 240, giving "f0" rather than a
				// sign-extended value.
				String s = Integer.toHexString(a[i] & 0xFF);
				// Pads one-digit values: byte 5 gives "5", which becomes "05", keeping every byte
				// at two characters.
				while (s.length() < 2) {
					s = "0" + s;
				}
				sb.append(s);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			print_debug("Can't generate md5 hash");
			// With no MD5 available, get_android_id then pushes an empty string.
			return "";
		}
	}

	/**
	 * Shared cache written by getAdvertisingId and GetGAIDTask.onPostExecute; it keeps its last
	 * value when a later lookup finds nothing.
	 */
	private static String GAID = null;

	private class requestAdvertisingId_async implements NamedJavaFunction {
		@Override
		public String getName() {
			return "requestAdvertisingId_async";
		}

		@Override
		public int invoke(LuaState L) {

			print_debug("requestAdvertisingId_async");


			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

			if (activity == null) {
				print_debug("No activity");
			} else {


				// The task is created and executed from the UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new GetGAIDTask().execute();
					}
				});
			}

			// Pushes true in every case, including when there is no activity, so the result alone
			// doesn't tell Lua that a lookup started; the outcome comes as an AdvertisingIdEvent.
			L.pushBoolean(true);
			return 1;
		}
	}

	/**
	 * Static nested class, so it holds no reference to a LuaLoader and works only with statics.
	 */
	private static class GetGAIDTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params)
		{
			print_debug("GAID request started in background");
			String advertisingId = null;
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

			if (activity == null) {
				print_debug("No activity");
			} else {

				try {
					// Blocking call, made here on the task's background thread.
					AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
					boolean limit_ad_tracking = idInfo.isLimitAdTrackingEnabled();

					// A user opt-out leaves advertisingId null, so the Settings.Secure lookup
					// below is tried next.
					if (limit_ad_tracking) {
						print_debug("Advertising Id for Google Play DISABLED by USER");
					} else {
						advertisingId = idInfo.getId();
						print_debug("Advertising Id for Google Play: " + advertisingId);
					}

				} catch (IOException e) {
					print_debug("IOException: connection to Google Play Services failed.");
				} catch (IllegalStateException e) {
					print_debug("IllegalStateException: method was called on the main thread.");
				} catch (GooglePlayServicesRepairableException e) {
					print_debug("GooglePlayServicesRepairableException: recoverable error connecting to Google Play Services");
				} catch (GooglePlayServicesNotAvailableException e) {
					print_debug("GooglePlayServicesNotAvailableException: Google Play is not installed on this device.");
				} catch  (NullPointerException e) {
					print_debug("NullPointerException: " + e.getLocalizedMessage());
				}

				// Settings.Secure.getInt throws SettingNotFoundException when the key is absent;
				// it is caught below and the id stays null.
				if (advertisingId == null) {
					try {

						ContentResolver resolver = activity.getContentResolver();

						int limit_ad_tracking = Settings.Secure.getInt(resolver, "limit_ad_tracking");

						if (limit_ad_tracking == 0) {
							advertisingId = Settings.Secure.getString(resolver, "advertising_id");
							print_debug("Advertising Id for Amazon Fire: " + advertisingId);
						} else {
							print_debug("Advertising Id for Amazon Fire DISABLED by USER");
						}

					} catch (Exception e) {
						print_debug("Exception (fire): " + e.getLocalizedMessage());
					}
				}
			}


			return advertisingId;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Runs on the UI thread. A found id is cached and sent under "gaid"; otherwise the
			// same event name carries an "error" entry instead.
			if (result != null) {
				GAID = result;
				Map<String , String> data = new HashMap<>();
				data.put("gaid", result);
				BL_Events.sendRuntimeEvent("AdvertisingIdEvent", data);
			} else {
				Map<String , String> data = new HashMap<>();
				data.put("error", "can not retrieve advertising id");
				BL_Events.sendRuntimeEvent("AdvertisingIdEvent", data);
			}
		}
	}


	private class get_random_UUID implements NamedJavaFunction {
		@Override
		public String getName() {
			return "get_random_UUID";
		}

		@Override
		public int invoke(LuaState L) {

			print_debug("get_random_UUID");

			String UUID_String = null;

			// A random version-4 UUID; if creation fails, the function returns no values and Lua
			// sees nil.
			try {
				UUID new_uuid = UUID.randomUUID();
				UUID_String = new_uuid.toString();
				print_debug("random UUID: " + UUID_String);
			} catch (Exception e) {
				print_debug("Exception: " + e.getLocalizedMessage());
			}

			if (UUID_String != null) {
				L.pushString(UUID_String);
				return 1;
			}

			return 0;
		}
	}

	private class isPackageInstalled implements NamedJavaFunction {
		@Override
		public String getName() {
			return "isPackageInstalled";
		}

		@Override
		public int invoke(LuaState L) {

			// A missing argument defaults to "", which yields false without querying the package
			// manager.
			String PackageName = L.checkString(1,"");

			boolean installed = false;

			if (!PackageName.equals("")) {

				final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

				if (activity == null) {
					print_debug("No activity");
				} else {
					PackageManager pm = activity.getPackageManager();

					try {
						// Throws NameNotFoundException when the package can't be found, which maps
						// to false.
						pm.getPackageInfo(PackageName, PackageManager.GET_META_DATA);
						installed = true;
					} catch (PackageManager.NameNotFoundException e) {
						installed = false;
					}
				}
			}

			L.pushBoolean(installed);

			return 1;
		}
	}


	private class get_android_id implements NamedJavaFunction {
		@Override
		public String getName() {
			return "get_android_id";
		}

		@Override
		public int invoke(LuaState L) {

			String DeviceId = "";
			// Optional flag, default false; when true, the id is replaced by its upper-case
			// 32-character MD5 hex.
			boolean md5hash = L.checkBoolean(1,false);

			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

			if (activity == null) {
				print_debug("No activity");
				} else {
				DeviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
				if (md5hash) DeviceId = md5(DeviceId).toUpperCase();
				print_debug("Device id: " + DeviceId);
			}

			L.pushString(DeviceId);
			return 1;
		}
	}


	private class getStoredAdvertisingId implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getStoredAdvertisingId";
		}

		@Override
		public int invoke(LuaState L) {

			print_debug("getStoredAdvertisingId");

			// Returns no values, nil in Lua, until one of the lookups has stored an id.
			if (GAID != null) {

				L.pushString(GAID);
				return 1;
			}

			return 0;
		}
	}




	private class getAdvertisingId implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getAdvertisingId";
		}

		@Override
		public int invoke(LuaState L) {

			print_debug("getAdvertisingId");
			String advertisingId = null;
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

			if (activity == null) {
				print_debug("No activity");
			} else {

			// Synchronous version of GetGAIDTask's lookup on the calling thread; if that thread is
			// the main thread, the IllegalStateException branch logs it and the Settings.Secure
			// fallback runs.
			try {
					AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
					boolean limit_ad_tracking = idInfo.isLimitAdTrackingEnabled();

					if (limit_ad_tracking) {
						print_debug("Advertising Id for Google Play DISABLED by USER");
					} else {
						advertisingId = idInfo.getId();
						print_debug("Advertising Id for Google Play: " + advertisingId);
						// Only the Play services id is cached here; an id from the Settings.Secure
						// fallback is returned but not stored in GAID.
						GAID = advertisingId;
					}

			} catch (IOException e) {
				print_debug("IOException: connection to Google Play Services failed.");
			} catch (IllegalStateException e) {
				print_debug("IllegalStateException: method was called on the main thread.");
			} catch (GooglePlayServicesRepairableException e) {
				print_debug("GooglePlayServicesRepairableException: recoverable error connecting to Google Play Services");
			} catch (GooglePlayServicesNotAvailableException e) {
				print_debug("GooglePlayServicesNotAvailableException: Google Play is not installed on this device.");
			} catch  (NullPointerException e) {
				print_debug("NullPointerException: " + e.getLocalizedMessage());
			}

			if (advertisingId == null) {
				try {

					ContentResolver resolver = activity.getContentResolver();

					int limit_ad_tracking = Settings.Secure.getInt(resolver, "limit_ad_tracking");

					if (limit_ad_tracking == 0) {
						advertisingId = Settings.Secure.getString(resolver, "advertising_id");
						print_debug("Advertising Id for Amazon Fire: " + advertisingId);
					} else {
						print_debug("Advertising Id for Amazon Fire DISABLED by USER");
					}

				} catch (Exception e) {
					print_debug("Exception (fire): " + e.getLocalizedMessage());
				}
			}
			}


			// return Advertising Id to Corona

			if (advertisingId != null) {
				L.pushString(advertisingId);
			} else {
				// A fixed all-zero placeholder, so Lua always receives a string.
				L.pushString("00000000-0000-0000-0000-000000000000");
			}

			return 1;
		}
	}

	private class SetDebugMode implements NamedJavaFunction {
		@Override
		public String getName() {
			return "SetDebugMode";
		}

		@Override
		public int invoke(LuaState L) {
			// No default value: a non-boolean first argument raises a Lua error.
			debug_mode = L.checkBoolean(1);
			return 0;
		}
	}

	private class get_appsetid implements NamedJavaFunction {
		@Override
		public String getName() {
			return "get_appsetid";
		}

		@Override
		public int invoke(LuaState L) {

			// Reads the optional "listener" function reference from the first argument.
			lua_utils.lua_params params = new lua_utils.lua_params(L, 1);
			Integer callback_f 		= params.get_function_ref("listener");
			lua_utils.lua_listener listener = null;

			if  (callback_f != null) {
				listener = new lua_utils.lua_listener(callback_f, "native_utils_event");
			}

			// The lambda below may only capture effectively final locals, and listener is
			// reassigned above.
			final lua_utils.lua_listener fListener = listener; // Arbeits Kopie für die Nutzung im unterliegenden OnSuccessListener

			Context context = CoronaEnvironment.getApplicationContext();

			AppSetIdClient client = AppSet.getClient(context);
			// invoke returns no values right away. Only a success listener is attached, so on
			// failure no event is dispatched.
			Task<AppSetIdInfo> task = client.getAppSetIdInfo();

			task.addOnSuccessListener(info -> {

				String scope_name = "";

				int scope = info.getScope();

				// Maps the numeric scope to a name: SCOPE_APP and SCOPE_DEVELOPER get their own
				// names, and any other value becomes "SCOPE_UNKNOWN".
				switch (scope) {
					case AppSetIdInfo.SCOPE_APP:
						scope_name = "SCOPE_APP";
						break;

					case AppSetIdInfo.SCOPE_DEVELOPER:
						scope_name = "SCOPE_DEVELOPER";
						break;

					default:
						scope_name = "SCOPE_UNKNOWN";
					}

					String appsetid = info.getId();

					print_debug("AppSetID scope: " + scope + " (" + scope_name + ")");
					print_debug("AppSetID: " + appsetid);

					// Without a listener the id is only written to the debug log.
					if (fListener != null) {
						fListener.add_event_param("appset_id", appsetid);
						fListener.add_event_param("scope", scope);
						fListener.add_event_param("scope_name", scope_name);
						fListener.dispatch_and_release();
					}
			});

			return 0;
		}
	}

}
