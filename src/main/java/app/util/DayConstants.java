/*
 * Groups public static int tables for goal levels, plan states, scope types and auto-clean day
 * options.
 */
package app.util;

public class DayConstants {
    public static final int[] goalLevels = { 3, 2, 1 };

    public static final int[] planStates = { 0, 1, 2 };

    public static final int[] scopeTypes = { 0, 1, 2, 3, 4, 5, 6 };

    public static final int[] autoCleanDayOptions = { 1, 3, 7, 14, 30, -1 };

}
