/*
 * Keeps a call log as one JSON array string under the "calls" key of the "history" preferences.
 * add reads the stored list with read, builds a new array with the new entry first and the older
 * entries after it, and writes the whole string back. read returns an empty array when nothing is
 * stored or the text does not parse.
 */
package net.dalberix.phone;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public final class History {
    public static JSONArray read(Context c) {
        try {
            return new JSONArray(
                c.getSharedPreferences("history", Context.MODE_PRIVATE).getString("calls", "[]")
            );
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Each entry records number, direction, result text, the talk time in seconds and the current
     * epoch milliseconds as "at".
     */
    public static void add(
        Context c,
        String number,
        boolean incoming,
        String result,
        int duration
    ) {
        try {
            JSONArray old = read(c);
            JSONArray next = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("number", number);
            item.put("incoming", incoming);
            item.put("result", result);
            item.put("seconds", duration);
            item.put("at", System.currentTimeMillis());
            next.put(item);
            // Newest first, at most 80 entries kept
            for (int i = 0; i < Math.min(old.length(), 79); i++) {
                next.put(old.get(i));
            }
            c.getSharedPreferences("history", Context.MODE_PRIVATE)
                .edit().putString("calls", next.toString()).apply();
        } catch (Exception ignored) {}
    }

    public static void clear(Context c) {
        c.getSharedPreferences("history", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
