// Stand-in for the maker's date utility, which no registry serves: converts between epoch millis
// and date text in the default time zone.
package Cav.ML.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeMorpher {

    /** Takes a long, a Long or a double number of millis. */
    public static String millisToDate(double millis, String format) {
        return new SimpleDateFormat(format).format(new Date((long) millis));
    }

    public static long dateToMillis(String date, String format) throws ParseException {
        return new SimpleDateFormat(format).parse(date).getTime();
    }
}
