/*
 * Reads and writes the three sleep-timer values, whether it is on, its length in minutes and the
 * moment it started, each under its own key. Callers combine them: the timer runs out once start
 * time plus minutes times 60000 ms has passed, as the tests' expiry checks show.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The sleep timer's state, kept in the default shared preferences so that it outlives the screen.
 * Minutes default to 15, the first preset.
 */
public final class TimerPreferences {
    private static final String KEY_ENABLED = "timer_enabled";
    private static final String KEY_MINUTES = "timer_minutes";
    private static final String KEY_START_TIME = "timer_start_time";

    private TimerPreferences() {
    }

    /**
     * Every accessor goes to the default shared preferences, the same store PlaybackService writes
     * its audio session id to.
     */
    private static SharedPreferences prefs(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isTimerEnabled(final Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, false);
    }

    public static void setTimerEnabled(final Context context, final boolean enabled) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read straight after sees the new value.
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public static long getTimerMinutes(final Context context) {
        return prefs(context).getLong(KEY_MINUTES, 15L);
    }

    public static void setTimerMinutes(final Context context, final long minutes) {
        prefs(context).edit().putLong(KEY_MINUTES, minutes).apply();
    }

    /**
     * Epoch milliseconds at which the countdown started.
     */
    public static long getTimerStartTime(final Context context) {
        // Zero until a countdown has been started and stored.
        return prefs(context).getLong(KEY_START_TIME, 0L);
    }

    public static void setTimerStartTime(final Context context, final long startTime) {
        prefs(context).edit().putLong(KEY_START_TIME, startTime).apply();
    }
}
