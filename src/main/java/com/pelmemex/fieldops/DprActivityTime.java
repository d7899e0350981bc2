package com.pelmemex.fieldops;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Locale;

/**
 * Timeline fields show HH:mm; stored values are YYYY-MM-DDTHH:mm. A blank value stays blank,
 * because a blank end means the end of the shift.
 */
final class DprActivityTime {
    static String currentClock(ZoneId zone, Instant now) {
        LocalTime time = now.atZone(zone).toLocalTime();
        return String.format(Locale.ROOT, "%02d:%02d", time.getHour(), time.getMinute());
    }

    /** Example: "07:30" with "2025-03-04" gives "2025-03-04T07:30"; a value with a date keeps it. */
    static String withReportingDate(String value, String day) {
        String time = value == null ? "" : value.trim();
        return time.matches("\\d{2}:\\d{2}") && !day.isEmpty() ? day + "T" + time : value;
    }

    /** The leading date of a YYYY-MM-DDT... value, else "". */
    static String localDay(String value) {
        try {
            return value.length() > 10 && value.charAt(10) == 'T' ? LocalDate.parse(value.substring(0, 10)).toString() : "";
        } catch (Exception notADate) {
            return "";
        }
    }

    /** A value on the given day is shortened to HH:mm; any other value is shown whole. */
    static String displayForDay(String value, String day) {
        return value.length() == 16 && localDay(value).equals(day) ? value.substring(11) : value;
    }
}
