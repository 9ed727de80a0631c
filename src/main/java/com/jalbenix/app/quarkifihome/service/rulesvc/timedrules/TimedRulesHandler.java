package com.jalbenix.app.quarkifihome.service.rulesvc.timedrules;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.TimedRulesStorage;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.TimedRule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles the "time conditions" of the rules. The timed rules are converted to
 * alarms, and the pending intents of those alarms are kept by rule key.
 */
public class TimedRulesHandler {
    /**
     * Used as the log tag for every message from this class.
     */
    private final String tag = TimedRulesHandler.class.getSimpleName();

    private Context context;
    /**
     * Maps a rule key, or "reverse:" plus the rule key for a reverse task, to the pending intent
     * of its alarm. Alarms can be cancelled here only through this map.
     */
    private Map<String, PendingIntent> pendingIntents;
    /**
     * Every alarm gets a new request code so that PendingIntent.getBroadcast does not hand back an
     * earlier intent. Intents that differ only in extras count as equal. The code is only ever
     * incremented, never reset.
     */
    private static int requestCode = 0;

    private static TimedRulesHandler instance;

    static {
        // Created when the class loads. context stays null until init() runs, so alarms can only
        // be scheduled after init().
        instance = new TimedRulesHandler();
    }

    private TimedRulesHandler() {
        pendingIntents = new HashMap<>();
    }

    /**
     * Expects "HH:MM"; "07:30" gives hour 7 and minute 30. A non-numeric part throws
     * NumberFormatException, which the callers catch and log.
     */
    private int parseHour(String time) {
        return Integer.parseInt(time.split(":")[0]);
    }

    private int parseMinute(String time) {
        return Integer.parseInt(time.split(":")[1]);
    }

    public static TimedRulesHandler getInstance() {
        return instance;
    }

