package plugin.cydenia.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cydenia.pixie.LuaApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class NotificationsTest extends LuaApp {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private SharedPreferences saved() {
        return activity.getSharedPreferences("com.cydenia.pixie.PREFERENCES", Context.MODE_PRIVATE);
    }

    /** The data of each armed alarm's intent, which keys the alarm. */
    private List<String> armed() {
        List<String> keys = new ArrayList<>();
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) keys.add(shadowOf(a.operation).getSavedIntent().getDataString());
        return keys;
    }

    @Test
    public void scheduleArmsAnAlarmAndSavesTheMessage() {
        lua("n = require 'plugin.cydenia.notifications'");
        long now = System.currentTimeMillis();
        assertEquals(true, lua1("return n.schedule('60', 'Line A###Line B', '3', 'daily')"));
        assertEquals(List.of("custom://1"), armed());
        assertEquals(now + 60000, alarms().peekNextScheduledAlarm().getTriggerAtMs(), 2000);
        assertEquals("Line A###Line B", saved().getString("msg_3", null));
        assertEquals(String.valueOf(alarms().peekNextScheduledAlarm().getTriggerAtMs()), saved().getString("time_3", null));
    }

    @Test
    public void firedAlarmShowsTheNotificationAndDropsItsEntries() {
        lua("n = require 'plugin.cydenia.notifications' n.schedule('60', 'Line A###Line B', '3', 'daily')");
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
        assertEquals(1, notifications().size());
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("Hi", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Line A", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(List.of("Line A", "Line B"), List.of(shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        int icon = activity.getResources().getIdentifier("corona_statusbar_icon_default", "drawable", "com.cydenia.pixie");
        assertTrue(icon != 0);
        assertEquals(icon, shown.getSmallIcon().getResId());
        assertTrue(saved().getAll().isEmpty());
    }

    @Test
    public void bootReArmsSavedMessagesZeroToThirteen() {
        long now = System.currentTimeMillis();
        saved().edit().putString("msg_0", "a").putString("time_0", String.valueOf(now + 30000)).putString("msg_13", "b")
                .putString("time_13", String.valueOf(now + 40000)).putString("msg_14", "c").putString("time_14", "50").commit();
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(List.of("custom://1", "custom://2"), armed());
        assertEquals(now + 40000, alarms().getScheduledAlarms().get(1).getTriggerAtMs());
        assertEquals("13", shadowOf(alarms().getScheduledAlarms().get(1).operation).getSavedIntent().getStringExtra("msg_index"));
    }

    @Test
    public void alarmKeysGoOnInANewProcessAndAfterBoot() {
        lua("n = require 'plugin.cydenia.notifications' n.schedule('60', 'one', '1', 'daily')");
        lua("package.loaded['plugin.cydenia.notifications'] = nil n = require 'plugin.cydenia.notifications'");
        lua("n.schedule('120', 'two', '2', 'daily')");
        // Alarms 1 and 2 stay armed here, which a reboot would drop; boot re-arms both.
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        lua("n.schedule('180', 'three', '3', 'daily')");
        List<String> keys = armed();
        Collections.sort(keys);
        assertEquals(List.of("custom://1", "custom://2", "custom://3", "custom://4", "custom://5"), keys);
        lua("n.cancel_all('5')");
        assertEquals(List.of(), armed());
    }

    @Test
    public void cancelAllClearsNotificationsEntriesAndAlarms() throws Exception {
        lua("n = require 'plugin.cydenia.notifications' n.schedule('60', 'one', '3', 'daily') n.schedule('120', 'two', '4', 'daily')");
        alarms().peekNextScheduledAlarm().operation.send();
        idle();
        assertEquals(1, notifications().size());
        assertEquals(List.of("custom://1", "custom://2"), armed());

        assertEquals(true, lua1("return n.cancel_all('2')"));
        assertEquals(0, notifications().size());
        assertTrue(saved().getAll().isEmpty());
        assertEquals(List.of(), armed());

        lua("n.schedule('60', 'three', '5', 'daily')");
        assertEquals(List.of("custom://1"), armed());
    }

    @Test
    public void nonNumericArgumentsAnswerFalseAndChangeNothing() {
        lua("n = require 'plugin.cydenia.notifications' n.schedule('60', 'one', '3', 'daily')");
        assertEquals(List.of(false, false, false),
                lua("return n.schedule('', 'text', '4', 'daily'), n.schedule('60', 'text', 'x', 'daily'), n.cancel_all()"));
        assertEquals(List.of("custom://1"), armed());
        assertEquals(Set.of("msg_3", "time_3"), saved().getAll().keySet());
    }
}
