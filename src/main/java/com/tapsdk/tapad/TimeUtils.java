/*
 * Supplies the current time in three forms: as whole seconds, as a millisecond timestamp kept
 * distinct from recently issued ones, or as that timestamp split into local hour of day and a
 * zero-based weekday. One shared generator holds a short history of issued values, and it is
 * reached only through synchronized methods.
 */
package com.tapsdk.tapad;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public final class TimeUtils {

    public static final class UniqueTimestampGenerator {
        public final ArrayList<Long> recentTimestamps = new ArrayList<>(10);

        public UniqueTimestampGenerator() {
        }

        // Returns a millisecond timestamp that differs from the last ten handed out.
        public final synchronized long nextUniqueTimestamp() {
            long timestamp = System.currentTimeMillis();
            // When there are more than two remembered values and the clock reads earlier than all
            // of them, the history is reset to the raw reading alone. That reading cannot equal
            // any value remembered before the reset.
            if (recentTimestamps.size() > 2 && timestamp < Collections.min(recentTimestamps)) {
                recentTimestamps.clear();
                recentTimestamps.add(timestamp);
                return timestamp;
            }

            // Collisions are resolved by stepping forward one millisecond at a time. Example: with
            // 1000 and 1001 remembered, a reading of 1000 yields 1002.
            while (recentTimestamps.contains(timestamp)) {
                timestamp++;
            }

            // The history is capped at ten entries by dropping the oldest first.
            while (recentTimestamps.size() >= 10) {
                recentTimestamps.remove(0);
            }

            recentTimestamps.add(timestamp);
            return timestamp;
        }
    }

    public static final class CalendarTime {
        public final long timestampMillis;
        public final int hourOfDay;
        public final int dayOfWeek;

        public CalendarTime(long timestampMillis, int hourOfDay, int dayOfWeek) {
            this.timestampMillis = timestampMillis;
            this.hourOfDay = hourOfDay;
            this.dayOfWeek = dayOfWeek;
        }
    }

    public static final UniqueTimestampGenerator generator = new UniqueTimestampGenerator();

    public static synchronized long currentTimeUnique() {
        return generator.nextUniqueTimestamp();
    }

    public static int currentTimeSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static synchronized CalendarTime currentCalendarTime() {
        long timestampInMillis = currentTimeUnique();
        if (timestampInMillis < 0) {
            throw new IllegalArgumentException("timestampInMillis must be greater than or equal to zero");
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestampInMillis);
        final int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        // Calendar numbers Sunday as 1, so subtracting 1 gives Sunday 0 through Saturday 6.
        final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        return new CalendarTime(timestampInMillis, hourOfDay, dayOfWeek);
    }
}
