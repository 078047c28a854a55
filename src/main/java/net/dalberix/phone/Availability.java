/*
 * Decides whether the current time is outside the saved working schedule, which is read from the
 * "availability" preferences. The range check itself is left to WorkHours.isWorking. The defaults
 * are mask 31 (bits 0–4, Monday to Friday), start 540 (09:00) and end 1080 (18:00).
 */
package net.dalberix.phone;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Locale;

public final class Availability {
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("availability", Context.MODE_PRIVATE);
    }

    public static boolean outside(Context c) {
        SharedPreferences p = prefs(c);
        // A disabled schedule never counts as outside, so it never causes do-not-disturb by
        // itself.
        if (!p.getBoolean("enabled", false)) return false;
        Calendar now = Calendar.getInstance();
        // Monday = 0 ... Sunday = 6
        int day = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return !WorkHours.isWorking(
            p.getInt("days", 31),
            p.getInt("start", 540),
            p.getInt("end", 1080),
            day,
            minute
        );
    }

    public static String time(int minutes) {
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }
}
