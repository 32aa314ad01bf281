package atlas.dailyyoga.com.cn.analytics.sdk.util;

import java.util.Calendar;
import java.util.Locale;

public class TimeUtils {
    /** Locale for the SDK's own formatted text. */
    public static final Locale SDK_LOCALE = Locale.ROOT;

    /**
     * Whether the time falls on today's calendar date in the default time zone.
     */
    public static boolean isToday(long millis) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Elapsed-realtime millis from start to end, in seconds.
     */
    public static Double duration(long startMillis, long endMillis) {
        return (endMillis - startMillis) / 1000.0;
    }
}