    // schedules the rule and, if it has a period, its reverse task
    public void activateJob(TimedRule rule) {
        // Any exception below, such as a malformed time or a days string shorter than the loop
        // reads, ends the whole method with only a log entry. In that case the reverse task is not
        // scheduled either.
        String time = rule.getTime();
        Integer period = rule.getPeriod();

        try {
            int hour = parseHour(time);
            int min = parseMinute(time);

            String key = rule.getKey();
            // A non-repeating rule fires once, on the next day marked '1' (see nextDay). A
            // repeating rule fires every day at the same time.
            if (rule.getRepeat() == false) {
                activateJobOneTime(key, hour, min, nextDay(rule.getDays(), hour, min));
            } else {
                activateJobRepeated(key, hour, min);
            }

            // a rule without a period has no reverse task
            boolean no_reverse = period == null || period == 0 ? true : false;
            if (no_reverse) {
                return;
            }

            // reverse task
            String reverse_key = "reverse:" + rule.getKey();
            if (rule.getRepeat() == false) {
                // the same day as the forward task
                int day = nextDay(rule.getDays(), hour, min);

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, min);
                if (day > 0)
                    cal.set(Calendar.DAY_OF_WEEK, day);

                // Add(N) N mins
                cal.add(Calendar.MINUTE, period);

                // The fields are read back after add() so that rollover is carried. For example,
                // 23:50 plus a 20-minute period gives 00:10, and DAY_OF_WEEK moves to the next
                // day.
                hour = cal.get(Calendar.HOUR_OF_DAY);
                min = cal.get(Calendar.MINUTE);
                day = cal.get(Calendar.DAY_OF_WEEK);

                activateJobOneTime(reverse_key, hour, min , day);
            } else {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, min);

                // Add(N) N mins
                cal.add(Calendar.MINUTE, period);

                // Same rollover as above: 23:50 plus 20 minutes repeats daily at 00:10.
                hour = cal.get(Calendar.HOUR_OF_DAY);
                min = cal.get(Calendar.MINUTE);
                activateJobRepeated(reverse_key, hour, min);
            }
        } catch(Exception e) {
            Log.e(tag, "activateJob(), ex:" + e.getMessage());
        }
    }

    /**
     * days is a mask of '0'/'1' characters, index 0 for Sunday, as ScheduledTask reads it. Returns
     * the Calendar.DAY_OF_WEEK (1 = Sunday) of the next marked day on which hour:min is still
     * ahead, looking from today, or -1 when no day is marked. For example, on a Wednesday at
     * 10:00, "0100000" with 07:30 gives MONDAY (2) and "1111111" with 18:00 gives WEDNESDAY (4).
     */
    private int nextDay(String days, int hour, int min) {
        Calendar now = Calendar.getInstance();
        int from = now.get(Calendar.DAY_OF_WEEK) - 1;
        // today's time has passed, so the search starts tomorrow
        if (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) >= hour * 60 + min)
            from++;
        byte[] mask = days.getBytes();
        for (int i = 0; i < 7; i++) {
            if ('1' == mask[(from + i) % 7])
                return (from + i) % 7 + 1;
        }
        return -1;
    }

    // hour and min are in 24-hour format, local time.
    // hour: 0..23, min: 0..59; day is a Calendar.DAY_OF_WEEK (1 = Sunday), or -1 for today.
    public void activateJobOneTime(String key, int hour, int min, int day) {
        try {
            Intent intent = new Intent(context, TimeTriggerReceiver.class);
            intent.putExtra("key", key);
            requestCode++;
            PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, 0);

            Calendar current = Calendar.getInstance();
            current.setTimeInMillis(System.currentTimeMillis());

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, min);
            if (day > 0)
                cal.set(Calendar.DAY_OF_WEEK, day);

            long start;
            // Only day, hour and minute are replaced, so seconds and milliseconds stay those of now. A
            // time that has passed moves forward by 7 * 24 h = 604,800,000 ms, which still fits in
            // an int.
            if (cal.getTimeInMillis() > current.getTimeInMillis())
                start = cal.getTimeInMillis();
            else
                start = cal.getTimeInMillis() + 1000 * 60 * 60 * 24 * 7; /* next week */

            AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // setExact fires once, and nothing here schedules it again after it fires.
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, start, pi);

            // A second activation with the same key replaces the entry. After that, only the newer
            // pending intent can be cancelled through this map.
            synchronized (pendingIntents) {
                pendingIntents.put(key, pi);
            }

            Log.d(tag, "activated onetime task, key:" + key);
            Log.d(tag, "hour:" + hour + ", min:"+min + ", day:" + day);
           } catch (Exception e) {
               Log.e(tag, "failed to activate the onetime task, ex:", e);
        }
    }

    // hour and min are in 24-hour format, local time.
    // hour: 0..23, min: 0..59
    public void activateJobRepeated(String key, int hour, int min) {
        try {
            Intent intent = new Intent(context, TimeTriggerReceiver.class);
            intent.putExtra("key", key);
            requestCode++;
            PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, 0);

            Calendar current = Calendar.getInstance();
            current.setTimeInMillis(System.currentTimeMillis());

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, min);
            long start;
            // A time that has passed moves to tomorrow: 86,400,000 ms plus 1 ms.
            if (cal.getTimeInMillis() > current.getTimeInMillis())
                start = cal.getTimeInMillis();
            else
                start = cal.getTimeInMillis() + 1000 * 60 * 60 * 24 + 1;  /* next day */

            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Repeats every 86,400,000 ms from start, a fixed length in milliseconds rather than
            // in calendar days.
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, start, 1000 * 60 * 60 * 24, pi);

            synchronized (pendingIntents) {
                pendingIntents.put(key, pi);
            }

            Log.d(tag, "activated the task, key:" + key);
            Log.d(tag, "hour:" + hour + ", min:"+min);
        } catch (Exception e) {
            Log.e(tag, "failed to activate the repeat task, ex:", e);
        }
   }

    /**
     * Only rules whose getActive() is true are scheduled. A null active flag throws
     * NullPointerException when unboxed, and that ends the loop.
     */
    public void activateJobs(List<TimedRule> rules) {
        for (TimedRule rule: rules) {
            if (true == rule.getActive()) {
                activateJob(rule);
            }
        }
    }

    /**
     * A null rule is ignored. The main alarm and the reverse alarm are cancelled in separate try
     * blocks, so a failure on the first still lets the second be attempted.
     */
    public void deactivateJob(TimedRule rule) {
        if (rule == null) {
            return;
        }
        Integer period = rule.getPeriod();

        try {
            String key = rule.getKey();
            PendingIntent pi;
            synchronized (pendingIntents) {
                pi = pendingIntents.get(key);
            }
            if (pi != null) {
                AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                alarmMgr.cancel(pi);

                synchronized (pendingIntents) {
                    pendingIntents.remove(key);
                }
                Log.d(tag, "deactivated the task, key:"+key);
            }
        } catch(Exception e) {
            Log.e(tag, "failed to deactivate a task:" + e.getMessage());
        }

        // a rule without a period has no reverse task
        boolean no_reverse = period == null || period == 0 ? true : false;
        if (no_reverse) {
            return;
        }
        try {
            String reverse_key = "reverse:" + rule.getKey();
            PendingIntent reverse_pi;
            synchronized (pendingIntents) {
                reverse_pi = pendingIntents.get(reverse_key);
            }
            if (reverse_pi != null) {
                AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmMgr.cancel(reverse_pi);

                synchronized (pendingIntents) {
                    pendingIntents.remove(reverse_key);
                }
                Log.d(tag, "deactivated the task, key:" + reverse_key);
            }
        } catch(Exception e) {
            Log.e(tag, "failed to deactivate a (reverse)task", e);
        }
    }

    public void deactivateJobs(List<TimedRule> rules) {
        for (TimedRule rule: rules) {
            deactivateJob(rule);
        }
    }

    public void deleteTimedRule(TimedRule rule) {
        TimedRulesStorage storage = StorageHandler.getInstance().getTimedRulesStorage();
        List<TimedRule> rules = new ArrayList<TimedRule>();
        rules.add(rule);
        storage.deleteTimedRules(rules);
    }

    public TimedRule getTimedRule(String key) {
        // for 'reverse' task, key is reverse:key
        String deref_key = key;
        // only remove the "reverse:" from the beginning of the string not the inside
        if (key.indexOf("reverse:") == 0)
            deref_key = key.substring("reverse:".length());
        return StorageHandler.getInstance().getTimedRulesStorage().getTimedRule(deref_key);
    }

    /**
     * The context is stored first because every later alarm call needs it. The stored rules are
     * then read and the active ones scheduled.
     */
    public void init(Context context) {
        try {
            this.context = context;
            List<TimedRule> rules;
            rules = StorageHandler.getInstance().getTimedRulesStorage().getTimedRules("");
            activateJobs(rules);
        } catch(Exception e) {
            Log.e(tag, "init()", e);
        }
    }

    /**
     * Cancels every alarm held in the map and empties it. Stored rules are not touched, so init()
     * can schedule them again.
     */
    public void shutdown() {
        try {
            synchronized (pendingIntents) {
                Set<String> keys = pendingIntents.keySet();
                for (String key : keys) {
                    PendingIntent pi = pendingIntents.get(key);
                    if (pi != null) {
                        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                        alarmMgr.cancel(pi);

                        Log.d(tag, "deactivated the task, key:" + key);
                    }
                }
                pendingIntents.clear();
            }
        } catch(Exception e) {
            Log.e(tag, "shutdown()", e);
        }
    }
}
