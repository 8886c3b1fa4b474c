package plugin.cydenia.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.cydenia.utils.BL_Events;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the Lua interface for a Corona plugin.
 * <p>
 * Only the "invoke(LuaState)" function is required and is called when it comes time to load
 * your plugin for use inside of Lua. You can add other functions and libraries to this file
 * if you need to, but this is the heart of your plug-in.
 * <p>
 */
@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	private static final String PLUGIN_VERSION = "plugin.cydenia.notifications 1.01";
    private static final String TAG = "plugin.notifications 1.01";

    /**
     * Static and shared. AlarmReceiver copies it only once, when that class is first loaded.
     */
    static boolean debug_mode = false;

    private static void print_debug(String msg){
		if (debug_mode){
			System.out.println(TAG + ": " + msg);
		}
	}

	/**
	 * Constructor
	 */
	public LuaLoader()
	{
        // Set up this plugin to listen for Corona runtime events to be received by methods
        // onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 * @param L Reference to the Lua state that the require() function was called from.
	 * @return Returns the number of values that the require() function will return.
	 *         <p>
	 *         Expected to return 1, the library that the require() function is loading.
	 */
	@Override
	public int invoke(LuaState L)
	{
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
            new schedule(),
            new cancel_all(),
			new SetDebugMode(),
		};
		// The library is registered under the name passed to require().
		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);

		// Returning 1 indicates that the Lua require() function will return the above Lua library.
		return 1;
	}

	// -------------------------------------------------------------------------------------------
	// These methods are called by the Corona runtime to notify you when the plugin is loaded,
	// started, suspended, resumed, and exiting.

	/**
	 * Called after the Corona runtime has been created and just before executing the "main.lua" file.
	 * @param runtime Reference to the CoronaRuntime object that has just been loaded/initialized.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime)
	{
		print_debug("onLoaded");
	}

	/**
	 * Called just after the Corona runtime has executed the "main.lua" file.
	 * @param runtime Reference to the CoronaRuntime object that has just been started.
	 */
	@Override
	public void onStarted(CoronaRuntime runtime)
	{
		print_debug("onStarted");
	}

	/**
	 * Called just after the Corona runtime has been suspended.
	 * @param runtime Reference to the CoronaRuntime object that has just been suspended.
	 */
	@Override
	public void onSuspended(CoronaRuntime runtime)
	{
		print_debug("onSuspended");
}

	/**
	 * Called just after the Corona runtime has been resumed after a suspend.
	 * @param runtime Reference to the CoronaRuntime object that has just been resumed.
	 */
	@Override
	public void onResumed(CoronaRuntime runtime)
	{
		print_debug("onResumed");
	}

	/**
	 * Called just before the Corona runtime terminates.
	 * @param runtime Reference to the CoronaRuntime object that is being terminated.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime)
	{
		print_debug("onExiting");

		CoronaLua.deleteRef( runtime.getLuaState(), fListener );
		fListener = CoronaLua.REFNIL;
	}

	/**
	 * Counts scheduled alarms and is used as each alarm's action and data key. next_intent_index
	 * keeps the count, so it goes on in a new process and after the alarms re-armed at boot;
	 * cancel_all resets it.
	 */
	private int intent_index = 0;

	/**
	 * Counts one more alarm and returns its key, or with reset starts the count again at 0. The
	 * count has its own preferences file, which boot re-arming does not read.
	 */
	static int next_intent_index(Context context, boolean reset) {
		SharedPreferences counter = context.getSharedPreferences(context.getPackageName() + ".INTENT_INDEX", Context.MODE_PRIVATE);
		int index = reset ? 0 : counter.getInt("intent_index", 0) + 1;
		counter.edit().putInt("intent_index", index).commit();
		return index;
	}

	private int fListener = CoronaLua.REFNIL;

	private static void  sendToCorona(String event, String action, String status, String real_name, String value){

		Map<String,String> params = new HashMap<>();

		params.put("action", action);
		if (status != null) {
			params.put("status", status);
		}
		if (real_name != null) {
			params.put("real_name", real_name);
		}
		if (value != null) {
			params.put("value", value);
		}

		BL_Events.sendRuntimeEvent(event, params);
	}

	private static String valueOf(Object obj) {
		return (obj == null) ? "null" : obj.toString();
	}

	private static void saveStringToSharedPreferences( Context mContext, String key, String value) {

		if (mContext!=null) {
			try {
				String packageName = mContext.getPackageName();

				// This file name must match AlarmReceiver's, which reads these entries at boot.
				SharedPreferences mSharedPreferences = mContext.getSharedPreferences(packageName + ".PREFERENCES", Context.MODE_PRIVATE);
				if (mSharedPreferences != null) {
					mSharedPreferences.edit().putString(key, value).commit();
				}
			} catch (Exception ex) {
				print_debug("Exception saveStringToSharedPreferences");
				ex.printStackTrace();
			}
		}
	}

	private static String readStringFromSharedPreferences( Context mContext, String key){
		String s = null;

		if (mContext!=null) {
			try {
				String packageName = mContext.getPackageName();

				SharedPreferences mSharedPreferences = mContext.getSharedPreferences(packageName + ".PREFERENCES", Context.MODE_PRIVATE);
				if (mSharedPreferences != null) {
					s = mSharedPreferences.getString(key, null);
				}
			} catch (Exception ex) {
				print_debug("Exception readStringFromSharedPreferences");
				ex.printStackTrace();
			}
		}
		return s;
	}

	private static void removeFromSharedPreferences( Context mContext, String key){

		if (mContext!=null) {
			try {
				String packageName = mContext.getPackageName();

				SharedPreferences mSharedPreferences = mContext.getSharedPreferences(packageName + ".PREFERENCES", Context.MODE_PRIVATE);
				if (mSharedPreferences != null) {
					mSharedPreferences.edit().remove(key).commit();
				}
			} catch (Exception ex) {
				print_debug("Exception removeFromSharedPreferences");
				ex.printStackTrace();
			}
		}
	}

	private static void clearSharedPreferences( Context mContext){

		if (mContext!=null) {
			try {
				String packageName = mContext.getPackageName();

				SharedPreferences mSharedPreferences = mContext.getSharedPreferences(packageName + ".PREFERENCES", Context.MODE_PRIVATE);
				if (mSharedPreferences != null) {
					mSharedPreferences.edit().clear().commit();
				}
			} catch (Exception ex) {
				print_debug("Exception clearSharedPreferences");
				ex.printStackTrace();
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	private class SetDebugMode implements NamedJavaFunction {

		@Override
		public String getName(){
			return "SetDebugMode";
		}

		@Override
		public int invoke(LuaState L){

			// Raises a Lua error if argument 1 is not a boolean.
			debug_mode = L.checkBoolean(1);

			return 0;
		}
	}

	@SuppressWarnings("WeakerAccess")
    private class cancel_all implements NamedJavaFunction {

		public cancel_all() {}
    	@Override
        public String getName() {
            return "cancel_all";
        }

        @Override
        public int invoke(LuaState L) {
            print_debug( "cancel_all");

			final String count = L.checkString(1, "");
			// A count that is not a number cancels nothing, and false is returned.
			final int intent_max_index;
			try {
				intent_max_index = Integer.parseInt(count);
			} catch (NumberFormatException ex) {
				print_debug("cancel_all: count is not a number");
				L.pushBoolean(false);
				return 1;
			}

            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

			if(activity == null) {
                print_debug("No activity");
                L.pushBoolean(false);
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        // Reset so the next schedule call starts again at index 1.
                        intent_index = next_intent_index(activity, true);

                        NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

                        // clear the notification area
                        mNotificationManager.cancelAll();
						// Clears every key in the plugin's preferences file, so nothing is
						// re-armed at the next boot.
						clearSharedPreferences(activity);

                        for (int i=1; i<=intent_max_index; i++){
							print_debug( "cancel_all alarms = " + Integer.toString(i));

                            AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
                            Intent notificationIntent = new Intent(CoronaEnvironment.getApplicationContext(), AlarmReceiver.class);
                            // The data and action must equal those built in schedule, or cancel()
                            // matches no pending alarm. Extras play no part in the match.
                            notificationIntent.setData(Uri.parse("custom://" + Integer.toString(i)));
                            notificationIntent.setAction(Integer.toString(i));
                            PendingIntent broadcast = PendingIntent.getBroadcast(activity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            alarmManager.cancel(broadcast);
						}
                    }
                });

                // True only means the work was queued on the UI thread, not that it finished.
                L.pushBoolean(true);
            }

            return 1;
        }
    }

	@SuppressWarnings("WeakerAccess")
    private class schedule implements NamedJavaFunction {

        	@Override
		    public String getName() {
            	return "schedule";
			}

			@Override
			public int invoke(LuaState L) {

                print_debug( "schedule");

                // Arguments are: 1, the delay in seconds; 2, the text, with lines separated by
                // "###"; 3, a numeric message index used as the preferences key; and 4, a category
                // carried as an extra.
                final String delay = L.checkString(1,"");
				final String text = L.checkString(2, "");
				final String msg_index = L.checkString(3, "");
				final String category = L.checkString(4, "");
				// The delay and the message index must be numbers, or nothing is scheduled and false
				// is returned.
				final int wake_up_time;
				try {
					wake_up_time = Integer.parseInt(delay);
					Integer.parseInt(msg_index);
				} catch (NumberFormatException ex) {
					print_debug("schedule: delay or message index is not a number");
					L.pushBoolean(false);
					return 1;
				}

                final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

				if(activity == null) {
					print_debug("No activity");
					L.pushBoolean(false);
				} else {
					activity.runOnUiThread(new Runnable() {
						public void run() {

                            Context context = CoronaEnvironment.getApplicationContext();

                            String packageName = context.getPackageName();
                            print_debug("sku: " + packageName);

                            String title = "Hi";

                            int res_id = context.getResources().getIdentifier("notification_title",
                                    "string", packageName);
							if (res_id != 0) {
                                title = context.getResources().getString(res_id);
							}

							print_debug("title: " + title);

                            // increase intent index
                            intent_index = next_intent_index(activity, false);

							// This index, not the message index, keys the alarm, so cancel_all
							// must be given at least the highest value reached.
							String intent_index_str = Integer.toString(intent_index);
							print_debug( "intent_index = " + intent_index_str);

                            AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);

                            Intent notificationIntent = new Intent(CoronaEnvironment.getApplicationContext(), AlarmReceiver.class);

                            notificationIntent.putExtra("text", text);
                            notificationIntent.putExtra("title", title);
                            notificationIntent.putExtra("msg_index", msg_index);
                            notificationIntent.putExtra("category", category);
							// With request code 0 shared by all alarms, this unique data and
							// action keep earlier alarms from being overwritten.
							notificationIntent.setData(Uri.parse("custom://" + intent_index_str));

                            notificationIntent.setAction(intent_index_str);

                            PendingIntent broadcast = PendingIntent.getBroadcast(activity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

							Calendar cal = Calendar.getInstance();
							// Wall-clock time, so "60" fires one minute from now. RTC_WAKEUP wakes
							// the device, though on newer Android versions set() may deliver late.
							cal.add(Calendar.SECOND, wake_up_time);
							alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), broadcast);

							String str_cal = Long.toString(cal.getTimeInMillis());
							print_debug( "cal.getTimeInMillis() : " + str_cal);

							//save msg text and time by msg index
                            saveStringToSharedPreferences( activity, "msg_"+msg_index, text);
                            // Stores the absolute time, so a reboot re-arms the alarm for when it
                            // was due. A second schedule call with the same message index
                            // overwrites both entries, so only the latest is re-armed after a
                            // reboot.
                            saveStringToSharedPreferences( activity, "time_"+msg_index, str_cal);
						}
					});

					// True only means the alarm was queued for the UI thread.
					L.pushBoolean(true);
				}

				return 1;
			}
		}
    }
