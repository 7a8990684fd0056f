/*
 * Groups public static int tables for week days, week and day indexes, and reminder intervals.
 */
package app.util;

public class DayConstants {
    public static final int[] weekDays = { 3, 2, 1 };

    public static final int[] weekIndexes = { 0, 1, 2 };

    public static final int[] dayIndexes = { 0, 1, 2, 3, 4, 5, 6 };

    public static final int[] reminderIntervals = { 1, 3, 7, 14, 30, -1 };

}
