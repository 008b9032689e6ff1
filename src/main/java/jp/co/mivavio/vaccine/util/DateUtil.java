package jp.co.mivavio.vaccine.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import jp.co.mivavio.vaccine.R;

/**
 * Date helpers in the device's default time zone. Day numbers are packed as yyyyMMdd, e.g.
 * 2020-03-05 is 20200305.
 */
public class DateUtil {

    public enum Weekday {
        SUN(Calendar.SUNDAY, R.string.weekday_sun),
        MON(Calendar.MONDAY, R.string.weekday_mon),
        TUE(Calendar.TUESDAY, R.string.weekday_tue),
        WED(Calendar.WEDNESDAY, R.string.weekday_wed),
        THU(Calendar.THURSDAY, R.string.weekday_thu),
        FRI(Calendar.FRIDAY, R.string.weekday_fri),
        SAT(Calendar.SATURDAY, R.string.weekday_sat);

        private final int id;
        private final int shortStringId;

        Weekday(int id, int shortStringId) {
            this.id = id;
            this.shortStringId = shortStringId;
        }

        public int shortStringId() {
            return shortStringId;
        }

        /**
         * Takes Calendar.DAY_OF_WEEK (1 = Sunday). An unknown value falls back to SUN.
         */
        public static Weekday valueOf(int id) {
            for (Weekday weekday : Weekday.values()) {
                if (weekday.id == id) {
                    return weekday;
                }
            }
            return SUN;
        }
    }

    private static Calendar calendar(Date date) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    public static int toNumber(Date date) {
        Calendar cal = calendar(date);
        // MONTH is 0-based, hence the +1. 2020-03-05 gives 2020*10000 + 3*100 + 5 = 20200305.
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The start (00:00) of the day packed as yyyyMMdd.
     */
    public static Date dateFromNumber(int number) {
        // 20200305 gives year 20200305 / 10000 = 2020, month 202003 % 100 = 3 and day 5.
        return date(number / 10000, (number / 100) % 100, number % 100, 0, 0);
    }

    /**
     * month is 1-based; seconds and milliseconds are 0.
     */
    public static Date date(int year, int month, int day, int hour, int minute) {
        Calendar cal = GregorianCalendar.getInstance();
        // Without clear(), the milliseconds of the current time would be carried into the result.
        cal.clear();
        cal.set(year, month - 1, day, hour, minute, 0);
        return cal.getTime();
    }

    public static Date startOfDay(Date date) {
        Calendar cal = calendar(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Adds calendar days, so the time of day is kept across daylight-saving changes.
     */
    public static Date addingDay(Date date, int days) {
        Calendar cal = calendar(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    public static boolean dateIsToday(Date date) {
        // Compares local calendar days, so any two times on the same day match.
        return toNumber(date) == toNumber(new Date());
    }

    public static int getYear(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /**
     * 1 to 12.
     */
    public static int getMonth(Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    /**
     * Age in full months as text, e.g. "1歳3ヶ月" or "0歳2ヶ月". A month is complete on the same day
     * of the month as the birth (or the month's last day when it is shorter). Before birth it is
     * "0歳0ヶ月".
     */
    public static String ageFromDate(Date birth, Date now) {
        // Both dates are cut to 00:00, so the time of day never decides the comparison below.
        Calendar b = calendar(startOfDay(birth));
        Calendar n = calendar(startOfDay(now));
        // Example: born 2023-01-31, now 2023-02-28 gives 1 month, because adding one month to Jan
        // 31 lands on Feb 28, which is not after now. On 2023-02-27 it gives 0.
        int months = (n.get(Calendar.YEAR) - b.get(Calendar.YEAR)) * 12 + n.get(Calendar.MONTH) - b.get(Calendar.MONTH);
        Calendar check = (Calendar) b.clone();
        check.add(Calendar.MONTH, months);
        if (check.after(n)) {
            months--;
        }
        if (months < 0) {
            months = 0;
        }
        return String.format("%d歳%dヶ月", months / 12, months % 12);
    }

    /**
     * A new Calendar at 00:00 of the first 1 April on or after the birthday. A child born on 1 April
     * joins the earlier school year, so 2020-04-01 gives 2020-04-01 and 2020-04-02 gives 2021-04-01.
     */
    public static Calendar nextFYStart(Calendar birthday) {
        // The clone keeps the caller's calendar untouched along with its time zone. clear() below
        // drops the time of day and the milliseconds.
        Calendar cal = (Calendar) birthday.clone();
        int year = birthday.get(Calendar.YEAR);
        int month = birthday.get(Calendar.MONTH);
        int day = birthday.get(Calendar.DAY_OF_MONTH);
        if (month > Calendar.APRIL || (month == Calendar.APRIL && day > 1)) {
            year += 1;
        }
        cal.clear();
        cal.set(year, Calendar.APRIL, 1, 0, 0, 0);
        return cal;
    }
}
