/*
 * Checks the DprActivityTime helpers. They put a bare clock time on the reporting day, read the
 * local day from a full date-time, strip that day again for display, and read the current clock in
 * a given zone.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;

import java.time.Instant;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DprActivityTimeTest {
    @Test
    public void clockTimesTakeTheReportingDayAndBlankEndStaysBlank() {
        assertEquals("2025-03-04T07:30", DprActivityTime.withReportingDate("07:30", "2025-03-04"));
        assertEquals("", DprActivityTime.withReportingDate("", "2025-03-04"));
        // A value that already carries a date keeps it, and an empty reporting day leaves a bare
        // clock untouched.
        assertEquals("2025-03-03T23:10", DprActivityTime.withReportingDate("2025-03-03T23:10", "2025-03-04"));
        assertEquals("07:30", DprActivityTime.withReportingDate("07:30", ""));

        assertEquals("2025-03-03", DprActivityTime.localDay("2025-03-03T23:10"));
        assertEquals("", DprActivityTime.localDay("07:30"));
        // An impossible date such as February 30 gives an empty day, as a bare clock does.
        assertEquals("", DprActivityTime.localDay("2025-02-30T01:00"));

        assertEquals("07:30", DprActivityTime.displayForDay("2025-03-04T07:30", "2025-03-04"));
        assertEquals("2025-03-03T23:10", DprActivityTime.displayForDay("2025-03-03T23:10", "2025-03-04"));
        // 01:05 UTC is 06:35 in Kolkata, which is 5 hours 30 minutes ahead.
        assertEquals("06:35", DprActivityTime.currentClock(ZoneId.of("Asia/Kolkata"), Instant.parse("2025-03-04T01:05:00Z")));
    }
}
