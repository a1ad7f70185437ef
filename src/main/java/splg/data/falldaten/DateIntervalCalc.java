/*
 * Computes a length of stay in days from two date strings that start with yyyyMMdd, reduced by one
 * day for each full 24 treatment hours. An empty end date yields "", and a date that does not
 * match the pattern yields null.
 */
package splg.data.falldaten;

import java.util.Calendar;
import java.util.regex.Pattern;

public class DateIntervalCalc {

    private static Pattern datePattern = Pattern.compile("^\\d{8,10}$");

    /**
     * With 20200101 to 20200111 and "50.5" hours, floor(50.5/24) = 2 is subtracted from 10, giving
     * "8". When both dates are the same day, the result is "1" and the hours are ignored.
     */
    public static String daysBetween(String dateFrom, String dateTo, String behandlungsstunden) {
        if (dateTo == null || dateTo.isEmpty()) {
            return "";
        }

        long from = toEpochDay(dateFrom);
        long to = toEpochDay(dateTo);

        // Long.MIN_VALUE is the value toEpochDay returns for a string that is not 8 to 10 digits.
        if (from == Long.MIN_VALUE || to == Long.MIN_VALUE) {
            return null;
        }

		// die Behandlungsstunden haben Nachkommastellen
		Double hours = (behandlungsstunden == null || behandlungsstunden.isEmpty()) ? 0 : Double.valueOf(behandlungsstunden);
		// je volle 24 Behandlungsstunden wird ein Tag vom Aufenthalt abgezogen
		long incDays = (hours == null) ? 0 : (long) Math.floor(hours/24);

        // same days counts as one usage day
        return (from == to) ? "1" : String.valueOf(to - from - incDays);
    }

    private static long toEpochDay(String date) {
        // Only the first eight digits are read. Rounding the local-time millis to whole days
        // absorbs the zone offset and the leftover milliseconds that set() does not clear.
        if (datePattern.matcher(date).matches()) {
            int year = Integer.parseInt(date.substring(0,4));
            int month = Integer.parseInt(date.substring(4,6));
            int day = Integer.parseInt(date.substring(6,8));

            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month-1, day, 0,0,0);
            
            return Math.round(( calendar.getTimeInMillis() / (1000.0*60*60*24) ));
        }
        return Long.MIN_VALUE;
    }

}
