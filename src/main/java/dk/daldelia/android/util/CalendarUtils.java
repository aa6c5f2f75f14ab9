package dk.daldelia.android.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.LocalDate;

public class CalendarUtils {
    /**
     * One formatter shared by all callers; SimpleDateFormat keeps state while formatting, so calls
     * must not overlap across threads.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    public static long DAY_IN_MILISECONDS = 86400000L;
    private static long dayStart;

    static {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        dayStart = calendar.getTimeInMillis();
    }


    /**
     * Set a calendar to the last day of its month.
     *
     * @param calendar
     */
    public static void setToEndofMonth(final Calendar calendar) {
        setToEndofNthMonth(calendar, 0);
    }

    /**
     * @return start of the day the class was loaded, in milliseconds
     */
    public static long getDayStart() {
        return dayStart;
    }

    /**
     * set calendar to end of nth month
     * @param calendar
     * @param nth
     * @return the given calendar
     */
    public static Calendar setToEndofNthMonth(final Calendar calendar, final int nth) {
        // Example: Jan 31 with nth 1 goes to Feb 28 (or 29), then Feb 1. Rolling the date back
        // from 1 wraps within February to its last day without changing the month.
        calendar.add(Calendar.MONTH, nth);
        calendar.set(Calendar.DATE, 1);
        calendar.roll(Calendar.DATE, false);
        return calendar;
    }

    /**
     * set calendar to first day of the next month
     * @param calendar
     */
    public static void setToFirstInNextMonth(Calendar calendar) {
        setToFirstInNthMonth(calendar, 1);
    }

    /**
     * set calendar to first day of the nth month
     * @param calendar
     * @param nth
     */
    public static void setToFirstInNthMonth(final Calendar calendar, final int nth) {
        calendar.add(Calendar.MONTH, nth);
        // Month is added before the day is set: Jan 31 plus one month lands in February first, so
        // the result is Feb 1, not Mar 1.
        calendar.set(Calendar.DATE, 1);
    }

    /**
     * generate String in iso8601 format 'yyyy-MM-dd'
     * @param date
     * @return the formatted date, or null if date is null
     */
    public static String getIso8601Format(final Date date) {
        if (date == null) {
            return null;
        }
        return sdf.format(date);
    }

    public static String getIso8601Format(Calendar calendar) {
        return getIso8601Format(calendar.getTime());
    }

    public static String getIso8601Format(final long time) {
        return getIso8601Format(new Date(time));
    }

    /**
     * add one day to calendar
     * @param calendar
     */
    public static void addDay(Calendar calendar) {
        // roll never changes the month, so Jan 31 becomes Jan 1. That is caught here and moved to
        // Feb 1; Dec 31 likewise ends at Jan 1 of the next year.
        calendar.roll(Calendar.DATE, true);
        if (calendar.get(Calendar.DATE) == 1) {
            setToFirstInNextMonth(calendar);
        }
    }

    public static Calendar newCalendar(Date date) {
        if (date == null) {
            return null;
        }
        // Keeps the date's time of day, unlike the year/month/day overload.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public static Calendar newCalendar(LocalDate localDate) {
        if (localDate == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(localDate.toDate());
        return calendar;
    }

    /**
     * month is Calendar's 0-based month and day is 1-based; the time is set to midnight in the
     * default time zone.
     */
    public static Calendar newCalendar(final int year,  final int month, final int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

}
