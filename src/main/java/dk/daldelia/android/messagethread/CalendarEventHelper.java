package dk.daldelia.android.messagethread;

import dk.daldelia.android.messagethread.model.CalendarEvent;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the first event of an iCalendar (.ics) file.
 */
public class CalendarEventHelper {

    /**
     * DTSTART and DTEND give the times (UTC when they end with "Z", else the TZID parameter's
     * zone or the device's; a date alone is the start of that day), SUMMARY the title and
     * DESCRIPTION the summary.
     */
    public static CalendarEvent createEvent(byte[] ics) throws ParseException {
        // Folded lines go on with a space or tab at the start of the next line.
        String[] lines = new String(ics, StandardCharsets.UTF_8).replaceAll("\r?\n[ \t]", "").split("\r?\n");
        Calendar start = null;
        Calendar end = null;
        String title = null;
        String summary = null;
        boolean inEvent = false;
        for (String line : lines) {
            if (line.equals("BEGIN:VEVENT")) {
                inEvent = true;
            } else if (line.equals("END:VEVENT")) {
                break;
            } else if (inEvent && line.indexOf(':') > 0) {
                String name = line.substring(0, line.indexOf(':'));
                String value = line.substring(line.indexOf(':') + 1);
                String property = name.split(";")[0];
                if (property.equals("DTSTART")) {
                    start = parseTime(name, value);
                } else if (property.equals("DTEND")) {
                    end = parseTime(name, value);
                } else if (property.equals("SUMMARY")) {
                    title = unescape(value);
                } else if (property.equals("DESCRIPTION")) {
                    summary = unescape(value);
                }
            }
        }
        return new CalendarEvent(start, end, title, summary);
    }

    private static Calendar parseTime(String name, String value) throws ParseException {
        SimpleDateFormat format;
        TimeZone zone = TimeZone.getDefault();
        if (value.length() == 8) {
            format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        } else if (value.endsWith("Z")) {
            format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            zone = TimeZone.getTimeZone("UTC");
        } else {
            format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
            for (String parameter : name.split(";")) {
                if (parameter.startsWith("TZID=")) {
                    zone = TimeZone.getTimeZone(parameter.substring("TZID=".length()));
                }
            }
        }
        format.setTimeZone(zone);
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTime(format.parse(value));
        return calendar;
    }

    /**
     * "\n" or "\N" is a new line; "\,", "\;" and "\\" stand for the character itself.
     */
    private static String unescape(String value) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                if (next == 'n' || next == 'N') {
                    result.append('\n');
                } else if (next == ',' || next == ';' || next == '\\') {
                    result.append(next);
                } else {
                    result.append(c).append(next);
                }
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
