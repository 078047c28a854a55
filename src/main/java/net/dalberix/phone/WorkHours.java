/*
 * Checks whether a weekday (Monday = 0) and a minute of the day fall inside a shift. Bit d of mask
 * enables day d, and start and end are minutes since midnight.
 */
package net.dalberix.phone;

public final class WorkHours {
    private WorkHours() {}

    public static boolean isWorking(
        int mask,
        int start,
        int end,
        int day,
        int minute
    ) {
        // Equal start and end means there is no time window. Any minute of an enabled day counts
        // as working.
        if (start == end) return (mask & (1 << day)) != 0;
        if (start < end) {
            return (mask & (1 << day)) != 0 &&
                minute >= start &&
                minute < end;
        }
        // Shift spans midnight: the early part belongs to the previous day
        return ((mask & (1 << day)) != 0 && minute >= start) ||
            ((mask & (1 << ((day + 6) % 7))) != 0 && minute < end);
    }
}
