/*
 * Turns the time elapsed since a timestamp into an English phrase, using the largest unit that
 * fits.
 */
package com.calvitec.util;

public final class TimeAgoFormatter {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * How long ago the given time was, in words: "just now", "5 minutes ago", "1 day ago".
     */
    public static String timeAgo(long millis) {
        long diff = System.currentTimeMillis() - millis;
        // A timestamp in the future gives a negative difference and so also reads as just now.
        if (diff < MINUTE) {
            return "just now";
        } else if (diff < HOUR) {
            return plural(diff / MINUTE, "minute");
        } else if (diff < DAY) {
            return plural(diff / HOUR, "hour");
        } else if (diff < 30 * DAY) {
            return plural(diff / DAY, "day");
        } else if (diff < 365 * DAY) {
            // Months count as 30 days and years as 365, so 45 days give 1 month ago and 400 days
            // give 1 year ago.
            return plural(diff / (30 * DAY), "month");
        }
        return plural(diff / (365 * DAY), "year");
    }

    private static String plural(long count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s") + " ago";
    }

}
