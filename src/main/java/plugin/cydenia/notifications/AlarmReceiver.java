/*
 * Receives alarm broadcasts and posts them as notifications, and after a device boot re-arms the
 * alarms still pending. The scheduling side stores each message under msg_<index> and its absolute
 * due time under time_<index> in the package's .PREFERENCES file. On boot, onReceive reads those
 * pairs back and sets one RTC_WAKEUP alarm per pair, each aimed at this receiver again. When an
 * alarm fires, onReceive builds the notification from the intent's text and message index, then
 * deletes that pair so a later boot does not repeat a delivered message.
 */
package plugin.cydenia.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.util.HashMap;
import java.util.Map;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String	TAG = "plugin.notifications.AR 1.01";

    /**
     * Copied once when this class is initialized, so later changes to LuaLoader.debug_mode are not
     * seen here.
     */
    private static boolean debug_mode = LuaLoader.debug_mode;

    private static void print_debug(String msg){
        if (debug_mode){
            System.out.println(TAG + ": " + msg);
        }
    }

    /**
     * Writes synchronously via commit; a null context or any exception leaves storage unchanged.
     */
    private static void saveStringToSharedPreferences( Context mContext, String key, String value) {

            if (mContext!=null) {
                try {
                    String packageName = mContext.getPackageName();
                    print_debug("saveStringToSharedPreferences " + packageName);

                    SharedPreferences mSharedPreferences = mContext.getSharedPreferences(packageName + ".PREFERENCES", Context.MODE_PRIVATE);
                    if (mSharedPreferences != null) {
                        mSharedPreferences.edit().putString(key, value).commit();
                    }
                } catch (Exception ex) {
                    print_debug( "Exception saveStringToSharedPreferences");
                    ex.printStackTrace();
                }
            }
    }

    /**
     * Returns null when the context is null, the key is absent or the lookup throws, so callers
     * must handle that null.
     */
    private static String readStringFromSharedPreferences( Context mContext, String key){
        String s = null;

        if (mContext!=null) {
            try {
                String packageName = mContext.getPackageName();
                print_debug("readStringFromSharedPreferences " + packageName);

                SharedPreferences mSharedPreferences = mContext.getSharedPreferences(packageName + ".PREFERENCES", Context.MODE_PRIVATE);
                if (mSharedPreferences != null) {
                    s = mSharedPreferences.getString(key, null);
                }
            } catch (Exception ex) {
                print_debug( "Exception readStringFromSharedPreferences");
                ex.printStackTrace();
            }
        }
        return s;
    }

    /**
     * Uses commit, so the entry is gone from storage before the method returns.
     */
    private static void removeFromSharedPreferences( Context mContext, String key){

        if (mContext!=null) {
            try {
                String packageName = mContext.getPackageName();
                print_debug("removeFromSharedPreferences " + packageName);

                SharedPreferences mSharedPreferences = mContext.getSharedPreferences(packageName + ".PREFERENCES", Context.MODE_PRIVATE);
                if (mSharedPreferences != null) {
                    mSharedPreferences.edit().remove(key).commit();
                }
            } catch (Exception ex) {
                print_debug( "Exception removeFromSharedPreferences");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Empties the whole .PREFERENCES file, dropping every stored message and time at once.
     */
    private static void clearSharedPreferences( Context mContext){

        if (mContext!=null) {
            try {
                String packageName = mContext.getPackageName();
                print_debug("clearSharedPreferences " + packageName);

                SharedPreferences mSharedPreferences = mContext.getSharedPreferences(packageName + ".PREFERENCES", Context.MODE_PRIVATE);
                if (mSharedPreferences != null) {
                    mSharedPreferences.edit().clear().commit();
                }
            } catch (Exception ex) {
                print_debug( "Exception clearSharedPreferences");
                ex.printStackTrace();
            }
        }
    }

    /**
     * The title is looked up in the app's resources on each call, not taken from the title extra
     * the alarm carries.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Any exception in either branch is caught below and only printed. One bad stored entry
        // stops the rest of the boot re-arming, and a bad alarm intent shows no notification.
        try {

            String packageName = context.getPackageName();

            // Fallback title, used when the app defines no notification_title string resource and
            // getIdentifier returns 0.
            String title = "Hi";

            int res_id = context.getResources().getIdentifier("notification_title",
                    "string", packageName);
            if (res_id != 0) {
                title = context.getResources().getString(res_id);
            }

            print_debug("onReceive " + title);

            // Boot broadcasts carry no message extras, so this branch rebuilds alarms from storage
            // instead of showing anything.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                print_debug("StartUpBootReceiver BOOT_COMPLETED " + intent.getAction());

                SharedPreferences mSharedPreferences = context.getSharedPreferences(packageName+".PREFERENCES", Context.MODE_PRIVATE);
                Map<String, ?> allEntries = mSharedPreferences.getAll();

                // The three maps are keyed by the numeric message index, and h_index keeps that
                // index as its original string.
                HashMap<Integer,String> h_times = new HashMap<Integer,String>();
                HashMap<Integer,String> h_msg = new HashMap<Integer,String>();
                HashMap<Integer,String> h_index = new HashMap<Integer,String>();

                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                    print_debug( "map values" + entry.getKey() + ": " + entry.getValue().toString());

                    // A key splits into prefix and index, e.g. msg_7 gives [msg, 7]; a key with no
                    // underscore or a non-numeric index throws here.
                    String[] parts = entry.getKey().split("_");
                    int index = Integer.parseInt(parts[1]);

                    if (parts[0].equals("msg")){
                        h_msg.put(index,entry.getValue().toString());
                        // The time is looked up by the same index string, so msg_7 pairs with
                        // time_7. A missing time stores null, and Long.parseLong(null) then throws
                        // below.
                        h_times.put(index,readStringFromSharedPreferences(context, "time_"+parts[1]));
                        h_index.put(index,parts[1]);
                    }
                }

                // Only message indices 0 through 13 are re-armed; msg_20, for example, is
                // collected above but never scheduled again.
                for (int i=0; i <= 13;i++){

                    if (h_msg.get(i) != null) {

                        String msg_str = h_msg.get(i);
                        long wake_up_time = Long.parseLong(h_times.get(i));
                        int msg_index = Integer.parseInt(h_index.get(i));

                        print_debug("i is null  = " + Integer.toString(i));
                        print_debug("msg_str  = " + msg_str);
                        print_debug("wake_up_time  = " + h_times.get(i));
                        print_debug("msg_index  = " + h_index.get(i));

                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        Intent notificationIntent = new Intent(context, AlarmReceiver.class);

                        notificationIntent.putExtra("text", msg_str);
                        notificationIntent.putExtra("title", title);
                        notificationIntent.putExtra("msg_index", Integer.toString(msg_index));

                        // Intent matching ignores extras. With request code 0 for every alarm, the
                        // data and action are what keep alarms apart; they take the next alarm
                        // count, as in schedule, so cancel_all reaches them.
                        String intent_index_str = Integer.toString(LuaLoader.next_intent_index(context, false));
                        notificationIntent.setData(Uri.parse("custom://" + intent_index_str));

                        notificationIntent.setAction(intent_index_str);
                        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        // The stored time is the absolute time in milliseconds that schedule
                        // armed, so the alarm fires when it was due, or at once if that has passed.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, wake_up_time, broadcast);
                    }
                    else{
                        print_debug("i is null  = " + Integer.toString(i));
                    }

                }
            }
            else {

            String text = intent.getStringExtra("text");
            print_debug("onReceive.text  = " + text);

            print_debug("onReceive.title  = " + title);

            // msg_index arrives as a string and is used unparsed to build the keys removed at the
            // end.
            String msg_index_str = intent.getStringExtra("msg_index");
            print_debug("onReceive.msg_index_str  = " + msg_index_str);

            // A fixed id means each new notification replaces the one already shown instead of
            // adding another.
            int notification_id = 1001;

            // ### separates lines: for A###B the collapsed view shows A and the expanded inbox
            // view lists A and B. A missing text extra leaves text null, split throws, and nothing
            // is shown.
            String[] lines = text.split("###");

            // Tapping the notification brings the Corona activity forward; CLEAR_TOP with
            // SINGLE_TOP reuses a running instance instead of stacking a new one.
            Intent notificationIntent = new Intent(context, com.ansca.corona.CoronaActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0 for this
            // activity and creates a fresh one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            //Build notification
            int icon_id = context.getResources().getIdentifier("corona_statusbar_icon_default",
                    "drawable", packageName);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(icon_id)
                            .setContentTitle(title)
                            .setContentIntent(pendingIntent)
                            .setContentText(lines[0])
                            .setAutoCancel(true)
                            .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                            ;

            // The inbox style lists every ### line in the expanded view, under the same title as
            // the collapsed view.
            NotificationCompat.InboxStyle expandedNotificationStyle = new NotificationCompat.InboxStyle();
            expandedNotificationStyle.setBigContentTitle(title);

            for (String line:lines)
            {
                expandedNotificationStyle.addLine(line);
            }

            mBuilder.setStyle(expandedNotificationStyle);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(notification_id, mBuilder.build());

            //clear from Shared Preferences when notification is displayed
            removeFromSharedPreferences( context, "msg_"+msg_index_str);
            // Both keys are removed only after notify, so a reboot after delivery does not re-arm
            // this message. If anything earlier throws, the entries stay in storage for the next
            // boot.
            removeFromSharedPreferences( context, "time_"+msg_index_str);
            }

        }
        catch(Exception ex) {
            print_debug("Exception onReceive");
            ex.printStackTrace();
        }

    }
}
