/*
 * Turns typed phone text into a dialable string, and formats names and durations for display.
 * normalize strips whitespace, parentheses, dots and dashes. It then accepts a 3–5 digit extension
 * or a ten-digit national number, written with a leading 0, with 90 or +90, or bare, and returns
 * national numbers with a leading 0.
 */
package net.dalberix.phone;

import java.util.Locale;

public final class PhoneRules {
    private PhoneRules() {}

    public static String normalize(String value) {
        String raw = value.replaceAll("[\\s().-]", "");
        if (raw.matches("[0-9]{3,5}")) return raw;
        if (raw.matches("0[2-58][0-9]{9}")) return raw;
        if (raw.matches("\\+?90[2-58][0-9]{9}")) {
            // For example "+90 (530) 123-45-67" becomes "+905301234567", loses "+90" and is
            // returned as "05301234567".
            return "0" + raw.replaceFirst("^\\+?90", "");
        }
        if (raw.matches("[2-58][0-9]{9}")) return "0" + raw;
        throw new IllegalArgumentException(
            "Dahili veya 0530 123 45 67 biçiminde numara girin."
        );
    }

    public static String name(String extension) {
        return "101".equals(extension) ? "Deniz" :
            "102".equals(extension) ? "Kaan" : extension;
    }

    /**
     * Minutes are not wrapped into hours, so 3725 seconds gives "62:05".
     */
    public static String duration(int seconds) {
        return String.format(
            Locale.ROOT,
            "%02d:%02d",
            seconds / 60,
            seconds % 60
        );
    }
}
